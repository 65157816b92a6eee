/*
 * List-based counterpart of LoggedInActivity: onCreate reads the mailbox id from the intent
 * extras, creates a LoggedInHelper and binds to AppService. When the binding completes, the
 * binder's account and contacts interfaces are cached and the account interface is handed to the
 * helper. A disconnect nulls both. onDestroy unbinds and releases the helper. Unlike
 * LoggedInActivity it runs no password-expiration check.
 */
package com.cysadex.common.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.cysadex.common.MailboxId
import com.cysadex.contacts.ContactsInterface
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface

abstract class LoggedInListActivity : AnalysedListActivity(), ServiceConnection {
    @JvmField
    var mailboxId: Long = 0
    @JvmField
    var accountInterface: AccountManagementInterface? = null
    @JvmField
    var contactsInterface: ContactsInterface? = null

    /**
     * Initialised in onCreate and required by onDestroy and onServiceConnected.
     */
    protected lateinit var loggedInHelper: LoggedInHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val i = intent
        mailboxId = MailboxId[i.extras]

        loggedInHelper = LoggedInHelper(this)

        // Bind to the service for the mailbox
        val service = Intent(this, AppService::class.java)
        // Connection is asynchronous, so accountInterface stays null until onServiceConnected
        // runs.
        bindService(service, this, Context.BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(className: ComponentName?, rawBinder: IBinder?) {
        super.onServiceConnected(className, rawBinder)

        // A foreign binder casts to null, and the !! below then throws.
        val service = rawBinder as? LocalBinderInterface
        accountInterface = service!!.accountInterface
        contactsInterface = rawBinder.contactsInterface
        loggedInHelper.onServiceConnected(this, accountInterface)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        accountInterface = null
        contactsInterface = null
        super.onServiceDisconnected(name)
    }

    override fun onDestroy() {
        // Matches the bindService in onCreate.
        unbindService(this)
        loggedInHelper.onDestroy()
        super.onDestroy()
    }
}
