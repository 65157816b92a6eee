package com.cysadex.engine

import android.content.Context

import com.cysadex.log.Logger

import org.apache.http.client.HttpClient

/**
 * A request handler for requests (from the client) where the expected response from the server is
 * non-JSON.
 *
 * A 400 response is treated as the server being unavailable.
 */
@Suppress("ReturnCount")
abstract class NonJsonRequestHandler
    (cpSession: CommPortalSession, client : HttpClient, session : String)
    : RequestHandler(cpSession, client,session) {

    companion object {
        private val log = Logger(NonJsonRequestHandler::class.java)
    }

    // Every 400 ends in VVMServerErrorException, whatever the body holds. The body is only logged,
    // so any error code it carries is never acted on.
    override fun handle400Response(contentString: String?,
                                   context: Context?, siCos: SICos?, session: String?) {

        // The response body is not JSON, so it can't be parsed for an error code; treat the
        // 400 response as the server being unavailable.
        log.i("Got 400 response with body: " + contentString)

        throw VVMServerErrorException()
    }
}
