/*
 * Display data for an incoming call, where diversion is null when the call is not diverted.
 */
package com.cysadex.call

data class IncomingCall(
    val diversion: String?,
)
