package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Plane geometry for the crop vertices.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    public static float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * True when the polygon turns the same way at every corner, so it is convex and its edges do
     * not cross. Three points in a line count as not convex.
     */
    static boolean isConvex(@NonNull List<Vertex> vertices) {
        final int count = vertices.size();
        int sign = 0;
        for (int i = 0; i < count; i++) {
            final Vertex a = vertices.get(i);
            final Vertex b = vertices.get((i + 1) % count);
            final Vertex c = vertices.get((i + 2) % count);
            // z of the cross product of edges a→b and b→c; its sign is the turn at b. E.g. a(0,0),
            // b(1,0), c(1,1) gives 1*1 - 0*0 = 1.
            final float cross = (b.x() - a.x()) * (c.y() - b.y()) - (b.y() - a.y()) * (c.x() - b.x());
            final int turn = (int) Math.signum(cross);
            // Zero means a straight or repeated corner; a sign unlike the first corner's means the
            // turn flips.
            if (turn == 0 || (sign != 0 && turn != sign)) {
                return false;
            }
            sign = turn;
        }
        return true;
    }
}
