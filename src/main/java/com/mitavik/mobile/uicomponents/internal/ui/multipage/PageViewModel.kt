package com.mitavik.mobile.uicomponents.internal.ui.multipage

/**
 * Viewmodel which contains data necessary
 * for displaying the corresponding element of view pager
 */
internal sealed class PageViewModel {

    /**
     * Captured carries a page id and an optional name, while the other kinds carry only display
     * text.
     */
    class Captured(val pageId: String, val name: String?) : PageViewModel()
    class NotCaptured(val placeholder: String) : PageViewModel()
    class AddPages(val title: String) : PageViewModel()

}
