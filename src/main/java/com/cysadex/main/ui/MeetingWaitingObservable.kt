package com.cysadex.main.ui

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * This class is an Observable that allows observers to observe (or subscribe) to meeting
 * waiting updates so that they can  make UI changes accordingly. Note,
 * because this is a cold observable, each new subscription will initialize a new receiver.
 */
internal class MeetingWaitingObservable(val activity: MainActivity) : ObservableOnSubscribe<Boolean> {
    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // Each subscription gets its own receiver and emitter, so subscribers never share one
        // registration.
        val receiver: MaxBroadcastReceiver = MeetingWaitingReceiver(emitter,
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_WAITING")
        receiver.register(activity)
        // If the subscriber has already disposed, RxJava runs the cancellable at once, so the new
        // receiver is still removed.
        emitter.setCancellable(MeetingWaitingReceiverCanceller(this, receiver))
    }
}
