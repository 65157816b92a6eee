/*
 * Starts a new SelfProvConfigThread with the engine context and callback for each URL parameter
 * request, and returns without waiting for it.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import com.cysadex.login.SelfProvConfigCallback
import com.cysadex.login.SelfProvisioningInterface

class SelfProvisioningInterfaceImpl(private val context: EngineContext) : SelfProvisioningInterface {
    override fun requestUrlParameters(callback: SelfProvConfigCallback) {
        log.d("requestUrlParameters")
        val selfProvConfigThread = SelfProvConfigThread(context, callback)
        selfProvConfigThread.start()
    }

    companion object {
        private val log = Logger(SelfProvisioningInterfaceImpl::class.java)
    }
}
