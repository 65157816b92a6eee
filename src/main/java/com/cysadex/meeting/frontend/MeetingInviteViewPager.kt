/*
 * A ViewPager whose swiping and scrolling can be switched off: while paging is disabled, both
 * touch handlers decline every event and scrollTo does nothing.
 */
package com.cysadex.meeting.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MeetingInviteViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var pagerEnabled: Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagerEnabled) super.onTouchEvent(event) else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagerEnabled) super.onInterceptTouchEvent(event) else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        pagerEnabled = enabled
    }

    /**
     * Blocking scrollTo as well stops programmatic page changes from moving the content.
     */
    override fun scrollTo(x: Int, y: Int) {
        if (pagerEnabled) {
            super.scrollTo(x, y)
        }
    }
}
