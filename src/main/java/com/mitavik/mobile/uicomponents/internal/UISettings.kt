/*
 * Holds the capture view's UI options and reports changes to one optional listener. Every public
 * option, the camera position and the window insets notify the listener on each set, even when the
 * value is unchanged, passing this whole object so the listener can reread all values.
 */
package com.mitavik.mobile.uicomponents.internal

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition
import kotlin.properties.Delegates

internal class UISettings(val xmlUISettings: XmlUISettings) : CaptureView.UISettings {

    /**
     * Setting another listener replaces this one, and null stops notifications.
     */
    private var listener: Listener? = null

    /**
     * Theme defaults to LIGHT, custom color to null and every button flag to true.
     */
    override var theme: CaptureView.UISettings.Theme by notifying(CaptureView.UISettings.Theme.LIGHT)

    override var customColor: Int? by notifying(null)

    override var isFlashlightButtonVisible: Boolean by notifying(true)

    override var isCaptureButtonVisible: Boolean by notifying(true)

    override var isAutoCaptureButtonVisible: Boolean by notifying(true)

    override var isGalleryButtonVisible: Boolean by notifying(true)

    override var isCancelButtonVisible: Boolean by notifying(true)

    private var insets: WindowInsets? = null

    var cameraPosition: AutoFitTexturePosition? = null
        set(value) {
            field = value
            notifyListener()
        }

    /** A stored value whose every set notifies the listener. */
    private fun <T> notifying(initial: T) = Delegates.observable(initial) { _, _, _ -> notifyListener() }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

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
            // Keeps the given instance as is; only the getter makes a copy.
            this.insets = value
            notifyListener()
        }

    internal interface Listener {
        fun onChange(uiSettings: UISettings)
    }
}
