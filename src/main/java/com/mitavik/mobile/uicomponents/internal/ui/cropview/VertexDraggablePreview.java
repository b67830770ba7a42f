package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import androidx.annotation.NonNull;

/**
 * Magnified view of the crop edges around a vertex while it is dragged.
 */
public interface VertexDraggablePreview {
    void show(@NonNull CropEdges cropEdges, @NonNull Vertex vertex);

    /**
     * Ends the magnified view, as when the vertex drag stops.
     */
    void hide();
}
