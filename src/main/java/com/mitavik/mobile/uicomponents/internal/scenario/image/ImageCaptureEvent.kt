package com.mitavik.mobile.uicomponents.internal.scenario.image

/** What the SDK's callback reports to the main thread. */
internal abstract class ImageCaptureEvent

/** No page in the frame. */
internal object DocumentBoundaryNotFound : ImageCaptureEvent()

/** The frames are good enough to focus on. */
internal object RequestAutoFocusEvent : ImageCaptureEvent()

/** The SDK has been unsure for too long: a picture is taken instead. */
internal object NotSureTooLongEvent : ImageCaptureEvent()
