/*
 * Converts field for field between Android's mutable Point and Size and the immutable data
 * classes, in both directions.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.graphics.Point
import android.util.Size

internal inline fun ImmutablePoint.toPoint() = Point(x, y)

internal inline fun Point.toImmutablePoint() = ImmutablePoint(x, y)

internal inline fun ImmutableSize.toSize() = Size(width, height)

internal inline fun Size.toImmutableSize() = ImmutableSize(width, height)
