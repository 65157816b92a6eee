/*
 * Reads the account's speech-to-text Enabled flag from the server and passes it to the mailbox
 * database for this mailbox. It is supported only when the class of service has STT enabled.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * SI to determine if STT is switched on for this account
 */
internal class SIGetTranscriptionSettings(
    parameters: SIParameters,
    private val siCos: SICos) :
    ServiceIndication("SubscriberTranscriptionSettings", parameters) {

    /**
     * The database adapter is taken from context when the object is built.
     */
    private val db: MailboxDBAdapter = context.db

    override fun isSupportedByServer(): Boolean {
        return siCos.sttEnabled
    }

    @Throws(JSONException::class)
    override fun processGetData(
        data: JSONObject,
        objectIdentity: JSONObject?,
        lastObject: Boolean
    ) {
        val newSttState = data.getBoolean("Enabled")
        log.d("$mailboxNumber STT state from server is $newSttState")
        db.maybeUpdateSTTEnabled(mailboxId, newSttState)
    }

    companion object {
        private val log = Logger(SIGetTranscriptionSettings::class.java)
    }
}
