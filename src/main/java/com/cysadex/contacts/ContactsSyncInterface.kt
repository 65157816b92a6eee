package com.cysadex.contacts

import android.accounts.Account

import com.cysadex.vm.exceptions.AccountException

/**
 * The [ContactsSyncInterface] contains all the methods for syncing the local Android contact list
 * (pushing to and pulling from the server).
 */
interface ContactsSyncInterface {

    /**
     * Refreshes the contact list.
     *
     * @param forceUpdate: forces the contact list to be refreshed
     */
    fun refreshContactList(forceUpdate: Boolean)

    /**
     * Manually trigger a contact sync, because a change has been detected which signifies
     * that the local contact lists should be synced to the server.
     */
    fun triggerContactsSync(uploadChanges: Boolean)

    /**
     * Form used by ContactsSyncAdapter, which passes the account Android asked it to sync.
     */
    fun triggerContactsSync(account: Account, uploadChanges: Boolean)

    @Throws(AccountException::class)
    fun getContactSyncWorkItemsInProgress(): Set<String>
}
