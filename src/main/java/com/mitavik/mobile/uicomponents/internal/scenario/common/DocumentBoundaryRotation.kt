package com.mitavik.mobile.uicomponents.internal.scenario.common

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

object DocumentBoundaryRotation {
    /**
     * Converts the document boundary into the coordinates of the frame
     * rotated 90 degrees clockwise.
     */
    fun rotateClockwise(data: DocumentBoundaryData): DocumentBoundaryData {
        val rotatedCorners = data.documentBoundary.map { corner ->
            rotatePointClockwise(corner, data.size)
        }
        // After rotation the corners are cyclically shifted by one position,
        // so each corner takes the place of the previous one.
        val boundaryIndices = rotatedCorners.indices
        // Rotated corner i moves to index i + 1, wrapping around. With 4 corners the result is
        // [r3, r0, r1, r2]. An empty boundary stays empty.
        val cyclicallyShiftedBoundary = boundaryIndices.map { i ->
            rotatedCorners[(i - 1 + rotatedCorners.size) % rotatedCorners.size]
        }
        // Width and height swap after rotation
        val documentSize = ImmutableSize(width = data.size.height, height = data.size.width)
        return DocumentBoundaryData(cyclicallyShiftedBoundary, documentSize)
    }

    /**
     * Converts a point for a rotation of the image 90 degrees clockwise.
     */
    private fun rotatePointClockwise(point: ImmutablePoint, size: ImmutableSize) =
            ImmutablePoint(
                    x = size.height - point.y,
                    y = point.x
            )
}
