package com.mitavik.mobile.uicomponents.internal.ui.navigation

/** The back key's handlers, newest first: the last one set is asked. */
class BackListener {
    private val handlers = ArrayList<BackHandler>()

    fun set(handler: BackHandler) {
        // Removing first moves a handler that is set again to the newest place, with no duplicate
        // left.
        handlers.remove(handler)
        handlers.add(handler)
    }

    fun remove(handler: BackHandler) {
        handlers.remove(handler)
    }

    fun onBackPressed(): Boolean = handlers.lastOrNull()?.backHandled() ?: false
}
