/*
 * Declares capture settings as mutable properties, each getter and setter annotated for
 * main-thread use.
 */
package com.mitavik.mobile.uicomponents.scenario

import androidx.annotation.FloatRange
import androidx.annotation.MainThread

interface ImageCaptureSettings {
    @get:MainThread
    @set:MainThread
    var documentSize: ImageCaptureScenario.DocumentSize

    /**
     * The setter's argument is annotated to lie between 0 and 1.
     */
    @get:MainThread
    @set:MainThread
    @setparam:FloatRange(from = 0.0, to = 1.0)
    var minimumDocumentToViewRatio: Float

    @get:MainThread
    @set:MainThread
    var aspectRatioMin: Float

    @get:MainThread
    @set:MainThread
    var aspectRatioMax: Float

    @get:MainThread
    @set:MainThread
    var imageFromGalleryMaxSize: Int
}
