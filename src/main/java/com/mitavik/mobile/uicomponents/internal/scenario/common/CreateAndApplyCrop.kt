package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Point

import com.mitavik.mobile.rtr.IImagingCoreAPI

/** Crops the image in place to the document's boundary, straightened to its size (0 x 0: any). */
fun createAndApplyCrop(api: IImagingCoreAPI, documentBoundary: Array<Point>, documentWidth: Float, documentHeight: Float,
                       image: IImagingCoreAPI.Image) {
    val crop = api.createCropOperation()
    crop.DocumentBoundary = documentBoundary
    crop.DocumentWidth = documentWidth
    crop.DocumentHeight = documentHeight
    // The crop replaces the image's pixels; with ImagingCoreAPI, a boundary of other than 4 points
    // throws IllegalArgumentException.
    crop.apply(image)
}
