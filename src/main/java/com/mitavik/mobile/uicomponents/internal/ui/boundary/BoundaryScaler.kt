/*
 * Maps boundary corners from a source frame into view coordinates by scaling them uniformly and
 * then offsetting them by the camera's top-left point. scaleBoundary uses one scale factor for all
 * four corners, so the shape keeps its proportions.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size

internal object BoundaryScaler {

    @JvmStatic
    fun scaleBoundary(boundaryData: BoundaryData, toSize: Size): Boundary {
        val scale = getScale(boundaryData.size, toSize)
        return Boundary(
            scalePoint(boundaryData.boundary.topLeft, scale, boundaryData.cameraTopLeft),
            scalePoint(boundaryData.boundary.topRight, scale, boundaryData.cameraTopLeft),
            scalePoint(boundaryData.boundary.bottomLeft, scale, boundaryData.cameraTopLeft),
            scalePoint(boundaryData.boundary.bottomRight, scale, boundaryData.cameraTopLeft)
        )
    }

    /**
     * Uses the height ratio when the target is narrower than the source, and the width ratio
     * otherwise, so the scaled source covers the target. For example, 400x300 into 800x1200 gives
     * 1200/300 = 4.
     */
    private fun getScale(fromSize: Size, toSize: Size): Float {
        val ratio = getRatio(fromSize)
        val toRatio = getRatio(toSize)
        return if (toRatio < ratio) {
            getRatio(toSize.height, fromSize.height)
        } else {
            getRatio(toSize.width, fromSize.width)
        }
    }

    private fun getRatio(size: Size) = getRatio(size.width, size.height)
    private fun getRatio(to: Int, from: Int) = to.toFloat() / from

    /**
     * The fractional part is dropped before the offset is added, and the offset itself is not
     * scaled.
     */
    private fun scalePoint(point: Point, scale: Float, cameraTopLeft: Point): Point {
        return Point(
            (point.x * scale).toInt() + cameraTopLeft.x,
            (point.y * scale).toInt() + cameraTopLeft.y
        )
    }
}
