/*
 * A ViewPager whose swipe paging can be switched off at runtime with setPagingEnabled; the flag
 * starts true, and while it is false both touch handlers return false without running the
 * ViewPager logic.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

internal class MultiPageViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var swipeEnabled = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    /**
     * Returning false here means the pager never intercepts, so child views still receive touches
     * while paging is off.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    fun setPagingEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }
}
