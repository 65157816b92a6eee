package com.cysadex.util.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * A {@link ViewPager}-extension giving you the ability to allow/deny swiping through the pages
 */
class NoSwipePager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Swiping is allowed until setPagingEnabled(false) is called.
     */
    private var pagerEnabled = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagerEnabled) {
            super.onTouchEvent(event)
        } else {
            // Neither handler consumes touches while disabled, so children still receive them;
            // pages can still change through setCurrentItem.
            false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagerEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    /**
     * Allows to enable or disable the ability to scroll between pages
     *
     * @param enabled true to be able to scroll; false otherwise
     */
    fun setPagingEnabled(enabled: Boolean) {
        pagerEnabled = enabled
    }
}
