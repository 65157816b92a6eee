/*
 * Keeps observers up to date with the account's current calls. Construction binds AppService and
 * registers a local broadcast receiver. Once the service connects, its CurrentCallsInterface
 * supplies the current statuses, which are wrapped in an AccountCallsInfo. Later call-status
 * broadcasts replace that snapshot, and a new snapshot reaches the Observable's observers only if
 * it differs from the last one sent. The owner calls onResume and onPause to register and
 * unregister with the engine, and onDestroy to drop the receiver and the binding.
 */
package com.cysadex.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.cysadex.common.MailboxId
import com.cysadex.common.Intents
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.engine.AppService
import com.cysadex.engine.CurrentCallsInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import java.util.Observable

/**
 * Register callback for call status so we can display information
 * about call status.
 */
open class CallStatusTracker(val context: Context) : Observable() {
    companion object {
        private val log = Logger(CallStatusTracker::class.java)
    }

    /**
     * Latest snapshot. It stays null until a registration succeeds or a broadcast arrives, and
     * null is never sent to observers.
     */
    protected var accountCallsInfo: AccountCallsInfo? = null
    private var currentCallsInterface: CurrentCallsInterface? = null
    private var isRegisteredForCallStatuses = false
    private var isMessageListServiceBound = false
    private var callStatusReceiver: CurrentCallStatusReceiver? = null
    /**
     * Last snapshot sent to observers, compared using data-class equality on its call status list.
     */
    private var lastAccountCallsInfo: AccountCallsInfo? = null

    private val messageListServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            log.d("onServiceConnected")
            // A binder that is not a LocalBinderInterface leaves the interface null, so the
            // registration below does nothing.
            val localInterface = iBinder as? LocalBinderInterface
            currentCallsInterface = localInterface?.currentCallsInterface

            registerForCallStatuses()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            log.d("onServiceDisconnected")
            currentCallsInterface = null
            unregisterForCallStatuses()
        }
    }

    init {
        val bindIntent = Intent(context, AppService::class.java)
        // The application context is used for both the bind and the unbind, and the two must
        // match.
        isMessageListServiceBound = context.applicationContext.bindService(
            bindIntent, messageListServiceConnection, Context.BIND_AUTO_CREATE)

        // Register for the call status message now, it will be unregistered at
        // the onDestroy lifecycle hook.
        callStatusReceiver = CurrentCallStatusReceiver()
        // The receiver stays registered across onPause, so broadcasts keep updating the snapshot
        // until onDestroy.
        callStatusReceiver!!.register()
    }

    private fun unregisterForCallStatuses() {
        log.i("unregisterForCallStatuses")
        if (isRegisteredForCallStatuses) {
            // Cancel call state notification request
            log.d("registered, so unregister")
            if (currentCallsInterface != null) {
                log.d("have interface")
                currentCallsInterface!!.unregisterForCallStatuses()
            }
            // Cleared even when there is no interface, so the next registerForCallStatuses tries
            // again.
            isRegisteredForCallStatuses = false
        }
    }

    private fun registerForCallStatuses() {
        log.d("registerForCallStatuses")
        if (!isRegisteredForCallStatuses) {
            log.i("Register for call status")
            // Without a bound interface or a logged-in mailbox, the flag stays false and a later
            // onResume or service connection retries.
            if (currentCallsInterface != null && MailboxId.loggedIn()) {

                try {
                    val results = currentCallsInterface!!.registerForCallStatuses()
                    accountCallsInfo = processCallStatuses(results?.toList())
                    isRegisteredForCallStatuses = true
                } catch (e: AccountException) {
                    log.exception("Unable to register for call status", e)
                }
            }
        } else {
            log.i("Didn't register for call status as we are already registered")
        }

        // Regardless of whether we were already registered, update observers with the status
        notifyObserversOfStatus(accountCallsInfo)
    }

    private fun processCallStatuses(callStatuses: List<CallStatus>?): AccountCallsInfo {
        return AccountCallsInfo(callStatuses ?: listOf())
    }

    open fun onDestroy() {
        log.d("onDestroy")
        unregisterForCallStatuses()
        if (callStatusReceiver != null) {
            log.d("Unregister call status receiver")
            callStatusReceiver!!.unregister()
            callStatusReceiver = null
        }
        if (isMessageListServiceBound) {
            log.d("Unbind AppService")
            // The flag is cleared first, so a second onDestroy skips the unbind.
            isMessageListServiceBound = false
            context.applicationContext.unbindService(messageListServiceConnection)
            // unbindService does not trigger onServiceDisconnected, so it is called directly to
            // drop the interface.
            messageListServiceConnection.onServiceDisconnected(null)
        }
    }

    fun onPause() {
        log.d("onPause")
        unregisterForCallStatuses()
    }

    fun onResume() {
        log.d("onResume")
        registerForCallStatuses()
    }

    protected open fun notifyObserversOfStatus(accountCallsInfo: AccountCallsInfo?) {
        if (accountCallsInfo != null) {
            if (accountCallsInfo != lastAccountCallsInfo) {
                log.i("Notifying observers of status ", accountCallsInfo)
                lastAccountCallsInfo = accountCallsInfo
                // Observable ignores notifyObservers unless setChanged was called first.
                setChanged()
                notifyObservers(accountCallsInfo)
            }
            else {
                log.i("AccountCallsInfo is still the same at ", accountCallsInfo)
            }
        }
    }

    /**
     * Call status broadcast receiver class.
     */
    inner class CurrentCallStatusReceiver :
        MaxLocalBroadcastReceiver(Intents.ACTION_CALL_STATUS) {

        override fun onReceive(context: Context, intent: Intent) {
            log.i("Call status changed broadcast received")
            val extra =
                intent.getParcelableArrayExtra(Intents.EXTRA_CALL_STATUS)

            // A missing extra gives an empty snapshot. Two CONNECTED statuses give
            // numberOfConnectedCalls 2 and a null callStatusForCallJump.
            val results = extra?.map { it -> it as CallStatus }
            accountCallsInfo = processCallStatuses(results)
            notifyObserversOfStatus(accountCallsInfo)
        }
    }
}
