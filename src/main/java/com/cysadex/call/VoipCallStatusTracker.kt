package com.cysadex.call

/**
 * An interface to get really basic updates about VoIP call statuses.
 */
interface VoipCallStatusTracker {
    /**
     * Called when the status of a call changes
     *
     * @param status The new status of the call
     * @param duration The duration of the call
     * @param callId The ID of the call in question
     */
    fun onVoipCallStatusChanged(status: Int, duration: Int, callId: Int)
}
