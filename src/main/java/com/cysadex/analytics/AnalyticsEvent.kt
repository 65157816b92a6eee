package com.cysadex.analytics

/**
 * params may be null when the event carries no parameters.
 */
data class AnalyticsEvent(val event: String, val params: AnalyticsParams? = null)
