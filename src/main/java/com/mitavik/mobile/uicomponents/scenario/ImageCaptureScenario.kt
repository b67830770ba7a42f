/*
 * Drives document image capture from three sources: automatic detection on live camera frames, a
 * manually taken photo, and an image picked from the gallery. Public calls and camera hooks run on
 * the main thread and set three flags that record whether a capture is pending, running and
 * manual. Heavy work (starting and stopping the engine's capture service, decoding photos and
 * gallery images) goes through the task scheduler to background methods, whose results come back
 * to main-thread handlers. Settings live in one volatile object that is replaced on every change.
 * A successful capture calls stop() before the client Callback gets its Result.
 */
package com.mitavik.mobile.uicomponents.scenario

import android.graphics.Bitmap
import android.graphics.Point
import android.media.Image
import android.net.Uri
import androidx.annotation.FloatRange
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryNotFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureErrorEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSdkCallback
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettingsRepository
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSuccess
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTaskScheduler
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTaskScheduler.ImageProcessedEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTimeLogger
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.image.InfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.createInfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.processGalleryUriOnBackground
import com.mitavik.mobile.uicomponents.internal.scenario.image.processTakenPictureOnBackground
import com.mitavik.mobile.uicomponents.internal.scenario.image.NotSureTooLongEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.RequestAutoFocusEvent
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFocusCallback
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import kotlin.math.min

/**
 * Overrides onCameraReady and onCameraStop from BaseCaptureScenario; these bracket every period in
 * which a capture can run.
 */
class ImageCaptureScenario(private val engine: Engine) : BaseCaptureScenario(),
    ImageCaptureSettings {
    /**
     * UI actions come back into the scenario through these three references: the manual capture
     * action, the gallery click check (which returns false while a manual capture runs), and the
     * handler for the picked Uri.
     */
    private val viewPresenter = ImageCaptureViewPresenter(this::captureImageManually,
        this::onPickImageFromGalleryClick, this::onImageFromGalleryPicked)

    private var scenarioCallback: Callback? = null
    /**
     * Starts as true, so the first onCameraReady starts automatic capture even if start() was
     * never called. stop() clears it, and onCameraStop sets it again when it interrupts a running
     * capture.
     */
    private var isCaptureRequested = true
    /**
     * Set by a successful start, manual capture or gallery click, and cleared by stop(). Event and
     * result handlers drop anything that arrives while it is false.
     */
    private var isCaptureInProgress = false
    /**
     * Chooses between start() and captureImageManually() when onCameraReady replays a deferred
     * request. Once a manual capture has begun, it also makes onImageCapturedEvent ignore
     * automatic success events.
     */
    private var isManualCapture = false

    /**
     * Written on the background thread by startOnBackground and stopOnBackground, and read in the
     * camera frame callbacks. While it is null, incoming frames are not submitted.
     */
    @Volatile
    private var captureService: IImageCaptureService? = null

    /**
     * Read on the main thread by onAutoFocusOnMain. It is null when no automatic service is
     * running.
     */
    @Volatile
    private var captureServiceCallback: ImageCaptureSdkCallback? = null

    /**
     * Sends camera photos to onManualPicturesTaken, which forwards them for decoding only while a
     * capture is in progress.
     */
    private val pictureTakenCallback = object : CameraPicturesTakenCallback {
        override fun onPicturesTaken(result: PhotoCaptureResult) {
            onManualPicturesTaken(result)
        }
    }

    /**
     * The annotations on these methods show which run on the background thread (service start and
     * stop, photo and gallery decoding) and which run on the main thread (capture events,
     * processed images). This class reaches them only through the scheduler's schedule calls.
     */
    private val taskScheduler = ImageCaptureTaskScheduler(this::startOnBackground,
        this::stopOnBackground,
        this::processCaptureEventOnMain,
        this::processTakenPictureOnBackground,
        this::processGalleryImageOnBackground,
        this::onImageProcessedOnMain)

    /**
     * Never changed in place: each setter stores a new copy, so a background reader sees one whole
     * settings object, either from before or after a change.
     */
    @Volatile
    private var settings = ImageCaptureSettingsRepository()

    @MainThread
    fun setCallback(scenarioCallback: Callback?) {
        this.scenarioCallback = scenarioCallback
    }

    /**
     * Check is need to crop image after its capture
     * @return true if the image should be crop
     */
    @MainThread
    fun isCropEnabled(): Boolean =
        settings.isCropEnabled

    /**
     * Enable or disable a crop of the image
     * @param isCropEnabled is crop needed
     */
    @MainThread
    fun setCropEnabled(isCropEnabled: Boolean) {
        settings = settings.copy(isCropEnabled = isCropEnabled)
    }

    /**
     * Set expected size of document to be captured when [DocumentSize.ANY] was not selected
     * and application can provide real document sizes to provide capture of not skewed images
     * @param documentSize document size for capturing
     */
    override var documentSize: DocumentSize
        get() = settings.documentSize
        set(documentSize) {
            // As with the other setters, a new value reaches a running automatic capture only
            // after the next start, because startOnBackground reads the settings once.
            settings = settings.copy(documentSize = documentSize)
        }

    /**
     * Set ratio of the smallest document that can be captured to size of the view
     * @param ratio ratio of the smallest document.
     * Ratio should be in 0..1.
     */
    override var minimumDocumentToViewRatio: Float
        get() = settings.minimumDocumentToViewRatio
        set(@FloatRange(from = 0.0, to = 1.0) ratio) {
            // Both bounds are inclusive, so 0.0 and 1.0 pass. Values such as 1.5, -0.1 or NaN
            // throw IllegalArgumentException and leave the settings unchanged.
            require(ratio in (0.0..1.0)) { "Document minimum area ratio should be in range from 0.0 to 1.0" }
            settings = settings.copy(minimumDocumentToViewRatio = ratio)
        }

    /**
     * Sets the expected minimum ratio of image's width to height
     * Value should not be larger than [aspectRatioMax]
     */
    override var aspectRatioMin: Float
        get() = settings.aspectRatioMin
        set(minValue) {
            // Not checked against the maximum here; the aspectRatioMax setter does no check either.
            settings = settings.copy(aspectRatioMin = minValue)
        }

    /**
     * Sets expected maximum aspect ratio of image's width to height.
     * Use 1.0 to configure square images
     * Should not be smaller than [aspectRatioMin]
     */
    override var aspectRatioMax: Float
        get() = settings.aspectRatioMax
        set(maxValue) {
            settings = settings.copy(aspectRatioMax = maxValue)
        }

    /**
     * Set maximum size of image to be selected from gallery.
     * @param size maximum image size
     */
    override var imageFromGalleryMaxSize: Int
        get() = settings.imageFromGalleryMaxSize
        set(size) {
            // Zero is rejected as well as negative values, so any size stored through this setter
            // is at least 1.
            require(size > 0) { "Image max size can't be negative or zero" }
            settings = settings.copy(imageFromGalleryMaxSize = size)
        }

    @MainThread
    fun start() {
        // A second start while any capture (automatic, manual or gallery) is running does nothing.
        if (isCaptureInProgress) {
            return
        }
        isManualCapture = false
        // If the camera is not ready yet, the call only records the request, and onCameraReady
        // replays it later.
        if (isScenarioReadyToUse) {
            viewPresenter.onScenarioStarted()
            // The camera info is gathered here on the main thread; startOnBackground creates the
            // engine service later on the background thread.
            taskScheduler.scheduleStartOnBackground(createInfoForImageCapture(dependencies.camera))
            isCaptureInProgress = true
            isCaptureRequested = false
        } else {
            isCaptureRequested = true
        }
    }

    @MainThread
    fun captureImageManually() {
        // A repeated manual request is ignored, but a running automatic capture does not block
        // this call. The flag switches to manual, the engine service keeps running, and
        // onImageCapturedEvent then drops its success events.
        if (isCaptureInProgress && isManualCapture) {
            return
        }
        isManualCapture = true
        if (isScenarioReadyToUse) {
            takePictureManual()
            isCaptureInProgress = true
            isCaptureRequested = false
        } else {
            isCaptureRequested = true
        }
    }

    @MainThread
    fun stop() {
        // stopOnBackground does nothing when no service was created, as after a purely manual
        // capture.
        if (isCaptureInProgress) {
            taskScheduler.scheduleStopOnBackground()
        }
        isCaptureRequested = false
        isCaptureInProgress = false
        isManualCapture = false
        viewPresenter.onStop()
    }

    @MainThread
    fun pickImageFromGallery() {
        // Ignored before the camera is ready; unlike start(), no request is remembered for later.
        if (isScenarioReadyToUse) {
            viewPresenter.onPickImageFromGallery()
        }
    }

    @MainThread
    fun setManualCaptureEnabled(isEnabled: Boolean) {
        viewPresenter.enableCaptureControls(isEnabled)
    }

    @MainThread
    internal fun setTipSettings(tipSettings: ImageCaptureTipSettings?) {
        viewPresenter.setTipSettings(tipSettings)
    }

    @MainThread
    override fun onCameraReady() {
        with(dependencies) {
            // The scheduler, presenter and camera hooks are set up before any deferred request is
            // replayed, because start() and captureImageManually() use them.
            taskScheduler.initialize(handlerThread)
            viewPresenter.initialize(this)
            initializeWorkWithCamera()
            // Example: start() called before the camera was ready left isCaptureRequested true and
            // isManualCapture false, so start() runs now.
            if (isCaptureRequested) {
                if (isManualCapture) {
                    captureImageManually()
                } else {
                    start()
                }
            }
        }
    }

    @MainThread
    override fun onCameraStop() {
        // Trace for a running manual capture: stop() clears isManualCapture, then the request flag
        // is set again. The next onCameraReady therefore calls start(), which begins automatic
        // capture rather than another manual photo.
        if (isCaptureInProgress) {
            stop()
            isCaptureRequested = true
        }
        // Teardown reverses onCameraReady: camera hooks first, then the presenter and the
        // scheduler.
        releaseWorkWithCamera()
        viewPresenter.release()
        taskScheduler.release()
    }

    @MainThread
    private fun processCaptureEventOnMain(event: ImageCaptureEvent) {
        // Late events from a capture that has stopped, including errors, are dropped here.
        if (!isCaptureInProgress) return
        // NotSureTooLongEvent switches to a manual photo. RequestAutoFocusEvent asks the camera to
        // focus, and the result returns through onAutoFocusOnMain. Any other event type throws
        // IllegalStateException on the main thread.
        when (event) {
            is DocumentBoundaryNotFound -> viewPresenter.onImageBoundaryNotFoundEvent()
            is DocumentBoundaryFound -> viewPresenter.onImageBoundaryFoundEvent(event)
            is ImageCaptureSuccess -> onImageCapturedEvent(event)
            is ImageCaptureErrorEvent -> onImageCaptureError(event)
            is RequestAutoFocusEvent -> focusCamera()
            is NotSureTooLongEvent -> captureImageManually()
            else -> throw IllegalStateException("Unknown event")
        }
    }

    @MainThread
    private fun onImageCapturedEvent(event: ImageCaptureSuccess) {
        // Automatic results are discarded once a manual photo or gallery image has taken over.
        if (isManualCapture) return
        // stop() runs before the callback, so the client sees a stopped scenario and can call
        // start() again from onImageCaptured.
        stop()
        ImageCaptureTimeLogger.onAutoCaptureFinished()
        // The boundary array is null when the event has no boundary data, or when that data holds
        // no boundary.
        scenarioCallback?.onImageCaptured(
            Result(event.bitmap, event.documentBoundaryData?.run { documentBoundary?.toPointArray() })
        )
    }

    /**
     * Returns false only while a manual capture runs; otherwise it marks the capture as manual
     * and, if the scenario is ready, as in progress. If the scenario is not ready, the in-progress
     * flag stays false and onImageProcessedOnMain later drops the picked image's result.
     */
    private fun onPickImageFromGalleryClick(): Boolean {
        if (isCaptureInProgress && isManualCapture) {
            return false
        }
        isManualCapture = true
        if (isScenarioReadyToUse) {
            isCaptureInProgress = true
        }
        return true
    }

    @MainThread
    private fun onImageCaptureError(event: ImageCaptureErrorEvent) {
        // A SecurityException leaves the capture running. Every error, including that one, is
        // still passed to the client.
        if (event.exception !is SecurityException) {
            stop()
        }
        scenarioCallback?.onError(event.exception)
    }

    @WorkerThread
    private fun startOnBackground(info: InfoForImageCapture) {
        // The volatile settings are read once here, so all values below come from the same object
        // even if a setter runs meanwhile.
        val scenarioSettings = settings
        // The SDK callback sends its events back through the scheduler to
        // processCaptureEventOnMain.
        val newCallback = with(info) {
            ImageCaptureSdkCallback(
                engine, rawDataProxy, cameraPreviewInfo, scenarioSettings,
                taskScheduler::scheduleProcessCaptureEventOnMain
            )
        }
        val service = engine.createImageCaptureService(newCallback).apply {
            setDocumentSize(
                scenarioSettings.documentSize.width,
                scenarioSettings.documentSize.height)
            getExtendedSettings().setNamedProperty(
                "EnableMetricsCalculationForBestImages",
                false)
            // Uses at most four processing threads: 8 cores give 4, and 2 cores give 2.
            val threadCount = min(4, Runtime.getRuntime().availableProcessors())
            extendedSettings.processingThreadsCount = threadCount
            // With DocumentSize.ANY and an aspectRatioMin of 0, the engine gets a minimum of 1.
            // With ANY and 0.5 it gets 0.5; with A4 and 0 it gets 0.
            if (scenarioSettings.documentSize == DocumentSize.ANY && scenarioSettings.aspectRatioMin == 0f) {
                setAspectRatioMin(1f)
            } else {
                setAspectRatioMin(scenarioSettings.aspectRatioMin)
            }
            setAspectRatioMax(scenarioSettings.aspectRatioMax)
            start(
                info.cameraPreviewInfo.width, info.cameraPreviewInfo.height,
                info.cameraPreviewInfo.orientation, info.areaOfInterest
            )
        }
        ImageCaptureTimeLogger.onAutoCaptureStarted()
        // The service is stored only after its start call returns, so frames reaching the camera
        // callbacks before that find null and are skipped.
        captureService = service
        captureServiceCallback = newCallback
    }

    @WorkerThread
    private fun stopOnBackground() {
        // Clearing both fields stops the camera callbacks from passing frames and focus results to
        // the stopped service.
        captureService?.stop()
        captureService = null
        captureServiceCallback = null
    }

    @MainThread
    private fun onImageFromGalleryPicked(uri: Uri) {
        // No capture flags change here, because onPickImageFromGalleryClick has already set them.
        taskScheduler.scheduleProcessGalleryImageOnBackgroundOnBackground(uri)
    }

    @WorkerThread
    private fun processGalleryImageOnBackground(uri: Uri) {
        try {
            // Reads the volatile settings when decoding begins, so a change made after picking
            // still applies.
            val (image, boundaryData) = processGalleryUriOnBackground(engine, uri,
                dependencies.context, settings)
            taskScheduler
                .scheduleOnImageProcessedOnMain(ImageProcessedEvent(image, boundaryData))
        } catch (e: Exception) {
            // Any Exception becomes an ImageCaptureErrorEvent and is handled like an automatic
            // capture error, so it is dropped if the capture has already stopped.
            taskScheduler.scheduleProcessCaptureEventOnMain(ImageCaptureErrorEvent(e))
        }
    }

    @MainThread
    private fun takePictureManual() {
        // The photo arrives later through pictureTakenCallback.
        dependencies.camera.takePicture()
    }

    @MainThread
    private fun onManualPicturesTaken(result: PhotoCaptureResult) {
        // A photo that arrives after stop() is discarded.
        if (isCaptureInProgress) {
            taskScheduler.scheduleProcessTakenPictureOnBackground(result)
        }
    }

    @WorkerThread
    private fun processTakenPictureOnBackground(result: PhotoCaptureResult) {
        try {
            val (image, boundaryData) = processTakenPictureOnBackground(engine, result, settings)
            taskScheduler
                .scheduleOnImageProcessedOnMain(ImageProcessedEvent(image, boundaryData))
        } catch (e: Exception) {
            taskScheduler.scheduleProcessCaptureEventOnMain(ImageCaptureErrorEvent(e))
        }
    }

    @MainThread
    private fun onImageProcessedOnMain(event: ImageProcessedEvent) {
        // Manual and gallery results share this path. They reach the client only if the capture is
        // still in progress, and stop() runs first.
        if (isCaptureInProgress) {
            stop()
            ImageCaptureTimeLogger.onImageProcessed()
            scenarioCallback?.onImageCaptured(Result(
                event.image,
                event.documentBoundaryData?.run { documentBoundary?.toPointArray() }
            ))
        }
    }

    @MainThread
    private fun onAutoFocusOnMain(isSuccess: Boolean) {
        // Has no effect while no automatic service is running, because the callback field is then
        // null.
        captureServiceCallback?.setAutoFocus(isSuccess)
    }

    @MainThread
    private fun initializeWorkWithCamera() {
        with(dependencies.camera) {
            // Each frame goes to whichever capture service is current at that moment, read once
            // from the volatile field per frame.
            rawDataProxy.setRawDataCallback(object : CameraRawDataProxy.RawDataCallback {
                override fun onRawData(frame: ByteArray) {
                    captureService?.submitRequestedFrame(frame)
                }

                override fun onImage(image: Image) {
                    captureService?.submitFrame(image)
                }
            })
            setPicturesTakenCallback(pictureTakenCallback)
            setFocusCallback(object : CameraFocusCallback {
                override fun onAutoFocus(isSuccess: Boolean) {
                    onAutoFocusOnMain(isSuccess)
                }
            })
        }
    }

    @MainThread
    private fun releaseWorkWithCamera() {
        with(dependencies.camera) {
            rawDataProxy.setRawDataCallback(null)
            removePicturesTakenCallback()
            setFocusCallback(null)
        }
    }

    private fun focusCamera() {
        // Triggered by RequestAutoFocusEvent; the outcome comes back through the focus callback
        // set in initializeWorkWithCamera.
        dependencies.camera.focus()
    }

    /**
     * Width and height are in millimetres, as A4 at 210 by 297 shows. ANY has both set to zero,
     * and startOnBackground checks for it when choosing the minimum aspect ratio.
     */
    data class DocumentSize(val width: Float, val height: Float) {
        companion object {
            @JvmField
            val ANY = DocumentSize(0f, 0f)
            @JvmField
            val A4 = DocumentSize(210f, 297f)
            @JvmField
            val LETTER = DocumentSize(215.90f, 279.4f)
            @JvmField

            val BUSINESS_CARD = DocumentSize(53.98f, 85.6f)
        }
    }

    /**
     * documentBoundary holds the points produced by toPointArray, or null when the capture had no
     * boundary data.
     */
    class Result(val bitmap: Bitmap, val documentBoundary: Array<Point>?)

    /**
     * onImageCaptured is called after the scenario has already stopped. onError after a
     * SecurityException arrives while capture is still running.
     */
    interface Callback {

        @MainThread
        fun onError(exception: Exception)

        @MainThread
        fun onImageCaptured(result: Result)
    }

    companion object {
        // Check if kotlin is configured correctly or not
        init {
            // Runs once, when the class is first initialized, before any scenario can be created.
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }
}
