/*
 * Reports whether the device declares the camera-flash system feature, using the context's
 * PackageManager.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.content.Context
import android.content.pm.PackageManager

class FlashlightFeature(private val context: Context) {
    fun hasFlashlight(): Boolean {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }
}
