package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettingsRepository
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import kotlin.math.abs
import kotlin.math.max

/**
 * Contains algorithm for detecting whether [DocumentBoundaryData] satisfies picture conditions.
 *
 * At first checks whether the document boundary area is big enough compared to the view area
 * (document to view ratio, see [ImageCaptureSettingsRepository.minimumDocumentToViewRatio]).
 *
 * Then checks that the document boundary is close to the frame borders: the larger of its
 * width and height ratios to the frame must exceed [LINEAR_RATIO_THRESHOLD_MAX].
 *
 * Then evaluates whether the document boundary fits the picture.
 * Frame is not accepted if the document boundary has coordinates outside of the picture
 * by more than the ratio threshold (see [outsideRatioThreshold]) of the image width or height.
 *
 * The [outsideRatioThreshold] is by default [OUTSIDE_RATIO_THRESHOLD_MIN]. When a frame is
 * rejected, the threshold is raised to [OUTSIDE_RATIO_THRESHOLD_MAX] if the outside ratio does
 * not exceed it, and reset to [OUTSIDE_RATIO_THRESHOLD_MIN] otherwise.
 */

internal object DocumentBoundaryConditionChecker {

    private const val LINEAR_RATIO_THRESHOLD_MAX = 0.6f

    private const val OUTSIDE_RATIO_THRESHOLD_MIN = 0.01f
    private const val OUTSIDE_RATIO_THRESHOLD_MAX = 0.05f

    /**
     * Shared mutable state on the object that persists between calls; it changes only when the
     * first two checks pass.
     */
    private var outsideRatioThreshold = OUTSIDE_RATIO_THRESHOLD_MIN

    fun isConditionAcceptable(
        data: DocumentBoundaryData,
        settings: ImageCaptureSettingsRepository,
    ): Boolean {
        // The checks short-circuit in this order. checkMinimumArea reads points[0] to points[3],
        // so at least four boundary points are required.
        return checkMinimumArea(data, settings) && checkCloseToFrameBorders(data) &&
                checkWithinFrameBorders(data)
    }

    private fun checkCloseToFrameBorders(data: DocumentBoundaryData): Boolean {
        val points = data.documentBoundary

        val minX = (points.minByOrNull(ImmutablePoint::x) ?: throwIllegalArgumentException()).x
        val maxX = (points.maxByOrNull(ImmutablePoint::x) ?: throwIllegalArgumentException()).x
        // Example: x from 100 to 700 on width 1000 gives 0.6, which does not exceed 0.6, so it
        // fails unless deltaY is larger.
        val deltaX = (maxX - minX).toFloat() / data.size.width

        val minY = (points.minByOrNull(ImmutablePoint::y) ?: throwIllegalArgumentException()).y
        val maxY = (points.maxByOrNull(ImmutablePoint::y) ?: throwIllegalArgumentException()).y
        val deltaY = (maxY - minY).toFloat() / data.size.height

        val linearDocumentRatio = max(deltaX, deltaY)
        return linearDocumentRatio > LINEAR_RATIO_THRESHOLD_MAX
    }

    private fun checkWithinFrameBorders(data: DocumentBoundaryData): Boolean {
        val points = data.documentBoundary

        val minX = (points.minByOrNull(ImmutablePoint::x) ?: throwIllegalArgumentException()).x
        val maxX = (points.maxByOrNull(ImmutablePoint::x) ?: throwIllegalArgumentException()).x
        val minY = (points.minByOrNull(ImmutablePoint::y) ?: throwIllegalArgumentException()).y
        val maxY = (points.maxByOrNull(ImmutablePoint::y) ?: throwIllegalArgumentException()).y

        // The zero floor makes a boundary fully inside the frame score 0. Example: minX = -30 on
        // width 1000 gives 0.03.
        val outsideRatio = maxOf(
            0f,
            -minX / data.size.width.toFloat(),
            (maxX - data.size.width) / data.size.width.toFloat(),
            -minY / data.size.height.toFloat(),
            (maxY - data.size.height) / data.size.height.toFloat()
        )

        // Hysteresis: at threshold 0.01, a ratio of 0.03 is rejected and raises the threshold to
        // 0.05, so a similar next frame passes. A ratio above 0.05 resets it to 0.01. Acceptance
        // leaves the threshold unchanged.
        return if (outsideRatio > outsideRatioThreshold) {
            outsideRatioThreshold = if (outsideRatio > OUTSIDE_RATIO_THRESHOLD_MAX)
                OUTSIDE_RATIO_THRESHOLD_MIN else OUTSIDE_RATIO_THRESHOLD_MAX
            false
        } else {
            true
        }
    }

    private fun throwIllegalArgumentException(): Nothing {
        throw IllegalArgumentException("Document boundary points list is empty")
    }

    private fun checkMinimumArea(
        data: DocumentBoundaryData,
        settings: ImageCaptureSettingsRepository,
    ): Boolean {
        val points = data.documentBoundary
        // Quadrilateral area as the sum of two triangles
        val triangleArea1 = calculateTriangleArea(points[0], points[1], points[2])
        val triangleArea2 = calculateTriangleArea(points[0], points[2], points[3])
        val fullArea = triangleArea1 + triangleArea2
        val areaRatio = fullArea / (data.size.width * data.size.height)
        return areaRatio > settings.minimumDocumentToViewRatio
    }

    private fun calculateTriangleArea(pt0: ImmutablePoint, pt1: ImmutablePoint, pt2: ImmutablePoint): Float {
        // Half the absolute cross product. Example: (0,0), (4,0), (0,3) gives 12 / 2 = 6.
        return abs((pt1.x - pt0.x) * (pt2.y - pt0.y) - (pt1.y - pt0.y) * (pt2.x - pt0.x)).toFloat() / 2
    }
}
