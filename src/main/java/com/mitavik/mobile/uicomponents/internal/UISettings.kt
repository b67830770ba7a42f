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

    private var theme: CaptureView.UISettings.Theme = CaptureView.UISettings.Theme.LIGHT

    private var customColor: Int? = null

    private var flashlightButtonVisible: Boolean = true

    private var captureButtonVisible: Boolean = true

    private var autoCaptureButtonVisible: Boolean = true

    private var galleryButtonVisible: Boolean = true

    private var cancelButtonVisible: Boolean = true

    private var insets: WindowInsets? = null

    var cameraPosition: AutoFitTexturePosition? = null
        set(value) {
            field = value
            notifyListener()
        }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun setFlashlightButtonVisible(isVisible: Boolean) {
        this.flashlightButtonVisible = isVisible
        notifyListener()
    }

    override fun isFlashlightButtonVisible() = flashlightButtonVisible

    override fun setCaptureButtonVisible(isVisible: Boolean) {
        this.captureButtonVisible = isVisible
        notifyListener()
    }

    override fun isCaptureButtonVisible() = captureButtonVisible

    override fun setGalleryButtonVisible(isVisible: Boolean) {
        this.galleryButtonVisible = isVisible
        notifyListener()
    }

    override fun isGalleryButtonVisible() = galleryButtonVisible

    override fun setTheme(theme: CaptureView.UISettings.Theme) {
        this.theme = theme
        notifyListener()
    }

    override fun getTheme() = theme

    override fun setCustomColor(colorRes: Int?) {
        this.customColor = colorRes
        notifyListener()
    }

    override fun getCustomColor() = customColor

    override fun setAutoCaptureButtonVisible(isVisible: Boolean) {
        this.autoCaptureButtonVisible = isVisible
        notifyListener()
    }

    override fun isAutoCaptureButtonVisible(): Boolean = autoCaptureButtonVisible

    override fun setCancelButtonVisible(isVisible: Boolean) {
        this.cancelButtonVisible = isVisible
        notifyListener()
    }

    override fun isCancelButtonVisible(): Boolean = cancelButtonVisible

    /**
     * Runs on every set, even when the value did not change. Without a listener the change is only
     * stored.
     */
    private fun notifyListener() {
        listener?.onChange(this)
    }

    fun setWindowInsets(insets: WindowInsets) {
        this.insets = insets
        notifyListener()
    }

    /**
     * Returns a new WindowInsets built from the stored one, so callers never hold the stored
     * instance. Null until setWindowInsets is called.
     */
    fun getWindowInsets() = insets?.let { WindowInsets(it) }

    internal interface Listener {
        fun onChange(uiSettings: UISettings)
    }
}
