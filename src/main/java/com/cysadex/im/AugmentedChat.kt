/*
 * Pairs a Smack Chat with when it was last marked active, so callers can detect idle sessions.
 */
package com.cysadex.im

import android.os.SystemClock

import org.jivesoftware.smack.Chat

class AugmentedChat {
    companion object {
        /**
         * 5*60*1000 = 300000, compared against elapsedRealtime milliseconds, so five minutes.
         */
        private const val IDLE_CHAT_SESSION_TIME_S: Int = 5 * 60 * 1000
    }

    @JvmField
    val chat: Chat
    private var lastActiveTime: Long = 0

    constructor(chat: Chat) {
        this.chat = chat
        markAsActive()
    }

    fun markAsActive() {
        lastActiveTime = SystemClock.elapsedRealtime()
    }

    fun isConsideredInactive(): Boolean {
        // Idle for exactly 300000 ms still counts as active; only a longer gap is inactive.
        return SystemClock.elapsedRealtime() - lastActiveTime > IDLE_CHAT_SESSION_TIME_S
    }
}
