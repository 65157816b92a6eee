/*
 * Adapts two lambdas to the kick callback interface, forwarding success and failure, with its
 * error string, unchanged.
 */
package com.cysadex.engine

class RhinoRequestCallback(private val failure: (errorString: String?) -> Unit,
                           private val success: () -> Unit) : KickData.KickCallback {
    override fun onSuccess() {
        success()
    }

    override fun onFailure(errorString: String?) {
        failure(errorString)
    }
}
