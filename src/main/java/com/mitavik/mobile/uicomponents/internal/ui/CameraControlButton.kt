/*
 * Builds a FrameLayout camera control whose background is a private copy of the checkable-button
 * gradient drawable, so callers can recolour its fill. A fixed-size icon sits centred horizontally
 * near the top. Subclasses reach that icon through the protected image view and can override how
 * the image and its tint are set.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.mitavik.mobile.uicomponents.R

internal open class CameraControlButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val backgroundGradientDrawable: GradientDrawable

    protected val imageView: ImageView

    init {
        setBackgroundResource(R.drawable.uic_checkable_button)
        backgroundGradientDrawable = background as GradientDrawable
        // Drawables loaded from the same resource share state, so without mutate a call to
        // setColor here would recolour every button that uses that drawable.
        backgroundGradientDrawable.mutate()
        imageView = ImageView(context)
        // FIT_XY stretches the icon to fill the square image size, ignoring the image's own aspect
        // ratio.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        val imageSize = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_size)
        val imageViewLayoutParams = FrameLayout.LayoutParams(imageSize, imageSize)
        imageViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        imageViewLayoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_top_margin)
        imageView.layoutParams = imageViewLayoutParams
        addView(imageView)
    }

    fun setColor(@ColorRes colorRes: Int) {
        val solidColor = ContextCompat.getColor(context, colorRes)
        backgroundGradientDrawable.setColor(solidColor)
    }

    open fun setImageResWithTint(@DrawableRes drawableRes: Int, @ColorRes colorRes: Int) {
        imageView.setImageResource(drawableRes)
        val solidColor = ContextCompat.getColor(context, colorRes)
        // A single-colour state list applies the same tint in every view state, such as pressed or
        // disabled.
        imageView.imageTintList = ColorStateList.valueOf(solidColor)
    }
}
