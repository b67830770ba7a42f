/*
 * Watches orientation sensor events and reports only when the display rotation is a half turn away
 * from the rotation it last recorded.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.WindowManager

import kotlin.math.abs

internal class Orientation180FlipListener(
        activity: Activity,
        private val listener: Listener
) : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

    private val windowManager: WindowManager = activity.windowManager

    private var rotation: Int = windowManager.defaultDisplay.rotation

    interface Listener {
        fun onOrientation180Flip()
    }

    override fun onOrientationChanged(orientation: Int) {
        val display = windowManager.defaultDisplay
        val newRotation = display.rotation
        // Rotation constants count quarter turns from 0 to 3, so a difference of 2 means 180
        // degrees, such as ROTATION_90 to ROTATION_270. Quarter-turn changes are ignored and
        // aren't recorded.
        if (abs(newRotation - rotation) == 2) {
            rotation = newRotation
            listener.onOrientation180Flip()
        }
    }
}
