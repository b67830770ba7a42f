/*
 * View extensions for visibility, a dimmed non-clickable look, and adding system window insets to
 * the margins of a FrameLayout child.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

internal fun View.setVisible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

@JvmName("setViewVisible")
internal fun setVisible(view: View, isVisible: Boolean) = view.setVisible(isVisible)

internal fun View.setInvisible(isInvisible: Boolean) {
    visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
}

internal fun View.setEnabledState(enabled: Boolean) {
    // Halves the opacity and blocks clicks, but leaves isEnabled as it is.
    alpha = if (enabled) 1f else 0.5f
    isClickable = enabled
}

@SuppressLint("RtlHardcoded")
internal fun View.applyWindowInsetsToFrameLayoutChild(marginRect: Rect, windowInsets: WindowInsets) {
    @Suppress("DEPRECATION")
    val layoutParams = layoutParams.asOrNull<FrameLayout.LayoutParams>()
            ?: throw IllegalArgumentException("The function is only applied to a FrameLayout child")
    // Only the margin on the side the child is anchored to by gravity gets the inset. For example,
    // TOP gravity with a 16 px top margin and a 24 px inset gives a topMargin of 40. Centred axes
    // keep their margins.
    when (layoutParams.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
        Gravity.TOP -> layoutParams.topMargin = marginRect.top + windowInsets.systemWindowInsetTop
        Gravity.BOTTOM -> layoutParams.bottomMargin = marginRect.bottom + windowInsets.systemWindowInsetBottom
    }
    when (layoutParams.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
        Gravity.LEFT -> layoutParams.leftMargin = marginRect.left + windowInsets.systemWindowInsetLeft
        Gravity.RIGHT -> layoutParams.rightMargin = marginRect.right + windowInsets.systemWindowInsetRight
    }
    @Suppress("DEPRECATION")
    setLayoutParams(layoutParams)
}
