package com.cysadex.call

/**
 *  Indicate the audio state.
 */
interface CallQualityInterface {
    /**
     * Records whether audio is flowing for the given call id.
     */
    fun markHasAudio(callId: Int, hasAudio: Boolean)
    /**
     * Flags a call as having no audio.
     */
    fun reportNoAudio(callId: Int)
}
