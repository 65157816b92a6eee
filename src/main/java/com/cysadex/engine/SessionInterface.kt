package com.cysadex.engine

/**
 * Interface for querying the service session.
 */
interface SessionInterface {

    /**
     * Callback for the asynchronous getSession() call
     */
    interface Callback {

        /**
         * Callback for the getSession() call.  If the request
         * failed, session is null.
         */
        fun run(session: String?)

    }

    /**
     * Gets the service session identifier, passing it to the callback.
     */
    fun getSession(callback: Callback)

}
