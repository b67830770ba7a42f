/*
 * Moves one vertex of a CropEdges in response to drag callbacks. down presses the vertex and shows
 * the preview. scroll proposes a clamped move and commits it only if the superclass checks accept
 * the edge set with the moved vertex swapped in. up normalizes the edges, releases the vertex and
 * hides the preview. After a rejected move the vertex stays put until the touch point comes back
 * within its touch area.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic draggable implementation of vertex. Changes in edges are applied if they are valid.
 */
public class VertexDraggable extends AbstractVerticesDraggable {

    private final CropEdges cropEdges;
    private final Vertex vertex;
    private final float minimalDistanceBetweenVertices;
    private final int touchSlop;
    /**
     * Scratch copy moved to the proposed position; it stays separate from vertex until a move is
     * accepted.
     */
    private final Vertex translatedVertex;
    private final List<Vertex> translatedVertices;

    @Nullable
    private VertexDraggablePreview preview;

    /**
     * Set before each move attempt and cleared only by an accepted move; down and up do not reset
     * it, so it can carry into the next gesture.
     */
    private boolean lookingForBounds = false;

    public VertexDraggable(
            @NonNull CropEdges cropEdges,
            @NonNull Vertex vertex,
            int touchSlop,
            float minimalDistanceBetweenVertices) {
        super();
        this.cropEdges = cropEdges;
        this.vertex = vertex;
        this.translatedVertex = new Vertex(vertex);
        this.translatedVertices = new ArrayList<>();
        this.touchSlop = touchSlop;
        this.minimalDistanceBetweenVertices = minimalDistanceBetweenVertices;
    }

    public void setPreview(@Nullable VertexDraggablePreview preview) {
        this.preview = preview;
    }

    @Override
    public void down() {
        vertex.setPressed(true);
        if (preview != null) {
            preview.show(cropEdges, vertex);
        }
    }

    @Override
    public boolean scroll(float x, float y, float distanceX, float distanceY) {
        final SizeF size = cropEdges.getSize();

        float dx;
        float dy;
        // While waiting, a touch outside vertexRadius + touchSlop yields no movement, so scroll
        // returns false.
        if (lookingForBounds && !vertex.contains(x, y, touchSlop)) {
            dx = 0;
            dy = 0;
        } else {
            dx = getMinDiff(vertex.x(), distanceX, size.getWidth());
            dy = getMinDiff(vertex.y(), distanceY, size.getHeight());
        }

        lookingForBounds = true;
        // Returns true whenever a nonzero move was proposed, even if the checks below reject it.
        if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
            translatedVertex.moveTo(vertex.x() + dx, vertex.y() + dy);
            translatedVertices.clear();
            final List<Vertex> vertices = cropEdges.getVertices();
            for (Vertex v : vertices) {
                // Matches by Vertex.equals, so any vertex at the same position with the same
                // radius is replaced too.
                translatedVertices.add(vertex.equals(v) ? translatedVertex : v);
            }
            if (isTranslationValid(vertices, translatedVertices)) {
                if (isAreaSizeValid(translatedVertices, minimalDistanceBetweenVertices)) {
                    lookingForBounds = false;
                    vertex.translate(dx, dy);
                    if (preview != null) {
                        preview.show(cropEdges, vertex);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps the step so coord + diff stays within [0, size]: coord 10 with diff -15 gives -10,
     * landing on 0; coord 90 with diff 20 and size 100 gives 10. A coordinate already outside the
     * range keeps its step when that step is smaller than the distance back.
     */
    private float getMinDiff(float coord, float diff, float size) {
        float min;
        if (coord + diff < 0) {
            min = -coord;
        } else if (coord + diff > size) {
            min = size - coord;
        } else {
            min = diff;
        }

        return Math.abs(diff) > Math.abs(min) ? min : diff;
    }

    @Override
    public void up() {
        // Normalization runs after the last scroll and before the vertex is released.
        cropEdges.normalize();
        vertex.setPressed(false);
        if (preview != null) {
            preview.hide();
        }
    }
}
