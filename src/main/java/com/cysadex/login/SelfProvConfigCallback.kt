package com.cysadex.login

import com.cysadex.engine.SelfProvConfigThread

/**
 * Receives the outcome of requestUrlParameters: no contact, an error response, invalid data, or
 * success with the config.
 */
interface SelfProvConfigCallback {
    /**
     * Called when we can't contact the self-prov server.
     */
    fun handleSelfProvConfigUnableToContactServer()

    /**
     * Called when the self-prov server returned an error response.
     */
    fun handleSelfProvConfigErrorResponse()

    /**
     * Called when the self-prov server returned invalid data.
     */
    fun handleSelfProvConfigInvalidData()

    /**
     * Called when we were able to obtain the required parameters from the self-prov server.
     */
    fun handleSelfProvConfigSuccess(config: SelfProvConfigThread.SelfProvConfig)
}
