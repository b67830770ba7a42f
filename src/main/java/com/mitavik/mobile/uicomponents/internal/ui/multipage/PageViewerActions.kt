/*
 * Bundles two no-argument callbacks, one for closing and one for done.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

internal class PageViewerActions(
    val onCloseCallback: () -> Unit,
    val onDoneCallback: () -> Unit,
)
