package com.cysadex.vm.audio

/**
 * Listener interface for the voicemail playback UI
 */
interface VoicemailPlaybackListener {
    fun onPlaybackFailed()
    fun onPlaybackComplete()
    /**
     * Carries no data, so listeners must read the current playback state themselves.
     */
    fun onStateUpdated()
    fun onSeekRequiresDownload()
}
