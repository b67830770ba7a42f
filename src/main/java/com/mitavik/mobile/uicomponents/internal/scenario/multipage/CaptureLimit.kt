package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/** How many pages a multi-page capture takes. */
internal sealed class CaptureLimit {
    object NoLimit : CaptureLimit()
    data class Fixed(val pageCount: Int) : CaptureLimit()
}

internal fun CaptureLimit.isCaptureLimitReached(pageCount: Int): Boolean = when (this) {
    CaptureLimit.NoLimit -> false
    is CaptureLimit.Fixed -> pageCount >= this.pageCount
}

internal fun isCaptureLimitReached(captureLimit: CaptureLimit, pageCount: Int): Boolean =
        captureLimit.isCaptureLimitReached(pageCount)
