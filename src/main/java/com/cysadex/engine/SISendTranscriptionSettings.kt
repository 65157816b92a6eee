/*
 * Posts the speech-to-text enabled flag as {"Enabled":...}, offered only when SICos reports
 * sttEnabled.
 */
package com.cysadex.engine

/**
 * Sends the updated settings relating to STT.
 */
class SISendTranscriptionSettings(private val siCos: SICos) :
    ServiceIndicationToSend(DatatypesToSend.TRANSCRIPTION_SETTINGS) {

    private var sttEnabledStateToSend = false

    override fun isSupportedByServer(): Boolean {
        return siCos.sttEnabled
    }

    override fun getInnerPostData(): String {
        return "{\"Enabled\":$sttEnabledStateToSend}"
    }

    /**
     * Call before posting; the flag otherwise stays false.
     */
    fun setSTTEnabled(sttEnabled: Boolean) {
        sttEnabledStateToSend = sttEnabled
    }
}
