/*
 * Drives the views of the multi-page capture screen: the flashlight, auto-capture, cancel and page
 * viewer buttons, the progress bar and the tip text, all found in the root layout passed to
 * initialize. initialize must run first, because it stores the dependencies that every later call
 * reads, looks up the views, wires the clicks and applies the theme and window-inset margins.
 * onScreenVisible and onScreenOverlapped attach and detach the presenter as back handler and
 * settings listener, so onChange restyles the views only while the screen is visible. Close and
 * back both check the session limit, and any limit other than Free opens the page viewer instead
 * of cancelling.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.CameraCheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlTextButton
import com.mitavik.mobile.uicomponents.internal.ui.applyWindowInsetsToFrameLayoutChild
import com.mitavik.mobile.uicomponents.internal.ui.setInvisible
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * Presenter that controls appearance and behavior of views on multi-page capture screen.
 */
internal class MultiPageViewPresenter(
    private val modeHolder: CaptureModeHolder,
    private val openPageViewer: () -> Unit,
    private val cancelCapture: () -> Unit,
    var isAutoCaptureEnabled: Boolean,
    val setAutoCaptureEnabled: (Boolean) -> Unit
) : UISettings.Listener, BackHandler {

    /**
     * Set in initialize and cleared in release; while it is null, the update methods return early
     * and leave the views untouched.
     */
    private var dependencies: BaseCaptureScenario.Dependencies? = null
    private var flashlightButton: View? = null
    private var autoCaptureButton: CameraCheckableButton? = null
    private var pageViewerButton: CameraControlTextButton? = null
    private var cancelButton: CameraControlButton? = null
    private var progressView: ProgressBar? = null
    private var tipTextView: TipTextView? = null

    /**
     * The views are looked up before updateViewsSettings runs, because each update step acts only
     * on fields that are already set.
     */
    fun initialize(dependencies: BaseCaptureScenario.Dependencies) {
        this.dependencies = dependencies
        val rootLayout = dependencies.rootLayout

        initializeFlashlightButton(rootLayout)
        initializeTipTextView(rootLayout)
        initializeAutoCapture(rootLayout)
        initializeCancelButton(rootLayout)
        initializePageViewer(rootLayout)
        initializeProgressView(rootLayout)

        updateViewsSettings(dependencies.uiSettings)
    }

    private fun initializeFlashlightButton(rootLayout: FrameLayout) {
        flashlightButton = rootLayout.findViewById(R.id.uic_image_capture_flashlight)
        // Requires the flashlight view to exist with FrameLayout params; if either is missing,
        // this cast throws.
        val marginParams = flashlightButton?.layoutParams as FrameLayout.LayoutParams
        marginParams.gravity = Gravity.END or Gravity.TOP
    }

    private fun initializeTipTextView(rootLayout: FrameLayout) {
        tipTextView = rootLayout.findViewById(R.id.uic_image_capture_tip_text_view)
    }

    private fun initializeAutoCapture(rootLayout: FrameLayout) {
        autoCaptureButton = rootLayout.findViewById(R.id.uic_image_capture_auto_capture)
        autoCaptureButton?.apply {
            showEnabled(isAutoCaptureEnabled)
            setOnClickListener {
                // The flag is flipped first, so the button's look and the callback both get the
                // same new value.
                this@MultiPageViewPresenter.isAutoCaptureEnabled = !this@MultiPageViewPresenter.isAutoCaptureEnabled
                showEnabled(this@MultiPageViewPresenter.isAutoCaptureEnabled)
                setAutoCaptureEnabled(this@MultiPageViewPresenter.isAutoCaptureEnabled)
            }
        }
    }

    private fun initializeCancelButton(rootLayout: FrameLayout) {
        cancelButton = rootLayout.findViewById(R.id.uic_image_capture_cancel)
        cancelButton?.setOnClickListener {
            onCloseClicked()
        }
    }

    private fun initializePageViewer(rootLayout: FrameLayout) {
        pageViewerButton = rootLayout.findViewById(R.id.uic_image_capture_page_viewer)
        pageViewerButton?.setOnClickListener {
            openPageViewer.invoke()
        }
    }

    private fun initializeProgressView(rootLayout: FrameLayout) {
        progressView = rootLayout.findViewById(R.id.uic_multipage_preview_progress_bar)
    }

    private fun updateViewsSettings(uiSettings: UISettings) {
        val theme = uiSettings.theme
        updateFlashlightViewSettings(uiSettings)
        updateAutoCaptureViewSettings(uiSettings, theme)
        updateCancelButtonViewSettings(uiSettings, theme)
        updatePageViewerSettings(theme)
        updateProgressViewSettings()
    }

    private fun updateFlashlightViewSettings(uiSettings: UISettings) {
        // Any missing piece (dependencies, resources or saved insets) ends the call and keeps the
        // previous margins.
        val context = dependencies?.context ?: return
        val resources = context.resources ?: return
        val flashlightButtonMargin =
                resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin)
        val savedInsets = uiSettings.windowInsets ?: return
        // The Rect puts the margin on its top and right sides only, to match the END|TOP gravity
        // set when the button was found.
        flashlightButton?.applyWindowInsetsToFrameLayoutChild(
                Rect(
                        0,
                        flashlightButtonMargin,
                        flashlightButtonMargin,
                        0
                ), savedInsets
        )
    }

    private fun updateAutoCaptureViewSettings(uiSettings: UISettings, theme: CaptureView.UISettings.Theme) {
        autoCaptureButton?.run {
            setVisible(uiSettings.isAutoCaptureButtonVisible)
            setColor(theme.iconBackgroundColorRes)
            setCheckedColor(theme.checkedButtonColorRes)
            setImageResWithTint(R.drawable.uic_ic_auto_capture, theme.iconAndTextColorRes)
            val margin =
                    resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_auto_capture_margin)
            // This return leaves the whole method, so without saved insets the button is still
            // coloured but its margins are not touched.
            val savedInsets = uiSettings.windowInsets ?: return
            applyWindowInsetsToFrameLayoutChild(
                    Rect(
                            margin,
                            margin,
                            0,
                            0
                    ), savedInsets
            )
        }
    }

    private fun updateCancelButtonViewSettings(uiSettings: UISettings, theme: CaptureView.UISettings.Theme) {
        cancelButton?.run {
            setVisible(uiSettings.isCancelButtonVisible)
            setColor(theme.iconBackgroundColorRes)
            setImageResWithTint(R.drawable.uic_ic_cancel, theme.iconAndTextColorRes)
            val margin = resources.getDimensionPixelOffset(R.dimen.uic_control_button_cancel_margin)
            // Insets are read from the stored dependencies' settings rather than from the
            // uiSettings argument.
            val savedInsets = dependencies?.uiSettings?.windowInsets ?: return
            applyWindowInsetsToFrameLayoutChild(
                    Rect(
                            margin,
                            0,
                            0,
                            margin
                    ), savedInsets
            )
        }
    }

    private fun updatePageViewerSettings(theme: CaptureView.UISettings.Theme) {
        pageViewerButton?.also { button ->
            button.setColor(theme.iconBackgroundColorRes)
            button.setImageResWithTint(R.drawable.uic_ic_chevron_right, theme.multiPageEditorButtonColorRes)
            button.setTextColor(theme.multiPageEditorButtonColorRes)
            button.applyWindowInsetsToPagePreview()
        }
    }

    private fun updateProgressViewSettings() {
        progressView?.applyWindowInsetsToPagePreview()
    }

    /**
     * The page viewer button and the progress bar share this, so both get the same end and bottom
     * margins.
     */
    private fun View.applyWindowInsetsToPagePreview() {
        val bottomMargin =
                resources.getDimensionPixelOffset(R.dimen.uic_page_preview_margin_bottom)
        val endMargin = resources.getDimensionPixelOffset(R.dimen.uic_page_preview_margin_end)
        val savedInsets = dependencies?.uiSettings?.windowInsets ?: return
        applyWindowInsetsToFrameLayoutChild(Rect(0, 0, endMargin, bottomMargin), savedInsets)
    }

    /**
     * Listeners are cleared and the buttons hidden before their references are dropped; afterwards
     * the methods that touch views do nothing until initialize runs again.
     */
    fun release() {
        flashlightButton = null
        autoCaptureButton?.setOnClickListener(null)
        autoCaptureButton?.setVisible(false)
        autoCaptureButton = null
        pageViewerButton?.setOnClickListener(null)
        pageViewerButton?.setVisible(false)
        pageViewerButton = null
        cancelButton?.setOnClickListener(null)
        cancelButton?.setVisible(false)
        cancelButton = null
        progressView?.setVisible(false)
        progressView = null
        tipTextView = null
        dependencies = null
    }

    fun updatePageViewerState(pageCount: Int) {
        // Page viewer button is shown if at least one page is captured
        // or the capture mode is ordered
        val context = dependencies?.context ?: return
        val xmlUISettings = dependencies?.uiSettings?.xmlUISettings ?: return
        // Example: with 0 pages the text is set only in ordered mode; with 3 pages it is always
        // set.
        val pageViewerButtonVisible = pageCount > 0 || modeHolder.mode.ordered
        if (pageViewerButtonVisible) {
            pageViewerButton?.setText(getPageCountText(context, xmlUISettings, pageCount))
        }
        // Page viewer button is hidden unless the session limit is free
        val pageViewerButtonAvailable =
                pageViewerButtonVisible && modeHolder.mode.sessionLimit == SessionLimit.Free
        pageViewerButton?.setInvisible(!pageViewerButtonAvailable)
    }

    private fun getPageCountText(
            context: Context,
            xmlUISettings: XmlUISettings,
            pageCount: Int
    ): String {
        val captureLimit = modeHolder.mode.captureLimit
        // Example: a Fixed limit of 5 with 2 pages formats both numbers into the fixed-count
        // string; otherwise a quantity string is chosen by pageCount.
        return if (captureLimit is CaptureLimit.Fixed) {
            context.getString(
                    xmlUISettings.multiPageImage.cameraNumberOfCapturedPagesFixedCount,
                    pageCount,
                    captureLimit.pageCount
            )
        } else {
            context.resources.getQuantityString(
                    xmlUISettings.multiPageImage.cameraNumberOfCapturedPages,
                    pageCount, pageCount
            )
        }
    }

    fun showProgressView(shouldShowProgress: Boolean) {
        progressView?.setVisible(shouldShowProgress)
        // Only showing the progress hides the viewer button; hiding the progress does not bring it
        // back, that is left to updatePageViewerState.
        if (shouldShowProgress) {
            pageViewerButton?.setInvisible(true)
        }
    }

    override fun onChange(uiSettings: UISettings) {
        updateViewsSettings(uiSettings)
    }

    fun showPreviewAnimation(bitmap: Bitmap) {
        // Skipped without a root layout or a page viewer button, since the animation needs both.
        val rootLayout = dependencies?.rootLayout ?: return
        pageViewerButton?.also { button ->
            PreviewAnimation.startAnimation(rootLayout.context, rootLayout, button, bitmap)
        }
    }

    /**
     * The back press is always consumed, whether it opens the viewer or cancels.
     */
    override fun backHandled(): Boolean {
        onCloseClicked()
        return true
    }

    private fun onCloseClicked() {
        // Any session limit other than Free sends the user to the page viewer rather than ending
        // the capture.
        if (modeHolder.mode.sessionLimit != SessionLimit.Free) {
            openPageViewer()
        } else {
            cancelCapture.invoke()
        }
    }

    fun onManualCaptureEnabled(uiSettings: MultiPageImageCaptureScenario.UISettings?, pageIndex: Int) {
        // The tip is shown only when settings are given and a string exists for this page index.
        uiSettings?.getString(MultiPageImageCaptureScenario.ResourceType.MANUAL_CAPTURE_TIP, pageIndex)?.let {
            tipTextView?.showPermanentText(it, false)
        }
    }

    fun onScreenVisible() {
        // Paired with onScreenOverlapped; while registered, back presses and settings changes
        // reach this presenter.
        dependencies?.backListener?.set(this)
        dependencies?.uiSettings?.setListener(this)
    }

    fun onScreenOverlapped() {
        dependencies?.backListener?.remove(this)
        dependencies?.uiSettings?.setListener(null)
    }
}
