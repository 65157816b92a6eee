package com.cysadex.main.ui

import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter

import us.zoom.sdk.MeetingStatus

/**
 * This class is used as a BroadcastReceiver for the meeting state change broadcast.
 */
internal class MeetingStateReceiver
/**
 * Creates a receiver with an emitter allowing it to emit a value to the observable so that the
 * observable can I.e. call onNext on some subscribers.
 *
 *
 * @param emitter used to emit meeting state changes.
 * @param meetingStateChangeIntentString the action of the meeting state change broadcast.
 */
(private val emitter: ObservableEmitter<MeetingStatus>, meetingStateChangeIntentString: String) : MaxBroadcastReceiver(meetingStateChangeIntentString) {
    public override fun onReceive(context: Context, intent: Intent) {
        // Only broadcasts whose action equals the one given to the constructor are forwarded; all
        // others are dropped.
        if (action == intent.action) {
            // The cast throws if the "meeting state" extra is missing or is not a MeetingStatus,
            // so no value is emitted.
            val meetingState: MeetingStatus = intent.getSerializableExtra("meeting state") as MeetingStatus
            MainActivity.log.i("Meeting state changed, new status ", meetingState)
            emitter.onNext(meetingState)
        }
    }
}
