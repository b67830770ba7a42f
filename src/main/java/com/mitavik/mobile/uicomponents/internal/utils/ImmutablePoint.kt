/*
 * Integer point fixed at creation; equality compares x and y.
 */
package com.mitavik.mobile.uicomponents.internal.utils

data class ImmutablePoint(val x: Int, val y: Int)
