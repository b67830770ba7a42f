/*
 * Holds one crop vertex as a mutable point in image coordinates, with shared appearance settings,
 * and paints it as a filled circle with an optional border. Drag code moves it with moveTo and
 * translate, hit-tests it with contains and flags it pressed so draw picks the pressed color. draw
 * maps the point through the caller's matrix but keeps the radius unscaled.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.NonNull;

/**
 * Vertex of CropEdges.
 */
public class Vertex {

    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};

    /**
     * Held by reference, not copied, so moving the vertex also changes the PointF passed to the
     * public constructor.
     */
    private final PointF point;
    /**
     * Scratch buffer reused by draw so mapping the point allocates nothing per frame.
     */
    private final float[] mPts = new float[2];

    private final Appearance appearance;

    private boolean pressed;

    public Vertex(@NonNull PointF point, @NonNull Appearance appearance) {
        this.point = point;
        this.appearance = appearance;
    }

    /**
     * Copies the position into a new PointF but shares the same Appearance object.
     */
    Vertex(@NonNull Vertex vertex) {
        this(new PointF(vertex.point.x, vertex.point.y), vertex.appearance);
    }

    public float x() {
        return point.x;
    }

    public float y() {
        return point.y;
    }

    public void moveTo(float x, float y) {
        this.point.x = x;
        this.point.y = y;
    }

    public void translate(float dx, float dy) {
        this.point.x += dx;
        this.point.y += dy;
    }

    /**
     * Inclusive hit test: true when the distance from the point is at most vertexRadius + slop, so
     * radius 20 and slop 8 accept up to 28.
     */
    public boolean contains(float x, float y, int slop) {
        final int radius = appearance.vertexRadius + slop;
        final float distance = GeometryUtils.getDistance(point.x, point.y, x, y);
        return distance <= radius;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Compares position and vertexRadius only; pressed state, colors and border width are ignored.
     * Because the point is mutable, the hash changes whenever the vertex moves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Vertex vertex = (Vertex) o;

        return point.equals(vertex.point)
                && appearance.vertexRadius == vertex.appearance.vertexRadius;

    }

    @Override
    public int hashCode() {
        int result = point.hashCode();
        result = 31 * result + appearance.vertexRadius;
        return result;
    }

    /**
     * The radius and border width apply in canvas units after mapping, so a zooming matrix moves
     * the circle but does not resize it.
     */
    public void draw(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull Paint paint) {
        mPts[0] = point.x;
        mPts[1] = point.y;

        matrix.mapPoints(mPts);

        float x = mPts[0];
        float y = mPts[1];

        ColorStateList colorStateList = appearance.vertexColorStateList;
        int color = colorStateList.getDefaultColor();
        if (pressed) {
            // Falls back to the default color when the list has no pressed entry.
            color = colorStateList.getColorForState(PRESSED_STATE_SET, color);
        }
        // Leaves the caller's paint with this vertex's style and color.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, appearance.vertexRadius, paint);

        // The border is a stroke over the fill at the same radius, so half its width lies outside
        // the filled circle.
        if (appearance.vertexBorderWidth != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(appearance.vertexBorderWidth);
            paint.setColor(appearance.vertexBorderColor);
            canvas.drawCircle(x, y, appearance.vertexRadius, paint);
        }
    }

    @SuppressWarnings("WeakerAccess")
    static class Appearance {
        public int vertexBorderColor;
        public ColorStateList vertexColorStateList;
        public int vertexBorderWidth;
        public int vertexRadius;
    }
}
