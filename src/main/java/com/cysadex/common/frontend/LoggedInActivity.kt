/*
 * Base activity for logged-in screens: on create it reads the mailbox id from the launching
 * intent, builds a LoggedInHelper, starts binding to AppService and runs a password-expiration
 * check. Binding completes later in onServiceConnected, which casts the binder to
 * LocalBinderInterface, caches the account and contacts interfaces and hands the account interface
 * to the helper. Subclasses must treat both interfaces as null until that callback and after a
 * disconnect. onDestroy unbinds and tears down the helper, so it relies on onCreate having
 * initialised loggedInHelper.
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
import com.cysadex.login.expiration.PasswordExpirationHelper

/**
 * This class manages logged in operations, to avoid duplicating them in
 * multiple activities.
 */
abstract class LoggedInActivity : EnhancedActivity(), ServiceConnection {
    /**
     * Filled from the intent extras in onCreate; stays 0 until then.
     */
    @JvmField
    var mailboxId: Long = 0
    /**
     * Null until the service connects and again after it disconnects.
     */
    @JvmField
    var accountInterface: AccountManagementInterface? = null
    @JvmField
    var contactsInterface: ContactsInterface? = null

    /**
     * Created in onCreate; touching it earlier throws because it is lateinit.
     */
    protected lateinit var loggedInHelper: LoggedInHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val i = intent
        val extras = i.extras
        mailboxId = MailboxId[extras]

        loggedInHelper = LoggedInHelper(this)

        // Bind to the service for the mailbox
        val service = Intent(this, AppService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; the result arrives asynchronously in
        // onServiceConnected.
        bindService(service, this, Context.BIND_AUTO_CREATE)

        var changePassword = false
        // Without extras the flag stays false.
        if (extras != null) {
            changePassword = extras.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangePassword")
        }
        val passwordExpirationHelper = PasswordExpirationHelper(this)
        passwordExpirationHelper.checkPasswordExpiration(changePassword)
    }

    override fun onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(this)
        loggedInHelper.onDestroy()
        super.onDestroy()
    }

    override fun onServiceConnected(className: ComponentName?, rawBinder: IBinder?) {
        super.onServiceConnected(className, rawBinder)

        // A binder that is not a LocalBinderInterface becomes null here and the !! below throws.
        val service = rawBinder as? LocalBinderInterface
        accountInterface = service!!.accountInterface
        contactsInterface = rawBinder.contactsInterface
        // The helper only gets the account interface after the binding exists.
        loggedInHelper.onServiceConnected(this, accountInterface)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        accountInterface = null
        contactsInterface = null
        super.onServiceDisconnected(name)
    }
}
