/*
 * Decides after each save whether to open the page viewer: yes when the session limit is not Free
 * or the capture limit is reached.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

internal class OnPageSavedLogic(private val captureModeHolder: CaptureModeHolder) {

    fun shouldShowPageViewerAfterSave(pageCount: Int): Boolean =
            captureModeHolder.mode.sessionLimit != SessionLimit.Free ||
                    isCaptureLimitReached(captureModeHolder.mode.captureLimit, pageCount)

    var startViewerPageId: String? by captureModeHolder::startAsEditorPageId
}
