/*
 * Pairs an event name with optional parameters, exposed as Java fields.
 */
package com.cysadex.analytics

data class AnalyticsEvent(@JvmField val event: String, @JvmField val params: AnalyticsParams? = null)
