package com.cysadex.main.ui

import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter

/**
 * This class is used as a BroadcastReceiver for the meeting waiting broadcast.
 */
internal class MeetingWaitingReceiver
/**
 * Creates a receiver with an emitter allowing it to emit a value to the observable so the
 * observable can i.e. call onNext on some subscribers.
 *
 *
 * @param emitter used to emit meeting waiting changes.
 * @param meetingWaitingIntentString the action of the meeting waiting broadcast.
 */
(private val emitter: ObservableEmitter<Boolean>, meetingWaitingIntentString: String) : MaxBroadcastReceiver(meetingWaitingIntentString) {
    public override fun onReceive(context: Context, intent: Intent) {
        // Only broadcasts whose action equals the one given to the constructor are forwarded; all
        // others are dropped.
        if (action == intent.action) {
            // A missing extra reads as false, so subscribers see "not waiting"; the key must match
            // the sender's exactly.
            val meetingWaiting: Boolean = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126meeting is waiting",
                    false)
            MainActivity.log.i("Meeting waiting changed, meeting waiting? $meetingWaiting")
            emitter.onNext(meetingWaiting)
        }
    }
}
