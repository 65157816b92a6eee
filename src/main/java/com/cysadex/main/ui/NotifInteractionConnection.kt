package com.cysadex.main.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.cysadex.engine.LocalBinderInterface

/**
 * Utility class to perform actions on the NotificationChecker.
 * At present it is only used to call setNotifInteractedWith();
 */
class NotifInteractionConnection : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        // The as? cast yields null for a binder that is not a LocalBinderInterface, and the !!
        // below then throws.
        val stateMachineService = iBinder as? LocalBinderInterface
        stateMachineService!!.notificationChecker.setNotifInteractedWith()
    }

    // Nothing to do on disconnect
    override fun onServiceDisconnected(componentName: ComponentName) {}
}
