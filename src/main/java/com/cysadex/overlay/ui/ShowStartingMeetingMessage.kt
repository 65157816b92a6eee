package com.cysadex.overlay.ui

import android.view.View

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.overlay.NativeUpliftState

/**
 * Shows the in-call overlay's simple message for a meeting uplift that is in progress, e.g.
 * "Starting meeting", and moves the glass over it. Posted to the overlay's handler.
 */
internal class ShowStartingMeetingMessage(private val inCallOverlay: InCallOverlay,
                                          private val state: NativeUpliftState) : Runnable {
    companion object {
        private val log = Logger(ShowStartingMeetingMessage::class.java)
    }

    override fun run() {
        log.i("Show message for uplift state $state")
        val messageId = when (state) {
            NativeUpliftState.CONNECTING_AUDIO -> R.string.connecting
            else -> R.string.starting_meeting
        }
        inCallOverlay.messageSimpleText.setText(messageId)
        inCallOverlay.messageSimpleLayout.visibility = View.VISIBLE
        inCallOverlay.updateGlass()
    }
}
