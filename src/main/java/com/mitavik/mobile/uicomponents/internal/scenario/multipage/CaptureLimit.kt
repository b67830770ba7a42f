package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/** How many pages a multi-page capture takes. */
internal sealed class CaptureLimit {
    object NoLimit : CaptureLimit()
    data class Fixed(val pageCount: Int) : CaptureLimit()

    fun isCaptureLimitReached(pageCount: Int): Boolean = when (this) {
        NoLimit -> false
        is Fixed -> pageCount >= this.pageCount
    }
}

internal fun isCaptureLimitReached(captureLimit: CaptureLimit, pageCount: Int): Boolean =
        captureLimit.isCaptureLimitReached(pageCount)
