package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

/**
 * Bundles the camera preview data, capture area and raw frame access for one image capture.
 */
internal class InfoForImageCapture(
    val cameraPreviewInfo: CameraPreviewInfo,
    val areaOfInterest: Rect,
    val rawDataProxy: CameraRawDataProxy
)
