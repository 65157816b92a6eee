/*
 * Shows group contact details by reusing the participants activity with a details fragment as its
 * content.
 */
package com.cysadex.groupcontacts.frontend

import android.os.Bundle

import com.cysadex.im.frontend.IMParticipantsActivity
import com.cysadex.im.frontend.IMParticipantsFragment

class GroupContactViewDetailsActivity : IMParticipantsActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = GroupContactViewDetailsFragment()
        // Replace rather than add, so on recreation the new fragment supplants any restored one;
        // commitAllowingStateLoss does not throw if state was already saved.
        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, fragment!!)
            .commitAllowingStateLoss()
    }
}
