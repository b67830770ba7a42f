package com.mitavik.mobile.uicomponents.internal.ui.navigation

/**
 * BackListener asks only the handler it had set last.
 */
interface BackHandler {
    /** True when the back press was consumed. */
    fun backHandled(): Boolean
}
