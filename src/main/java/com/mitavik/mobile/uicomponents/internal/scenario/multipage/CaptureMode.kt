/*
 * Bundles the capture limit, session limit and ordering flag that select a capture slot.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

internal data class CaptureMode(
    val captureLimit: CaptureLimit,
    val sessionLimit: SessionLimit,
    val ordered: Boolean,
)
