package com.cysadex.call

import com.cysadex.common.TimeUtils
import com.cysadex.log.Logger

class OutgoingCellCallBroadcastReceiverRepository {

    var lastAccessNumber: String? = null

    /**
     * The time until which we should *not* intercept a call,
     * based on the system clock (millis since January 1, 1970).
     * We set this whenever we make a call from the app,
     * and don't intercept a call if the current time is before this time.
     */
    private var dontInterceptUntilTimeMs = 0L

    /**
     * Stops calls from being intercepted for a short while.
     *
     * To do this we set dontInterceptUntilTimeMs to shortly after the current time
     */
    fun dontInterceptNextCall() {
        // Each app call resets the window to 1000 ms from now; a second call inside the window
        // extends it rather than adding to it.
        dontInterceptUntilTimeMs = TimeUtils.currentTimeMillis() + IGNORE_NEXT_INTERCEPT_EXPIRY_MS
        log.i("Don't intercept calls until $dontInterceptUntilTimeMs ms")
    }

    /**
     * We can handle a call unless we've recently made a call via the app.
     */
    fun okToInterceptNextCall(): Boolean {
        // Before any app call, the limit is 0, so any clock time passes. The exact end time
        // already counts as allowed.
        return TimeUtils.currentTimeMillis() >= dontInterceptUntilTimeMs
    }

    companion object {
        @JvmStatic
        private val log = Logger(OutgoingCellCallBroadcastReceiverRepository::class.java)

        private const val IGNORE_NEXT_INTERCEPT_EXPIRY_MS: Long = 1000
    }
}
