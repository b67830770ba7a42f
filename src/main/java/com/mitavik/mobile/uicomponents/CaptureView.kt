/*
 * A camera capture widget: it inflates its child layout, builds a camera preview pipeline and
 * hands the rest to a CaptureViewPresenter. User input (taps on the preview, the back key, taps on
 * the permission tip, dialog buttons) is forwarded to the presenter. The presenter calls back
 * through a contract object that maps onto this view's private show, hide and dialog methods. The
 * public @MainThread methods are pass-throughs to the presenter, and camera settings are exposed
 * through a CameraSettingsWeakRef built from it. Attaching to and detaching from a window bracket
 * an orientation listener, and open dialogs are tracked so that the presenter can close them
 * together.
 */
package com.mitavik.mobile.uicomponents

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.provider.Settings
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.mitavik.mobile.uicomponents.internal.CameraSettingsWeakRef
import com.mitavik.mobile.uicomponents.internal.CaptureViewContract
import com.mitavik.mobile.uicomponents.internal.CaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.loadXmlUISettings
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.Orientation180FlipListener
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView
import com.mitavik.mobile.uicomponents.internal.ui.permissions.ViewPermissionCheckerImpl
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.internal.ui.tryGetActivityFromViewContext
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

class CaptureView : FrameLayout {
    companion object {
        /**
         * Runs once, when the class is first initialized, so the dependency check happens before
         * any CaptureView constructor body.
         */
        init {
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }

    private val tipTextView: TipTextView
    private val needPermissionTipView: View

    private val presenter: CaptureViewPresenter
    private val xmlUISettings: XmlUISettings
    private val weakCameraSettings: CameraSettingsWeakRef
    private var orientation180FlipListener: Orientation180FlipListener? = null
    /**
     * Dialogs that are currently shown. Each show method adds its dialog here, and that dialog's
     * dismiss listener removes it again.
     */
    private val dialogList: MutableList<Dialog> = mutableListOf()

    /**
     * The shorter constructors chain down to the four-argument one, passing null attributes and
     * zero style values.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        // Must run first: the findViewById calls below look up children that exist only after the
        // layout has been inflated into this FrameLayout.
        View.inflate(context, R.layout.uic_capture_view_common_views, this)

        val cameraPreview = findViewById<AutoFitTextureView>(R.id.uic_camera_preview)
        // A non-opaque TextureView lets what is drawn behind it show through wherever the preview
        // does not cover.
        cameraPreview.isOpaque = false

        val cameraBuilder = CameraCompatBuilder.with(context)
            .showPreviewOn(cameraPreview)

        // Loaded before the presenter is created, because the presenter receives it and
        // applyXmlStringsToViews and the dialogs read their strings from it.
        xmlUISettings = loadXmlUISettings(context, attrs)

        presenter = CaptureViewPresenter(
            createCaptureViewContractDelegate(),
            KeepScreenOnSwitcher(this),
            ViewPermissionCheckerImpl(this),
            cameraBuilder,
            FlashlightFeature(context),
            xmlUISettings
        )

        // Created after the presenter because it is built from it; getCameraSettings hands out
        // this one instance on every call.
        weakCameraSettings = CameraSettingsWeakRef(presenter)

        // Whenever the texture view reports a new preview position, the presenter is told, so
        // later tap points can be related to the camera frame.
        cameraPreview.positionListener = AutoFitTextureView.PositionListener {
            presenter.onCameraPositionChanged(it)
        }

        needPermissionTipView = findViewById(R.id.uic_need_permissions_tip_view)
        needPermissionTipView.setOnClickListener {
            presenter.onPermissionTipClick()
        }

        tipTextView = findViewById(R.id.uic_image_capture_tip_text_view)

        // Listeners and texts are set up only after all view fields are assigned, because the
        // listener lambdas and string setup use presenter and the looked-up views.
        setCameraPreviewClickListener(cameraPreview)
        applyXmlStringsToViews()

        configureBackListener()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setCameraPreviewClickListener(cameraPreview: AutoFitTextureView) {
        // A tap is reported at the moment the finger goes down, in the preview's own pixel
        // coordinates; a touch at x=540, y=960 reaches the presenter as PointF(540f, 960f).
        // Returning true claims the gesture, and all later events of it return false.
        cameraPreview.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    presenter.onPreviewClick(PointF(event.x, event.y))
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    private fun configureBackListener() {
        // An OnKeyListener only receives key events while its view has focus, so the view makes
        // itself focusable in touch mode and takes focus immediately.
        isFocusableInTouchMode = true
        requestFocus()
        // Only the up event of the back key is handed on, and the presenter's Boolean result
        // decides whether the event counts as consumed. The down event and all other keys return
        // false and are left to others.
        setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                presenter.onBackPressed()
            } else {
                false
            }
        }
    }

    /**
     * The anonymous contract lets the presenter drive this view while the UI methods stay private
     * to CaptureView; each member simply forwards to the method of the same name.
     */
    private fun createCaptureViewContractDelegate(): CaptureViewContract {
        return object : CaptureViewContract {
            private val view = this@CaptureView

            override val rootLayout: CaptureView
                get() = view

            override fun showCameraInitializing() {
                view.showCameraInitializing()
            }

            override fun showCameraError() {
                view.showCameraError()
            }

            override fun showCameraNeedPermission() {
                view.showCameraNeedPermission()
            }

            override fun hideCameraNeedPermission() {
                view.hideCameraNeedPermission()
            }

            override fun showPermissionRationaleDialog() {
                view.showPermissionRationaleDialog()
            }

            override fun showGrantPermissionInSettingsDialog() {
                view.showGrantPermissionInSettingsDialog()
            }

            override fun openPermissionSettings() {
                view.openPermissionSettings()
            }

            override fun showTemporaryTip(tip: String, duration: Long) {
                view.showTemporaryTip(tip, duration)
            }

            override fun dismissAllDialogs() {
                view.dismissAllDialogs()
            }
        }
    }

    private fun applyXmlStringsToViews() {
        findViewById<TextView>(R.id.uic_need_permission_tip_title).setText(xmlUISettings.camera.needPermissionTipTitle)
        findViewById<TextView>(R.id.uic_need_permission_tip_message).setText(xmlUISettings.camera.needPermissionTipMessage)
    }

    @MainThread
    fun startCamera() {
        presenter.onStartCamera()
    }

    @MainThread
    fun setCaptureScenario(scenario: CaptureScenario?) {
        presenter.onSetCaptureScenario(scenario)
    }

    @MainThread
    fun stopCamera() {
        presenter.onStopCamera()
    }

    @MainThread
    fun getCameraSettings(): CameraSettings {
        return weakCameraSettings
    }

    @MainThread
    fun getUISettings(): UISettings {
        return presenter.getUISettings()
    }

    @MainThread
    fun getExtendedSettings(): ExtendedSettings {
        return presenter.getExtendedSettings()
    }

    @MainThread
    fun showInfoTip(tip: String, duration: Long) {
        presenter.onShowInfoTip(tip, duration)
    }

    /**
     * The presenter sees the full insets first. The returned copy has its system window insets
     * consumed, so those insets are not handed on to the child views.
     */
    public override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        presenter.onApplyWindowInsets(insets)
        return insets.consumeSystemWindowInsets()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        enableOrientation180FlipListener()
        // Asks for a new insets pass on every attach, so onApplyWindowInsets, and with it the
        // presenter, receives the current window's insets.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onDetachedFromWindow() {
        // Stopped before super so the listener no longer fires once the view is leaving the
        // window; the field is cleared so a later attach creates a fresh one.
        disableOrientation180FlipListener()
        super.onDetachedFromWindow()
    }

    private fun enableOrientation180FlipListener() {
        // If no Activity can be found from the view's context, no listener is created. Disabling
        // later is then a no-op because the field stays null.
        tryGetActivityFromViewContext(context)?.let {
            orientation180FlipListener = Orientation180FlipListener(it, object : Orientation180FlipListener.Listener {
                override fun onOrientation180Flip() {
                    presenter.onOrientation180Flip()
                }
            })
            orientation180FlipListener?.enable()
        }
    }

    private fun disableOrientation180FlipListener() {
        orientation180FlipListener?.disable()
        orientation180FlipListener = null
    }

    private fun showCameraInitializing() {
    }

    private fun showCameraError() {
    }

    private fun showCameraNeedPermission() {
        needPermissionTipView.visibility = VISIBLE
    }

    private fun hideCameraNeedPermission() {
        needPermissionTipView.visibility = GONE
    }

    /**
     * The positive button lets the presenter request the permission. Pressing either button
     * dismisses the dialog, which in turn takes it out of dialogList.
     */
    private fun showPermissionRationaleDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(xmlUISettings.camera.dialogPermissionRationaleTitle)
            .setMessage(xmlUISettings.camera.dialogPermissionRationaleMessage)
            .setPositiveButton(
                xmlUISettings.camera.dialogPermissionRationalePositiveButton
            ) { _, _ ->
                presenter.onPermissionRequestedClick()
            }
            .setNegativeButton(
                xmlUISettings.camera.dialogPermissionRationaleNegativeButton,
                { dialogInterface, _ -> dialogInterface.dismiss() }
            )
            .create()

        // The dialog is registered before it is shown, so dismissAllDialogs can reach it from the
        // moment it is visible.
        dialogList.add(dialog)
        dialog.setOnDismissListener { dialogList.remove(dialog) }
        dialog.show()
    }

    /**
     * Used when the permission has to be granted from system settings; the positive button leaves
     * the decision to open the settings screen to the presenter.
     */
    private fun showGrantPermissionInSettingsDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(xmlUISettings.camera.dialogPermissionSettingsTitle)
            .setMessage(xmlUISettings.camera.dialogPermissionSettingsMessage)
            .setPositiveButton(
                xmlUISettings.camera.dialogPermissionSettingsPositiveButton
            ) { _, _ ->
                presenter.onOpenPermissionSettingsClick()
            }
            .setNegativeButton(
                xmlUISettings.camera.dialogPermissionSettingsNegativeButton,
                { dialogInterface, _ -> dialogInterface.dismiss() }
            )
            .create()

        dialogList.add(dialog)
        dialog.setOnDismissListener { dialogList.remove(dialog) }
        dialog.show()
    }

    private fun openPermissionSettings() {
        // A "package:" URI with this app's package name makes the details-settings intent open
        // this app's own page, where permissions can be granted.
        val packageUri = Uri.parse("package:" + context.packageName)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri)
        context.startActivity(intent)
    }

    private fun dismissAllDialogs() {
        // Each dismiss fires that dialog's dismiss listener, which removes it from dialogList.
        dialogList.forEach {
            it.dismiss()
        }
    }

    private fun showTemporaryTip(tip: String, duration: Long) {
        tipTextView.showTemporaryText(tip, duration)
    }

    interface CameraSettings {

        /**
         * Width and height in pixels, readable only inside the module. All three values are 16:9,
         * for example FULL_HD is 1920×1080 and 1920/1080 ≈ 1.78.
         */
        enum class Resolution(internal val width: Int, internal val height: Int) {
            UHD_4K(3840, 2160),
            FULL_HD(1920, 1080),
            HD(1280, 720)
        }

        ///////////////////////////////////////////////////////////////////////////
        // Resolution
        ///////////////////////////////////////////////////////////////////////////

        @get:MainThread
        @set:MainThread
        var resolution: Resolution

        ///////////////////////////////////////////////////////////////////////////
        // Flashlight
        ///////////////////////////////////////////////////////////////////////////
        @MainThread
        fun hasFlashlight(): Boolean

        @get:MainThread
        @set:MainThread
        var isFlashlightEnabled: Boolean

    }

    interface UISettings {
        /**
         * The checked-button and capture-button colors have defaults, so both themes share them.
         * Because these defaults come before the last parameter, each constant has to pass
         * multiPageEditorButtonColorRes by name.
         */
        enum class Theme(
            @ColorRes internal val iconBackgroundColorRes: Int,
            @ColorRes internal val textBackgroundColorRes: Int,
            @ColorRes internal val iconAndTextColorRes: Int,
            @ColorRes internal val captureViewColorRes: Int,
            @ColorRes internal val checkedButtonColorRes: Int = R.color.uic_checked_button,
            @ColorRes internal val captureButtonColorRes: Int = R.color.uic_capture_button_color,
            @ColorRes internal val multiPageEditorButtonColorRes: Int
        ) {
            LIGHT(
                R.color.uic_light_icon_background,
                R.color.uic_light_text_background,
                R.color.uic_light_icon_and_text,
                R.color.uic_light_capture_view,
                multiPageEditorButtonColorRes = R.color.uic_light_multi_page_editor_button
            ),
            DARK(
                R.color.uic_dark_icon_background,
                R.color.uic_dark_text_background,
                R.color.uic_dark_icon_and_text,
                R.color.uic_dark_capture_view,
                multiPageEditorButtonColorRes = R.color.uic_dark_multi_page_editor_button
            )
        }

        ///////////////////////////////////////////////////////////////////////////
        // Theme
        ///////////////////////////////////////////////////////////////////////////
        @get:MainThread
        @set:MainThread
        var theme: Theme

        /**
         * The setter's parameter is marked as a color resource id, so a value assigned here is
         * expected to be an R.color reference rather than an ARGB value.
         */
        @get:MainThread
        @set:MainThread
        @setparam:ColorRes
        var customColor: Int?

        ///////////////////////////////////////////////////////////////////////////
        // Button
        ///////////////////////////////////////////////////////////////////////////

        @get:MainThread
        @set:MainThread
        var isCancelButtonVisible: Boolean

        @get:MainThread
        @set:MainThread
        var isFlashlightButtonVisible: Boolean

        @get:MainThread
        @set:MainThread
        var isGalleryButtonVisible: Boolean

        @get:MainThread
        @set:MainThread
        var isAutoCaptureButtonVisible: Boolean

        @get:MainThread
        @set:MainThread
        var isCaptureButtonVisible: Boolean
    }

    /**
     * Settings outside the camera and the UI. Both are setters called on the main thread and
     * passed on to the presenter's implementation.
     */
    interface ExtendedSettings {
        @MainThread
        fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback)

        /**
         * Permissions given here are in addition to whatever the presenter asks for by itself.
         */
        @MainThread
        fun setAdditionalPermissions(permissions: Array<String>)
    }
}
