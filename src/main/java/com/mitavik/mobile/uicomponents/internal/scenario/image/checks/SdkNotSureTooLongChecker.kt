package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import android.os.SystemClock

/**
 * Tells when good frames have come for a while without the SDK capturing: once per run of good
 * frames longer than [timeoutMs]; a bad frame starts the run anew.
 */
internal class SdkNotSureTooLongChecker(private val timeoutMs: Long = 4000) {
    private var acceptableSince = 0L
    private var reported = false

    fun commitAcceptableCondition() {
        if (acceptableSince == 0L) acceptableSince = SystemClock.elapsedRealtime()
    }

    fun commitNotAcceptableCondition() {
        acceptableSince = 0L
        reported = false
    }

    fun isSdkNotSureTooLong(): Boolean {
        if (reported || acceptableSince == 0L || SystemClock.elapsedRealtime() - acceptableSince < timeoutMs) return false
        reported = true
        return true
    }
}
