/*
 * Integer width and height fixed at creation; equality compares both.
 */
package com.mitavik.mobile.uicomponents.internal.utils

data class ImmutableSize(val width: Int, val height: Int)
