package com.cysadex.groupcontacts.frontend

import android.content.Context

import com.cysadex.contacts.frontend.ContactsFilterLoader
import com.cysadex.contacts.frontend.ContactsListData
import com.cysadex.groupcontacts.GroupContactManager
import com.cysadex.log.Logger

/**
 * Loader class that loads members of a given group contact
 * asynchronously.
 */
class GroupContactMemberLoader(
    context: Context,
    private val groupContactId: Long,
    prefix: String
) : ContactsFilterLoader(context, prefix) {
    companion object {
        private val log = Logger(GroupContactMemberLoader::class.java)
    }

    override fun loadInBackground(): List<ContactsListData> {
        log.i("Loading group contact members")

        val groupContactMembers =
            GroupContactManager.getGroupContactMembersAsContactsListData(context, groupContactId)

        // If there's a filter set, apply it now
        return if (prefix.isNotEmpty()) filterContacts(groupContactMembers, 0) else groupContactMembers
    }

    /**
     * Every start forces a fresh load, so members are reread rather than taken from an earlier
     * result.
     */
    override fun onStartLoading() {
        log.i("onStartLoading forceLoad")
        super.onStartLoading()
        forceLoad()
    }

    /**
     * Stopping after reset keeps a reset loader from continuing work it started earlier.
     */
    override fun onReset() {
        super.onReset()
        // Ensure the loader is stopped
        onStopLoading()
    }
}
