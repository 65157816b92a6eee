/*
 * Parses the server's reply to a BYOD prepare-for-call request. A 200 body is read as a JSON
 * object, and its access_number and caller_id strings are stored in public fields for the caller
 * to read afterwards. A 400 reply is logged and turned into a VVMServerErrorException.
 */
package com.cysadex.engine

import android.content.Context
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import org.apache.http.HttpEntity
import org.apache.http.client.HttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Request handler for a BYOD prepare-for-call request.
 */
class ByodPrepareRequestHandler(
    commPortalSession: CommPortalSession,
    httpClient: HttpClient,
    session: String
) : RequestHandler(commPortalSession, httpClient, session) {

    @Throws(IOException::class, JSONException::class)
    override fun handleOKResponse(entity: HttpEntity) {
        log.i("Got OK response for ByodPrepare")

        // EntityUtils.toString consumes the entity's content, so the body is read once into this
        // string and reused for both logging and parsing.
        val entityString = EntityUtils.toString(entity)
        log.i("With data: $entityString")

        try {
            val json = JSONObject(entityString)
            log.i("With JSON data: $json")

            // getString throws JSONException for a missing key, so if only caller_id is absent,
            // accessNumber is already set when the exception is thrown.
            accessNumber = json.getString(ACCESS_NUMBER_KEY)
            callerId = json.getString(CALLER_ID_KEY)
            log.i("Access Number: ${LogHasher.logHasher(accessNumber)}, Caller ID: ${LogHasher.logHasher(callerId)}")
        } catch (je: JSONException) {
            log.e("Failed to parse JSON.  Exception: $je\nData: $entityString")
            // Rethrown after logging so the parse failure still reaches the caller.
            throw je
        }
    }

    override fun handle400Response(
        contentString: String?,
        context: Context?,
        siCos: SICos?,
        session: String?
    ) {
        log.i("Got 400 response with body: $contentString")
        throw VVMServerErrorException()
    }

    /**
     * Both stay null until an OK response has been parsed successfully.
     */
    var accessNumber: String? = null
    var callerId: String? = null

    companion object {
        private val log = Logger(ByodPrepareRequestHandler::class.java)

        private val ACCESS_NUMBER_KEY = "access_number"
        private val CALLER_ID_KEY = "caller_id"
    }


}
