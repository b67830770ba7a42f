package com.mitavik.mobile.uicomponents.internal

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition

/**
 * Defaults are the light theme, no custom color and every button visible. Each setter, including
 * cameraPosition and window insets, stores the value and then notifies the listener.
 */
internal class UISettings(val xmlUISettings: XmlUISettings) : CaptureView.UISettings {

    /**
     * Only one listener is held. Setting another replaces it, and null detaches it.
     */
    private var listener: Listener? = null

    override var theme: CaptureView.UISettings.Theme = CaptureView.UISettings.Theme.LIGHT
        set(value) {
            field = value
            notifyListener()
        }

    override var customColor: Int? = null
        set(value) {
            field = value
            notifyListener()
        }

    override var isFlashlightButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isCaptureButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isAutoCaptureButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isGalleryButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isCancelButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    private var insets: WindowInsets? = null

    var cameraPosition: AutoFitTexturePosition? = null
        set(value) {
            field = value
            notifyListener()
        }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Runs on every set, even when the value did not change. Without a listener the change is only
     * stored.
     */
    private fun notifyListener() {
        listener?.onChange(this)
    }

    /**
     * Get returns a new WindowInsets built from the stored one, so callers never hold the stored
     * instance. Null until it is set.
     */
    var windowInsets: WindowInsets?
        get() = insets?.let { WindowInsets(it) }
        set(value) {
            this.insets = value
            notifyListener()
        }

    internal interface Listener {
        fun onChange(uiSettings: UISettings)
    }
}
