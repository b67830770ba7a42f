/*
 * Converts an area whose edges are fractions into a camera2 MeteringRectangle in sensor pixels. It
 * combines the display rotation with the sensor orientation, reorients the area through
 * orientArea, then scales each edge by the sensor's width or height.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle
import android.view.Surface
import android.view.WindowManager

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.utils.orientArea

fun meteringRectangle(
    sensorSize: Rect,
    area: CameraFeaturesCompat.Area,
    sensorOrientation: Int,
    windowManager: WindowManager
): MeteringRectangle {
    val sensorWidth = sensorSize.width()
    val sensorHeight = sensorSize.height()
    val display = windowManager.defaultDisplay
    val deviceRotation = display.rotation
    // For example, a display at ROTATION_90 with sensor orientation 90 gives (360 - 90 + 90) % 360
    // = 0. The leading 360 keeps the value non-negative before the modulo.
    val rotation =
        (360 - deviceRotation.toRotationDegrees() + sensorOrientation) % 360
    val orientedArea = orientArea(area, rotation)
    // Left and right scale by width, top and bottom by height, each rounded to the nearest pixel.
    val sensorArea = Rect(
        Math.round(orientedArea.left * sensorWidth),
        Math.round(orientedArea.top * sensorHeight),
        Math.round(orientedArea.right * sensorWidth),
        Math.round(orientedArea.bottom * sensorHeight)
    )
    return MeteringRectangle(sensorArea, MeteringRectangle.METERING_WEIGHT_MAX - 1)
}

/**
 * Maps a Surface rotation constant to degrees, and treats any unrecognized value as 0.
 */
private fun Int.toRotationDegrees(): Int {
    return when (this) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        Surface.ROTATION_0 -> 0
        else -> 0
    }
}
