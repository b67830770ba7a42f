/*
 * Passes capture work between a background thread supplied by the caller and the main thread. Each
 * schedule call wraps its argument in a Message that carries a request code, and the matching
 * handler passes it to one of six callbacks. Call initialize before scheduling anything: until
 * then, and after release, the handler fields are null and every schedule call is silently
 * dropped. Messages already queued when release runs are still delivered, because release only
 * drops this object's references to the handlers.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult

internal class ImageCaptureTaskScheduler(
        private val startOnBackground: (InfoForImageCapture) -> Unit,
        private val stopOnBackground: () -> Unit,
        private val processCaptureEventOnMain: (ImageCaptureEvent) -> Unit,
        private val processTakenPictureOnBackground: (PhotoCaptureResult) -> Unit,
        private val processGalleryImageOnBackground: (Uri) -> Unit,
        private val onImageProcessedOnMain: (ImageProcessedEvent) -> Unit
) {

    /**
     * Data sent to the main thread once an image has been processed; boundary data may be null.
     */
    class ImageProcessedEvent(
            val image: Bitmap,
            val documentBoundaryData: DocumentBoundaryData?
    )

    private var backgroundHandler: Handler? = null
    /**
     * Volatile, so a thread other than the one that ran initialize or release sees the current
     * main handler.
     */
    @Volatile
    private var mainHandler: Handler? = null

    /**
     * The background handler runs on the given thread's looper, so that thread must already be
     * started, or its looper is null.
     */
    fun initialize(handlerThread: HandlerThread) {
        // Each callback returns true, which marks the message as handled by the callback.
        mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { message -> handleMessageOnMainThread(message) })
        backgroundHandler = Handler(handlerThread.looper, Handler.Callback { message -> handleMessageBackground(message) })
    }

    fun release() {
        backgroundHandler = null
        mainHandler = null
    }

    fun scheduleStartOnBackground(info: InfoForImageCapture) {
        // Obtained from the shared message pool, and the payload travels in obj until a handler
        // casts it back.
        val message = Message.obtain()
        message.what = START_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleStopOnBackground() {
        backgroundHandler?.sendEmptyMessage(STOP_MESSAGE_WHAT)
    }

    fun scheduleProcessCaptureEventOnMain(event: ImageCaptureEvent) {
        val message = Message.obtain()
        message.what = IMAGE_CAPTURE_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    fun scheduleProcessTakenPictureOnBackground(result: PhotoCaptureResult) {
        val message = Message.obtain()
        message.what = PROCESS_TAKEN_PICTURE_MESSAGE_WHAT
        message.obj = result
        backgroundHandler?.sendMessage(message)
    }

    /**
     * The method name repeats "OnBackground", and callers must use it exactly as written.
     */
    fun scheduleProcessGalleryImageOnBackgroundOnBackground(uri: Uri) {
        val message = Message.obtain()
        message.what = PROCESS_GALLERY_IMAGE_MESSAGE_WHAT
        message.obj = uri
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleOnImageProcessedOnMain(event: ImageProcessedEvent) {
        val message = Message.obtain()
        message.what = ON_IMAGE_PROCESSED_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    /**
     * The cast for each code must match the type its schedule method stored in obj. An unknown
     * code throws IllegalStateException on the main thread.
     */
    private fun handleMessageOnMainThread(message: Message): Boolean {
        when (message.what) {
            IMAGE_CAPTURE_EVENT_MESSAGE_WHAT -> processCaptureEventOnMain(message.obj as ImageCaptureEvent)
            ON_IMAGE_PROCESSED_MESSAGE_WHAT -> onImageProcessedOnMain(message.obj as ImageProcessedEvent)
            else -> throw IllegalStateException("Unknown main handler what")
        }
        return true
    }

    /**
     * Messages run one at a time in posting order, so a stop posted after a start runs after it.
     * An unknown code throws on the background thread.
     */
    private fun handleMessageBackground(message: Message): Boolean {
        when (message.what) {
            START_MESSAGE_WHAT -> startOnBackground(message.obj as InfoForImageCapture)
            STOP_MESSAGE_WHAT -> stopOnBackground()
            PROCESS_TAKEN_PICTURE_MESSAGE_WHAT -> processTakenPictureOnBackground(message.obj as PhotoCaptureResult)
            PROCESS_GALLERY_IMAGE_MESSAGE_WHAT -> processGalleryImageOnBackground(message.obj as Uri)
            else -> throw IllegalStateException("Unknown background handler what")
        }
        return true
    }

    /**
     * The codes differ across both handlers, and each handler accepts only its own subset; for
     * example, code 2 reaching the background handler would throw.
     */
    companion object {
        private const val START_MESSAGE_WHAT = 0
        private const val STOP_MESSAGE_WHAT = 1
        private const val IMAGE_CAPTURE_EVENT_MESSAGE_WHAT = 2
        private const val PROCESS_TAKEN_PICTURE_MESSAGE_WHAT = 3
        private const val PROCESS_GALLERY_IMAGE_MESSAGE_WHAT = 4
        private const val ON_IMAGE_PROCESSED_MESSAGE_WHAT = 5
    }
}
