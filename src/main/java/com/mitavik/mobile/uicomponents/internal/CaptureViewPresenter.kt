/*
 * Drives a capture view through a camera lifecycle kept in cameraState. On start it opens a
 * service-locator scope with the navigator, UI settings and back listener, starts a background
 * HandlerThread and, once the camera permission and any additional permissions are granted, builds
 * and opens a camera. The camera's ready callback moves the state to READY and hands the current
 * scenario its camera, thread, layout and settings. Stopping reverses these steps. Resolution
 * changes and 180° flips restart the camera by posting stop-then-start to the main looper.
 */
package com.mitavik.mobile.uicomponents.internal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.WindowInsets

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.di.getServiceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.ui.permissions.PermissionChecker
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

import java.lang.ref.WeakReference

/**
 * Serves as the permission listener, the camera callback target and the public camera settings
 * object, so scenarios and callers reach the same state.
 */
internal class CaptureViewPresenter(
    private val viewContract: CaptureViewContract,
    private val keepScreenOnSwitcher: KeepScreenOnSwitcher,
    private val permissionChecker: PermissionChecker,
    private val preconfiguredCameraBuilder: CameraCompatBuilder,
    private val flashlightFeature: FlashlightFeature,
    xmlUiSettings: XmlUISettings
) : PermissionChecker.PermissionListener, CameraCompatCallbacks, CaptureView.CameraSettings {
    companion object {
        private const val LOG_TAG = "CaptureViewPresenter"
        private const val CAPTURE_VIEW_SCOPE = "capture view scope"

        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA

        private const val PERMISSION_CODE_REQUEST = 9999
    }

    /**
     * NONE means stopped. STARTED means the thread runs but the camera may still await permission
     * or opening. READY is set only by onCameraReady.
     */
    private enum class CameraState {
        NONE,
        STARTED,
        READY
    }

    private var scenario: BaseCaptureScenario? = null
    private var camera: CameraCompat? = null
    private var handlerThread: HandlerThread? = null

    /**
     * Makes the automatic permission prompt happen once per presenter. It is never reset, so later
     * starts without permission rely on the user's clicks.
     */
    private var isPermissionAutomaticallyRequested = false

    private var cameraState = CameraState.NONE

    /**
     * Outlives each camera instance, because every start builds a new camera from these values.
     */
    private var cameraSettingsRepository = CaptureCameraSettingsRepository()

    private val uiSettings = UISettings(xmlUiSettings)

    private val extendedSettings = ExtendedSettingsImpl()

    private val screenNavigator = ScreenNavigator(viewContract.rootLayout)

    private val backListener = BackListener()

    init {
        // The checker holds the presenter only through a weak reference.
        permissionChecker.setListener(WeakReference(this))
    }

    fun onStartCamera() {
        // Registration runs before the state guard, so a repeated start while already running
        // still re-adds these dependencies to the scope.
        getServiceLocator().openScope(CAPTURE_VIEW_SCOPE)
        getServiceLocator().addDependency<ScreenNavigator>(screenNavigator, CAPTURE_VIEW_SCOPE)
        getServiceLocator().addDependency<UISettings>(uiSettings, CAPTURE_VIEW_SCOPE)
        getServiceLocator().addDependency<BackListener>(backListener, CAPTURE_VIEW_SCOPE)

        if (cameraState != CameraState.NONE) return

        val newHandlerThread = HandlerThread("CaptureViewHandlerThread")
        newHandlerThread.start()
        handlerThread = newHandlerThread
        // STARTED is set before the permission check, so a grant arriving later lets
        // onRequestPermissionsResult open the camera.
        cameraState = CameraState.STARTED

        keepScreenOnSwitcher.enable()

        viewContract.showCameraInitializing()
        startCameraIfPermissionsGranted()
    }

    fun onSetCaptureScenario(captureScenario: CaptureScenario?) {
        // Only null or a BaseCaptureScenario passes. Any other CaptureScenario throws before the
        // current scenario is touched.
        if (captureScenario != null && captureScenario !is BaseCaptureScenario) {
            throw IllegalArgumentException("CaptureView currently supports only ImageCaptureScenario")
        }
        // While READY the old scenario is stopped and the new one gets its dependencies at once.
        // Otherwise it is only stored until onCameraReady. A null scenario while READY just stops
        // the old one.
        if (cameraState == CameraState.READY) {
            scenario?.setCameraStop()
            scenario = captureScenario as BaseCaptureScenario?
            setScenarioCameraReady()
        } else {
            scenario = captureScenario as BaseCaptureScenario?
        }
    }

    fun onStopCamera() {
        if (cameraState == CameraState.NONE) return

        // The scenario is stopped before the camera is destroyed, while it can still use the
        // camera.
        if (cameraState == CameraState.READY) {
            scenario?.setCameraStop()
        }
        camera?.destroy()
        camera = null

        keepScreenOnSwitcher.disable()
        viewContract.dismissAllDialogs()
        cameraState = CameraState.NONE
        handlerThread?.quitSafely()
        handlerThread = null

        // The scope closes last, after the camera and thread are released.
        getServiceLocator().closeScope(CAPTURE_VIEW_SCOPE)
    }

    override var resolution: CaptureView.CameraSettings.Resolution
        get() = cameraSettingsRepository.resolution
        set(resolution) {
            // Assigning the current value does not restart the camera. For example, setting HD
            // twice restarts only on the first change.
            val isChanged = cameraSettingsRepository.resolution != resolution
            cameraSettingsRepository.resolution = resolution
            if (isChanged) {
                restartCameraIfStarted()
            }
        }

    override fun hasFlashlight(): Boolean {
        val controller = camera
        // The open, ready camera's answer is preferred. Before that, the device-level feature
        // check answers.
        return if (controller != null && controller.isCameraReady()) {
            controller.hasFlashlight()
        } else {
            flashlightFeature.hasFlashlight()
        }
    }

    override var isFlashlightEnabled: Boolean
        get() = cameraSettingsRepository.isFlashlightEnabled
        set(value) {
            // The value is kept even with no camera, so the next build applies it.
            cameraSettingsRepository.isFlashlightEnabled = value
            camera?.setFlashlightEnabled(value)
        }

    fun getUISettings(): CaptureView.UISettings {
        return uiSettings
    }

    fun getExtendedSettings(): CaptureView.ExtendedSettings {
        return extendedSettings
    }

    fun onShowInfoTip(tip: String, duration: Long) {
        viewContract.showTemporaryTip(tip, duration)
    }

    fun onPermissionRequestedClick() {
        requestPermissions()
    }

    fun onPermissionTipClick() {
        requestPermissions()
    }

    fun onOpenPermissionSettingsClick() {
        viewContract.openPermissionSettings()
    }

    private fun startCameraIfPermissionsGranted() {
        if (checkAllPermissionsGranted()) {
            startCamera()
            // A grant that needed no dialog is still reported to the callback as a synthetic
            // all-granted result.
            sendGrantedToPermissionCallback()
        } else {
            if (!isPermissionAutomaticallyRequested) {
                requestPermissions()
                isPermissionAutomaticallyRequested = true
            }
        }
    }

    private fun sendGrantedToPermissionCallback() {
        val allPermissions = getAllPermissions()

        // With two additional permissions this sends three names and three PERMISSION_GRANTED
        // codes.
        extendedSettings.callback?.onRequestPermissionsResult(
            PERMISSION_CODE_REQUEST,
            allPermissions,
            IntArray(allPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
    }

    private fun requestPermissions() {
        var allPermissions = getAllPermissions()
        permissionChecker.requestPermissions(
            allPermissions,
            PERMISSION_CODE_REQUEST
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Foreign request codes return false so the caller can route them elsewhere.
        if (requestCode != PERMISSION_CODE_REQUEST) return false

        // An empty result, as Android gives for an interrupted request, is consumed with no
        // further action.
        if (permissions.isEmpty()) return true

        extendedSettings.callback?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (checkAllPermissionsGranted()) {
            // A view stopped while the request was shown opens the camera at its next start.
            if (cameraState != CameraState.NONE) startCamera()
        } else {
            // The rationale dialog shows if any permission qualifies. Otherwise the user is sent
            // to the settings screen, since the prompt may not reappear.
            if (shouldShowPermissionsRationale()) {
                viewContract.showPermissionRationaleDialog()
            } else {
                viewContract.showGrantPermissionInSettingsDialog()
            }
            viewContract.showCameraNeedPermission()
        }
        return true
    }

    private fun shouldShowPermissionsRationale(): Boolean {
        return getAllPermissions().any { permission ->
            permissionChecker.shouldShowRequestPermissionRationale(permission)
        }
    }

    private fun checkAllPermissionsGranted(): Boolean {
        return getAllPermissions().all { permission ->
            permissionChecker.checkPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun getAllPermissions(): Array<String> {
        // The camera permission always comes first, followed by
        // extendedSettings.additionalPermissions in order.
        return arrayOf(CAMERA_PERMISSION) + extendedSettings.additionalPermissions
    }

    private fun startCamera() {
        viewContract.hideCameraNeedPermission()
        val compatResolution = convertResolution(cameraSettingsRepository.resolution)

        // The shared builder is reconfigured on every start, so each camera gets the current
        // callbacks, flashlight value and resolution.
        val camera = preconfiguredCameraBuilder
            .callbacks(this)
            .flashlight(cameraSettingsRepository.isFlashlightEnabled)
            .preferredResolution(compatResolution)
            .build()
        camera.open()
        this.camera = camera
    }

    private fun convertResolution(value: CaptureView.CameraSettings.Resolution): Resolution {
        return when (value) {
            CaptureView.CameraSettings.Resolution.UHD_4K -> Resolution.UHD_4K
            CaptureView.CameraSettings.Resolution.FULL_HD -> Resolution.FULL_HD
            CaptureView.CameraSettings.Resolution.HD -> Resolution.HD
            else -> throw IllegalArgumentException("Resolution not supported")
        }
    }

    override fun onBackFacingCameraNotFound() {
        viewContract.showCameraError()
    }

    override fun onCameraError(data: Int) {
        viewContract.showCameraError()
    }

    override fun onCameraReady() {
        // READY is what lets onSetCaptureScenario and onStopCamera treat the scenario as attached.
        cameraState = CameraState.READY
        setScenarioCameraReady()
    }

    private fun setScenarioCameraReady() {
        scenario?.let {
            // A scenario with no camera or thread at this point is an inconsistent state and
            // throws. With no scenario, nothing is checked.
            val camera = camera ?: throw IllegalStateException("Camera is null in onCameraReady")
            val handlerThread = handlerThread
                ?: throw IllegalStateException("Null handler thread when camera ready")
            it.setCameraReady(
                BaseCaptureScenario.Dependencies(
                    camera = camera,
                    cameraSettings = this,
                    rootLayout = viewContract.rootLayout,
                    uiSettings = uiSettings,
                    handlerThread = handlerThread,
                    context = viewContract.rootLayout.context,
                    screenNavigator = screenNavigator,
                    backListener = backListener
                )
            )
        }
    }

    fun onPreviewClick(clickPoint: PointF) {
        // Clicks are ignored until onCameraPositionChanged has supplied a position. The same
        // converted area drives metering, then focus.
        uiSettings.cameraPosition?.let {
            val cameraClickArea = getClickAreaOnCamera(clickPoint, it)
            camera?.setMeteringArea(cameraClickArea)
            camera?.focus(cameraClickArea)
        }
    }

    fun onOrientation180Flip() {
        Logger.d(LOG_TAG, "onOrientation180Flip")
        restartCameraIfStarted()
    }

    private fun restartCameraIfStarted() {
        if (cameraState != CameraState.NONE) {
            // Posting to the main looper defers the restart until after the current call returns.
            // onStartCamera then rechecks permissions and rebuilds the camera with the stored
            // settings.
            Handler(Looper.getMainLooper()).post {
                onStopCamera()
                onStartCamera()
            }
        }
    }

    fun onApplyWindowInsets(insets: WindowInsets) {
        uiSettings.windowInsets = insets
    }

    fun onBackPressed(): Boolean {
        // Returns whatever the shared BackListener reports, the same instance that scenarios
        // receive.
        return backListener.onBackPressed()
    }

    fun onCameraPositionChanged(cameraPosition: AutoFitTexturePosition) {
        uiSettings.cameraPosition = cameraPosition
    }
}
