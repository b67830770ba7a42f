/*
 * Converts raw corner points reported for a camera frame into DocumentBoundaryData sized to the
 * preview. It then turns that boundary clockwise in quarter turns to match the preview
 * orientation.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryRotation
import com.mitavik.mobile.uicomponents.internal.scenario.common.toDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal object ImageBoundaryConverter {
    fun getDocumentBoundary(points: Array<Point>, info: CameraPreviewInfo): DocumentBoundaryData {
        var result = DocumentBoundaryData(points.toDocumentBoundary(), ImmutableSize(info.width, info.height))
        val clockwiseRotationCount = getClockwiseRotationCount(info.orientation)
        for (i in 0 until clockwiseRotationCount) {
            result = DocumentBoundaryRotation.rotateClockwise(result)
        }
        return result
    }

    /**
     * Maps orientation degrees to quarter turns; for example, 270 gives three clockwise rotations.
     * Any other value, including negative angles or ones that are not multiples of 90, leaves the
     * boundary unrotated.
     */
    private fun getClockwiseRotationCount(orientation: Int): Int {
        return when (orientation) {
            90 -> 1
            180 -> 2
            270 -> 3
            else -> 0
        }
    }
}
