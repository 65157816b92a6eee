/*
 * Reads the device list from a server data object and raises or clears the mailbox initialisation
 * notification depending on the primary device's InitState. Nothing runs when voicemail is
 * disabled in the class of service, so in that case a notification is neither sent nor cleared.
 */
package com.cysadex.engine

import android.content.Context
import com.cysadex.engine.notifications.InitIntent
import com.cysadex.log.Logger
import org.json.JSONException
import org.json.JSONObject

class SIDevices(
    parameters: SIParameters,
    private val siCos: SICos
) : ServiceIndication("DevicesNoGreetingInfo", parameters) {

    @Throws(JSONException::class, VVMBlockUninitializedException::class)
    override fun processGetData(
        data: JSONObject,
        objectIdentity: JSONObject?,
        lastObject: Boolean
    ) {
        if (!siCos.isVoicemailEnabled) {
            return
        }
        val array = data.getJSONArray("array")
        val len = array.length()
        var initialised = true
        // Only the primary device's init state matters
        for (i in 0 until len) {
            val obj = array.getJSONObject(i)
            val flags = obj.getInt("InitState")
            val number = obj.getString("Number")
            log.d("Init flags are $flags for $number")
            if (obj.getBoolean("Primary")) {
                // Bit 0 of InitState marks the device as initialised; for example flags 6 gives 6
                // and 1 = 0, so the notification is sent.
                if (flags and 1 != 1) {
                    log.d("$number is not initialised")
                    initialised = false
                    InitIntent.get().send(context, mailboxId, mailboxNumber)
                }
                break
            }
        }
        // This also stays true when no device in the list is marked primary.
        if (initialised) {
            InitIntent.get().clear(context, mailboxId)
        }
    }

    companion object {
        private val log = Logger(SIDevices::class.java)
    }

}
