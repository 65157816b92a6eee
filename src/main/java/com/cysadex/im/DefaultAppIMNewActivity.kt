package com.cysadex.im

import android.app.Activity
import android.os.Bundle

import com.cysadex.log.Logger

/**
 * Dummy activity for receiving the SEND and SENDTO intents.
 */
class DefaultAppIMNewActivity : Activity() {
    companion object {
        private val log = Logger(DefaultAppIMNewActivity::class.java)
    }

    /**
     * Receipt is only logged. Nothing is read from the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.d("Received SEND or SENDTO intent")
        // No-op for now
    }
}
