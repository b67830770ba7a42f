/*
 * Logs the milliseconds since the last auto-capture start, and only when logging is enabled. The
 * start time is volatile, so a value written on one thread is visible on others.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.internal.utils.Logger

internal object ImageCaptureTimeLogger {

    private const val TAG = "ImageCaptureTimeLogger"

    @Volatile
    private var autoCaptureStarted = 0L

    fun onAutoCaptureStarted() {
        if (!Logger.isLogEnabled()) return
        autoCaptureStarted = System.currentTimeMillis()
    }

    fun onAutoCaptureFinished() {
        if (!Logger.isLogEnabled()) return
        Logger.d(TAG, "auto finished: ${getCaptureTime()}")
    }

    fun onImageProcessed() {
        if (!Logger.isLogEnabled()) return
        Logger.d(TAG, "manual finished(or gallery): ${getCaptureTime()}")
    }

    /**
     * Before any start is recorded, autoCaptureStarted is 0, so the result is the whole current
     * epoch time in milliseconds.
     */
    private fun getCaptureTime(): Long {
        return System.currentTimeMillis() - autoCaptureStarted
    }
}
