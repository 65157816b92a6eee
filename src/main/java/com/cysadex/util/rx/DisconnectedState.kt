/*
 * Carries the name of a component whose service connection was lost, reporting its state type as
 * DISCONNECTED.
 */
package com.cysadex.util.rx

import android.content.ComponentName

/**
 * Service disconnected state
 */
data class DisconnectedState(val componentName: ComponentName) : RxServiceConnection.ServiceConnectionState {
    override fun type(): RxServiceConnection.ServiceConnectionStateType = RxServiceConnection.ServiceConnectionStateType.DISCONNECTED
}
