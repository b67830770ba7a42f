package com.mitavik.mobile.uicomponents.internal.utils

import android.graphics.Matrix
import android.graphics.RectF
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat

// Rotates a normalized area back by the given orientation around the center (0.5, 0.5)
internal fun orientArea(area: CameraFeaturesCompat.Area, orientation: Int): CameraFeaturesCompat.Area {
    val areaRect = RectF(area.left, area.top, area.right, area.bottom)
    val areaMatrix = Matrix()
    // Negative angle undoes the orientation; mapRect keeps the bounding box, so quarter turns swap
    // the area's width and height.
    areaMatrix.setRotate(-orientation.toFloat(), 0.5f, 0.5f)
    areaMatrix.mapRect(areaRect)
    return CameraFeaturesCompat.Area(areaRect.left, areaRect.top, areaRect.right, areaRect.bottom)
}
