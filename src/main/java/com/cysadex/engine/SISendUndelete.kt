package com.cysadex.engine

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * Restores the listed IDs from the Trash folder. The ID list is built by addWork.
 */
class SISendUndelete : SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_UNDELETE, "folder=Trash") {
    companion object {
        private val log = Logger(SISendUndelete::class.java)

        /**
         * Process an error response from the server for SISendUndelete.
         *
         *
         * If the response is the error saying the message no longer exists, an intent will be
         * broadcast.
         *
         *
         * Warning: If this function is called with a different type of error, it will just log that
         * an unexpected error was received.
         *
         * @param ctxt Application Context
         * @param data Response data containing the error from the CommPortal server
         */
        fun processErrorResponse(ctxt: Context, data: JSONObject) {
            log.d("Processing undelete error response")

            try {
                val updateErrorObj = data
                    .getJSONArray("data")
                    .getJSONObject(0)
                    .getJSONArray("updateErrors")
                    .getJSONObject(0)

                // getString throws when type is absent, which ends in the warning below.
                val type = updateErrorObj.getString("type")

                // Other error types produce no broadcast and no log.
                if ("noSuchObject" == type) {
                    log.i("Error restoring message as it no longer exists")
                    val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RESTORE_MESSAGE_FAILED")
                    // The string resource ID is passed so the receiver can show the failure text.
                    intent.putExtra("resid", R.string.restore_message_failed)
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcast(intent)
                }
            } catch (e: JSONException) {
                log.w("Unexpected error processing restore message error response")
            }
        }
    }
}
