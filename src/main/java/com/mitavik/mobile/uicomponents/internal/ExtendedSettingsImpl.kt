/*
 * Keeps the extra permissions and the permission-result callback set through the public extended
 * settings, and gives internal code read access to them; the list starts empty and the callback
 * null until set.
 */
package com.mitavik.mobile.uicomponents.internal

import androidx.core.app.ActivityCompat
import com.mitavik.mobile.uicomponents.CaptureView

internal class ExtendedSettingsImpl : CaptureView.ExtendedSettings {

    private var permissions: Array<String> = arrayOf()
    private var permissionCallback: ActivityCompat.OnRequestPermissionsResultCallback? = null

    override fun setAdditionalPermissions(permissions: Array<String>) {
        this.permissions = permissions
    }

    val additionalPermissions get() = permissions

    override fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback) {
        this.permissionCallback = callback
    }

    val callback get() = permissionCallback
}
