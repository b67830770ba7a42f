/*
 * Camera2 side of the capture message flow. A stored bitmap is paired with the current orientation
 * in a PhotoCaptureResult. That result is posted as MSG_CAPTURE_RESULT to a main-looper Handler
 * that dispatches back into this object, which then hands it to the callback.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.annotation.MainThread

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureSession
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult

class CaptureSessionCamera2(val callback: Callback) : CaptureSession() {
    @CameraPreviewInfo.Orientation
    var orientation: Int = 0
    /**
     * This object is its own Handler.Callback, so messages sent here come back through
     * handleMessage on the main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper(), this)

    @Suppress("deprecation")
    public override fun onHandleTakePicture() {
    }

    override fun onHandleStorePicture(info: CaptureInfo) {
    }

    @MainThread
    public override fun onHandlePictureStored(picture: Bitmap) {
        // Takes orientation as it is now, so it must be set before the picture is stored.
        val result = PhotoCaptureResult(picture, orientation)
        Message.obtain(mainThreadHandler, MSG_CAPTURE_RESULT, result).sendToTarget()
    }

    public override fun onHandleCaptureResult(result: PhotoCaptureResult) {
        // Reached through mainThreadHandler, so the callback runs on the main thread.
        callback.onCaptureFinished(result)
    }

    @Suppress("deprecation")
    override fun onHandleCaptureError() {
    }

    interface Callback {
        fun onCaptureFinished(result: PhotoCaptureResult)
    }
}
