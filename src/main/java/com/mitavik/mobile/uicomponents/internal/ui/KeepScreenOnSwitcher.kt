package com.mitavik.mobile.uicomponents.internal.ui

import android.view.View

/**
 * Put this class into your Fragment to add KEEP_SCREEN_ON behaviour to it
 */
internal class KeepScreenOnSwitcher(private val view: View) {

    /**
     * Takes effect only while view is attached and visible.
     */
    fun enable() {
        view.keepScreenOn = true
    }

    fun disable() {
        view.keepScreenOn = false
    }
}
