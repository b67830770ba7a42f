/*
 * Exposes a bitmap's pixel width and height as an Android Size or an ImmutableSize.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.graphics.Bitmap
import android.util.Size

import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal val Bitmap.size get() = Size(width, height)

internal val Bitmap.immutableSize get() = ImmutableSize(width, height)
