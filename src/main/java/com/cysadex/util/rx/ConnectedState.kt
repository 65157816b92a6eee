/*
 * Carries the component name and binder delivered on a service connection, and reports its state
 * type as CONNECTED.
 */
package com.cysadex.util.rx

import android.content.ComponentName
import android.os.IBinder

/**
 * Service connected state
 */
data class ConnectedState(val componentName: ComponentName, val service: IBinder) : RxServiceConnection.ServiceConnectionState {
    override fun type(): RxServiceConnection.ServiceConnectionStateType = RxServiceConnection.ServiceConnectionStateType.CONNECTED
}
