package com.cysadex.analytics

/**
 * Holds a mutable trail id that defaults to the -1 sentinel.
 */
data class AnalyticsTrail(var trailId: Long = NO_TRAIL_ID) {
    companion object {
        const val NO_TRAIL_ID: Long = -1
    }
}
