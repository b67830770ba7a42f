package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

/** Tells the CaptureView, on the main thread, that the Camera2 device is open. */
internal class CameraOpenedRunnable(private val callback: CameraStateCallback) : Runnable {
    override fun run() {
        callback.camera2.notifyCameraReady()
    }
}
