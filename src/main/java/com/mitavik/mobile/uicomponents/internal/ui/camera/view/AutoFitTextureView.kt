package com.mitavik.mobile.uicomponents.internal.ui.camera.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView

/**
 * A TextureView that fills its parent and scales the camera preview to cover it, keeping the
 * preview's aspect ratio. The content is anchored at the top-left corner, as BoundaryScaler and
 * the click area expect, and its position is reported after each layout or ratio change.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs) {

    fun interface PositionListener {
        fun onPositionChanged(position: AutoFitTexturePosition)
    }

    var positionListener: PositionListener? = null

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the camera's preview size, which the orientation (clockwise degrees) turns for the
     * display.
     */
    fun setPreviewSize(width: Int, height: Int, orientation: Int) {
        // At 90 or 270 degrees the sensor's width and height swap on screen: 1920x1080 at 90 gives
        // a 1080x1920 ratio.
        if (orientation % 180 == 0) setAspectRatio(width, height) else setAspectRatio(height, width)
    }

    /**
     * Sets the preview size as it is shown, that is, already turned to the display orientation.
     */
    private fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative or zero" }
        ratioWidth = width
        ratioHeight = height
        // Posted so the update runs on the UI thread; until the view has a size, updateContent
        // returns early and onLayout applies the ratio later.
        post { updateContent() }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateContent()
    }

    private fun updateContent() {
        // Before the first layout the size is zero, and the scale below would divide by it.
        if (width == 0 || height == 0) return
        var contentWidth = width
        var contentHeight = height
        if (ratioWidth > 0 && ratioHeight > 0) {
            // The larger factor makes the content cover the view. Example: view 1080x1920, ratio
            // 3x4 gives 360 and 480; 480 wins, so 1440x1920, overflowing the width by 360.
            val scale = maxOf(width.toFloat() / ratioWidth, height.toFloat() / ratioHeight)
            contentWidth = (ratioWidth * scale).toInt()
            contentHeight = (ratioHeight * scale).toInt()
        }
        setTransform(Matrix().apply {
            // The scale pivots at the origin, so the content stays anchored at the top-left and
            // any overflow goes right or down.
            setScale(contentWidth.toFloat() / width, contentHeight.toFloat() / height)
        })
        positionListener?.onPositionChanged(AutoFitTexturePosition(Point(0, 0), Size(contentWidth, contentHeight)))
    }
}
