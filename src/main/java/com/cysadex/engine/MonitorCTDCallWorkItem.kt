/*
 * Polls the status of the call held in the shared CTD call data and reports each change as a local
 * broadcast whose int extra carries one of the status codes below. doWork checks the shared data
 * under its lock, waits up to five seconds for a call ID if none is set yet, then runs the base
 * work item. It turns a missing call or a socket error into a broadcast and a cleared call record.
 * processEventData maps each event's type and cause to a status code and sets keepMonitoring.
 * fetchNextWorkFlags then reads keepMonitoring to either request another poll with the same flag
 * or clear the call data.
 */
package com.cysadex.engine

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.ctd.CTDCallData
import java.net.SocketException
import org.json.JSONObject

/**
 * Passes "callStatusPoll" and the flag 1 shl 14 (16384) to the base class; fetchNextWorkFlags
 * returns that same value to ask for another poll.
 */
class MonitorCTDCallWorkItem(parameters: WorkItemParameters) :
    CometWorkItem(parameters, "callStatusPoll", (1 shl 14).toLong()) {

    /**
     * Shared record of the call being tracked, taken from workRequestManager; doWork reads and
     * writes it inside synchronized(ctdCallData) blocks, while processEventData and the clear
     * calls touch it without that lock.
     */
    private val ctdCallData: CTDCallData = workRequestManager.ctdCallData
    /**
     * Snapshot of ctdCallData.callId taken in doWork; fetchSpecifierString builds the request path
     * from it and throws if it is still null.
     */
    private var callId: String? = null
    /**
     * Set by processEventData for each event and read by fetchNextWorkFlags: true keeps polling,
     * false clears the call data.
     */
    private var keepMonitoring = false

    /**
     * Returns 0 unless the base work item ran, in which case its result is passed back unchanged.
     */
    override fun doWork(): Long {
        var doChain: Long = 0
        log.d("do monitor CTD call work")
        var callDataValid = false
        synchronized(ctdCallData) {
            // The call is only polled when both numbers are set and no abort is in progress;
            // otherwise doWork returns 0 without polling.
            if (!(ctdCallData.sourceNumber == null || ctdCallData.targetNumber == null || ctdCallData.isCallAborting)) {
                callDataValid = true
                callId = ctdCallData.callId
            }
        }

        if (callDataValid) {
            log.d("CTD call data not null")
            // expect to get the callId before we start comparing the CTD call status
            if (callId == null) {
                try {
                    log.d("no call ID yet - wait for it")
                    // The sleep is the wait for the call ID: finishing the full 5000 ms counts as
                    // a time-out, while an interruption lands in the catch below and is treated as
                    // the ID having arrived.
                    Thread.sleep(5000)
                    // time-out getting the call ID
                    log.i("CTD call: timed-out waiting for call ID")
                    keepMonitoring = false
                    // Marking the call as aborting makes the check at the top of later doWork
                    // calls fail, so no further polls are attempted for this call.
                    synchronized(ctdCallData) {
                        ctdCallData.setAbortCall(true)
                        ctdCallData.callId = null
                    }

                    // Reports code 12 (CTD_CALL_STATUS_FAILED) to local listeners; callId stays
                    // null here, so the poll below is skipped.
                    val intentCallIdFailure = Intent(CTD_STATUS_INTENT)
                    intentCallIdFailure.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_FAILED)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentCallIdFailure)
                } catch (e: InterruptedException) {
                    log.d("got a call ID")
                    // Re-read under the lock; if the ID is still null the block below is skipped
                    // and 0 is returned.
                    synchronized(ctdCallData) { callId = ctdCallData.callId }
                }

            }

            if (callId != null) {
                // we have a reasonable call to query - get the data
                try {
                    // Runs the base poll; its return value becomes the next-work flags returned by
                    // doWork.
                    doChain = super.doWork()
                } catch (e: VVMNoSuchObjectException) {
                    // A missing call object is reported as code 4 (source busy), and the stored
                    // call data is cleared so later runs see no numbers and stop.
                    log.i("call doesn't exist")
                    val intentEnd = Intent(CTD_STATUS_INTENT)
                    intentEnd.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_FROM_BUSY)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentEnd)

                    workRequestManager.ctdCallData.clear()
                } catch (e: SocketException) {
                    // Network loss is reported as code 1 and also ends tracking by clearing the
                    // call data; other exceptions propagate to the caller.
                    log.i("lost network $e")
                    val intentNetwork = Intent(CTD_STATUS_INTENT)
                    intentNetwork.putExtra(CTD_STATUS_EXTRA, CTD_CALL_LOST_NETWORK)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentNetwork)

                    workRequestManager.ctdCallData.clear()
                }

            }

        }

        return doChain
    }

    /**
     * Translates one event into a status code extra and a keepMonitoring decision, then always
     * sends exactly one broadcast. Ringing and answered events keep polling and also store the
     * code in ctdCallData.status; failure, end and unknown events stop it.
     */
    override fun processEventData(event: JSONObject, index: Int, count: Int) {
        // May be null; the CallFailed and CallEnded branches dereference it with !!, so those
        // events must carry a "data" object.
        val response = event.optJSONObject("data")
        val intent = Intent(CTD_STATUS_INTENT)

        // extract the event type
        val eventType = event.optString("eventType")
        log.i("Processing the returned data: $response eventType: $eventType")

        if (eventType == null) {
            log.w("CTD call returned unknown state")
            intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_FAILED)
            keepMonitoring = false
        } else when (eventType) {
            "CalledPhoneRinging" -> {
                log.d("CTD call calling target")
                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALLING)
                keepMonitoring = true
                // Only the in-progress states update ctdCallData.status; the terminal branches
                // leave it as last set.
                ctdCallData.status = CTD_CALL_STATUS_CALLING
            }
            "CallingPhoneRinging" -> {
                log.d("CTD call calling source")
                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_FROM)
                keepMonitoring = true
                ctdCallData.status = CTD_CALL_STATUS_CALL_FROM
            }
            "CallFailed" -> {
                var failingDevice: String?
                log.d("CTD call failed")
                // optString returns an empty string when "cause" is absent, so a missing cause
                // takes the unknown-cause branch and reports code 13.
                val failureCause = response!!.optString("cause")
                if (failureCause == null || failureCause.isEmpty()) {
                    log.d("call failure without providing cause")
                    intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_FAILED_UNKNOWNCAUSE)
                } else {
                    log.d("call failure cause: $failureCause")
                    // For busy, not-answered and invalid-number causes the failing device's
                    // identifier is compared with the stored numbers to tell which leg failed.
                    // Example: cause "busy" with deviceIdentifier equal to sourceNumber gives code
                    // 4, equal to targetNumber gives code 7.
                    if (failureCause == "busy") {
                        log.d("failing device busy")
                        failingDevice = null
                        val device = response.optJSONObject("failingDevice")
                        if (device != null) {
                            log.d("failing device not null")
                            failingDevice = device.optString("deviceIdentifier")
                        }

                        // If the failingDevice object is absent, or its identifier matches neither
                        // number, no extra is set here and the check after the when supplies code
                        // 11.
                        if (failingDevice != null) {
                            log.d("failing device: $failingDevice")
                            if (failingDevice == ctdCallData.sourceNumber) {
                                log.d("add source busy extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_FROM_BUSY)
                            } else if (failingDevice == ctdCallData.targetNumber) {
                                log.d("add target busy extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_TO_BUSY)
                            } else {
                                log.w("call failure with unrecognized device ID")
                            }
                        }
                    } else if (failureCause == "callNotAnswered") {
                        log.d("failing device not answered")
                        failingDevice = null
                        val device = response.optJSONObject("failingDevice")
                        if (device != null) {
                            log.d("failing device not null")
                            failingDevice = device.optString("deviceIdentifier")
                        }

                        if (failingDevice != null) {
                            log.d("failing device: $failingDevice")
                            if (failingDevice == ctdCallData.sourceNumber) {
                                log.d("add source not answered extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_FROM_NOTANSWERED)
                            } else if (failingDevice == ctdCallData.targetNumber) {
                                log.d("add target not answered extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_TO_NOTANSWERED)
                            } else {
                                log.w("call failure with unrecognized device ID")
                            }
                        }
                    } else if (failureCause == "invalidNumberFormat") {
                        log.d("failing device invalid format")
                        failingDevice = null
                        val device = response.optJSONObject("failingDevice")
                        if (device != null) {
                            log.d("failing device not null")
                            failingDevice = device.optString("deviceIdentifier")
                        }

                        if (failingDevice != null) {
                            log.d("failing device: $failingDevice")
                            if (failingDevice == ctdCallData.sourceNumber) {
                                log.d("add invalid source extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_FROM_INVALID)
                            } else if (failingDevice == ctdCallData.targetNumber) {
                                log.d("add invalid target extra")
                                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALL_TO_INVALID)
                            } else {
                                log.w("invalid number format with unrecognized device ID")
                            }
                        }
                    } else if (failureCause == "callEnded") {
                        // this just means that the call leg could not be established, so just end normally
                        log.i("call ended (probably couldn't setup a call leg)")
                        // Treated as a normal end, code 10, the same code as CallEnded with cause
                        // "normal".
                        intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_ENDED)
                    } else {
                        log.w("unrecognized call failure cause")
                    }
                }
                // Every CallFailed outcome stops polling, whichever code was chosen.
                keepMonitoring = false
            }
            "CalledPhoneAnswered" -> {
                log.d("CTD call connected")
                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CONNECTED)
                keepMonitoring = true
                ctdCallData.status = CTD_CALL_STATUS_CONNECTED
            }
            "CallingPhoneAnswered" -> {
                log.d("CTD call calling target")
                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_CALLING)
                keepMonitoring = true
                ctdCallData.status = CTD_CALL_STATUS_CALLING
            }
            "CallEnded" -> {
                log.d("CTD call ended")
                // Example: cause "pathReplacement" gives code 14; an empty or unrecognized cause
                // sets no extra, so the fallback after the when reports code 11.
                val failureCause = response!!.optString("cause")
                if (failureCause == null || failureCause.isEmpty()) {
                    log.w("call ended without providing cause")
                } else {
                    log.d("call failure cause: $failureCause")
                    when (failureCause) {
                        "normal" -> {
                            log.d("call ended normally")
                            intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_ENDED)
                        }
                        "pathReplacement" -> {
                            log.d("call is now autonomous")
                            intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_BECOMING_AUTONOMOUS)
                        }
                        else -> log.w("call ended with unrecognized cause")
                    }
                }
                keepMonitoring = false
            }
            else -> {
                // A missing eventType yields an empty string from optString and lands here too,
                // giving code 12.
                log.w("CTD call returned unknown state")
                intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_FAILED)
                keepMonitoring = false
            }
        }

        // still no extras in the intent at this point?
        if (!intent.hasExtra(CTD_STATUS_EXTRA)) {
            // Covers branches that chose no code, such as unrecognized failure or end causes; they
            // are reported as code 11 and polling stops.
            log.w("we've failed to extract any information from the JSON")
            intent.putExtra(CTD_STATUS_EXTRA, CTD_CALL_STATUS_UNKNOWN)
            keepMonitoring = false
        }

        // broadcast the intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Builds the path for the status request with no separator, e.g. callId "42" gives "/call42".
     * The !! throws if callId is null, which doWork avoids by calling super.doWork only after a
     * non-null ID.
     */
    override fun fetchSpecifierString(): String {
        log.d("specify call ID to track: $callId")
        return "/call" + callId!!
    }

    /**
     * Reads the keepMonitoring value left by the last processed event: true returns flag 16384 to
     * request one more poll, false clears the shared call data and returns 0.
     */
    override fun fetchNextWorkFlags(): Long {
        var doChain: Long = 0

        if (keepMonitoring) {
            // Keep monitoring this call
            log.d("keep monitoring the CTD call")
            doChain = (1 shl 14).toLong()
        } else {
            // Clear the stored CTD call data
            log.i("stop monitoring and clear stored CTD call data")
            workRequestManager.ctdCallData.clear()
        }

        return doChain

    }

    override fun getEventString(): String {
        return "Connection"
    }

    companion object {
        /**
         * Listeners filter on this action and read the status code from the "ctdstatus" int extra.
         */
        private const val CTD_STATUS_INTENT = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED"
        private const val CTD_STATUS_EXTRA = "ctdstatus"

        /**
         * Status codes sent in the extra; each broadcast from this class carries exactly one of
         * them.
         */
        private const val CTD_CALL_LOST_NETWORK = 1
        private const val CTD_CALL_STATUS_CALL_FROM = 2
        private const val CTD_CALL_STATUS_CALL_FROM_NOTANSWERED = 3
        private const val CTD_CALL_STATUS_CALL_FROM_BUSY = 4
        private const val CTD_CALL_STATUS_CALLING = 5
        private const val CTD_CALL_STATUS_CALL_TO_NOTANSWERED = 6
        private const val CTD_CALL_STATUS_CALL_TO_BUSY = 7
        private const val CTD_CALL_STATUS_CONNECTED = 8
        private const val CTD_CALL_STATUS_ENDED = 10
        private const val CTD_CALL_STATUS_UNKNOWN = 11
        private const val CTD_CALL_STATUS_FAILED = 12
        private const val CTD_CALL_STATUS_FAILED_UNKNOWNCAUSE = 13
        private const val CTD_CALL_BECOMING_AUTONOMOUS = 14
        private const val CTD_CALL_STATUS_CALL_FROM_INVALID = 15
        private const val CTD_CALL_STATUS_CALL_TO_INVALID = 16
    }
}
