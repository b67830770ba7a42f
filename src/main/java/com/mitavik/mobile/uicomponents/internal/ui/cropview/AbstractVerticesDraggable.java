package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A drag handler of the crop vertices, with the checks that keep the crop area a usable
 * quadrilateral.
 */
public abstract class AbstractVerticesDraggable {

    public abstract void down();

    /**
     * @param x         touch position in image coordinates
     * @param y         touch position in image coordinates
     * @param distanceX translation since the last call, in image coordinates
     * @param distanceY translation since the last call, in image coordinates
     * @return true when the drag moved something or tried to
     */
    public abstract boolean scroll(float x, float y, float distanceX, float distanceY);

    public abstract void up();

    /**
     * A move is valid when it leaves the area convex. An area that was not convex before, such as a
     * poor detected boundary, may still be moved until it is.
     */
    protected boolean isTranslationValid(@NonNull List<Vertex> before, @NonNull List<Vertex> after) {
        // Example: if the area is concave, any move is allowed, even one that keeps it concave;
        // once convex, it may not become concave again.
        return GeometryUtils.isConvex(after) || !GeometryUtils.isConvex(before);
    }

    /**
     * Every two vertices stay at least minimalDistance apart.
     */
    protected boolean isAreaSizeValid(@NonNull List<Vertex> vertices, float minimalDistance) {
        // Checks every pair, diagonals too: 6 pairs for 4 vertices. A distance of exactly
        // minimalDistance passes.
        for (int i = 0; i < vertices.size(); i++) {
            for (int j = i + 1; j < vertices.size(); j++) {
                final Vertex a = vertices.get(i);
                final Vertex b = vertices.get(j);
                if (GeometryUtils.getDistance(a.x(), a.y(), b.x(), b.y()) < minimalDistance) {
                    return false;
                }
            }
        }
        return true;
    }
}
