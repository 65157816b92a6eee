package com.cysadex.engine

import android.accounts.Account
import android.accounts.OnAccountsUpdateListener
import android.content.ContentQueryMap
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PatternMatcher

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.Constants
import com.cysadex.common.MailboxId
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxMultiLocalBroadcastReceiver
import com.cysadex.common.Uris
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.LoginCallback
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.network.NetworkRepository
import com.cysadex.util.CloseableUtils
import com.cysadex.vm.exceptions.AccountDoesNotExistException
import com.cysadex.vm.exceptions.AccountException
import com.cysadex.vm.exceptions.AccountNeedsPasswordException

import java.util.concurrent.ConcurrentHashMap

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps one Mailbox per mailbox id. It creates and tears down mailboxes to match the mailbox table
 * and the system accounts, and sends kicks and lookups to the current mailbox.
 */
class MailboxManager : OnAccountsUpdateListener, KoinComponent {

    // Used to hold a map of all current mailboxes
    val mailboxMap: MutableMap<Long, Mailbox> = ConcurrentHashMap()

    private val mailboxesChangedReceiver = MailboxesChangedReceiver()
    private val networkReceiver = NetworkReceiver()

    /** The scoped MailboxDBAdapter for this EngineContext. */
    private var db: MailboxDBAdapter? = null

    /** A pointer back to our EngineContext. */
    private lateinit var context: EngineContext

    private lateinit var accountManager: AccountManagerWrapper

    private var nonEasCachedMailboxId: Long = 0
    private var nonEasCachedCosOptions: CosOptions? = null

    private var mailboxBeingLoggedIn: Mailbox? = null

    fun onCreate(context: EngineContext) {
        // Register for network and mailbox change broadcasts.
        this.context = context
        // The context and db must be set before the receivers are registered, because their
        // handlers use both.
        this.db = context.db
        this.networkReceiver.register(context)
        this.mailboxesChangedReceiver.register()
        this.accountManager = context.accountManager

        // Register with the Accounts manager so we are informed when an account
        // is updated and can clean up mailboxes whose account was removed.
        accountManager.addOnAccountsUpdatedListener(this)

        // Resolve all our existing mailbox connections
        resolveMailboxes()
    }

    fun getMailbox(): Mailbox? = getMailbox(MailboxId.get())

    fun getMailbox(mailboxId: Long): Mailbox? {
        return mailboxMap[mailboxId]
    }

    /**
     * Update the mailbox id for a given mailbox.
     *
     * @param oldId
     * Old mailbox id.
     * @param newId
     * New mailbox id.
     * @param mailbox
     * Mailbox to be updated.
     */
    @Synchronized
    fun updateMailboxId(oldId: Long, newId: Long, mailbox: Mailbox) {
        log.i("Update mailbox: $mailbox from: $oldId to: $newId")
        // The old key is dropped only if it still points at this mailbox, so another mailbox
        // already stored there is left alone.
        val current: Mailbox? = mailboxMap[oldId]
        if (current == mailbox) {
            mailboxMap.remove(oldId)
        }
        val other = mailboxMap[newId]
        if (other != null && other != current) {
            log.e("Multiple mailbox objects claiming the same id: $mailbox and $other")
        }
        // The mailbox is stored under the new id even when another object holds it; that clash is
        // only logged.
        mailboxMap[newId] = mailbox

        // Have the NotificationController update its mailbox id
        context.notificationController.updateMailboxId(oldId, newId)

        // Resolve the mailboxes again
        resolveMailboxes()
    }

    @Synchronized
    private fun resolveMailboxes() {
        log.d("Resolve mailboxes")

        db!!.queryMailboxes()?.use { accountCursor ->
            // Get all our accounts
            val accounts = ContentQueryMap(accountCursor, "_id", false, null)
            val accountRows = accounts.rows

            // Look at our current mailboxes and see if there are any that are no
            // longer required - if there are, then tear them down
            for (mailboxId in mailboxMap.keys) {
                log.d("Have a mailbox $mailboxId")
                // Cursor rows are keyed by the "_id" column as text, so the numeric map key has to
                // be turned into a string before the lookup.
                if (!accountRows.containsKey(mailboxId.toString())) {
                    val mailbox: Mailbox? = mailboxMap[mailboxId]
                    // A mailbox from a manual login has no database row until the login finishes,
                    // so it would look orphaned here. It is kept until onLogInResult clears
                    // mailboxBeingLoggedIn.
                    if (mailboxBeingLoggedIn == mailbox) {
                        log.i("Not removing mailbox being logged in: $mailboxBeingLoggedIn")
                        continue
                    }
                    log.i("Mailbox no longer needed for ID: $mailboxId")
                    mailbox!!.destroy("Account missing")
                    mailboxMap.remove(mailboxId)
                }
            }

            // Now look at the rows in our query to see which ones require the
            // mailbox to be spun up/connected
            for (id in accountRows.keys) {
                log.d("Query has row $id")
                val mailboxId = id.toLong()
                var mailbox: Mailbox? = mailboxMap[mailboxId]
                if (mailbox == null) {
                    val accountData = db!!.getMailboxDataContentValues(mailboxId)

                    mailbox = Mailbox(
                        mailboxId,
                        accountData!!,
                        this,
                        context as EngineContextInterface,
                        PasswordExpirationHelper(context as Context)
                    )
                    mailboxMap[mailboxId] = mailbox
                }
                mailbox.resolve()
            }
        }
    }

    /**
     * Login to a mailbox asynchronously given a set of data entered manually by the user.
     *
     * @param host
     * Host URL.
     * @param cust
     * Customer value.
     * @param ssl
     * True if this connection is secured.
     * @param dn
     * User's DN.
     * @param password
     * User's password, which may be PIN or passcode.
     * @param callback
     * LoginCallback to return results to.
     * @return
     * True if logging in may proceed.
     */
    fun login(
        host: String,
        cust: String,
        ssl: Boolean,
        dn: String,
        password: String,
        callback: LoginCallback
    ): Boolean {
        val mailbox = Mailbox(host, cust, ssl, dn, this, context as EngineContextInterface, PasswordExpirationHelper(context as Context))
        return login(mailbox, password, callback)
    }

    /**
     * Login to a mailbox asynchronously given a set of data entered manually by the user.
     *
     * @param mailbox
     * New Mailbox object
     * @param password
     * User's password, which may be PIN or passcode.
     * @param callback
     * LoginCallback to return results to.
     * @return
     * True if logging in may proceed.
     */
    fun login(mailbox: Mailbox, password: String, callback: LoginCallback): Boolean {
        val hasPassword = password.isNotEmpty()
        if (hasPassword) {
            // Set before the thread starts, so a resolveMailboxes run during the login does not
            // destroy this mailbox.
            mailboxBeingLoggedIn = mailbox
            ManualLoginThread(context, mailbox, password, object : LoginCallback {
                override fun onLoginSuccess(mailbox: Mailbox, pat: String) {
                    // The mailbox goes into the map only once the login succeeds; a failed attempt
                    // never appears there.
                    mailboxMap[mailbox.id] = mailbox
                    callback.onLoginSuccess(mailbox, pat)
                }

                override fun onLoginFailure(errorMsgResource: Int) {
                    callback.onLoginFailure(errorMsgResource)
                }

                override fun onLoginFailure(error: String?, failureCode: Int) {
                    callback.onLoginFailure(error, failureCode)
                }
            }).start()
        } else {
            // An empty password fails at once on the caller's thread, and no login thread is
            // started.
            callback.onLoginFailure(R.string.ERROR_NO_PASSWORD)
        }
        return hasPassword
    }

    fun onLogInResult(mailboxNumber: String) {
        log.i("logInResult - resolve mailboxes")
        // Every account of our type except the one just logged in is removed, which leaves at most
        // one.
        for (account in accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)) {
            if (account.name != mailboxNumber) {
                log.w("Remove old account " + account.name)
                accountManager.removeAccount(account)
            }
        }
        // Cleared before resolving, so the manual-login mailbox now falls under the normal cleanup
        // rules.
        mailboxBeingLoggedIn = null
        resolveMailboxes()
    }

    /**
     * Remove a mailbox's data from the database.
     *
     * @param mailbox
     * Object representing the mailbox we're removing.
     */
    fun remove(mailbox: Mailbox) {
        // Only the database row is deleted. The Mailbox object is torn down when the table change
        // leads to a resolve.
        db!!.deleteMailbox(mailbox.id)
    }

    fun onDestroy() {
        mailboxesChangedReceiver.unregister()
        networkReceiver.unregister(context as Context)
        // The cast relies on mailboxMap being created as a ConcurrentHashMap, which gives an
        // enumeration of its values.
        for (mailboxObj in (mailboxMap as? ConcurrentHashMap<Long, Mailbox>)!!.elements()) {
            mailboxObj.stop()
        }
        mailboxMap.clear()
        accountManager.removeOnAccountsUpdatedListener(this)
        // A null db tells onAccountsUpdated that shutdown has happened.
        db = null
    }

    private fun kickAllAccountsIOChange() {
        log.d("Network changed, kickAllAccountsIOChange")
        for (mailbox in (mailboxMap as? ConcurrentHashMap<Long, Mailbox>)!!.elements()) {
            mailbox.kick(WorkRequest.NETWORK_CHANGED, false)
        }
    }

    // ---------------------- Action handlers
    // Handle any connectivity changes by kicking all mailboxes
    private fun handleConnectivityChange() {
        log.d("Network change detected")

        val networkRepository: NetworkRepository by inject()

        // Call status is only cleared when the network is lost. Every mailbox is kicked on any
        // connectivity change.
        if (networkRepository.isNotConnected()) {
            log.i("Lost network - ensure we clear out any call status information")

            for (mailbox in mailboxMap.values) {
                mailbox.invalidateCalls()
            }
        }

        kickAllAccountsIOChange()
    }

    // Handle a notification that the mailbox table changed by calling
    // resolveMailboxes to ensure that the set of mailboxes matches with
    // what's advertised.
    private fun handleMailboxesChanged() {
        // The adapter is fetched again from the context and opened only for this resolve, then
        // closed even if resolving throws.
        db = context.db
        db!!.open()
        try {
            resolveMailboxes()
        } finally {
            CloseableUtils.safeClose(db)
        }
    }

    override fun onAccountsUpdated(accounts: Array<Account>) {
        log.i("onAccountsUpdated")

        // The account listener can still fire after onDestroy has set db to null.
        if (db == null) {
            log.w("Already shutdown")
            return
        }

        // These rows are keyed by the "number" column so they can be matched against account
        // names.
        val accountsListQueryMap = db!!.queryMailboxes()!!.use { accountsCursor ->
            ContentQueryMap(accountsCursor, "number", false, null)
        }
        val accountRows = accountsListQueryMap.rows

        // Empty means that we've removed all of the accounts associated
        // with our initial account
        for (account in accounts) {
            log.d("Account $account")

            // Look at each account we have with our account type and see if
            // it exists in our database - if it doesn't then we really need
            // to clear out all our data because the user has removed our
            // account and didn't just decide to toggle sync or something
            if (account.type == Constants.ACCOUNT_TYPE) {
                // Each row whose account still exists is removed. Whatever is left belongs to an
                // account the user deleted.
                accountRows.remove(account.name)
            }
        }

        // At the end of this, anything that remains in our query map should
        // be a Mailbox that needs to be be tidied up because the user has
        // removed the underlying account
        for (mailboxName in accountRows.keys) {
            log.i("Delete mailbox $mailboxName")
            val cvs = accountRows[mailboxName]
            // The row id is the mailbox id used as the key of mailboxMap.
            val mailboxToDelete: Long = cvs!!.getAsLong("_id")!!

            // Destroy the Mailbox object if it exists
            getMailbox(mailboxToDelete)?.destroy("Account removed")

            // Sent for each removed mailbox, with the mailbox id appended to the content URI.
            context.sendBroadcast(Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccRemoved", ContentUris.withAppendedId(Uris.CONTENT_URI, mailboxToDelete)))
        }

        // Delete any old cache directories.
        context.executorService.execute {
            log.i("Delete any old cache directories")
            context.caches.deleteOldCaches()
        }

        // Sent locally with the same action and URI that MailboxesChangedReceiver filters on, so
        // mailboxes are resolved again.
        val changedIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED", Uris.CONTENT_URI)
        LocalBroadcastManager.getInstance(context as Context).sendBroadcast(changedIntent)
    }

    /** Removes all accounts of our type from the native account manager. */
    fun removeAccountsFromNative() {
        for (account in accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)) {
            accountManager.removeAccount(account)
        }
    }

    // Kick the current mailbox with the given kick data
    fun kick(flags: Long, kickData: KickData): KickData? {
        val mailbox: Mailbox? = mailboxMap[MailboxId.get()]
        return if (mailbox != null) {
            mailbox.kick(flags, kickData)
        } else {
            log.e("Unable to find mailbox")
            // With no current mailbox, the failure goes to the caller's callback and null is
            // returned. The callback must be non-null here.
            kickData.callback!!.onFailure(
                    context.getString(R.string.ERROR_CHANGE_PASSWORD_NOTLOGGEDIN))
            null
        }
    }

    fun kick(flags: Long) {
        kick(MailboxId.get(), flags, false)
    }

    fun kick(mailboxId: Long, flags: Long) {
        kick(mailboxId, flags, false)
    }

    // Kick the engine with the specified flags so it performs the work
    fun kick(flags: Long, removeFlags: Boolean) {
        kick(MailboxId.get(), flags, removeFlags)
    }

    // Kick the engine with a specified mailbox id and the given flag so it performs the work
    private fun kick(mailboxId: Long, flags: Long, removeFlags: Boolean) {
        log.d("Kick mailbox $mailboxId with flag $flags")

        val mailbox = mailboxMap[mailboxId]
        if (mailbox != null) {
            mailbox.kick(flags, removeFlags)
        } else {
            log.e("Unable to find mailbox: $mailboxId")
        }
    }

    val cosOptions: CosOptions
        @Throws(AccountException::class)
        get() = findWorkRequestManager().storedCosOptions

    @Throws(AccountNeedsPasswordException::class, AccountDoesNotExistException::class)
    fun findWorkRequestManager(): WorkRequestManager {
        val workRequestManager: WorkRequestManager

        val currentMailboxId = MailboxId.get()
        val mailbox = mailboxMap[currentMailboxId]
        if (mailbox != null) {
            workRequestManager = mailbox.getWorkRequestManager()
        } else {
            log.w("Mailbox not found")
            // If the current mailbox is missing, the database is re-read once before giving up,
            // because it may not have been resolved yet.
            resolveMailboxes()
            val secondMailbox = mailboxMap[currentMailboxId]
            if (secondMailbox == null) {
                log.w("Account $currentMailboxId no longer exists")
                // Thrown when the mailbox is still missing after that second lookup.
                throw AccountDoesNotExistException()
            }
            workRequestManager = secondMailbox.getWorkRequestManager()
        }
        return workRequestManager
    }

    fun getMessageBodyUri(folder: Int, messageId: Long): Uri {
        log.d("getMessageBodyUri")
        var messageBodyUri: String
        val mailbox = getMailbox()
        if (mailbox != null) {
            messageBodyUri = mailbox.getMessageBodyUri(folder, messageId)
        } else {
            log.e("Mailbox not found!")
            // With no mailbox the result is still a parsed Uri rather than an exception.
            messageBodyUri = ""
        }
        return Uri.parse(messageBodyUri)
    }

    fun setPriorityMessageForDownload(messageId: Long, interruptOtherDownloads: Boolean) {
        val mailbox: Mailbox? = mailboxMap[MailboxId.get()]
        if (mailbox != null) {
            mailbox.setPriorityMessageForDownload(messageId, interruptOtherDownloads)
        } else {
            log.e("Mailbox not found!")
        }
    }

    @Throws(AccountException::class)
    fun getBCMData(): BCMData {
        return findWorkRequestManager().bcmData
    }

    /**
     * Broadcast receiver to process the Mailboxes changed intent
     */
    inner class MailboxesChangedReceiver : MaxMultiLocalBroadcastReceiver() {
        override fun getIntentFilter(): IntentFilter {
                // The broadcast carries a data URI. An IntentFilter with no data scheme would not
                // match such an intent, so the scheme and authority of the content URI are added.
                val filter = IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED").also {
                    it.addDataScheme(Uris.CONTENT_URI.scheme)
                    it.addDataAuthority(Uris.CONTENT_URI.authority, null)
                    // An empty prefix pattern accepts any path under that authority.
                    it.addDataPath("", PatternMatcher.PATTERN_PREFIX)
                }
                return filter
            }

        override fun onReceive(context: Context, intent: Intent) {
            if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED" == intent.action) {
                log.d("ACTION_MAILBOXES_CHANGED intent received")
                handleMailboxesChanged()
            }
        }
    }

    /**
     * Receiver to process network changes
     */
    inner class NetworkReceiver : MaxBroadcastReceiver(ConnectivityManager.CONNECTIVITY_ACTION) {
        override fun onReceive(context: Context, intent: Intent) {
            if (action == intent.action) {
                log.i("CONNECTIVITY_ACTION intent received")
                handleConnectivityChange()
            }
        }
    }

    companion object {
        // Class variables
        private val log = Logger(MailboxManager::class.java)
    }
}
