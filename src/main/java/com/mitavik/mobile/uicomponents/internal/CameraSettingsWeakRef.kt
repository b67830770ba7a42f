/*
 * Presents camera settings through a weak reference: every property read or write and the
 * flashlight query passes through one helper that forwards to the referenced settings, or throws
 * IllegalStateException once they are gone.
 */
package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView
import java.lang.ref.WeakReference

internal class CameraSettingsWeakRef(settings: CaptureView.CameraSettings) : CaptureView.CameraSettings {

    /**
     * Does not keep the settings alive, so holding this wrapper does not retain them.
     */
    private val settingsRef = WeakReference(settings)

    override var resolution: CaptureView.CameraSettings.Resolution
        get() = wrap { it.resolution }
        set(value) = wrap { it.resolution = value }

    override fun hasFlashlight(): Boolean = wrap { it.hasFlashlight() }

    override var isFlashlightEnabled: Boolean
        get() = wrap { it.isFlashlightEnabled }
        set(value) = wrap { it.isFlashlightEnabled = value }

    // Fails when the referenced settings are no longer reachable
    private inline fun <T> wrap(call: (CaptureView.CameraSettings) -> T): T {
        val settings = settingsRef.get() ?: error("Camera settings should not be stored")
        return call(settings)
    }
}
