/*
 * Decides which page a new capture targets and at which index, from the capture and session limits
 * and the current pages. Retakes reuse an existing page id and its position. Free sessions append,
 * or in ordered fixed mode fill the first gap in page indices. Ordered sessions take the index
 * they carry.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario.DocumentSize

internal data class CapturePageInfo(
    val pageId: String?,
    val captureIndex: Int,
    var documentSize: DocumentSize = DocumentSize.ANY
)

internal fun createCapturePageInfo(
    captureMode: CaptureMode,
    pages: List<Page>
): CapturePageInfo {
    val sessionLimit = captureMode.sessionLimit
    return when (val captureLimit = captureMode.captureLimit) {
        CaptureLimit.NoLimit -> createCapturePageInfoForNoLimit(sessionLimit, pages)
        is CaptureLimit.Fixed -> createCapturePageInfoForFixed(
            sessionLimit, captureMode.ordered, pages
        )
    }
}

private fun createCapturePageInfoForNoLimit(
    sessionLimit: SessionLimit,
    pages: List<Page>
): CapturePageInfo {
    return when (sessionLimit) {
        SessionLimit.Free -> CapturePageInfo(null, pages.size)
        is SessionLimit.RetakeUnordered -> {
            val pageId = sessionLimit.pageId
            CapturePageInfo(pageId, findPageIndex(pageId, pages))
        }
        else -> {
            // Only Free and RetakeUnordered are valid without a capture limit, so an ordered
            // session here throws IllegalStateException.
            error("Session with no limit can't be ordered")
        }
    }
}

private fun findPageIndex(
    pageId: String?,
    pages: List<Page>
): Int {
    val pageIndex = pages.indexOfFirst { it.pageId == pageId }
    // indexOfFirst returns -1 when no page matches, and that fails this check with
    // IllegalStateException.
    check(pageIndex in 0 until pages.size) {
        "Retake page is not in pages"
    }
    return pageIndex
}

private fun createCapturePageInfoForFixed(
    sessionLimit: SessionLimit,
    isOrdered: Boolean,
    pages: List<Page>
): CapturePageInfo {
    return when (sessionLimit) {
        SessionLimit.Free -> {
            val captureIndex = if (isOrdered) {
                findInsertPageIndex(pages)
            } else {
                pages.size
            }
            CapturePageInfo(null, captureIndex)
        }
        is SessionLimit.RetakeUnordered -> {
            val pageId = sessionLimit.pageId
            CapturePageInfo(pageId, findPageIndex(pageId, pages))
        }
        is SessionLimit.RetakeOrdered -> {
            // Ordered sessions carry their own index, so the pages list is not searched.
            CapturePageInfo(sessionLimit.pageId, sessionLimit.index)
        }
        is SessionLimit.TakeOrdered -> {
            CapturePageInfo(null, sessionLimit.index)
        }
    }
}

private fun findInsertPageIndex(pages: List<Page>): Int {
    for (i in pages.indices) {
        // The first position whose stored index differs marks a gap. For example, indices 0,1,3
        // give 2, and 0,1,2 give 3, which appends.
        if (pages[i].index != i) {
            return i
        }
    }
    return pages.size
}
