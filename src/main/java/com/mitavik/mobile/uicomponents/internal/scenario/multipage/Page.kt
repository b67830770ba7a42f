/*
 * Data for one captured page: its id, current and original document boundary data, document size,
 * and its index.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

data class Page(val pageId: String,
           val documentBoundaryData: DocumentBoundaryData,
           val originalDocumentBoundaryData: DocumentBoundaryData,
           val documentSize: ImageCaptureScenario.DocumentSize,
           val index: Int)
