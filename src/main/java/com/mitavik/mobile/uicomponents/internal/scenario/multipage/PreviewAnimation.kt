/*
 * Plays a one-shot preview animation. startAnimation adds an ImageView showing the bitmap to the
 * container. It then moves that view to the counter view's window position while shrinking it, and
 * removes it once the animation ends.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView

object PreviewAnimation {

    private fun createBitmapView(context: Context, parentView: ViewGroup, bitmap: Bitmap): ImageView {
        val bitmapView = ImageView(context)
        bitmapView.setImageBitmap(bitmap)
        // With the pivot at the top-left corner, scaling keeps the corner fixed at x/y, so the
        // image collapses onto the point being moved to.
        bitmapView.pivotX = 0f
        bitmapView.pivotY = 0f
        parentView.addView(bitmapView)
        return bitmapView
    }

    // Moves the bitmap view to the target view's window position while shrinking it
    private fun getBitmapMovingAnimatorSet(bitmapView: View, targetView: View): AnimatorSet {
        val positions = IntArray(2)
        // positions receives the target's left and top in window coordinates.
        targetView.getLocationInWindow(positions)

        val moveXAnimator = ObjectAnimator.ofFloat(bitmapView, "x", bitmapView.x, positions[0].toFloat())
        val moveYAnimator = ObjectAnimator.ofFloat(bitmapView, "y", bitmapView.y, positions[1].toFloat())
        // The scale stops at 1% rather than zero, so the image ends almost invisible at the
        // target.
        val scaleXAnimator = ObjectAnimator.ofFloat(bitmapView, ImageView.SCALE_X, 1f, 0.01f)
        val scaleYAnimator = ObjectAnimator.ofFloat(bitmapView, ImageView.SCALE_Y, 1f, 0.01f)

        return AnimatorSet().apply {
            interpolator = AccelerateInterpolator()
            // The duration is 600 ms. The accelerating interpolator starts the motion slowly and
            // speeds it up into the target.
            duration = 600
            playTogether(moveXAnimator, moveYAnimator, scaleXAnimator, scaleYAnimator)
        }
    }

    fun startAnimation(context: Context, container: ViewGroup, counterView: View, image: Bitmap) {
        val bitmapView = createBitmapView(context, container, image)
        val movingAnimatorSet = getBitmapMovingAnimatorSet(bitmapView, counterView)
        movingAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

            // Only the end callback acts. A cancelled Animator also calls onAnimationEnd, so the
            // view is removed in both cases.
            override fun onAnimationEnd(animation: Animator?) {
                clearBitmapView(bitmapView, container)
            }
        })

        movingAnimatorSet.start()
    }

    private fun clearBitmapView(bitmapView: ImageView, parentView: ViewGroup) {
        // The bitmap is cleared before the view is detached, so the removed view no longer
        // references the image.
        bitmapView.setImageBitmap(null)
        parentView.removeView(bitmapView)
    }
}
