package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * [ImageCaptureEvent] used when an internal error happens
 */
internal data class ImageCaptureErrorEvent(val exception: Exception) : ImageCaptureEvent()
