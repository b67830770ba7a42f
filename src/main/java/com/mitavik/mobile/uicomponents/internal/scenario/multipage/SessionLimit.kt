/*
 * Four session limit cases: free, an ordered take by index, an ordered retake by page and index,
 * and an unordered retake by page.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

sealed class SessionLimit {

    object Free : SessionLimit()

    class TakeOrdered(val index: Int) : SessionLimit()

    class RetakeOrdered(val pageId: String, val index: Int) : SessionLimit()

    class RetakeUnordered(val pageId: String) : SessionLimit()
}
