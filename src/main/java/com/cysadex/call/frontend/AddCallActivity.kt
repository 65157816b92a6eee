package com.cysadex.call.frontend

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.frontend.AbstractTabActivity
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger

import java.util.Observable

/**
 * Screen for choosing who to call while in a call, from the contacts, call log and dialer tabs.
 * The current call has already been moved to the background, so the call placed from here
 * becomes the second call (to swap, merge or transfer to).
 *
 * Extras: TabIdToFocus (the TabEnum to open on) and MailboxId.
 */
class AddCallActivity : AbstractTabActivity() {
    companion object {
        private val log = Logger(AddCallActivity::class.java)
    }

    override fun getDefaultTab(): TabEnum {
        return TabEnum.CONTACTS
    }

    override fun updateTitle() {
        supportActionBar?.setTitle(R.string.add_transfer_title)
    }

    override fun update(observable: Observable?, data: Any?) {
        log.d("Update from $observable: $data")
        updateTitle()
    }
}
