/*
 * Base activity for participant screens. It ties an IMLogoutReceiver to its lifetime and gives
 * Back presses to its fragment first. The receiver is registered in onCreate and unregistered in
 * onDestroy. Subclasses set fragment after calling super.onCreate.
 */
package com.cysadex.im.frontend

import android.os.Bundle
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.im.IMLogoutReceiver
import com.cysadex.log.Logger

abstract class IMParticipantsActivity : LoggedInActivity() {
    companion object {
        private val log = Logger(IMParticipantsActivity::class.java)
    }

    private var imLogoutReceiver: IMLogoutReceiver? = null
    @JvmField
    protected var fragment: IMParticipantsFragment? = null
    @JvmField
    var fragmentBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imLogoutReceiver = IMLogoutReceiver(this)
        // Registered on every creation, including re-creation, and released in onDestroy.
        imLogoutReceiver!!.register()
    }

    override fun onDestroy() {
        if (imLogoutReceiver != null) {
            imLogoutReceiver!!.unregister()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        log.user("Clicked 'Back'")
        // The fragment returns true to consume Back. With no fragment set, the default Back
        // handling runs.
        val fragmentConsumedEventAlready = fragment != null && fragment!!.onBackPressed()

        if (!fragmentConsumedEventAlready) {
            super.onBackPressed()
        }
    }
}
