/*
 * Routes meeting Intents by action string to the engine's MeetingProcessor, running on the meeting
 * Looper handed to IntentHandler. Join-from-URL and end-meeting requests carry a
 * HandlerResultReceiver, which forwards the MeetingHandler.Result ordinal to the Intent's
 * "receiver" ResultReceiver at most once. When no processor exists, the failure goes straight to
 * that receiver. The other actions have no reply path.
 */
package com.cysadex.meeting

import android.content.Intent
import android.os.ResultReceiver
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.IntentHandler
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

/**
 * Sub-class of the IntentHandler specifically for handling meeting-related Intents.
 *
 * Obtains the MeetingProcessor and uses this to action the request.
 */
class MeetingIntentHandler
        /**
         * Constructor for the class. Passes the meeting Looper up to the parent class.
         */
        (
        private val context : EngineContext
) : IntentHandler(context.meetingLooper) {

    override fun onHandleIntent(intent: Intent, startId : Int) {

        val action = intent.action
        // Fetched on each Intent rather than cached, so a null here means this request cannot be
        // actioned.
        val processor = context.getMeetingProcessor()
        log.i("onHandleIntent with action $action and processor $processor")
        if (processor == null) {
            val receiver = intent.getParcelableExtra<ResultReceiver>("receiver")
            log.w("No processor to handle request - pass failure to $receiver")
            // The result code is the enum ordinal (FAILURE_NO_PROCESSOR is 2), so clients must
            // decode it with the same Result order, and reordering the enum changes every code.
            receiver?.send(MeetingHandler.Result.FAILURE_NO_PROCESSOR.ordinal, null)
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_NEW_MEETING") {
            AnalyticsAgent.logEvent("User Joined Meeting",
                    "From",
                    "Meeting ID")
            // Extras are read by keys that contain spaces, so senders must use exactly "meeting
            // id" and "participant name".
            processor.joinMeetingFromUrl(intent.getStringExtra("meeting id"),
                    intent.getStringExtra("participant name"),
                    HandlerResultReceiver(intent, action))
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_EXISTING_MEETING") {
            processor.joinExistingMeeting(intent.getStringExtra("meeting id"))
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.REJECT_MEETING") {
            processor.rejectMeeting(intent.getStringExtra("meeting id"))
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING") {
            processor.returnToMeeting()
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.END_CURRENT_MEETING") {
            processor.endCurrentMeeting(HandlerResultReceiver(intent, action))
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.BROADCAST_CURRENT_VALUES") {
            processor.broadcastMeetingValues(intent.getStringExtra("meeting id"))
        } else if (action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.CANCEL_MEETING") {
            processor.cancelMeeting(intent.getStringExtra("meeting id"))
        } else {
            // A null or unknown action is only logged, and no reply is sent to any receiver.
            log.w("Unexpected meeting action: ${action}")
        }
    }

    /**
     * Result receiver used to handle the callback from the MeetingProcessor and pass the result
     * back to the client.
     */
    private class HandlerResultReceiver(private val intent: Intent, private val action: String)
        : MeetingHandler {

        /**
         * Ensures only the first Result reaches the client, even if the processor reports more
         * than once.
         */
        private var called = false
        override fun call(result: MeetingHandler.Result) {
            // Checking and setting called under the lock stops two concurrent calls from both
            // sending.
            synchronized (this) {
                if (!called) {
                    val receiver = intent.getParcelableExtra<ResultReceiver>("receiver")

                    // The client gets its own extras back with the action added under "action
                    // copy", so it can tell which request finished.
                    receiver?.send(result.ordinal, intent.extras!!.apply { putString("action copy", action) })
                    called = true
                }
            }
        }
    }

    companion object {
        private val log = Logger(MeetingIntentHandler::class.java)
    }
}
