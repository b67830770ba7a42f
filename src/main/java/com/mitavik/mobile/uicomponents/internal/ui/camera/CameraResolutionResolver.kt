package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.Size

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object CameraResolutionResolver {


    /**
     * Return the most possible optimal size relative to the preferred size
     *
     * @param preferredPreviewSize preferred preview size
     * @param supportedSizes an array of supported preview sizes
     * @return optimal size
     */
    @JvmStatic
    fun getOptimalPreviewSize(preferredPreviewSize: Size, supportedSizes: Array<Size>): Size {
        // An exact match is returned as given, keeping the caller's width/height order.
        return if (supportedSizes.contains(preferredPreviewSize)) {
            preferredPreviewSize
        } else getOptimalSize(supportedSizes, preferredPreviewSize)
    }

    /**
     * The ideal size is turned to landscape first, so 1080x1920 is matched as 1920x1080. A size is
     * taken only if neither difference is worse than the best so far. A size that is closer in one
     * side but farther in the other is skipped, so the result depends on array order.
     */
    private fun getOptimalSize(sizes: Array<Size>, idealSize: Size): Size {
        var optimalSize: Size? = null
        var minWidthDiff = Double.MAX_VALUE
        var minHeightDiff = Double.MAX_VALUE
        val targetWidth = max(idealSize.width, idealSize.height)
        val targetHeight = min(idealSize.width, idealSize.height)
        for (size in sizes) {
            val heightDiff = abs(size.width - targetWidth).toDouble()
            val widthDiff = abs(size.height - targetHeight).toDouble()
            if (heightDiff <= minWidthDiff && widthDiff <= minHeightDiff) {
                optimalSize = size
                minWidthDiff = heightDiff
                minHeightDiff = widthDiff
            }
        }
        // Reached with null only for an empty array, because the first size always passes the
        // MAX_VALUE bounds.
        return optimalSize ?: throw IllegalArgumentException("Suitable size not found")
    }

    @JvmStatic
    fun isHardwareLevelSupported(c: CameraCharacteristics, requiredLevel: Int): Boolean {
        // A camera that does not report a level is treated as supporting none.
        val deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        return if (deviceLevel != null) {

            // See guaranteed ordering of levels in CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL:
            //
            // * * LIMITED == 0
            // * * FULL == 1
            // * * LEGACY == 2
            // LEGACY only satisfies a request for LEGACY itself.
            if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                // Equality only, so a LEGACY device never satisfies a request for LIMITED or FULL.
                deviceLevel == requiredLevel
            } else requiredLevel <= deviceLevel
        } else false
    }
}
