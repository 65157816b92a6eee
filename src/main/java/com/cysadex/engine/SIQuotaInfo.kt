package com.cysadex.engine

import android.content.Context

import com.cysadex.engine.notifications.FullIntent
import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * This class fetches the `SubscriberQuotaInfo` service indication to discover whether the user's
 * mailbox is full or nearly full.
 */
class SIQuotaInfo(parameters: SIParameters): ServiceIndication("SubscriberQuotaInfo", parameters) {

    companion object {
        private val log = Logger(SIQuotaInfo::class.java)
    }

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // getBoolean throws if either field is missing or not boolean, so the notification state
        // is left unchanged.
        val isFullOrNearlyFull = data.getBoolean("IsFullOrNearlyFull")
        val isFull = data.getBoolean("IsFull")

        log.d("$mailboxNumber isFull: $isFull, isFullOrNearlyFull: $isFullOrNearlyFull")

        // Full is tested first because a full mailbox would also match the nearly-full branch. The
        // last argument is true only for nearly full.
        when {
            isFull -> {
                // Mailbox is full.
                FullIntent.get().send(context as Context, mailboxId, mailboxNumber, false)
            }
            isFullOrNearlyFull -> {
                // Mailbox is nearly full
                FullIntent.get().send(context as Context, mailboxId, mailboxNumber, true)
            }
            else -> {
                // Mailbox is fine
                FullIntent.get().clear(context as Context, mailboxId)
            }
        }
    }
}
