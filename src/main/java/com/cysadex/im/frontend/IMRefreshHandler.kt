/*
 * Schedules one adapter refresh for the earliest moment any bound chat time label needs new text.
 * bindTime formats a label and, from the wait that the formatter returns, keeps only the soonest
 * pending refresh on the handler. When that refresh runs, it resets the marker and notifies the
 * adapter, so rebinding can schedule the next one.
 */
package com.cysadex.im.frontend

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.widget.BaseAdapter
import android.widget.TextView
import com.cysadex.common.TimeUtils

class IMRefreshHandler(private val adapter: BaseAdapter, private val handler: Handler) {
    private val refreshLock = Any()
    /**
     * Long.MAX_VALUE means no refresh is pending.
     */
    private var nextRefresh = Long.MAX_VALUE

    private val refreshRunnable = Runnable {
        synchronized(refreshLock) {
            // Reset before notifying the adapter, so bindTime calls made during the rebind can
            // post a new refresh.
            nextRefresh = Long.MAX_VALUE
        }

        adapter.notifyDataSetChanged()
    }

    fun bindTime(context: Context, time: Long, output: TextView) {
        val timeToWait = TimeUtils.formatChatTimeAndSetText(context, time, output)

        // A wait of zero or less means the label never needs updating, so nothing is scheduled.
        if (timeToWait > 0) {
            val refreshAt = SystemClock.uptimeMillis() + timeToWait

            synchronized(refreshLock) {
                // Only an earlier time replaces the pending one. For example, pending 10000 and
                // new 8000 reposts at 8000, while new 12000 is ignored because the earlier rebind
                // will bind the label again.
                if (refreshAt < nextRefresh) {
                    nextRefresh = refreshAt
                    handler.removeCallbacks(refreshRunnable)
                    handler.postAtTime(refreshRunnable, refreshAt)
                }
            }
        }
    }
}
