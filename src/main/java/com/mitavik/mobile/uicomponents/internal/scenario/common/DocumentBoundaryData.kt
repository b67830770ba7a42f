package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Point

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.internal.utils.toImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toPoint

/**
 * Data necessary for correct localization of the document boundary.
 * Allows transformations of the boundary, e.g. rotations.
 */
class DocumentBoundaryData(
        val documentBoundary: List<ImmutablePoint>,
        val size: ImmutableSize
) {
    /**
     * Equality needs the exact same class, the same boundary points in the same order, and an
     * equal size.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as DocumentBoundaryData
        if (documentBoundary != other.documentBoundary) {
            return false
        }
        if (size != other.size) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = documentBoundary.hashCode()
        // This combines the same two fields that equals compares, so equal instances get equal
        // hash codes.
        result = 31 * result + size.hashCode()
        return result
    }
}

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
