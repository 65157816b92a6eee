/*
 * Builds a SimpleICM from the server's ICM extension data, passing it the contact groups SI. When
 * the result is an ECM, it is stored and a call manager status carrying its profile is sent. In
 * every case, a local broadcast then announces the call manager change for this mailbox.
 */
package com.cysadex.engine

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.engine.notifications.CallManagerStatusIntent
import com.cysadex.log.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * SI for the ICM Meta extension.
 */
internal class SIICM(
    parameters: SIParameters,
    private val siContactGroups: SIContactGroups
) : ServiceIndication("Meta_SubscriberDevice_MetaSphere_ICM", parameters) {
    override fun useOriginalProtocol(): Boolean {
        return true
    }

    @Throws(JSONException::class)
    override fun processGetData(
        data: JSONObject,
        objectIdentity: JSONObject?,
        lastObject: Boolean
    ) {
        log.d("Retrieved ICM data: $data")
        val icm =
            SimpleICM(
                context,
                data,
                siContactGroups
            )
        log.d("ICM structure is $icm")
        // Non-ECM data skips storage and the status notification but still reaches the broadcast
        // below.
        if (icm.isECM) {
            ECMDataStorage.update(context, icm)
            val intent =
                CallManagerStatusIntent.get()
            intent.send(
                context,
                mailboxId,
                mailboxNumber,
                CallManagerStatusIntent.CallManagerProfile.Companion.fromICM(icm.mProfile)
            )
        }
        val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED")
        intent.putExtra("MailboxId", mailboxId)
        // LocalBroadcastManager delivers only to receivers in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        private val log = Logger(SIICM::class.java)
    }
}
