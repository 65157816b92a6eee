/*
 * Maps server data type names to enum constants and routes a bad-request error response to the
 * handler of the constant whose datatype matches. Most constants use the default handler, which
 * treats the error as an expired session. UCF, MESSAGE_SECURITY, ALL_MESSAGES_TO_UNDELETE and
 * MSPH_SUB_BASE_INFO override it with type-specific handling. handleBadRequest is the entry point:
 * it parses the error body, reads the data type and dispatches to the matching constant.
 */
package com.cysadex.engine

import android.content.Context

import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Various calls we can make to server
 */
enum class DatatypesToSend constructor(val datatype: String) {
    CONTACTS("Contacts"),
    ICM("Meta_SubscriberDevice_MetaSphere_ICM"),
    UCF("SubscriberUncondCallForw") {
        override fun processBadRequestError(
            context: Context,
            data: JSONObject, siCos: SICos,
            session: String
        ) {
            SISendSubscriberUCF.processErrorResponse(context, data)
        }
    },
    FMFM("SubscriberFMFM"),
    DND("SubscriberDoNotDisturb"),
    TRANSCRIPTION_SETTINGS("SubscriberTranscriptionSettings"),
    ALL_MESSAGES_TO_MARK_AS_READ("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsRead"),
    ALL_MESSAGES_TO_MARK_AS_UNREAD("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsUnread"),
    ALL_MESSAGES_TO_DELETE("Meta_Subscriber_MetaSphere_AllMessagesToDelete"),
    MESSAGE_SECURITY("Meta_Subscriber_MetaSphere_MessageSecurity") {
        override fun processBadRequestError(
            context: Context,
            data: JSONObject, siCos: SICos,
            session: String
        ) {
            // The COS options are passed on to the invalid-password handling; the session argument
            // is not used here.
            SISendChangePassword.handleInvalidPassword(context, data, siCos)
        }
    },

    ALL_MESSAGES_TO_UNDELETE("Meta_Subscriber_MetaSphere_AllMessagesToUndelete") {
        override fun processBadRequestError(
            context: Context,
            data: JSONObject, siCos: SICos,
            session: String
        ) {
            SISendUndelete.processErrorResponse(context, data)
        }
    },

    ZOOM_SIGN_UP("Msph_Subscriber_CollaborationSettings"),
    MSPH_SUB_COLLABORATION_AVATAR("Msph_Subscriber_CollaborationAvatar"),
    MSPH_SUB_BASE_INFO("Msph_Subscriber_BaseInformation") {
        override fun processBadRequestError(
            context: Context,
            data: JSONObject, siCos: SICos,
            session: String
        ) {
            // For this type a bad request is reported as the login email already being in use, not
            // as an expired session.
            throw VVMLoginEmailAlreadyInUseException()
        }
    };

    /**
     * Default for constants without an override: it always throws VVMBadRequestException carrying
     * the session, so the caller treats the request as having failed on an expired session.
     */
    open protected fun processBadRequestError(
        context: Context,
        data: JSONObject,
        siCos: SICos,
        session: String
    ) {
        log.w("Bad request response from server - assume session expired")
        throw VVMBadRequestException(session)
    }

    companion object {
        /**
         * Logger for this class
         */
        private val log = Logger(DatatypesToSend::class.java)
        @JvmStatic
        fun handleBadRequest(
            context: Context,
            errorContent: String, siCos: SICos, session: String
        ) {
            log.d("Handling bad request response from server: $errorContent")
            try {
                val jsonObject: JSONObject = JSONObject(errorContent)
                // Expects a body like {"data":[{"dataType":"SubscriberFMFM"}]}. Only the first
                // element of data is read, and a missing key or a non-JSON body raises
                // JSONException.
                val dataType = jsonObject.getJSONArray("data").getJSONObject(0).getString("dataType")
                // Every constant with a matching datatype is handled. If none matches, the method
                // returns without throwing, so an unknown type does not signal session expiry.
                for (datatypeToSend in values()) {
                    if (datatypeToSend.datatype == dataType) {
                        log.d("Handle bad request for datatype $dataType")
                        datatypeToSend.processBadRequestError(context, jsonObject, siCos, session)
                    }
                }
            } catch (ex: JSONException) {
                log.w("Could not extract datatype - assume session expired")
                // A body whose data type cannot be read is reported as corrupt data, with the
                // session passed along.
                throw VVMDataCorruptException(ex, session)
            }
        }
    }
}
