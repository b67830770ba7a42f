/*
 * Bundles a camera's preview info and raw data proxy with an area-of-interest rectangle that
 * covers the whole preview. The rectangle's width and height are swapped when the preview
 * orientation is a quarter turn. createInfoForImageCapture reads the camera's properties and
 * builds the bundle, and getAreaOfInterest chooses the rectangle.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class InfoForImageCapture(
    val cameraPreviewInfo: CameraPreviewInfo,
    val areaOfInterest: Rect,
    val rawDataProxy: CameraRawDataProxy
)

internal fun createInfoForImageCapture(camera: CameraFeaturesCompat): InfoForImageCapture {
    val cameraPreviewInfo = camera.cameraPreviewInfo
    val rawDataProxy = camera.rawDataProxy

    val areaOfInterest = getAreaOfInterest(cameraPreviewInfo)

    return InfoForImageCapture(
        cameraPreviewInfo,
        areaOfInterest,
        rawDataProxy
    )
}

private fun getAreaOfInterest(cameraPreviewInfo: CameraPreviewInfo): Rect {
    val rectVertical = Rect(0, 0, cameraPreviewInfo.width, cameraPreviewInfo.height)
    val rectHorizontal = Rect(0, 0, cameraPreviewInfo.height, cameraPreviewInfo.width)
    // For example, a 1280x720 preview at 90 or 270 gives Rect(0, 0, 720, 1280), while 0 or 180
    // gives Rect(0, 0, 1280, 720); any other orientation value falls back to the unswapped
    // rectangle.
    return when (cameraPreviewInfo.orientation) {
        0 -> rectVertical
        90 -> rectHorizontal
        180 -> rectVertical
        270 -> rectHorizontal
        else -> rectVertical
    }
}
