package com.cysadex.util.rx

import android.content.Context
import android.content.Intent
import android.util.Pair

import com.cysadex.common.MaxLocalBroadcastReceiver

import io.reactivex.Observable

import kotlin.jvm.JvmStatic

/**
 * Provides a way to represent a BroadcastReceiver as an Observable.
 *
 * Each receiver will only be registered for the scope of the Observable.
 */
object RxBroadcastReceiver {
    /**
     * Creates an Observable on the local BroadcastReceiver that emits a Pair of (latest Context, Intent) each time the
     * local broadcast is received.
     *
     * @param action The string action to intercept in the local broadcast.
     * @return An observable that emits each time the local broadcast is received.
     */
    @JvmStatic
    fun toObservable(action: String?): Observable<Pair<Context, Intent>> {
        // Each subscription registers its own receiver. The stream never completes by itself. A
        // null action throws inside create and reaches the subscriber as onError.
        return Observable.create<Pair<Context, Intent>> { emitter ->
            val receiver = object : MaxLocalBroadcastReceiver(action!!) {
                override fun onReceive(context: Context, intent: Intent) {
                    emitter.onNext(android.util.Pair.create(context, intent))
                }
            }.also { it.register() }
            // Disposal unregisters this subscription's receiver, so the receiver lives exactly as
            // long as the subscription.
            emitter.setCancellable { receiver.unregister() }
        }
    }
}
