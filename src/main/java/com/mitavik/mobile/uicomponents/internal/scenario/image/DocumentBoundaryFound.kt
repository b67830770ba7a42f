package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData

/**
 * [ImageCaptureEvent] used when document boundary was found [DocumentBoundaryData].
 * @param isAcceptableCondition - true when conditions for capturing image are met (angle and size of the document)
 */
internal data class DocumentBoundaryFound(
    val documentBoundaryData: DocumentBoundaryData,
    val isAcceptableCondition: Boolean
) : ImageCaptureEvent()
