package com.cysadex.util.rx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import io.reactivex.Observable

import kotlin.jvm.JvmStatic

/**
 * Provides a way to represent a ServiceConnection as an Observable.
 *
 * Each call to bindToService will produce a new separate ServiceConnection
 * which will only be registered for the scope of the Observable.
 */
object RxServiceConnection {
    /**
     * Normal ServiceConnection onServiceConnected/onServiceDisconnected states.
     */
    enum class ServiceConnectionStateType {
        CONNECTED, DISCONNECTED
    }

    /**
     * Service ServiceConnection state.
     */
    interface ServiceConnectionState {
        fun type(): ServiceConnectionStateType
    }

    /**
     * Creates an Observable on a new ServiceConnection, which will try to
     * register with the specified service.
     *
     *
     * Note: This function internally calls android.content.Context.bindService method. The Observable emits
     * ServiceConnection updates: CONNECTED, DISCONNECTED, otherwise Exceptions may be emitted.
     *
     * You can stay up to date with the latest state of the ServiceConnection by subscribing to the Observable.
     *
     * @param context a Context object to interact with the Android application system
     * @param intent an {@link Intent} describing the service to bind to
     * @param flags Operation options for the binding
     * @return An observable that emits the service connected/disconnected state.
     */
    @JvmStatic
    fun bindToService(context: Context, intent: Intent, flags: Int): Observable<ServiceConnectionState> {
        // Every subscription binds with its own ServiceConnection, so two subscribers hold two
        // separate bindings. The stream never completes by itself.
        return Observable.create<ServiceConnectionState> { emitter ->
            val serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    // This can fire again after a disconnect if the system brings the service
                    // back.
                    emitter.onNext(ConnectedState(name, service))
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    // The binding stays in place when the service is lost, so this is emitted as a
                    // state rather than as an error.
                    emitter.onNext(DisconnectedState(name))
                }
            }.also { context.bindService(intent, it, flags) }

            // Unbinding on disposal releases this subscription's binding. Without it, the
            // connection would outlive the subscriber.
            emitter.setCancellable { context.unbindService(serviceConnection) }
        }
    }
}
