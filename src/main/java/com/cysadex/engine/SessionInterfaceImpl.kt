/*
 * Gets the service session ID asynchronously by kicking a CHECK_SESSION work request with kick
 * data that wraps the caller's callback. On success the ID is read from the work request manager's
 * session and passed to the callback. On failure the error is logged and the callback receives
 * null.
 */
package com.cysadex.engine

import com.cysadex.log.Logger

class SessionInterfaceImpl(private val context: EngineContext) : SessionInterface {

    override fun getSession(callback: SessionInterface.Callback) {
        context.mailboxManager.kick(WorkRequest.CHECK_SESSION, SessionInterfaceKickData(callback))
    }

    private inner class SessionInterfaceKickData(private val sessionCallback: SessionInterface.Callback) : KickData {

        override val callback: KickData.KickCallback?
            get() = object : KickData.KickCallback {
                override fun onSuccess() {
                    var session: String?
                    try {
                        session = context.mailboxManager.findWorkRequestManager().session.sessionID
                        sessionCallback.run(session)
                    } catch (e: Exception) {
                        log.exception("Failed to get session:", e)
                    }
                }

                override fun onFailure(errorString: String?) {
                    // Called if the request fails
                    errorString?.let { log.e(errorString) }
                    sessionCallback.run(null)
                }
            }
    }

    companion object {
        private val log = Logger(SessionInterfaceImpl::class.java)
    }


}
