package com.mitavik.mobile.uicomponents.internal.utils

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.WindowManager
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

/** Clockwise degrees that turn a back camera's picture upright on the display as it is turned now. */
internal fun previewOrientation(context: Context, sensorOrientation: Int): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return (sensorOrientation - windowManager.defaultDisplay.rotation * 90 + 360) % 360
}
