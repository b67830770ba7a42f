/*
 * Adds a checked-state overlay to the camera control button: a full-size view with its own copy of
 * the checkable-button drawable, which callers show or hide and recolour.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.mitavik.mobile.uicomponents.R

internal class CameraCheckableButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CameraControlButton(context, attrs, defStyleAttr) {

    private val checkedView: View
    private val checkedGradientDrawable: GradientDrawable

    init {
        checkedView = View(context)
        checkedView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        checkedView.setBackgroundResource(R.drawable.uic_checkable_button)
        // Index 0 places the overlay below the image view that the base class's init has already
        // added, so the icon stays on top.
        addView(checkedView, 0)
        checkedGradientDrawable = checkedView.background as GradientDrawable
        // Mutating gives this overlay its own drawable state, so later stroke and colour changes
        // don't spread to other views loaded from the same resource.
        checkedGradientDrawable.mutate()
    }

    /**
     * Shows the overlay when true and hides it otherwise; INVISIBLE keeps it laid out and leaves
     * the view's enabled flag unchanged.
     */
    fun showEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            checkedView.visibility = View.VISIBLE
        } else {
            checkedView.visibility = View.INVISIBLE
        }
    }

    fun setCheckedColor(@ColorRes colorRes: Int) {
        val solidColor = ContextCompat.getColor(context, colorRes)
        val strokeWidth = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_stroke_checked)
        checkedGradientDrawable.setStroke(strokeWidth, solidColor)
        // The fill reuses the stroke colour at alpha 127 of 255, about half opacity; for example,
        // opaque red becomes 0x7FFF0000.
        val solidWithAlphaColor = Color.argb(127, Color.red(solidColor), Color.green(solidColor), Color.blue(solidColor))
        checkedGradientDrawable.setColor(solidWithAlphaColor)
    }
}
