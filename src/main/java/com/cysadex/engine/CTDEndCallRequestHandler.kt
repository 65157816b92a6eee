/*
 * Interprets the server's reply to a CTD end-call request. The 200 body is parsed as JSON, and
 * only an objectType of ErrorValue leads to further checks. Within that case, an operation of
 * noSuchCall means the call had already ended, and any other operation is logged as a warning; no
 * reply changes any state.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.apache.http.HttpEntity
import org.apache.http.client.HttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Request handler for a CTD end-call request.
 */
class CTDEndCallRequestHandler(
    commPortalSession: CommPortalSession,
    httpClient: HttpClient,
    session: String
) : RequestHandler(commPortalSession, httpClient, session) {

    @Throws(IOException::class, JSONException::class)
    override fun handleOKResponse(entity: HttpEntity) {
        val json = JSONObject(EntityUtils.toString(entity))
        log.d("Got OK response for CTD end call with data: $json")

        // getString throws JSONException when objectType is absent, and it propagates to the
        // caller as the method declares.
        if ("ErrorValue" == json.getString("objectType")) {
            log.i("error ending call")

            val opType = json.getString("operation")
            if ("noSuchCall" == opType) {
                // call has already ended, there is nothing to be done
                log.d("call already ended")
            } else {
                log.w("call not ended reason: $opType")
            }
        }
    }

    companion object {
        private val log = Logger(CTDEndCallRequestHandler::class.java)
    }
}
