/*
 * Holds capture options with a default for each: whether to crop, the document size, ratio limits,
 * and a size cap for gallery images.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

internal data class ImageCaptureSettingsRepository(
    val isCropEnabled: Boolean = true,
    val documentSize: ImageCaptureScenario.DocumentSize = ImageCaptureScenario.DocumentSize.ANY,
    val minimumDocumentToViewRatio: Float = 0.15f,
    val aspectRatioMin: Float = 0f,
    val aspectRatioMax: Float = 0f,
    val imageFromGalleryMaxSize: Int = 4096
)
