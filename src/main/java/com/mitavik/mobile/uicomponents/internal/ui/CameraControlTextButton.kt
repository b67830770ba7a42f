/*
 * Turns the camera control button into a row that holds a one-line label and the icon, both
 * vertically centred at the end edge. The label's end margin equals the icon size, so the text
 * sits just before the icon instead of under it.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.mitavik.mobile.uicomponents.R

internal open class CameraControlTextButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CameraControlButton(context, attrs, defStyleAttr) {

    private val textView = TextView(context)

    init {
        val dimension = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_size)
        textView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            marginEnd = dimension
            // The start margin reuses the base class's image top-margin dimension as horizontal
            // spacing.
            marginStart = textView.resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_top_margin)
        }
        textView.setLines(1)
        addView(textView)
        // Replaces the base class's top-centred layout params, which moves the icon to the end
        // edge, level with the label.
        imageView.layoutParams = FrameLayout.LayoutParams(dimension, dimension).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }

    fun setTextColor(@ColorRes colorRes: Int) {
        val solidColor = ContextCompat.getColor(context, colorRes)
        textView.setTextColor(solidColor)
    }
}
