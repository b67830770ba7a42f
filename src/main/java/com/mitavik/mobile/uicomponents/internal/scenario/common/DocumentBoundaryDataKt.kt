@file:JvmName("DocumentBoundaryDataKt")

package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Point

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.internal.utils.toImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toPoint

/**
 * Returns document boundary covering the whole image of this size.
 *
 * Note that the boundary is starting from bottom left corner.
 */
fun ImmutableSize.toFullDocumentBoundary() = listOf(
        ImmutablePoint(0, height - 1),
        ImmutablePoint(0, 0),
        ImmutablePoint(width - 1, 0),
        ImmutablePoint(width - 1, height - 1)
)

/**
 * Transform [Array] of [Point] to [List] of [ImmutablePoint].
 */
fun Array<Point>.toDocumentBoundary(): List<ImmutablePoint> = this.map { it.toImmutablePoint() }

/**
 * Transform [List] of [ImmutablePoint] to [Array] of [Point].
 */
fun List<ImmutablePoint>.toPointArray(): Array<Point> = this.map { it.toPoint() }.toTypedArray()
