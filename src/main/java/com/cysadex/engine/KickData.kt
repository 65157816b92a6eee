/*
 * Carries an optional callback told of success, or of failure with a message.
 */
package com.cysadex.engine

interface KickData {

    val callback: KickCallback?

    interface KickCallback {
        fun onFailure(errorString: String?)

        fun onSuccess()
    }
}
