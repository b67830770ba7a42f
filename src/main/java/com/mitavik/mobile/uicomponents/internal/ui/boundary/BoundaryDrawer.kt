/*
 * Draws a detection overlay: a translucent filled and stroked quadrilateral that glides between
 * successive boundaries over 150 ms, and four tinted corner-tip bitmaps that fade in and out over
 * 400 ms. setShowCornersTip, setShowBoundary and setHideAll only record targets, start times and
 * fade direction. Each draw call then derives the current frame from the wall clock, so animations
 * only progress while draw keeps being called. Boundaries are scaled to the size of the canvas
 * passed at construction.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.util.Size

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat

import com.mitavik.mobile.uicomponents.R

import java.util.concurrent.TimeUnit

/**
 * The constructor canvas is read only for its size; later draw calls reuse that width and height
 * for scaling and corner placement.
 */
internal class BoundaryDrawer(
        private val context: Context,
        canvas: Canvas,
        private var settings: BoundaryViewSettings
) {

    /**
     * Tips are drawn in every state; only CORNERS_TIP sets them fading in, while the other states
     * let them fade out from their current alpha.
     */
    private enum class DrawState {
        HIDE_ALL,
        BOUNDARY,
        CORNERS_TIP
    }

    companion object {
        private const val TAG = "BoundaryDrawer"
        private const val BOUNDARY_FILL_ALPHA = 0.32f
        private val BOUNDARY_WAY_TIME = TimeUnit.MILLISECONDS.toMillis(150)
        private val CORNERS_TIP_ALPHA_TIME = TimeUnit.MILLISECONDS.toMillis(400)
    }

    private val boundaryPath = Path()

    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val cornersTipPaint = Paint()

    private var cornerTipBitmap: Bitmap
    private val cornerTipMargin: Float

    /**
     * Every assignment is non-null, so the "Unknown state" branches below can only be reached by
     * null.
     */
    private var drawState: DrawState? = DrawState.HIDE_ALL

    // Canvas size, to scale boundary to provided size
    private val canvasWidth: Int
    private val canvasHeight: Int

    /**
     * Ranges from 0 (invisible) to 1 (opaque); drawCornersTip clamps it after each step.
     */
    private var cornersTipAlpha = 0f
    private var isAppearing = false
    private var cornersTipAlphaChangeLastTime = 0L
    /**
     * Alpha moves by elapsedMillis / this interval per frame, so a shorter interval means a faster
     * fade.
     */
    private var cornersTipAlphaChangeInterval = 0L

    // Boundary currently shown on the canvas
    private var currentShownBoundary: Boundary? = null

    /**
     * Start of the current glide from wayBeginBoundary to wayEndBoundary; progress is measured
     * from here.
     */
    private var wayStartTime = 0L
    private var wayBeginBoundary: Boundary? = null
    private var wayEndBoundary: Boundary? = null

    init {
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 3f

        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        cornersTipPaint.isAntiAlias = true

        cornerTipBitmap = loadCornersTipBitmap()
        cornerTipMargin = context.resources.getDimension(R.dimen.uic_corners_tip_margin)

        updatePaintsColor()

        canvasWidth = canvas.width
        canvasHeight = canvas.height
    }

    private fun getNowTime() = System.currentTimeMillis()

    /**
     * Each corner is interpolated independently; returns null until setShowBoundary has set both
     * ends at least once.
     */
    private fun getWayBoundary(): Boundary? {
        val wayProgress = getWayProgress()
        val wayBeginBoundary = wayBeginBoundary
        val wayEndBoundary = wayEndBoundary
        return if (wayBeginBoundary != null && wayEndBoundary != null) {
            Boundary(
                    getWayPoint(wayBeginBoundary.topLeft, wayEndBoundary.topLeft, wayProgress),
                    getWayPoint(wayBeginBoundary.topRight, wayEndBoundary.topRight, wayProgress),
                    getWayPoint(wayBeginBoundary.bottomLeft, wayEndBoundary.bottomLeft, wayProgress),
                    getWayPoint(wayBeginBoundary.bottomRight, wayEndBoundary.bottomRight, wayProgress)
            )
        } else {
            null
        }
    }

    /**
     * Example: 75 ms after wayStartTime progress is 0.5; it is capped at 1, so after 150 ms the
     * end boundary holds still.
     */
    private fun getWayProgress(): Float {
        val progress = (getNowTime() - wayStartTime) / BOUNDARY_WAY_TIME.toFloat()
        return progress.coerceAtMost(1f)
    }

    /**
     * Only colors and the tip bitmap change; canvas dimensions stay as captured at construction.
     */
    fun updateSettings(settings: BoundaryViewSettings) {
        this.settings = settings

        // Update paints color
        updatePaintsColor()
        // Update corner tip bitmap
        updateCornersTipBitmap()
    }

    private fun updatePaintsColor() {
        val argbColor = ContextCompat.getColor(context, settings.captureColor)
        strokePaint.color = argbColor
        // Same hue as the stroke at alpha 0.32, i.e. (0.32 * 255).toInt() = 81.
        fillPaint.color = getArgbColor(BOUNDARY_FILL_ALPHA, argbColor)
    }

    private fun updateCornersTipBitmap() {
        cornerTipBitmap = loadCornersTipBitmap()
    }

    private fun loadCornersTipBitmap() = loadVectorDrawableBitmapWithTint(R.drawable.uic_ic_corners_tip, settings.captureColor)

    @WorkerThread
    fun setShowCornersTip() {
        when (drawState) {
            DrawState.HIDE_ALL, DrawState.BOUNDARY -> {
                cornersTipAlphaChangeLastTime = getNowTime()
                // Interval comes from the remaining distance to opaque: at alpha 0.25 it is 400 *
                // 0.75 = 300 ms, so a 30 ms frame adds 0.1.
                cornersTipAlphaChangeInterval = (CORNERS_TIP_ALPHA_TIME * (1f - cornersTipAlpha)).toLong()
                isAppearing = true

                drawState = DrawState.CORNERS_TIP
            }
            // Already appearing, so the running fade is left untouched instead of being restarted.
            DrawState.CORNERS_TIP -> drawState = DrawState.CORNERS_TIP
            else -> throw IllegalStateException("Unknown state")
        }
    }

    /**
     * Coming from HIDE_ALL or CORNERS_TIP the glide begins and ends at the new boundary, so it
     * appears in place; from BOUNDARY it glides from the frame last drawn.
     */
    @WorkerThread
    fun setShowBoundary(boundaryData: BoundaryData) {
        val scaledBoundary = BoundaryScaler.scaleBoundary(boundaryData, Size(canvasWidth, canvasHeight))

        when (drawState) {
            DrawState.HIDE_ALL -> {
                wayBeginBoundary = scaledBoundary
                wayEndBoundary = scaledBoundary
                wayStartTime = getNowTime()

                drawState = DrawState.BOUNDARY
            }
            DrawState.CORNERS_TIP -> {
                wayBeginBoundary = scaledBoundary
                // Leaving CORNERS_TIP starts the tips fading out while the boundary takes over.
                setCornersTipDisappearing()
                wayEndBoundary = scaledBoundary
                wayStartTime = getNowTime()

                drawState = DrawState.BOUNDARY
            }
            DrawState.BOUNDARY -> {
                // currentShownBoundary is null if draw has not run since the boundary was first
                // requested, so the new boundary is then shown directly.
                wayBeginBoundary = currentShownBoundary ?: scaledBoundary
                wayEndBoundary = scaledBoundary
                wayStartTime = getNowTime()

                drawState = DrawState.BOUNDARY
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    /**
     * Interval is proportional to the current alpha: at 0.5 it is 400 * 0.5 = 200 ms.
     */
    private fun setCornersTipDisappearing() {
        cornersTipAlphaChangeLastTime = getNowTime()
        cornersTipAlphaChangeInterval = (CORNERS_TIP_ALPHA_TIME * cornersTipAlpha).toLong()
        isAppearing = false
    }

    /**
     * The way fields are kept, but draw stops drawing the boundary outside BOUNDARY, and the next
     * setShowBoundary resets them.
     */
    @WorkerThread
    fun setHideAll() {
        when (drawState) {
            DrawState.HIDE_ALL, DrawState.BOUNDARY -> drawState = DrawState.HIDE_ALL
            DrawState.CORNERS_TIP -> {
                setCornersTipDisappearing()
                drawState = DrawState.HIDE_ALL
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    /**
     * Methods to draw
     */
    fun draw(canvas: Canvas) {
        // The canvas is cleared each frame so the previous frame's boundary and tips do not
        // remain.
        clearCanvas(canvas)
        drawCornersTip(canvas)
        if (drawState == DrawState.BOUNDARY) {
            drawBoundaryWay(canvas)
        }
    }

    private fun clearCanvas(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    /**
     * Alpha advances by the time since the previous call, so the fade speed does not depend on
     * frame rate; the timestamp is refreshed on every call.
     */
    private fun drawCornersTip(canvas: Canvas) {
        val now = getNowTime()
        val elapsed = now - cornersTipAlphaChangeLastTime
        cornersTipAlphaChangeLastTime = now

        val deltaAlpha = elapsed / cornersTipAlphaChangeInterval.toFloat()
        if (isAppearing) {
            cornersTipAlpha += deltaAlpha
        } else {
            cornersTipAlpha -= deltaAlpha
        }
        cornersTipAlpha = Math.max(0f, Math.min(1f, cornersTipAlpha))

        cornersTipPaint.alpha = (255 * cornersTipAlpha).toInt()

        val windowInsets = settings.windowInsets
        // With no insets every corner sits only cornerTipMargin from the canvas edge.
        val windowInsetTop = windowInsets?.systemWindowInsetTop ?: 0
        val windowInsetBottom = windowInsets?.systemWindowInsetBottom ?: 0
        val windowInsetLeft = windowInsets?.systemWindowInsetLeft ?: 0
        val windowInsetRight = windowInsets?.systemWindowInsetRight ?: 0

        // TopLeft
        canvas.drawBitmap(cornerTipBitmap, windowInsetLeft + cornerTipMargin, windowInsetTop + cornerTipMargin, cornersTipPaint)

        // TopRight
        canvas.save()
        // After rotate(90) and this translate, a local point (a, b) lands at device (canvasWidth -
        // b, a), so local x runs down from the top and local y runs left from the right edge.
        canvas.rotate(90f)
        canvas.translate(0f, -canvasWidth.toFloat())
        canvas.drawBitmap(cornerTipBitmap, windowInsetTop + cornerTipMargin, windowInsetRight + cornerTipMargin, cornersTipPaint)
        canvas.restore()

        // BottomRight
        canvas.save()
        canvas.rotate(180f)
        // Here local (a, b) maps to (canvasWidth - a, canvasHeight - b), measuring from the right
        // and bottom edges.
        canvas.translate(-canvasWidth.toFloat(), -canvasHeight.toFloat())
        canvas.drawBitmap(cornerTipBitmap, windowInsetRight + cornerTipMargin, windowInsetBottom + cornerTipMargin, cornersTipPaint)
        canvas.restore()

        // BottomLeft
        canvas.save()
        canvas.rotate(270f)
        // Here local (a, b) maps to (b, canvasHeight - a), so the bottom inset comes first and the
        // left inset second.
        canvas.translate(-canvasHeight.toFloat(), 0f)
        canvas.drawBitmap(cornerTipBitmap, windowInsetBottom + cornerTipMargin, windowInsetLeft + cornerTipMargin, cornersTipPaint)
        canvas.restore()
    }

    private fun drawBoundaryWay(canvas: Canvas) {
        // The interpolated frame is stored so a later setShowBoundary can start its glide from
        // where the shape is now.
        currentShownBoundary = getWayBoundary()
        currentShownBoundary?.let {
            drawCurrentBoundary(it, canvas)
        }
    }

    /**
     * Corners are joined clockwise, top-left to top-right, bottom-right and bottom-left, so the
     * outline does not cross itself; the fill is drawn before the stroke so the stroke stays
     * visible on top.
     */
    private fun drawCurrentBoundary(currentBoundary: Boundary, canvas: Canvas) {
        boundaryPath.reset()
        boundaryPath.moveTo(currentBoundary.topLeft.x.toFloat(), currentBoundary.topLeft.y.toFloat())
        boundaryPath.lineTo(currentBoundary.topRight.x.toFloat(), currentBoundary.topRight.y.toFloat())
        boundaryPath.lineTo(currentBoundary.bottomRight.x.toFloat(), currentBoundary.bottomRight.y.toFloat())
        boundaryPath.lineTo(currentBoundary.bottomLeft.x.toFloat(), currentBoundary.bottomLeft.y.toFloat())
        boundaryPath.lineTo(currentBoundary.topLeft.x.toFloat(), currentBoundary.topLeft.y.toFloat())
        canvas.drawPath(boundaryPath, fillPaint)
        canvas.drawPath(boundaryPath, strokePaint)
    }

    private fun getWayPoint(begin: Point, end: Point, progress: Float) = Point(
            getWayCoord(begin.x, end.x, progress),
            getWayCoord(begin.y, end.y, progress)
    )

    /**
     * Linear interpolation rounded to whole pixels: begin 100, end 200, progress 0.25 gives 125.
     */
    private fun getWayCoord(begin: Int, end: Int, progress: Float) = Math.round(begin * (1 - progress) + end * progress)

    @ColorInt
    private fun getArgbColor(alpha: Float, @ColorInt color: Int): Int = Color.argb((alpha * 255).toInt(),
            Color.red(color), Color.green(color), Color.blue(color))


    /**
     * Renders the tinted drawable at its intrinsic pixel size into a new ARGB_8888 bitmap, and
     * throws IllegalStateException if the resource cannot be loaded.
     */
    private fun loadVectorDrawableBitmapWithTint(@DrawableRes res: Int, @ColorRes tintColorRes: Int): Bitmap {
        // Load vector drawable
        val unwrappedDrawable = ContextCompat.getDrawable(context, res)
                ?: throw IllegalStateException("Can't load corners tip")

        // Apply tint color
        unwrappedDrawable.setTint(ContextCompat.getColor(context, tintColorRes))

        val bitmap = Bitmap.createBitmap(
                unwrappedDrawable.intrinsicWidth,
                unwrappedDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        unwrappedDrawable.setBounds(0, 0, canvas.width, canvas.height)
        unwrappedDrawable.draw(canvas)

        return bitmap
    }
}
