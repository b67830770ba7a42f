/*
 * Receives per-frame output from the image capture service and turns it into ImageCaptureEvent
 * values for one listener. A frame finishes the capture only when its result has an image buffer,
 * an acceptable boundary and successful autofocus. Otherwise the frame status is reported as
 * boundary found or not found. Two checkers keep state across frames: each frame's condition is
 * committed to them, and they decide when to emit NotSureTooLongEvent or RequestAutoFocusEvent.
 * Once a capture succeeds, the isCaptured flag turns every later frame into a no-op.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.graphics.Point
import androidx.annotation.AnyThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.createAndApplyCrop
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.AutoFocusChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.DocumentBoundaryConditionChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class ImageCaptureSdkCallback(
    private val engine: Engine,
    private val rawDataProxy: CameraRawDataProxy,
    private val cameraPreviewInfo: CameraPreviewInfo,
    private val settings: ImageCaptureSettingsRepository,
    private val captureEventListener: (ImageCaptureEvent) -> Unit
) : IImageCaptureService.Callback {
    // to avoid extra ImageCapture results may happen on capture
    private var isCaptured = false

    private val conditionChecker: DocumentBoundaryConditionChecker = DocumentBoundaryConditionChecker
    private val sdkNotSureTooLongChecker = SdkNotSureTooLongChecker()
    private val autoFocusChecker = AutoFocusChecker()

    @AnyThread
    fun setAutoFocus(isSuccess: Boolean) {
        autoFocusChecker.setAutoFocus(isSuccess)
    }

    override fun onFrameProcessed(status: IImageCaptureService.Status, result: IImageCaptureService.Result?) {
        // Make sure that at most one result capture is processed
        if (isCaptured) return

        // A result that fails any check falls through to status handling, so that frame still
        // updates the checkers and emits a boundary event.
        if (result != null && isAcceptableResultCaptured(result)) {
            onCaptured(result)
        } else {
            onNewStatus(status)
        }
    }

    private fun isAcceptableResultCaptured(result: IImageCaptureService.Result): Boolean {
        if (result.ImageBuffer == null) return false
        val documentBoundary = getDocumentBoundary(result.DocumentBoundary ?: return false)

        if (!conditionChecker.isConditionAcceptable(documentBoundary, settings)) return false

        // An acceptable boundary without successful autofocus emits NotSureTooLongEvent here, and
        // the caller then also processes the status for the same frame.
        if (!autoFocusChecker.isAutoFocusSuccessful()) {
            captureEventListener(NotSureTooLongEvent)
            return false
        }

        return true
    }

    private fun onCaptured(result: IImageCaptureService.Result) {
        // Set before the bitmap is built, so any later onFrameProcessed call returns at once.
        isCaptured = true
        // With cropping on, the bitmap is already cut to the document, so no boundary is passed
        // along; without cropping, the rotated boundary is sent with the full image.
        val documentBoundaryData = if (settings.isCropEnabled) null else getDocumentBoundary(result.DocumentBoundary)
        captureEventListener(ImageCaptureSuccess(getBitmapFromResult(result), documentBoundaryData))
    }

    private fun getBitmapFromResult(result: IImageCaptureService.Result): Bitmap {
        // Both the imaging API and the loaded image are closed by use once the bitmap is made,
        // even if loading or cropping throws.
        return engine.createImagingCoreAPI().use { api ->
            api.loadImage(
                result.ImageBuffer,
                result.ImageWidth,
                result.ImageHeight,
                cameraPreviewInfo.orientation
            ).use { image ->
                if (settings.isCropEnabled) {
                    createAndApplyCrop(api, result.DocumentBoundary, result.DocumentWidth, result.DocumentHeight, image)
                }
                image.toBitmap()
            }
        }
    }

    private fun onNewStatus(status: IImageCaptureService.Status) {
        if (status.DocumentBoundary == null) {
            onNotAcceptableCondition()
            captureEventListener(DocumentBoundaryNotFound)
        } else {
            onDocumentBoundaryFound(getDocumentBoundary(status.DocumentBoundary))
        }
    }

    private fun onDocumentBoundaryFound(documentBoundaryData: DocumentBoundaryData) {
        val isConditionAcceptable = conditionChecker.isConditionAcceptable(documentBoundaryData, settings)
        if (isConditionAcceptable) {
            onAcceptableCondition()
        } else {
            onNotAcceptableCondition()
        }
        captureEventListener(DocumentBoundaryFound(documentBoundaryData, isConditionAcceptable))
    }

    private fun onNotAcceptableCondition() {
        sdkNotSureTooLongChecker.commitNotAcceptableCondition()
        autoFocusChecker.commitNotAcceptableCondition()
    }

    private fun onAcceptableCondition() {
        sdkNotSureTooLongChecker.commitAcceptableCondition()
        autoFocusChecker.commitAcceptableCondition()

        // The not-sure-too-long check takes priority, and autofocus is requested only when it has
        // not fired, so at most one of the two events goes out per frame.
        if (sdkNotSureTooLongChecker.isSdkNotSureTooLong()) {
            captureEventListener(NotSureTooLongEvent)
        } else if (autoFocusChecker.shouldRequestAutoFocus()) {
            captureEventListener(RequestAutoFocusEvent)
        }
    }

    private fun getDocumentBoundary(raw: Array<Point>) =
        ImageBoundaryConverter.getDocumentBoundary(raw, cameraPreviewInfo)

    /**
     * Hands the byte array given by the service back to the camera raw data proxy as a callback
     * buffer.
     */
    override fun onRequestLatestFrame(byteArray: ByteArray) {
        rawDataProxy.addCallbackBuffer(byteArray)
    }

    override fun onError(exception: Exception) {
        captureEventListener(ImageCaptureErrorEvent(exception))
    }
}
