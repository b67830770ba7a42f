/*
 * Declares the screen operations that the multi-page capture viewer needs: applying text, insets
 * and settings, showing pages, page numbers and the capture mode, updating button and action
 * state, and showing confirmation dialogs, an actions menu and a progress view. The interface
 * holds no state. Most operations take XmlUISettings, so the implementation reads its strings and
 * appearance from the caller on each call.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.view.WindowInsets

import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader

internal interface PageViewerView {

    fun applyStringsFromXmlSettings(settings: XmlUISettings)

    fun applyWindowInsets(insets: WindowInsets)

    fun initPagerAdapter(imageLoader: ImageLoader)

    fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int)

    fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings)

    fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings)

    /**
     * The two flags are separate, so per-page and all-pages entries can be enabled independently
     * of each other.
     */
    fun showActionsPopupMenu(
        isPerPageActionsEnabled: Boolean,
        isAllPagesActionsEnabled: Boolean,
        xmlUISettings: XmlUISettings
    )

    fun close()

    fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean)

    fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean)

    fun showProgressView(showProgress: Boolean)

    /**
     * Receives the whole page array together with the index to show, so one call replaces the
     * displayed pages and moves to the selected one.
     */
    fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings)

    fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode)
}
