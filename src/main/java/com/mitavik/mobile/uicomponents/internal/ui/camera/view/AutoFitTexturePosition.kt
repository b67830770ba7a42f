package com.mitavik.mobile.uicomponents.internal.ui.camera.view

import android.graphics.Point
import android.util.Size

/**
 * Where the preview content sits in the view's own coordinates, and how big it is drawn. The
 * content covers the view from its top-left corner, so the size may overflow one axis.
 */
data class AutoFitTexturePosition(val textureViewTopLeftPosition: Point, val textureViewSize: Size)
