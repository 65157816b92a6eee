package com.cysadex.engine

import com.cysadex.common.BrandingUtils
import com.cysadex.log.Logger

/**
 * Finds the longest comet (long-poll) timeout that the network path lets through. It starts at
 * the branded initial poll time. Each poll the server ends itself at the full timeout shows that
 * the connection survived, so the timeout grows by the increment, up to the maximum. A socket
 * timeout on our side shows that something on the path dropped the connection first, so the
 * timeout shrinks by the decrement, down to the minimum, and does not grow again for the growth
 * pause. The socket waits the socket delta longer than the poll timeout, so a server that answers
 * on time is not cut off.
 */
class CometRequestDiscovery(private val context: EngineContextInterface) {

    // Current poll timeout in ms
    private var timeout: Int = BrandingUtils.COMET_INITIAL_POLL

    // Time (from the engine clock) before which the timeout is not increased
    private var noGrowthUntil: Long = 0

    /**
     * @return the timeout in ms to ask the server to hold a long poll for.
     */
    @Synchronized
    fun getTimeout(): Long {
        return timeout.toLong()
    }

    /**
     * @return the socket timeout in ms for a comet request.
     */
    @Synchronized
    fun getSocketTimeout(): Int {
        return timeout + BrandingUtils.COMET_SOCKET_DELTA
    }

    /**
     * The server ended a long poll at the full timeout without events.
     */
    @Synchronized
    fun onServerTimeout() {
        if (context.currentTimeMillis() < noGrowthUntil) {
            log.d("Comet timeout growth paused, staying at $timeout")
            return
        }
        timeout = minOf(timeout + BrandingUtils.COMET_INCREMENT, BrandingUtils.COMET_MAX_POLL)
        log.d("Comet server timeout, timeout now $timeout")
    }

    /**
     * The socket timed out before the server answered the long poll.
     */
    @Synchronized
    fun onCometSocketTimeout() {
        timeout = maxOf(timeout - BrandingUtils.COMET_DECREMENT, BrandingUtils.COMET_MIN_POLL)
        noGrowthUntil = context.currentTimeMillis() + BrandingUtils.COMET_GROWTH_PAUSE
        log.i("Comet socket timeout, timeout now $timeout")
    }

    companion object {
        private val log = Logger(CometRequestDiscovery::class.java)
    }
}
