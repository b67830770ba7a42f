/*
 * Loads page bitmaps on a dedicated HandlerThread and hands the results back to callbacks on the
 * main thread. A load request travels as a Message to the background handler, which reads the
 * image from page storage, checking an in-memory LRU cache first for result images. The background
 * handler then posts a loaded or failed event to the main handler. initialize must run before
 * loads do anything; before it and after release both handlers are null, so requests and results
 * are silently dropped. Callbacks are held weakly, so a collected callback simply gets no answer.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.collection.LruCache
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference

internal class ImageLoader(
    private val pageStorage: TypedPageStorage
) {

    /**
     * Volatile because the background thread reads it when posting results, while the main thread
     * sets and clears it.
     */
    @Volatile
    private var mainHandler: Handler? = null

    private var backgroundHandler: Handler? = null

    private var handlerThread: HandlerThread? = null

    private class CacheImageInfo(val image: Bitmap)

    private class MemoryCappedCache(maxSize: Int) : LruCache<String, CacheImageInfo>(maxSize) {
        /**
         * Sizes entries by bitmap bytes, so the cache limit is a byte budget rather than an entry
         * count.
         */
        override fun sizeOf(key: String, value: CacheImageInfo): Int = value.image.byteCount
    }

    private val imageCache: MemoryCappedCache

    init {
        // One eighth of the heap limit; for a 256 MiB heap that gives 32 MiB of bitmap data.
        val maxSize = Runtime.getRuntime().maxMemory().toInt() / 8
        imageCache = MemoryCappedCache(maxSize)
    }

    interface Callback {
        @MainThread
        fun onLoaded(pageId: String, image: Bitmap)

        @MainThread
        fun onLoadFailed(pageId: String)
    }

    sealed class LoadImageInfo private constructor(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>
    ) {
        class Result(pageId: String, callbackWeakRef: WeakReference<Callback>) :
            LoadImageInfo(pageId, callbackWeakRef)

        class Original(pageId: String, callbackWeakRef: WeakReference<Callback>) :
            LoadImageInfo(pageId, callbackWeakRef)
    }

    private class ImageLoadedEvent(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>,
        val image: Bitmap
    )

    private class ImageNotLoadedEvent(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>
    )

    @MainThread
    fun initialize() {
        val handlerThread = HandlerThread("image loader thread").apply {
            start()
        }
        mainHandler = Handler(
            Looper.getMainLooper(),
            Handler.Callback(this::handleMessageOnMainThread)
        )
        backgroundHandler = Handler(
            handlerThread.looper,
            Handler.Callback(this::handleMessageBackground)
        )
        this.handlerThread = handlerThread
    }

    /**
     * Returning true marks the message handled; an unrecognised what code throws.
     */
    private fun handleMessageOnMainThread(message: Message): Boolean {
        when (message.what) {
            IMAGE_LOADED_EVENT_MESSAGE_WHAT -> imageLoaded(message.obj as ImageLoadedEvent)
            IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT -> imageNotLoaded(message.obj as ImageNotLoadedEvent)
            else -> throw IllegalStateException("Unknown main handler what")
        }
        return true
    }

    private fun handleMessageBackground(message: Message): Boolean {
        when (message.what) {
            LOAD_IMAGE_MESSAGE_WHAT -> loadBitmap(message.obj as LoadImageInfo)
            // Both codes share one path; the LoadImageInfo subtype, not the code, picks which
            // image is read.
            LOAD_ORIGINAL_MESSAGE_WHAT -> loadBitmap(message.obj as LoadImageInfo)
            else -> throw IllegalStateException("Unknown background handler what")
        }
        return true
    }

    @MainThread
    fun release() {
        backgroundHandler = null
        mainHandler = null
        // quit stops the looper without processing messages still queued, so pending loads get
        // neither callback.
        handlerThread?.quit()
        handlerThread = null
    }

    @AnyThread
    fun storeSavedPage(savedPageId: String, image: Bitmap) {
        // The only place the cache is filled; images read from storage are not added to it.
        imageCache.put(savedPageId, CacheImageInfo(image))
    }

    @MainThread
    fun load(pageId: String, callbackWeakRef: WeakReference<Callback>) {
        val message = Message.obtain().apply {
            what = LOAD_IMAGE_MESSAGE_WHAT
            obj = LoadImageInfo.Result(pageId, callbackWeakRef)
        }
        // A no-op when initialize has not run or release has.
        backgroundHandler?.sendMessage(message)
    }

    @MainThread
    fun loadOriginal(pageId: String, callbackWeakRef: WeakReference<Callback>) {
        val message = Message.obtain().apply {
            what = LOAD_ORIGINAL_MESSAGE_WHAT
            obj = LoadImageInfo.Original(pageId, callbackWeakRef)
        }
        backgroundHandler?.sendMessage(message)
    }

    @WorkerThread
    private fun loadBitmap(loadInfo: LoadImageInfo) {
        val image = loadPageImage(loadInfo.pageId, loadInfo)
        if (image != null) {
            scheduleBitmapLoadedOnMain(loadInfo.pageId, loadInfo.callbackWeakRef, image)
        } else {
            scheduleBitmapNotLoadedOnMain(loadInfo.pageId, loadInfo.callbackWeakRef)
        }
    }

    private fun loadPageImage(pageId: String, loadInfo: LoadImageInfo): Bitmap? {
        return try {
            when (loadInfo) {
                is LoadImageInfo.Original -> {
                    // Original requests always go to storage and bypass the cache.
                    pageStorage.loadRotatedOriginalImage(pageId)
                }
                is LoadImageInfo.Result -> {
                    imageCache.get(pageId)?.image ?: pageStorage.loadImage(pageId)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load page $pageId", e)
            null
        }
    }

    private fun scheduleBitmapLoadedOnMain(
        pageId: String,
        callbackWeakRef: WeakReference<Callback>,
        image: Bitmap
    ) {
        val message = Message.obtain().apply {
            what = IMAGE_LOADED_EVENT_MESSAGE_WHAT
            obj = ImageLoadedEvent(pageId, callbackWeakRef, image)
        }
        // Null after release, in which case the result is dropped.
        mainHandler?.sendMessage(message)
    }

    private fun scheduleBitmapNotLoadedOnMain(
        pageId: String,
        callbackWeakRef: WeakReference<Callback>
    ) {
        val message = Message.obtain().apply {
            what = IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT
            obj = ImageNotLoadedEvent(pageId, callbackWeakRef)
        }
        mainHandler?.sendMessage(message)
    }

    @MainThread
    private fun imageLoaded(imageLoadedEvent: ImageLoadedEvent) {
        // A cleared weak reference drops the result without notice.
        imageLoadedEvent.callbackWeakRef.get()?.onLoaded(
            imageLoadedEvent.pageId,
            imageLoadedEvent.image
        )
    }

    @MainThread
    private fun imageNotLoaded(imageNotLoadedEvent: ImageNotLoadedEvent) {
        imageNotLoadedEvent.callbackWeakRef.get()?.onLoadFailed(imageNotLoadedEvent.pageId)
    }

    companion object {

        private const val TAG = "ImageLoader"

        private const val LOAD_IMAGE_MESSAGE_WHAT = 0
        private const val IMAGE_LOADED_EVENT_MESSAGE_WHAT = 1
        private const val IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT = 2
        private const val LOAD_ORIGINAL_MESSAGE_WHAT = 3

    }

}
