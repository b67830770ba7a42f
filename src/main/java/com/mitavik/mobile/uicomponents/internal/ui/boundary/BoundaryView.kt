/*
 * Draws a boundary overlay on a transparent TextureView and keeps all drawing off the main thread.
 * Public methods run on the main thread and only post Messages to an inner queue. The queue's
 * worker creates a BoundaryDrawer from a locked canvas when one is first needed, and from then on
 * keeps a self-reposting draw message going. Events that arrive before a canvas can be locked are
 * retried after a short delay. A shared lock spans every canvas lock and post, and surface
 * destruction takes the same lock, so it waits for any draw in progress.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Message
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.util.concurrent.locks.ReentrantLock

internal class BoundaryView(
    context: Context,
    attrs: AttributeSet
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    private val asyncDrawQueue: AsyncDrawQueue = AsyncDrawQueue(context.applicationContext)

    @MainThread
    internal fun updateSettings(settings: BoundaryViewSettings) {
        Logger.d(TAG, "updateSettings")
        asyncDrawQueue.pushUpdateSettingsEvent(settings)
    }

    @MainThread
    fun showCornersTip() {
        Logger.d(TAG, "showCornersTip")
        asyncDrawQueue.pushShowCornersTipEvent()
    }

    @MainThread
    internal fun showBoundary(boundaryData: BoundaryData) {
        Logger.d(TAG, "showBoundary")
        asyncDrawQueue.pushShowBoundaryEvent(boundaryData)
    }

    @MainThread
    fun hideAll() {
        Logger.d(TAG, "hideAll")
        asyncDrawQueue.pushHideAllEvent()
    }

    @MainThread
    fun stopAnimation() {
        Logger.d(TAG, "stopAnimation")
        asyncDrawQueue.pushStopAnimationEvent()
    }

    /**
     * Worker-side state: drawer stays null until a canvas can be locked, and each handler that
     * needs it either creates it on demand or re-posts its own event.
     */
    private inner class AsyncDrawQueue(
        private val context: Context
    ) : AsyncQueue("AsyncDrawQueue") {

        /**
         * Null before the first successful canvas lock, between a size change and re-creation, and
         * after finish. It is volatile so its writes are visible to other threads.
         */
        @Volatile
        private var drawer: BoundaryDrawer? = null

        /**
         * Holds the last settings received, which are used whenever a new drawer is built, so
         * settings sent before the surface is ready are not lost.
         */
        @Volatile
        private var settings: BoundaryViewSettings = BoundaryViewSettings()

        /**
         * Each of these getters obtains a fresh Message from the pool on every access, because a
         * posted Message belongs to the queue and cannot be posted again. The retries depend on
         * this.
         */
        private val showCornersTipMessage: Message
            get() {
                val showCornersTipMessage = Message.obtain()
                showCornersTipMessage.what = SHOW_CORNERS_TIP_MESSAGE_TYPE
                return showCornersTipMessage
            }

        private val finishMessage: Message
            get() {
                val showCornersTipMessage = Message.obtain()
                showCornersTipMessage.what = FINISH_MESSAGE_TYPE
                return showCornersTipMessage
            }

        private val surfaceSizeChangedMessage: Message
            get() {
                val showCornersTipMessage = Message.obtain()
                showCornersTipMessage.what = SURFACE_SIZE_CHANGED_MESSAGE_TYPE
                return showCornersTipMessage
            }

        private val hideAllMessage: Message
            get() {
                val hideAllMessage = Message.obtain()
                hideAllMessage.what = HIDE_ALL_MESSAGE_TYPE
                return hideAllMessage
            }

        private val drawMessage: Message
            get() {
                val drawMessage = Message.obtain()
                drawMessage.what = DRAW_MESSAGE_TYPE
                return drawMessage
            }

        @MainThread
        fun pushShowCornersTipEvent() {
            post(showCornersTipMessage)
        }

        @MainThread
        fun pushShowBoundaryEvent(boundaryData: BoundaryData) {
            post(getShowBoundaryMessage(boundaryData))
        }

        private fun getShowBoundaryMessage(boundaryData: BoundaryData): Message {
            val message = Message.obtain()
            message.what = SHOW_BOUNDARY_MESSAGE_TYPE
            message.obj = boundaryData
            return message
        }

        @MainThread
        fun pushStopAnimationEvent() {
            post(finishMessage)
        }

        @MainThread
        fun pushSurfaceSizeChangedEvent() {
            post(surfaceSizeChangedMessage)
        }

        @MainThread
        fun pushUpdateSettingsEvent(settings: BoundaryViewSettings) {
            post(getUpdateSettingsMessage(settings))
        }

        private fun getUpdateSettingsMessage(settings: BoundaryViewSettings): Message {
            val message = Message.obtain()
            message.what = UPDATE_SETTINGS_MESSAGE_TYPE
            message.obj = settings
            return message
        }

        @MainThread
        fun pushHideAllEvent() {
            post(hideAllMessage)
        }

        /**
         * Dispatches on message.what; any type not listed here throws.
         */
        @WorkerThread
        override fun doInBackground(message: Message) {
            when (message.what) {
                DRAW_MESSAGE_TYPE -> onDrawMessage()
                SHOW_CORNERS_TIP_MESSAGE_TYPE -> onShowCornersTipMessage()
                SHOW_BOUNDARY_MESSAGE_TYPE -> onShowBoundaryMessage(message)
                FINISH_MESSAGE_TYPE -> onFinishMessage()
                SURFACE_SIZE_CHANGED_MESSAGE_TYPE -> onSurfaceSizeChanged()
                UPDATE_SETTINGS_MESSAGE_TYPE -> onUpdateSettings(message)
                HIDE_ALL_MESSAGE_TYPE -> onHideAllMessage()
                else -> throw IllegalStateException("Unknown message type")
            }
        }

        /**
         * Handles one frame of the draw loop. The next draw is queued before this one is drawn, so
         * the loop keeps running until draw messages are removed or the queue shuts down. In the
         * shown code, only initDrawerIfNeeded starts the loop.
         */
        @WorkerThread
        private fun onDrawMessage() {
            Logger.d(TAG, "onDrawMessage")
            post(drawMessage)
            lockAndDoAction(object : ActionWithCanvas {
                override fun doAction(canvas: Canvas) {
                    val drawer = drawer ?: throw IllegalStateException("")
                    drawer.draw(canvas)
                }
            })
        }

        /**
         * Shows the corners tip, or retries after RETRY_DELAY_MILLIS with a new message if no
         * drawer could be created yet. The show-boundary and hide-all handlers follow the same
         * pattern.
         */
        @WorkerThread
        private fun onShowCornersTipMessage() {
            Logger.d(TAG, "onShowCornersTipMessage")
            initDrawerIfNeeded()
            val drawer = drawer
            if (drawer != null) {
                drawer.setShowCornersTip()
            } else {
                postDelayed(showCornersTipMessage, RETRY_DELAY_MILLIS)
            }
        }

        @WorkerThread
        private fun onShowBoundaryMessage(message: Message) {
            Logger.d(TAG, "onShowBoundaryMessage")
            initDrawerIfNeeded()
            // Read before the drawer check so that the same BoundaryData is wrapped in a new
            // Message on retry.
            val data = message.obj as BoundaryData
            val drawer = drawer
            if (drawer != null) {
                drawer.setShowBoundary(data)
            } else {
                postDelayed(getShowBoundaryMessage(data), RETRY_DELAY_MILLIS)
            }
        }

        @WorkerThread
        private fun onHideAllMessage() {
            Logger.d(TAG, "onHideAllMessage")
            initDrawerIfNeeded()
            val drawer = drawer
            if (drawer != null) {
                drawer.setHideAll()
            } else {
                postDelayed(hideAllMessage, RETRY_DELAY_MILLIS)
            }
        }

        /**
         * Creates the drawer only when none exists. If lockCanvas returns null, the action never
         * runs and drawer stays null, which callers treat as retry later. A successful creation
         * posts the first draw message.
         */
        @WorkerThread
        private fun initDrawerIfNeeded() {
            if (drawer == null) {
                lockAndDoAction(object : ActionWithCanvas {
                    override fun doAction(canvas: Canvas) {
                        Logger.d(TAG, "new drawer created")
                        drawer = BoundaryDrawer(context, canvas, settings)
                    }
                })

                if (drawer != null) {
                    post(drawMessage)
                }
            }
        }

        /**
         * Runs the action with a canvas while holding textureLifecycleLock, then posts the canvas.
         * The action is skipped when lockCanvas returns null. The finally block always releases
         * the lock and posts only a canvas that was actually obtained.
         */
        @SuppressLint("WrongThread", "WrongThreadInterprocedural")
        @WorkerThread
        private fun lockAndDoAction(action: ActionWithCanvas) {
            var canvas: Canvas? = null
            try {
                textureLifecycleLock.lock()
                canvas = lockCanvas()
                if (canvas != null) {
                    action.doAction(canvas)
                }
            } finally {
                if (canvas != null) {
                    unlockCanvasAndPost(canvas)
                }
                textureLifecycleLock.unlock()
            }
        }

        @WorkerThread
        private fun onFinishMessage() {
            finish()
        }

        /**
         * Drops the drawer before shutting the queue down. This is reached through stopAnimation,
         * which also runs when the view is detached.
         */
        @WorkerThread
        private fun finish() {
            Logger.d(TAG, "finish")
            drawer = null
            shutdown()
        }

        /**
         * A size change needs a drawer built from a newly locked canvas. With no drawer yet there
         * is nothing to rebuild, because the next show or hide event creates one.
         */
        @WorkerThread
        private fun onSurfaceSizeChanged() {
            Logger.d(TAG, "onSurfaceSizeChanged")
            if (drawer == null) {
                return
            }
            // Clears pending draws because re-creation posts its own draw. This keeps two draw
            // loops from running and keeps a queued draw from running while drawer is null.
            removeMessage(DRAW_MESSAGE_TYPE)

            drawer = null
            initDrawerIfNeeded()
            if (drawer == null) {
                // If re-creation failed, a delayed hide-all event is posted, which tries to create
                // the drawer again.
                postDelayed(hideAllMessage, RETRY_DELAY_MILLIS)
            }
        }

        /**
         * Stores the settings for future drawers and passes them to the current drawer, if there
         * is one.
         */
        @WorkerThread
        private fun onUpdateSettings(message: Message) {
            Logger.d(TAG, "onUpdateSettings")
            settings = message.obj as BoundaryViewSettings
            val boundaryDrawer = drawer
            if (boundaryDrawer != null) {
                boundaryDrawer.updateSettings(settings)
            }
        }
    }

    /**
     * Shared by lockAndDoAction on the worker thread and by onSurfaceTextureDestroyed.
     */
    private val textureLifecycleLock: ReentrantLock = ReentrantLock()

    /**
     * Callback that runs with a locked canvas and is never called when no canvas could be
     * obtained.
     */
    interface ActionWithCanvas {
        fun doAction(canvas: Canvas)
    }

    /**
     * Only logs, because drawing starts when a queued event first manages to lock a canvas.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureAvailable")
    }

    /**
     * Forwarded to the worker, which rebuilds the drawer for the new size.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureSizeChanged")
        asyncDrawQueue.pushSurfaceSizeChangedEvent()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Taking the lock blocks until any canvas held by the worker has been posted, so the surface
     * is not destroyed in the middle of a draw. Returning true lets TextureView release the
     * SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Logger.d(TAG, "onSurfaceTextureDestroyed")
        try {
            textureLifecycleLock.lock()
            Logger.d(TAG, "onSurfaceTextureDestroyed: inside lock")
        } finally {
            textureLifecycleLock.unlock()
        }
        return true
    }

    /**
     * Posts a finish event so the queue shuts down once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        Logger.d(TAG, "onDetachedFromWindow")
        stopAnimation()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TAG = "BoundaryView"
        /**
         * Delay before re-posting an event that arrived while no drawer could be created.
         */
        private const val RETRY_DELAY_MILLIS: Long = 50

        /**
         * Values for Message.what, which must stay distinct for the dispatch in doInBackground.
         */
        private const val DRAW_MESSAGE_TYPE = 0
        private const val SHOW_CORNERS_TIP_MESSAGE_TYPE = 1
        private const val SHOW_BOUNDARY_MESSAGE_TYPE = 2
        private const val FINISH_MESSAGE_TYPE = 3
        private const val SURFACE_SIZE_CHANGED_MESSAGE_TYPE = 4
        private const val UPDATE_SETTINGS_MESSAGE_TYPE = 5
        private const val HIDE_ALL_MESSAGE_TYPE = 6
    }

    /**
     * The view is its own surface listener, and it is non-opaque so content beneath shows through
     * wherever nothing is drawn.
     */
    init {
        setSurfaceTextureListener(this)
        isOpaque = false
    }
}
