/*
 * Reacts to camera device lifecycle events for a Camera2 instance: on open it marks the camera
 * ready, releases the open/close lock, stores the device and starts the preview, and on disconnect
 * or error it undoes that state and closes the device.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.hardware.camera2.CameraDevice

class CameraStateCallback(internal val camera2: Camera2) : CameraDevice.StateCallback() {

    override fun onOpened(cameraDevice: CameraDevice) {
        // This method is called when the camera is opened.  We start camera preview here.
        camera2.setCameraReady(true)
        camera2.mainThreadHandler.post(CameraOpenedRunnable(this@CameraStateCallback))
        camera2.cameraOpenCloseLock.release()
        camera2.cameraDevice = cameraDevice
        camera2.createCameraPreviewSession(cameraDevice)
    }

    override fun onDisconnected(cameraDevice: CameraDevice) {
        camera2.setCameraReady(false)
        camera2.cameraOpenCloseLock.release()
        cameraDevice.close()
        camera2.cameraDevice = null
        camera2.previewRequestBuilder = null
    }

    /**
     * The error code is unused; any error gets the same cleanup as a disconnect.
     */
    override fun onError(cameraDevice: CameraDevice, error: Int) {
        camera2.setCameraReady(false)
        camera2.cameraOpenCloseLock.release()
        cameraDevice.close()
        camera2.cameraDevice = null
        camera2.previewRequestBuilder = null
    }
}
