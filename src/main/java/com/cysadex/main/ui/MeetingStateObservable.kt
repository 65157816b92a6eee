package com.cysadex.main.ui

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import us.zoom.sdk.MeetingStatus

/**
 * This class is an Observable that allows observers to observe (or subscribe) to meeting state
 * updates so that they can make UI changes accordingly. Note, because this is a cold observable,
 * each new subscription will initialize a new receiver.
 */
internal class MeetingStateObservable(val activity: MainActivity) : ObservableOnSubscribe<MeetingStatus> {
    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<MeetingStatus>) {
        // Each subscription gets its own receiver and emitter, so subscribers never share one
        // registration.
        val receiver: MaxBroadcastReceiver = MeetingStateReceiver(emitter,
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE")
        receiver.register(activity)
        // If the subscriber has already disposed, RxJava runs the cancellable at once, so the
        // receiver just registered is still removed.
        emitter.setCancellable(MeetingStateReceiverCanceller(this, receiver))
    }
}
