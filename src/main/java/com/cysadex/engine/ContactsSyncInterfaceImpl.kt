package com.cysadex.engine

import android.accounts.Account

import com.cysadex.common.MailboxId
import com.cysadex.contacts.ContactsSyncInterface
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

/*
 * Provides functions needed by the contacts sync adapter to task the VMSM with.
 * See the interface definition for details on the functions.
 */
class ContactsSyncInterfaceImpl(private val context: EngineContextInterface) : ContactsSyncInterface
{
    /*
     * Signal that the contacts sync may need to be triggered. The account is
     * not used.
     *
     * @param account the account to sync
     * @param uploadChanges Whether to upload contacts.
     */
    override fun triggerContactsSync(account: Account, uploadChanges: Boolean)
    {
        // The account is ignored, so behaviour matches the overload without an account.
        triggerContactsSync(uploadChanges)
    }

    @Throws(AccountException::class)
    override fun getContactSyncWorkItemsInProgress(): Set<String>
    {
        // An AccountException from the lookup propagates to the caller.
        val wrm = context.mailboxManager.findWorkRequestManager()
        return wrm.contactSyncWorkItemsInProgress
    }
    /*
     * Signal that the contacts sync may need to be triggered. Unlike the
     * other version of triggerContactsSync, this doesn't take an account.
     * Does nothing unless logged in.
     *
     * @param uploadChanges Whether to upload contacts. If false, the contact
     *                      lists are refreshed instead.
     */
    override fun triggerContactsSync(uploadChanges: Boolean)
    {
        // When no one is logged in, both upload and refresh are skipped.
        if (MailboxId.loggedIn())
        {
            // We need this to be true to trigger an upload of modified contacts
            if (uploadChanges)
            {
                context.mailboxManager.kick(3072L)
            }
            else
            {
                this.refreshContactList(true)
            }
        }
    }

    /*
     * Kick the mailbox to download the CommPortal and BG contact lists if
     * either was last updated more than a day ago, or if forced.
     *
     * @param forceUpdate if true, both contact lists are downloaded (if
     *                    contacts integration is allowed)
     */
    override fun refreshContactList(forceUpdate: Boolean)
    {
        log.d("refreshContactList")
        // This outer catch covers the COS options lookup. Exceptions from the update-time lookup
        // are handled separately below.
        try
        {
            if (context.mailboxManager.cosOptions.isContactsIntegrationAllowed)
            {
                // Update to true to set the flag that forces the contacts syncing, if the
                // last syncing was done too long ago.
                var cpUpdateRequired = false
                var bgUpdateRequired = false

                var lastCpUpdateTime: Long = 0
                var lastBgUpdateTime: Long = 0
                // If the lookup fails, both times stay 0, so both lists count as stale and are
                // downloaded.
                try
                {
                    val wrm = context.mailboxManager.findWorkRequestManager()
                    lastCpUpdateTime = wrm.lastCpContactsUpdateTime
                    lastBgUpdateTime = wrm.lastBgContactsUpdateTime
                }
                catch (e: AccountException)
                {
                    log.d("Unable to get last contact update time $e")
                }

                val now = context.currentTimeMillis()
                // 86,400,000 ms fits in an Int and is widened to Long when added. For example, a
                // last update at 1,000 ms needs refreshing once now exceeds 86,401,000.
                val msInADay = 24 * 60 * 60 * 1000
                cpUpdateRequired = now > (lastCpUpdateTime + msInADay)
                // The clock is read again here instead of reusing now, so the two checks can see
                // slightly different times.
                bgUpdateRequired = context.currentTimeMillis() > (lastBgUpdateTime + msInADay)

                // Set the appropriate flags to get the next contact sync to be complete
                if (forceUpdate || cpUpdateRequired || bgUpdateRequired)
                {
                    log.d("Contacts are old, kick mailbox to download contacts")
                    // Flags are ORed together. Forcing sets both groups, and otherwise only the
                    // stale list's flags are set.
                    var flags: Long = 0
                    // CommPortal contact list
                    if (cpUpdateRequired || forceUpdate)
                    {
                        flags = flags or
                                1056L
                    }
                    // BG contact list
                    if (bgUpdateRequired || forceUpdate)
                    {
                        flags = flags or
                                0x1000000L
                    }
                    context.mailboxManager.kick(flags)
                }
            }
        }
        catch (e: AccountException)
        {
            log.w("Account does not exist for mailbox")
        }
    }

    companion object
    {
        private val log = Logger(ContactsSyncInterfaceImpl::class.java)
    }
}
