/*
 * Returns a brand-new MediaPlayer on every call and logs each creation.
 */
package com.cysadex.vm.audio

import android.media.MediaPlayer

import com.cysadex.log.Logger

class MediaPlayerFactory {
    fun createMediaPlayer(): MediaPlayer {
        log.d("Creating a MediaPlayer")
        return MediaPlayer()
    }

    companion object {
        private val log = Logger(MediaPlayerFactory::class.java)
    }
}
