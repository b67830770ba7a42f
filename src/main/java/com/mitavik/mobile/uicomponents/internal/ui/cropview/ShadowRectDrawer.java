/*
 * Draws a soft drop shadow outside a rectangle with eight GradientDrawables: four linear strips
 * along the edges and four radial quarter-discs filling the corners. The constructor fixes the
 * shadow depth (mRadius) and downward offset (mDeltaY) from the system display density, then
 * builds every drawable once. draw only repositions the drawables with setBounds and paints them,
 * strips first and corners second. Every piece starts near black alpha 50 and fades to
 * transparent, and the offset makes the lower strip thicker and darker than the upper one.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Draw Rectangle "shadow"
 */
public class ShadowRectDrawer {

    /**
     * Alpha (0–255) at the inner edge of the side strips and corners; the upper and lower strips
     * scale it by their thickness.
     */
    private static final int DEFAULT_BLACK_ALPHA = 50;
    /**
     * Shadow depth in pixels, 10 dp on the system display; at density 3 it is 30.
     */
    private final int mRadius;
    /**
     * Downward shift of the whole shadow, a third of mRadius with integer division (30 gives 10,
     * 20 gives 6).
     */
    private final int mDeltaY;

    private GradientDrawable mRadiantLeftBottomGradientDrawable;
    private GradientDrawable mRadiantRightBottomGradientDrawable;
    private GradientDrawable mRadiantLeftTopGradientDrawable;
    private GradientDrawable mRadiantRightTopGradientDrawable;
    private GradientDrawable mLinearLeftRightGradientDrawable;
    private GradientDrawable mLinearRightLeftGradientDrawable;
    private GradientDrawable mLinearBottomTopGradientDrawable;
    private GradientDrawable mLinearTopBottomGradientDrawable;

    /**
     * mRadius and mDeltaY must be assigned before the gradients are built, since both initializers
     * read them.
     */
    public ShadowRectDrawer() {
        mRadius = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
        mDeltaY = mRadius / 3;
        initializeLinearGradients();
        initializeRadiantGradients();
    }

    /**
     * Each corner is an mRadius square whose gradient center sits at the corner nearest the
     * rectangle, so the radial fade spreads outward and meets the ends of the two neighboring
     * strips.
     */
    private void initializeRadiantGradients() {
        final int[] startColors = {Color.argb(DEFAULT_BLACK_ALPHA, 0, 0, 0), 0};
        mRadiantRightBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, startColors);
        mRadiantRightBottomGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantRightBottomGradientDrawable.setGradientRadius(mRadius);
        mRadiantRightBottomGradientDrawable.setGradientCenter(0, 0);

        mRadiantRightTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, startColors);
        mRadiantRightTopGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantRightTopGradientDrawable.setGradientRadius(mRadius);
        mRadiantRightTopGradientDrawable.setGradientCenter(0, 1f);

        mRadiantLeftBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, startColors);
        mRadiantLeftBottomGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantLeftBottomGradientDrawable.setGradientRadius(mRadius);
        mRadiantLeftBottomGradientDrawable.setGradientCenter(1f, 0);

        mRadiantLeftTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, startColors);
        mRadiantLeftTopGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantLeftTopGradientDrawable.setGradientRadius(mRadius);
        mRadiantLeftTopGradientDrawable.setGradientCenter(1f, 1f);
    }

    private void initializeLinearGradients() {
        // The strip starting at topBound is mRadius + mDeltaY thick, so its start alpha is raised
        // to match; with mRadius 30 and mDeltaY 10 it starts at 66.
        int[] colors = {getStartShadowColor(mRadius, mDeltaY), 0};
        mLinearTopBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mLinearTopBottomGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // The strip ending at bottomBound is only mRadius - mDeltaY thick, so it starts lighter,
        // at 33 in the same example.
        colors = new int[]{getStartShadowColor(mRadius, -mDeltaY), 0};
        mLinearBottomTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        mLinearBottomTopGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        colors = new int[]{getStartShadowColor(mRadius, 0), 0};
        mLinearLeftRightGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mLinearLeftRightGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        colors = new int[]{getStartShadowColor(mRadius, 0), 0};
        mLinearRightLeftGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        mLinearRightLeftGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    @ColorInt
    private int getStartShadowColor(int radius, int deltaY) {
        // Scaling by (radius + deltaY) / radius keeps alpha divided by strip thickness at 50 /
        // radius, so all strips fade at the same rate per pixel; the cast truncates, so 40 * 50 /
        // 30f = 66.67 becomes 66.
        int alpha = (int) ((radius + deltaY) * DEFAULT_BLACK_ALPHA / ((float) radius));
        return Color.argb(alpha, 0, 0, 0);
    }

    /**
     * bottomBound must be the smaller y value, because the side strips use it as their Rect top
     * and topBound as their Rect bottom; every shadow piece lies outside the given rectangle.
     */
    public void draw(@NonNull Canvas canvas, int leftBound, int bottomBound, int rightBound, int topBound) {
        drawLinearGradients(canvas, leftBound, bottomBound, rightBound, topBound);
        drawRadiantGradients(canvas, leftBound, bottomBound, rightBound, topBound);
    }

    private void drawLinearGradients(@NonNull Canvas canvas, int leftBound, int bottomBound, int rightBound, int topBound) {
        // Strip reaching from topBound toward larger y by mRadius + mDeltaY.
        mLinearTopBottomGradientDrawable.setBounds(leftBound, topBound, rightBound, topBound + mRadius + mDeltaY);
        mLinearTopBottomGradientDrawable.draw(canvas);

        // Strip ending at bottomBound, shortened by mDeltaY so the shadow as a whole appears
        // shifted down.
        mLinearBottomTopGradientDrawable.setBounds(leftBound, bottomBound - mRadius + mDeltaY, rightBound, bottomBound);
        mLinearBottomTopGradientDrawable.draw(canvas);

        // Side strips are mRadius wide, just beyond rightBound and leftBound, and shifted down by
        // mDeltaY like the rest.
        mLinearLeftRightGradientDrawable.setBounds(rightBound, bottomBound + mDeltaY, rightBound + mRadius, topBound + mDeltaY);
        mLinearLeftRightGradientDrawable.draw(canvas);

        mLinearRightLeftGradientDrawable.setBounds(leftBound - mRadius, bottomBound + mDeltaY, leftBound, topBound + mDeltaY);
        mLinearRightLeftGradientDrawable.draw(canvas);
    }

    private void drawRadiantGradients(@NonNull Canvas canvas, int leftBound, int bottomBound, int rightBound, int topBound) {
        // Its top is where the right strip ends (topBound + mDeltaY) and its bottom matches the
        // bottom of the strip below topBound.
        mRadiantRightBottomGradientDrawable.setBounds(rightBound, topBound + mDeltaY, rightBound + mRadius, topBound + mRadius + mDeltaY);
        mRadiantRightBottomGradientDrawable.draw(canvas);

        // Its bottom is where the right strip begins (bottomBound + mDeltaY) and its top matches
        // the top of the strip above bottomBound.
        mRadiantRightTopGradientDrawable.setBounds(rightBound, bottomBound + mDeltaY - mRadius, rightBound + mRadius, bottomBound + mDeltaY);
        mRadiantRightTopGradientDrawable.draw(canvas);

        mRadiantLeftBottomGradientDrawable.setBounds(leftBound - mRadius, topBound + mDeltaY, leftBound, topBound + mRadius + mDeltaY);
        mRadiantLeftBottomGradientDrawable.draw(canvas);

        mRadiantLeftTopGradientDrawable.setBounds(leftBound - mRadius, bottomBound + mDeltaY - mRadius, leftBound, bottomBound + mDeltaY);
        mRadiantLeftTopGradientDrawable.draw(canvas);
    }

}
