/*
 * Pairs the multi-page scenario's UI settings and capture settings. Either one may be null.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

class PageSettingsHolder(
    val uiSettings: MultiPageImageCaptureScenario.UISettings?,
    val captureSettings: MultiPageImageCaptureScenario.CaptureSettings?)
