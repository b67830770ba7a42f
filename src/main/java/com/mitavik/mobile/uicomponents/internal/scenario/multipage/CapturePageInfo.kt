package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario.DocumentSize

/**
 * pageId is null when capturing a new page and set for a retake.
 */
internal data class CapturePageInfo(
    val pageId: String?,
    val captureIndex: Int,
    var documentSize: DocumentSize = DocumentSize.ANY
)
