/*
 * Shows the participants screen by placing an IMViewParticipantsFragment in the content view. The
 * base class has already registered the logout receiver.
 */
package com.cysadex.im.frontend

import android.os.Bundle

class IMViewParticipantsActivity : IMParticipantsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragment = IMViewParticipantsFragment()
        val trans = supportFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the commit go through even after state is saved, in which
        // case the change may be lost.
        trans.replace(android.R.id.content, fragment!!).commitAllowingStateLoss()
    }
}
