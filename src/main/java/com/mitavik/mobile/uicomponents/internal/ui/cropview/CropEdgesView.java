/*
 * Shows an image with a quadrilateral crop boundary and lets the user drag its vertices.
 * setBoundary builds the vertices, marks the view editable and fits the image into the padded area
 * with the image matrix. A touch down goes through the gesture detector to startDrag, which finds
 * the vertex under the finger in image pixels. The scroll events that follow go to dragTo, which
 * turns view deltas into image deltas for the active draggable. Up or cancel ends the drag. onDraw
 * paints the shadow around the image, then the image, then the edges and the vertices mapped by
 * the same matrix.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * An image with its crop edges: the shadow around the image, the edges and the vertices on top.
 * The image is placed by the image matrix. When the vertices are editable, the image is fitted
 * into the view, and dragging a vertex moves it through VertexDraggable, with the magnifier
 * preview if one is set.
 */
public class CropEdgesView extends AppCompatImageView {
    /**
     * Given in dp; at drag start it is converted to image pixels by the current scale.
     */
    private static final float MINIMAL_DISTANCE_DP = 24f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ShadowRectDrawer shadowRectDrawer = new ShadowRectDrawer();
    private final Vertex.Appearance appearance = new Vertex.Appearance();
    /**
     * Four x,y pairs, reused on every draw for the first four vertices.
     */
    private final float[] points = new float[8];
    /**
     * Measured in view pixels; startDrag converts it to image pixels.
     */
    private final int touchSlop;
    private final GestureDetector gestureDetector;

    @Nullable
    private CropEdges cropEdges;
    @Nullable
    private VertexDraggablePreview preview;
    @Nullable
    private AbstractVerticesDraggable draggable;
    /**
     * Only setBoundary sets this. Edges set through setCropEdges alone are drawn but get no
     * fitting and no touch handling.
     */
    private boolean editable;

    public CropEdgesView(@NonNull Context context) {
        this(context, null);
    }

    public CropEdgesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Matrix scale type lets the image matrix alone place the image, and every mapping between
        // view and image pixels relies on that matrix.
        setScaleType(ScaleType.MATRIX);
        appearance.vertexRadius = dp(10);
        appearance.vertexBorderWidth = dp(2);
        appearance.vertexBorderColor = Color.WHITE;
        // Pressed vertices use the first colour; edges are always drawn in the default, second
        // one.
        appearance.vertexColorStateList = new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{Color.rgb(255, 152, 0), Color.rgb(33, 150, 243)});
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                // If no vertex is hit, the down event is not consumed, so the view gets no more
                // events from that gesture.
                return startDrag(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                // e2 is the current event, and the distances are the previous position minus the
                // current one.
                return dragTo(e2.getX(), e2.getY(), distanceX, distanceY);
            }
        });
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void setCropEdges(@Nullable CropEdges cropEdges) {
        this.cropEdges = cropEdges;
        invalidate();
    }

    /**
     * Makes new crop edges from a boundary in image pixels (bottom-left first), and lets the user
     * drag their vertices.
     */
    public void setBoundary(@NonNull List<ImmutablePoint> boundary, int imageWidth, int imageHeight) {
        final List<Vertex> vertices = new ArrayList<>();
        for (ImmutablePoint point : boundary) {
            vertices.add(new Vertex(new PointF(point.getX(), point.getY()), appearance));
        }
        editable = true;
        // The edges are set before fitting. If the view has no size or no drawable yet, onLayout
        // does the fit later.
        setCropEdges(new CropEdges(new SizeF(imageWidth, imageHeight), vertices));
        fitImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitImage();
    }

    private void fitImage() {
        // Without an editable boundary, a drawable and a size, the image matrix is left as it is.
        if (!editable || getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final Matrix matrix = new Matrix();
        // Keeps the aspect ratio and centres the image. A 4000x3000 image in a 1000x1000 area
        // scales by 0.25 to 1000x750, starting 125 px down.
        matrix.setRectToRect(
                new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                        getHeight() - getPaddingTop() - getPaddingBottom()),
                Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    /** The edited boundary in image pixels, bottom-left first; empty with no edges. */
    @NonNull
    public List<ImmutablePoint> getBoundary() {
        final List<ImmutablePoint> boundary = new ArrayList<>();
        if (cropEdges != null) {
            for (Vertex v : cropEdges.getVertices()) {
                // Coordinates round to whole pixels. The order is the order CropEdges holds, which
                // normalize may have changed.
                boundary.add(new ImmutablePoint(Math.round(v.x()), Math.round(v.y())));
            }
        }
        return boundary;
    }

    public void setPreview(@Nullable VertexDraggablePreview preview) {
        this.preview = preview;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without editable edges, touches get the plain image view handling.
        if (!editable || cropEdges == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        // Up or cancel ends any active drag and reports the event as handled, even if the detector
        // did not.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && draggable != null) {
            draggable.up();
            draggable = null;
            invalidate();
            handled = true;
        }
        return handled;
    }

    private boolean startDrag(float viewX, float viewY) {
        final CropEdges edges = cropEdges;
        final PointF imagePoint = toImage(viewX, viewY);
        if (edges == null || imagePoint == null) {
            return false;
        }
        // Slop converted to image pixels: 24 view px at scale 0.25 gives 96 image px.
        final int slop = Math.round(touchSlop / getImageScale());
        // The first vertex in list order whose touch area contains the point takes the drag.
        for (Vertex vertex : edges.getVertices()) {
            if (vertex.contains(imagePoint.x, imagePoint.y, slop)) {
                final VertexDraggable vertexDraggable = new VertexDraggable(edges, vertex, slop,
                        dp(MINIMAL_DISTANCE_DP) / getImageScale());
                vertexDraggable.setPreview(preview);
                vertexDraggable.down();
                draggable = vertexDraggable;
                invalidate();
                return true;
            }
        }
        return false;
    }

    private boolean dragTo(float viewX, float viewY, float distanceX, float distanceY) {
        final PointF imagePoint = toImage(viewX, viewY);
        // Without an active drag, scrolls are not handled.
        if (draggable == null || imagePoint == null) {
            return false;
        }
        final float scale = getImageScale();
        // The distances are negated to get the movement direction and divided by the scale. A 10
        // px move to the right at scale 0.25 becomes +40 image px.
        final boolean moved = draggable.scroll(imagePoint.x, imagePoint.y, -distanceX / scale, -distanceY / scale);
        invalidate();
        return moved;
    }

    private float getImageScale() {
        final float[] values = new float[9];
        getImageMatrix().getValues(values);
        // Reads only the x scale, which equals the y scale for the CENTER fit; zero falls back to
        // 1 so the divisions stay defined.
        return values[Matrix.MSCALE_X] == 0 ? 1f : values[Matrix.MSCALE_X];
    }

    @Nullable
    private PointF toImage(float viewX, float viewY) {
        final Matrix inverse = new Matrix();
        // A matrix that cannot be inverted gives no image point, so the touch is ignored.
        if (!getImageMatrix().invert(inverse)) {
            return null;
        }
        // The image matrix works inside the padded area, so padding is taken off before inverting;
        // onDraw adds it back.
        final float[] point = {viewX - getPaddingLeft(), viewY - getPaddingTop()};
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final Matrix matrix = new Matrix(getImageMatrix());
        // The copy plus padding maps image pixels to canvas pixels for the shadow, the edges and
        // the vertices.
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        if (getDrawable() != null) {
            final RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.mapRect(bounds);
            // Drawn before super.onDraw so the image lies on top of the shadow; the mapped bounds
            // are cut to whole pixels.
            shadowRectDrawer.draw(canvas, (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        }
        super.onDraw(canvas);
        final CropEdges edges = cropEdges;
        if (edges == null) {
            return;
        }
        final List<Vertex> vertices = edges.getVertices();
        // At most four vertices are copied, since points holds eight floats.
        for (int i = 0; i < vertices.size() && i < 4; i++) {
            points[2 * i] = vertices.get(i).x();
            points[2 * i + 1] = vertices.get(i).y();
        }
        matrix.mapPoints(points);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(appearance.vertexBorderWidth);
        paint.setColor(appearance.vertexColorStateList.getDefaultColor());
        for (int i = 0; i < vertices.size() && i < 4; i++) {
            // Wraps the last edge back to the first vertex: with four vertices, i = 3 connects to
            // 0.
            final int next = (i + 1) % vertices.size();
            canvas.drawLine(points[2 * i], points[2 * i + 1], points[2 * next], points[2 * next + 1], paint);
        }
        for (Vertex vertex : vertices) {
            // Each vertex maps and draws itself with the same matrix and the shared paint.
            vertex.draw(canvas, matrix, paint);
        }
    }
}
