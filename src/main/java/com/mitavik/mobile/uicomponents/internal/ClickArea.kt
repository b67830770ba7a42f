/*
 * Turns a tap on the camera preview into a small focus area given in fractions of the preview
 * size.
 */
package com.mitavik.mobile.uicomponents.internal

import android.graphics.PointF
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition
import kotlin.math.max
import kotlin.math.min

/**
 * Half the area's side, so the area spans a tenth of the preview's width and height.
 */
private const val AREA_LINEAR_FRACTION_HALF = 0.05f

internal fun getClickAreaOnCamera(clickPoint: PointF, cameraPosition: AutoFitTexturePosition): CameraFeaturesCompat.Area {
    val topLeftVector = PointF(
        clickPoint.x - cameraPosition.textureViewTopLeftPosition.x,
        clickPoint.y - cameraPosition.textureViewTopLeftPosition.y
    )
    // A tap 300 px right of the preview's left edge on a 1000 px wide preview gives x 0.3, so left
    // 0.25 and right 0.35; near an edge the clamp to 0..1 shrinks the area.
    val normalizedVector = PointF(
        topLeftVector.x / cameraPosition.textureViewSize.width,
        topLeftVector.y / cameraPosition.textureViewSize.height
    )
    return CameraFeaturesCompat.Area(
        left = (normalizedVector.x - AREA_LINEAR_FRACTION_HALF).limitByAreaInterval(),
        top = (normalizedVector.y - AREA_LINEAR_FRACTION_HALF).limitByAreaInterval(),
        right = (normalizedVector.x + AREA_LINEAR_FRACTION_HALF).limitByAreaInterval(),
        bottom = (normalizedVector.y + AREA_LINEAR_FRACTION_HALF).limitByAreaInterval())
}

private fun Float.limitByAreaInterval() = min(max(this, 0f), 1f)
