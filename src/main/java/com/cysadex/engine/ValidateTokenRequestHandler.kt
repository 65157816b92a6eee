package com.cysadex.engine

import com.cysadex.log.Logger

import org.apache.http.HttpEntity
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpUriRequest

// Checks whether an existing token is valid.
class ValidateTokenRequestHandler(
        commPortalSession: CommPortalSession,
        httpClient: HttpClient)
    : RequestHandler(commPortalSession, httpClient, null) {

    override fun handleOKResponse(entity: HttpEntity) {
        // A 200 response indicates that we are OK
        log.i("validateToken OK")
    }

    /**
     * Every error except a detected redirection is reported as bad credentials, whatever the
     * status code.
     */
    @Throws(VVMException::class)
    override fun processError(request: HttpUriRequest, response: HttpResponse, entity: HttpEntity?) {
        doesErrorIndicateRedirection(request, response)
        if (!mRedirected) {
            // Not redirected, so the token was rejected.
            log.i("validateToken failed")
            throw VVMBadCredentialsException()
        }
    }

    companion object {
        private val log = Logger(ValidateTokenRequestHandler::class.java)
    }
}
