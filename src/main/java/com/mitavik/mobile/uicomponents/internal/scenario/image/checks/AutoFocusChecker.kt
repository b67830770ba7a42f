/*
 * Counts consecutive acceptable frames and signals a focus request only when the streak reaches
 * three, clearing the old focus result so that a later setAutoFocus call, from any thread, decides
 * success.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import androidx.annotation.AnyThread

class AutoFocusChecker {

    private var acceptableConditionStreakCount = 0

    @Volatile
    private var isAutoFocusSuccess: Boolean? = null

    @AnyThread
    fun setAutoFocus(isSuccess: Boolean) {
        isAutoFocusSuccess = isSuccess
    }

    fun commitAcceptableCondition() {
        acceptableConditionStreakCount++
    }

    fun commitNotAcceptableCondition() {
        acceptableConditionStreakCount = 0
    }

    fun shouldRequestAutoFocus(): Boolean {
        // Equality means only the third consecutive acceptable commit triggers; later commits do
        // not trigger again until a reset.
        return (acceptableConditionStreakCount == REQUEST_FOCUS_THRESHOLD)
            .also {
                if (it) isAutoFocusSuccess = null
            }
    }

    fun isAutoFocusSuccessful(): Boolean = isAutoFocusSuccess == true

    companion object {
        private const val REQUEST_FOCUS_THRESHOLD = 3
    }
}
