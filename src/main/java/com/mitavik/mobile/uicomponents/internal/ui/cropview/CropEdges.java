package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.util.SizeF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The four crop vertices in image pixels, in the order the document boundaries use: bottom-left,
 * top-left, top-right, bottom-right.
 */
public class CropEdges {
    private final SizeF size;
    private final List<Vertex> vertices;

    public CropEdges(@NonNull SizeF size, @NonNull List<Vertex> vertices) {
        this.size = size;
        // Copied so that normalize reorders only this list, not the caller's.
        this.vertices = new ArrayList<>(vertices);
    }

    @NonNull
    public SizeF getSize() {
        return size;
    }

    @NonNull
    public List<Vertex> getVertices() {
        // Read-only view; the order changes only through normalize.
        return Collections.unmodifiableList(vertices);
    }

    /**
     * Puts the vertices back in boundary order after a drag: clockwise on screen around their
     * centre, starting at the one nearest the bottom-left corner. The vertex objects stay the same.
     */
    public void normalize() {
        float cx = 0;
        float cy = 0;
        for (Vertex v : vertices) {
            // Each term is divided first, so the sum is the average position.
            cx += v.x() / vertices.size();
            cy += v.y() / vertices.size();
        }
        final float centerX = cx;
        final float centerY = cy;
        // With y growing downward, a rising atan2 angle runs clockwise on screen.
        Collections.sort(vertices, (a, b) -> Double.compare(
                Math.atan2(a.y() - centerY, a.x() - centerX), Math.atan2(b.y() - centerY, b.x() - centerX)));
        int first = 0;
        for (int i = 1; i < vertices.size(); i++) {
            final Vertex v = vertices.get(i);
            final Vertex best = vertices.get(first);
            // The smallest x - y is the lowest leftmost vertex: (0, 100) gives -100, (100, 0)
            // gives 100.
            if (v.x() - v.y() < best.x() - best.y()) {
                first = i;
            }
        }
        // Brings that vertex to index 0 and keeps the clockwise order of the rest.
        Collections.rotate(vertices, -first);
    }
}
