/*
 * Keeps the camera-bound objects a capture scenario needs and tracks whether the scenario may be
 * used. setCameraReady and setCameraStop bracket the span in which the dependencies can be read,
 * and each calls the matching abstract hook that subclasses implement.
 */
package com.mitavik.mobile.uicomponents.internal.scenario

import android.content.Context
import android.os.HandlerThread
import android.widget.FrameLayout

import androidx.annotation.MainThread

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

abstract class BaseCaptureScenario : CaptureScenario {
    // Dependencies are available only when camera is ready to use
    internal val dependencies: Dependencies
        get() {
            // Throws IllegalStateException when read before setCameraReady or after setCameraStop.
            return cameraDependencies ?: throw IllegalStateException("Camera is not ready")
        }
    protected var isScenarioReadyToUse = false

    private var cameraDependencies: Dependencies? = null

    internal class Dependencies(
            val camera: CameraFeaturesCompat,
            val cameraSettings: CaptureView.CameraSettings,
            val rootLayout: FrameLayout,
            val uiSettings: UISettings,
            val handlerThread: HandlerThread,
            val context: Context,
            val screenNavigator: ScreenNavigator,
            val backListener: BackListener
    )

    internal open fun setCameraReady(dependencies: Dependencies) {
        cameraDependencies = dependencies
        isScenarioReadyToUse = true
        /**
         * Runs after the dependencies and flag are set, so onCameraReady can already read
         * dependencies.
         */
        onCameraReady()
    }

    internal open fun setCameraStop() {
        // Runs before the dependencies are cleared, so onCameraStop can still read them.
        onCameraStop()
        cameraDependencies = null
        isScenarioReadyToUse = false
    }

    @MainThread
    protected abstract fun onCameraReady()

    @MainThread
    protected abstract fun onCameraStop()
}
