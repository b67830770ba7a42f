package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.util.SizeF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A dragged corner of the crop moves only while the area stays convex and large enough. */
@RunWith(RobolectricTestRunner.class)
public class VertexDraggableTest {

    /** Drags the top-left corner of a square crop on a 100 x 100 image by (dx, dy); where it ends. */
    private static String drag(float dx, float dy) {
        // A fresh crop is built on every call, so every case starts with the top-left corner at
        // (10, 10).
        Vertex.Appearance appearance = new Vertex.Appearance();
        appearance.vertexRadius = 5;
        Vertex topLeft = new Vertex(new PointF(10, 10), appearance);
        // With y growing downward, the corners go bottom-left, top-left, top-right, bottom-right.
        CropEdges edges = new CropEdges(new SizeF(100, 100), Arrays.asList(
                new Vertex(new PointF(10, 90), appearance), topLeft,
                new Vertex(new PointF(90, 10), appearance), new Vertex(new PointF(90, 90), appearance)));
        VertexDraggable draggable = new VertexDraggable(edges, topLeft, 8, 20);
        draggable.down();
        draggable.scroll(10 + dx, 10 + dy, dx, dy);
        draggable.up();
        // Floats print with a decimal, so a corner at (15, 20) reads "15.0,20.0".
        return topLeft.x() + "," + topLeft.y();
    }

    @Test
    public void aCornerMovesWithinTheImageOnlyWhileTheAreaStaysConvexAndLarge() {
        // From (10, 10): (5, 10) lands on (15, 20); (-50, -50) would reach (-40, -40); (85, 85)
        // would reach (95, 95), past (90, 90); (70, 0) would reach (80, 10), only 10 from (90,
        // 10).
        assertEquals("15.0,20.0", drag(5, 10));
        // beyond the image's edge it stops at the edge
        assertEquals("0.0,0.0", drag(-50, -50));
        // past the opposite corner the area would fold over
        assertEquals("10.0,10.0", drag(85, 85));
        // next to another corner the area would be too small
        assertEquals("10.0,10.0", drag(70, 0));
    }
}
