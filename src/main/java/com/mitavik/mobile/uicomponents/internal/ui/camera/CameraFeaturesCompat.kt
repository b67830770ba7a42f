package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.graphics.Bitmap



/** The camera as the scenarios see it. */
interface CameraFeaturesCompat {
    val cameraPreviewInfo: CameraPreviewInfo
    val rawDataProxy: CameraRawDataProxy
    fun takePicture()
    fun focus()
    fun setPicturesTakenCallback(callback: CameraPicturesTakenCallback)
    fun removePicturesTakenCallback()
    fun setFocusCallback(callback: CameraFocusCallback?)
    fun pause()
    fun resume()

    /** A part of the preview, each side from 0 to 1. */
    data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float)
}

/** The camera as the CaptureView sees it. */
interface CameraCompat : CameraFeaturesCompat {
    fun open()
    fun destroy()
    fun isCameraReady(): Boolean
    fun hasFlashlight(): Boolean
    fun setFlashlightEnabled(enabled: Boolean)
    fun setMeteringArea(area: CameraFeaturesCompat.Area)
    fun focus(area: CameraFeaturesCompat.Area)
}

interface CameraCompatCallbacks {
    fun onCameraReady()
    fun onCameraError(data: Int)
    fun onBackFacingCameraNotFound()
}

interface CameraFocusCallback {
    fun onAutoFocus(isSuccess: Boolean)
}

interface CameraPicturesTakenCallback {
    fun onPicturesTaken(result: PhotoCaptureResult)
}

/** Where the preview frames come from: NV21 buffers, or YUV_420_888 images. */
interface CameraRawDataProxy {
    fun addCallbackBuffer(buffer: ByteArray)
    fun setRawDataCallback(rawDataCallback: RawDataCallback?)
    fun onImage(image: android.media.Image)

    interface RawDataCallback {
        fun onRawData(frame: ByteArray)
        fun onImage(image: android.media.Image)
    }
}

/** A still picture and the clockwise degrees that turn it upright. */
data class PhotoCaptureResult(val bitmap: Bitmap, val orientation: Int)

/** A still picture as the camera gave it, before it is decoded. */
class CaptureInfo(val data: ByteArray, val orientation: Int)

/** The preferred preview size. */
enum class Resolution(val width: Int, val height: Int) {
    UHD_4K(3840, 2160),
    FULL_HD(1920, 1080),
    HD(1280, 720)
}

interface ShutterCallbackCompat {
    fun onShutter()
}
