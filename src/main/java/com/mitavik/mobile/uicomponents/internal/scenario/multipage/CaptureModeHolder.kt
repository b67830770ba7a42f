/*
 * Holds a replaceable capture mode, which defaults to unlimited, free, unordered capture, and an
 * optional editor page id.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

internal class CaptureModeHolder(
    var mode: CaptureMode = CaptureMode(
        captureLimit = CaptureLimit.NoLimit,
        sessionLimit = SessionLimit.Free,
        ordered = false
    ),
    var startAsEditorPageId: String?
)
