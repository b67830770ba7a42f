package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point

/** A quadrilateral in view pixels. */
internal data class Boundary(val topLeft: Point, val topRight: Point, val bottomLeft: Point, val bottomRight: Point)
