package com.cysadex.login

/**
 * Interface for contacting self-prov.
 */
interface SelfProvisioningInterface {

    /**
     * Sends a request for the parameters we expect the self-prov server to return.
     * The callback is informed of the status of the request.
     * @param callback The callback to inform with responses from self-prov.
     */
    fun requestUrlParameters(callback: SelfProvConfigCallback)
}
