/*
 * Binds the image-capture screen's views in the root layout to the capture, flashlight and gallery
 * actions, and restyles those views from the UI settings. initialize looks up the views, attaches
 * their listeners and registers this object for settings changes. It then applies the current
 * settings and passes on any gallery image that arrived while there were no dependencies. Scenario
 * events then switch the boundary overlay and tip text between searching, acceptable and
 * not-acceptable states. release detaches the listeners, hides the views, drops every reference
 * and unregisters, after which the settings-backed getters throw until initialize runs again.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.CameraCheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlButton
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.applyWindowInsetsToFrameLayoutChild
import com.mitavik.mobile.uicomponents.internal.ui.boundary.Boundary
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryView
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryViewSettings
import com.mitavik.mobile.uicomponents.internal.ui.gallery.SystemGalleryOpener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.internal.utils.toPoint
import com.mitavik.mobile.uicomponents.internal.utils.toSize

/**
 * The constructor callbacks run the capture, decide whether a gallery click should open the system
 * picker (true opens it), and receive the picked image URI.
 */
internal class ImageCaptureViewPresenter(
    private val captureImageManually: () -> Unit,
    private val onPickImageFromGalleryClick: () -> Boolean,
    private val onImageFromGalleryPicked: (Uri) -> Unit
) : UISettings.Listener {
    /**
     * Non-null only between initialize and release; the gallery callback uses it to decide whether
     * to deliver a URI now or hold it.
     */
    private var dependencies: BaseCaptureScenario.Dependencies? = null
    private var captureButton: ImageView? = null
    private var tipTextView: TipTextView? = null
    private var tipSettings: ImageCaptureTipSettings? = null
    private var flashlightButton: CameraCheckableButton? = null
    private var galleryButton: CameraControlButton? = null
    private var boundaryView: BoundaryView? = null
    private var systemGalleryOpener: SystemGalleryOpener? = null
    /**
     * Remembered so that restyling on a settings change reapplies the last state set by
     * enableCaptureControls instead of resetting the buttons to enabled.
     */
    private var controlsEnabled: Boolean = true
    /**
     * Holds at most one URI; a later pick before initialize overwrites an earlier one.
     */
    private var pendingGalleryUri: Uri? = null

    fun initialize(dependencies: BaseCaptureScenario.Dependencies) {
        this.dependencies = dependencies
        // Registering here makes onChange restyle all views whenever the settings change.
        dependencies.uiSettings.setListener(this)

        val rootLayout = dependencies.rootLayout
        boundaryView = rootLayout.findViewById(R.id.uic_image_capture_boundary_view)
        boundaryView?.apply {
            setVisible(true)
            // Shown but cleared, so no corners from an earlier session stay visible before the
            // first boundary event.
            hideAll()
        }

        captureButton = rootLayout.findViewById(R.id.uic_image_capture_capture_image_manually_button)
        captureButton?.setOnClickListener { captureImageManually() }

        tipTextView = rootLayout.findViewById(R.id.uic_image_capture_tip_text_view)

        // Both buttons are looked up before updateViewsSettings, so they exist when it styles
        // them.
        initializeFlashlight(rootLayout, dependencies.cameraSettings)
        initializeGallery(rootLayout, dependencies.screenNavigator)

        updateViewsSettings(dependencies.uiSettings)

        // in case the user picked an image from the gallery before initialization
        sendPendingGalleryUriIfNeeded()
    }

    private fun initializeFlashlight(rootLayout: View, cameraSettings: CaptureView.CameraSettings) {
        flashlightButton = rootLayout.findViewById(R.id.uic_image_capture_flashlight)
        flashlightButton?.showEnabled(cameraSettings.isFlashlightEnabled)
        flashlightButton?.setOnClickListener {
            // The new state comes from cameraSettings on each click, not from the button, so the
            // button always shows the state actually set on the camera.
            val enabled = !cameraSettings.isFlashlightEnabled
            cameraSettings.isFlashlightEnabled = enabled
            flashlightButton?.showEnabled(enabled)
        }
    }

    private fun initializeGallery(rootLayout: View, screenNavigator: ScreenNavigator) {
        // The picked URI is forwarded only while dependencies are set; otherwise it is parked for
        // the next initialize.
        systemGalleryOpener = SystemGalleryOpener(screenNavigator.fragmentManager) { imageUri ->
            if (dependencies != null) {
                onImageFromGalleryPicked(imageUri)
            } else {
                // no dependencies yet, keep the image until initialize is called
                pendingGalleryUri = imageUri
            }
        }
        galleryButton = rootLayout.findViewById(R.id.uic_image_capture_gallery)
        galleryButton?.setOnClickListener(::galleryButtonClick)
    }

    /**
     * The view argument is not read, which lets onPickImageFromGallery reuse this path for
     * programmatic requests.
     */
    private fun galleryButtonClick(view: View) {
        val startPickImageActivity = onPickImageFromGalleryClick()

        if (startPickImageActivity) {
            systemGalleryOpener?.openGalleryForImage()
        }
    }

    /**
     * Runs once from initialize and again from onChange, so each step must be safe to repeat on
     * the same views.
     */
    private fun updateViewsSettings(uiSettings: UISettings) {
        val theme = uiSettings.theme

        updateBoundaryViewSettings(uiSettings, theme)
        updateCaptureButtonViewSettings(uiSettings, theme)
        updateFlashlightViewSettings(uiSettings, theme)
        updateGalleryButtonViewSettings(uiSettings, theme)
        updateTipViewSettings(theme)
    }

    private fun updateBoundaryViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        boundaryView?.updateSettings(
            BoundaryViewSettings(theme.captureViewColorRes, uiSettings.windowInsets)
        )
    }

    private fun updateCaptureButtonViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        // A custom color, when set, overrides the theme's capture button color; either value is
        // used as a color resource id.
        val backgroundColor = uiSettings.customColor ?: theme.captureButtonColorRes
        captureButton?.apply {
            setVisible(uiSettings.isCaptureButtonVisible)
            setEnabledState(controlsEnabled)
            imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, backgroundColor))

            // Only the right and bottom sides get the base margin; with no window insets nothing
            // is adjusted.
            val margin = resources.getDimensionPixelOffset(R.dimen.uic_capture_button_margin)
            uiSettings.windowInsets?.let {
                applyWindowInsetsToFrameLayoutChild(
                    Rect(0, 0, margin, margin),
                    it
                )
            }
        }
    }

    private fun updateFlashlightViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        flashlightButton?.apply {
            setColor(theme.iconBackgroundColorRes)
            setCheckedColor(theme.checkedButtonColorRes)
            setImageResWithTint(R.drawable.uic_ic_flashlight, theme.iconAndTextColorRes)

            cameraSettings.let {
                // With no flashlight hardware the button is hidden whatever
                // isFlashlightButtonVisible says.
                if (!it.hasFlashlight()) {
                    setVisible(false)
                } else {
                    setVisible(uiSettings.isFlashlightButtonVisible)
                }
            }

            // Here only the top side gets the margin, unlike the capture and gallery buttons.
            val margin =
                context.resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin)
            uiSettings.windowInsets?.let {
                applyWindowInsetsToFrameLayoutChild(
                    Rect(0, margin, 0, 0),
                    it
                )
            }
        }
    }

    private fun updateGalleryButtonViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        galleryButton?.apply {
            setVisible(uiSettings.isGalleryButtonVisible)
            setEnabledState(controlsEnabled)
            setColor(theme.iconBackgroundColorRes)
            setImageResWithTint(
                R.drawable.uic_ic_gallery,
                theme.iconAndTextColorRes
            )

            val margin =
                resources.getDimensionPixelOffset(R.dimen.uic_control_button_gallery_margin)
            uiSettings.windowInsets?.let {
                applyWindowInsetsToFrameLayoutChild(
                    Rect(0, 0, margin, margin),
                    it
                )
            }
        }
    }

    /**
     * The progress indicator uses the same color as the text.
     */
    private fun updateTipViewSettings(theme: CaptureView.UISettings.Theme) {
        tipTextView?.apply {
            setColor(theme.textBackgroundColorRes)
            val textColor =
                ContextCompat.getColor(context, theme.iconAndTextColorRes)
            setTextColor(textColor)
            setProgressColor(textColor)
        }
    }

    /**
     * The field is cleared before the callback runs, so a re-entrant call cannot deliver the same
     * URI twice.
     */
    private fun sendPendingGalleryUriIfNeeded() {
        pendingGalleryUri?.let {
            pendingGalleryUri = null
            onImageFromGalleryPicked(it)
        }
    }

    /**
     * Listeners are removed before the references are dropped, so clicks after release cannot
     * reach the callbacks.
     */
    fun release() {
        galleryButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        galleryButton = null
        systemGalleryOpener = null

        flashlightButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        flashlightButton = null

        tipTextView?.hideAllText()
        tipTextView = null

        captureButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        captureButton = null

        boundaryView?.apply {
            setVisible(false)
            stopAnimation()
        }
        boundaryView = null

        // This must run before dependencies is nulled; afterwards the settings object is no longer
        // reachable to unregister.
        dependencies?.uiSettings?.setListener(null)
        dependencies = null
    }

    /**
     * Passing null, or leaving a tip unset, makes the getters fall back to the XML tips.
     */
    fun setTipSettings(tipSettings: ImageCaptureTipSettings?) {
        this.tipSettings = tipSettings
    }

    fun onScenarioStarted() {
        tipTextView?.showPermanentText(getStartedTip(), isProgressBarVisible = true)
    }

    /**
     * The fallback reads xmlUISettings, which throws when called outside initialize and release.
     */
    private fun getStartedTip(): String {
        return tipSettings?.autoCaptureStartedTip
            ?: xmlUISettings.image.lookingForDocumentTip
    }

    /**
     * Clears the corners and returns to the searching tip with a progress bar, the same text
     * onScenarioStarted shows.
     */
    fun onImageBoundaryNotFoundEvent() {
        boundaryView?.apply {
            hideAll()
        }
        tipTextView?.apply {
            showPermanentText(getStartedTip(), isProgressBarVisible = true)
        }
    }

    /**
     * In the acceptable case corners are drawn only when boundary data is present; in the other
     * case the overlay shows its corners tip and the move-closer text.
     */
    fun onImageBoundaryFoundEvent(event: DocumentBoundaryFound) {
        if (event.isAcceptableCondition) {
            showCornersIfNotNull(event.documentBoundaryData)
            tipTextView?.apply {
                // Repeated found events with the same tip must not restart the tip animation.
                showPermanentText(getAcceptableConditionTip(), isProgressBarVisible = false)
            }
        } else {
            boundaryView?.apply {
                showCornersTip()
            }
            tipTextView?.apply {
                showPermanentText(getNotAcceptableConditionTip(), isProgressBarVisible = false)
            }
        }
    }

    private fun getNotAcceptableConditionTip(): String {
        // The XML tip is read even when a custom tip exists, so this still needs dependencies to
        // be set.
        val moveCloserTip = xmlUISettings.image.moveCloserTip
        return tipSettings?.notAcceptableConditionTip ?: moveCloserTip
    }

    private fun getAcceptableConditionTip(): String {
        return tipSettings?.acceptableConditionTip ?: xmlUISettings.image.dontMoveTip
    }

    /**
     * Only hides content; listeners and references stay until release.
     */
    fun onStop() {
        boundaryView?.apply {
            hideAll()
        }
        tipTextView?.apply {
            hideAllText()
        }
    }

    /**
     * The flashlight button is not affected; only gallery and capture follow this flag.
     */
    fun enableCaptureControls(enabled: Boolean) {
        controlsEnabled = enabled
        galleryButton?.setEnabledState(enabled)
        captureButton?.setEnabledState(enabled)
    }

    private fun showCornersIfNotNull(data: DocumentBoundaryData?) {
        data?.let { documentBoundaryData->
            boundaryView?.apply {
                showBoundary(documentBoundaryData.getViewBoundaryData())
            }
        }
    }

    /**
     * Reorders the four corner points: index 0 becomes bottom-left, 1 top-left, 2 top-right and 3
     * bottom-right. documentBoundary therefore needs at least four entries.
     */
    private fun DocumentBoundaryData.getViewBoundaryData() : BoundaryData {
        val boundary = Boundary(
                topLeft = documentBoundary[1].toPoint(),
                topRight = documentBoundary[2].toPoint(),
                bottomRight = documentBoundary[3].toPoint(),
                bottomLeft = documentBoundary[0].toPoint())
        return BoundaryData(
                boundary = boundary,
                size = size.toSize(),
                cameraTopLeft = getCameraTopLeft())
    }

    /**
     * Does nothing if the gallery button was not found or was released, so the picker opens only
     * while the button exists.
     */
    fun onPickImageFromGallery() {
        galleryButton?.let {
            galleryButtonClick(it)
        }
    }

    override fun onChange(uiSettings: UISettings) {
        updateViewsSettings(uiSettings)
    }

    /**
     * error throws IllegalStateException, so any tip lookup made before initialize or after
     * release fails loudly.
     */
    private val xmlUISettings: XmlUISettings
        get() = dependencies?.uiSettings?.xmlUISettings
            ?: error("UI settings is not set")

    private val cameraSettings: CaptureView.CameraSettings
        get() = dependencies?.cameraSettings ?: error("Camera settings is null")

    /**
     * Falls back to Point(), that is (0, 0), when the camera position is unknown, so the boundary
     * is then placed with no offset.
     */
    private fun getCameraTopLeft(): Point = dependencies?.uiSettings?.cameraPosition?.textureViewTopLeftPosition ?: Point();
}
