package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView

/**
 * Stores the current camera settings.
 */
internal class CaptureCameraSettingsRepository(
    var resolution: CaptureView.CameraSettings.Resolution = CaptureView.CameraSettings.Resolution.FULL_HD,
    var isFlashlightEnabled: Boolean = false
)
