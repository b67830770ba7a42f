/*
 * Bundles a boundary with its source size and camera offset for scaling.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size

internal class BoundaryData(
    val boundary: Boundary,
    val size: Size,
    val cameraTopLeft: Point
)
