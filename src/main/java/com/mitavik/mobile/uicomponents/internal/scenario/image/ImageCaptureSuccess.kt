/*
 * Carries a captured bitmap and optional document boundary data as one kind of image capture
 * event.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData

internal data class ImageCaptureSuccess(
        val bitmap: Bitmap,
        val documentBoundaryData: DocumentBoundaryData?
) : ImageCaptureEvent()
