package com.mitavik.mobile.uicomponents.internal.scenario.image

/** Tips that replace the XML texts for a capture; null keeps the XML text. */
internal interface ImageCaptureTipSettings {
    val autoCaptureStartedTip: String?
    val notAcceptableConditionTip: String?
    val acceptableConditionTip: String?
}
