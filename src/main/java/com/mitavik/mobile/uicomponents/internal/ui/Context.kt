/*
 * Unwraps a context through its base contexts until it reaches an Activity, and returns null if
 * the chain ends first or the context is null.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun tryGetActivityFromViewContext(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> tryGetActivityFromViewContext(context.baseContext)
    else -> null
}

@JvmName("tryGetActivityFromThisContext")
internal fun Context?.tryGetActivityFromViewContext(): Activity? = tryGetActivityFromViewContext(this)
