/*
 * Lists what a capture view must offer: permission dialogs and settings navigation, camera state
 * screens, timed tips, and its root layout.
 */
package com.mitavik.mobile.uicomponents.internal

import android.widget.FrameLayout

internal interface CaptureViewContract {
    fun openPermissionSettings()
    fun showPermissionRationaleDialog()
    fun showGrantPermissionInSettingsDialog()
    fun dismissAllDialogs()
    fun showCameraNeedPermission()
    fun hideCameraNeedPermission()
    fun showCameraError()
    fun showCameraInitializing()
    fun showTemporaryTip(text: String, duration: Long)
    val rootLayout: FrameLayout
}
