/*
 * Supplies the tip texts for one page of a multi-page capture, chosen by index. Only the
 * looking-for-page tip can vary per page: it comes from the scenario's UI settings, with the XML
 * image tip as fallback. The other two tips always come from the XML image settings.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

internal class MultiPageImageCaptureTipSettings(
    private val index: Int,
    private val uiSettings: MultiPageImageCaptureScenario.UISettings,
    private val xmlUISettings: XmlUISettings
) : ImageCaptureTipSettings {

    override val autoCaptureStartedTip: String
        get() {
            val multiTip = uiSettings.getString(
                MultiPageImageCaptureScenario.ResourceType.LOOKING_FOR_PAGE_TIP, index)
            // A null from getString for this index falls back to the shared XML document tip.
            return multiTip ?: xmlUISettings.image.lookingForDocumentTip
        }

    override val notAcceptableConditionTip: String
        get() = xmlUISettings.image.moveCloserTip

    override val acceptableConditionTip: String
        get() = xmlUISettings.image.dontMoveTip

}
