/*
 * Request handler that, on an OK response, reads the entity body as a string and stores the value
 * at token.Encrypted in its JSON into token.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.apache.http.HttpEntity
import org.apache.http.client.HttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Small class to extract the session token from the response.
 */
class TokenRequestHandler(commPortalSession: CommPortalSession, httpClient: HttpClient, session: String)
    : RequestHandler(commPortalSession, httpClient, session) {
    /**
     * Set only by a successful handleOKResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var token: String

    companion object {
        private val log = Logger(TokenRequestHandler::class.java)
    }

    public override fun handleOKResponse(entity: HttpEntity) {
        val body = EntityUtils.toString(entity)
        try {
            token = JSONObject(body).getJSONObject("token").getString("Encrypted")
        }
        catch (e: JSONException) {
            log.e("Failed to parse JSON.  Exception: $e\nData: $body")
            // Rethrown after logging the raw body, so the caller still sees the parse failure.
            throw e
        }

    }

}
