/*
 * Draws three dots animated by wall-clock time rather than by an animator. Each onDraw takes the
 * current millisecond within a one-second cycle and picks one of eight states from it. It blends
 * each dot's size and alpha toward the next state, then asks for another frame while animation is
 * enabled. setAnimationEnabled starts or stops this frame loop. setColor only changes the paint,
 * which the next drawn frame uses.
 */
package com.mitavik.mobile.uicomponents.internal.ui.tipview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

internal class ThreeDotsProgressView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {
    private val paint: Paint = Paint()
    private var circleRadius: Float = 0f
    private var circleAlpha: Int = 0
    private val circlePoint: PointF = PointF()

    /**
     * Radius in pixels of a dot at sizeFraction 1: 4 dp times density, for example 4 × 2.5 = 10
     * px.
     */
    private val fullCircleSize: Int

    private var stateIndex = 0
    private var nextStateIndex = 0
    private var animationProgress = 0f
    private var stateProgress = 0f
    private var isAnimationEnabled: Boolean = false

    /**
     * Alpha defaults to fully opaque; states with alpha 0x00 make that dot invisible.
     */
    private class CircleState(val sizeFraction: Float, val alpha: Int = 0xFF)

    init {
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        fullCircleSize = (
            context.resources.displayMetrics.density *
                CIRCLE_FULL_SIZE_DP
            ).roundToInt()
    }

    fun setAnimationEnabled(isEnabled: Boolean) {
        isAnimationEnabled = isEnabled
        postInvalidateOnAnimation()
    }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning without posting ends the frame loop until setAnimationEnabled posts again.
        if (!isAnimationEnabled) return
        drawAnimationState(canvas)
        postInvalidateOnAnimation()
    }

    private fun drawAnimationState(canvas: Canvas) {
        // The first dot is centred at one sixth of the width, and each later dot is shifted by
        // width / 3.
        circlePoint.x = width / 6f
        circlePoint.y = height / 2f
        // At 437 ms into the second, progress is 0.437, so the state is 3 (0.437 × 8 = 3.49) and
        // the next state is 4. stateProgress is 437 % 125 = 62, giving 0.496, so the dots sit
        // about halfway between states 3 and 4. From state 7 the modulo wraps the next state to 0.
        animationProgress = (System.currentTimeMillis() % ANIMATION_TIME).toFloat() /
            ANIMATION_TIME
        stateIndex = (animationProgress * STATES.size).toInt()
        nextStateIndex = (stateIndex + 1) % STATES.size
        stateProgress = (System.currentTimeMillis() % STATE_ANIMATION_TIME
            ).toFloat() / STATE_ANIMATION_TIME
        for (i in 0..2) {
            val state = STATES[stateIndex][i]
            val nextState = STATES[nextStateIndex][i]
            circleRadius = (state.sizeFraction * (1 - stateProgress) + nextState.sizeFraction * stateProgress) *
                fullCircleSize
            circleAlpha = (state.alpha * (1 - stateProgress) + nextState.alpha * stateProgress).roundToInt()
            paint.alpha = circleAlpha
            canvas.drawCircle(circlePoint.x, circlePoint.y, circleRadius, paint)
            circlePoint.x += width / 3
        }
    }

    companion object {
        private const val CIRCLE_FULL_SIZE_DP = 4
        private val ANIMATION_TIME = TimeUnit.SECONDS.toMillis(1)

        // Size and alpha of each of the three dots for every animation step
        private val STATES =
            listOf(
                listOf(CircleState(0.125f, 0x00), CircleState(0.125f, 0x00), CircleState(0.125f, 0x00)),
                listOf(CircleState(0.5f), CircleState(0.125f, 0x00), CircleState(0.125f, 0x00)),
                listOf(CircleState(0.75f), CircleState(0.5f), CircleState(0.125f, 0x00)),
                listOf(CircleState(1f), CircleState(0.75f), CircleState(0.5f)),
                listOf(CircleState(0.75f), CircleState(1f), CircleState(0.75f)),
                listOf(CircleState(0.5f), CircleState(0.75f), CircleState(1f)),
                listOf(CircleState(0.125f, 0x00), CircleState(0.5f), CircleState(0.75f)),
                listOf(CircleState(0.125f, 0x00), CircleState(0.125f, 0x00), CircleState(0.5f))
            )
        /**
         * 1000 / 8 = 125 ms per state, so the eight states fill the one-second cycle.
         */
        private val STATE_ANIMATION_TIME = ANIMATION_TIME / STATES.size
    }
}
