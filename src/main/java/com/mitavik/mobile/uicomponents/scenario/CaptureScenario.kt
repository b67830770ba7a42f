package com.mitavik.mobile.uicomponents.scenario

/** A capture scenario that a CaptureView runs: ImageCaptureScenario or MultiPageImageCaptureScenario. */
interface CaptureScenario
