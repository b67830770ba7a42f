/*
 * Carries a preview's width, height and orientation in degrees, all defaulting to zero;
 * orientation should be one of the four right-angle constants below.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class CameraPreviewInfo(
    val width: Int = 0,
    val height: Int = 0,
    val orientation: Int = ORIENTATION_0
) {
    companion object {
        const val ORIENTATION_0 = 0
        const val ORIENTATION_90 = 90
        const val ORIENTATION_180 = 180
        const val ORIENTATION_270 = 270
    }

    /**
     * Compile-time lint check only; SOURCE retention keeps it out of the bytecode.
     */
    @IntDef(ORIENTATION_0, ORIENTATION_90, ORIENTATION_180, ORIENTATION_270)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Orientation
}
