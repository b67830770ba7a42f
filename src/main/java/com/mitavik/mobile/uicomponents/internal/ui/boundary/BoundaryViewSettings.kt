/*
 * Holds the capture color resource and optional window insets that the boundary view draws with.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.view.WindowInsets
import androidx.annotation.ColorRes
import com.mitavik.mobile.uicomponents.R

internal data class BoundaryViewSettings(
    @ColorRes val captureColor: Int = R.color.uic_light_capture_view,
    val windowInsets: WindowInsets? = null
)
