package com.cysadex.engine

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.CallStatus
import com.cysadex.call.SIPURIParser
import com.cysadex.common.NameOrNumber
import com.cysadex.pjsip.PPSData
import com.cysadex.pps.SipStore

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * This class extends [CometWorkItem] to include some additional
 * parsing of the contents of the COMET poll response.
 */
class CometGeneralWorkItem(parameters: WorkItemParameters) : CometWorkItem(parameters, "cometPoll", 512L), KoinComponent {
    /**
     * The [SipStore] is used to retrieve the PPS data stored by the app,
     * which is needed for options related to call diversion display.
     */
    private val sipStore: SipStore by inject()

    /**
     * Stays null until buildEventString runs, so isThereWorkToDo must be called before
     * getEventString.
     */
    private var eventString: String? = null
    /**
     * Maps each subscription name to the last timestamp recorded for it. The entry is removed when
     * a zero timestamp arrives.
     */
    private val subscriptions = HashMap<String, Long>()
    private val events = HashSet<String>()

    @Throws(VVMException::class, IOException::class)
    override fun doWork(): Long {
        try {
            return super.doWork()
        } catch (ex: VVMException) {
            // If we couldn't determine the current call status, wipe out any existing call status.
            log.w("Hit VVMException, setting no current call statuses")
            // A failed poll leaves the call list unknown, so it is cleared before the exception is
            // rethrown. This keeps stale calls from being shown.
            workRequestManager.updateCurrentCallStatus(emptyArray())
            throw ex
        }
    }

    /**
     * @inheritDoc
     */
    override fun processEventData(event: JSONObject, index: Int, count: Int) {
        log.d("processEventData")
        val subscription = event.optString("subscription")
        var alsoNeedWork = 0L

        if ("CurrentCalls" == subscription) {
            log.d("CurrentCalls event")

            // Process data
            val currentCallStatus: Array<CallStatus>
            // Once the session needs login, any calls in the event are dropped and an empty list
            // is published.
            if (mailboxSyncThread.session.needsLogin()) {
                // Ignore the call status if we've already had the session expire
                log.w("Received CurrentCalls response after session expired, ignoring")
                currentCallStatus = emptyArray()
            } else {
                // Process the current calls data
                val data = event.optJSONObject("data")
                if (data != null) {
                    log.d("current calls data: $data")
                    currentCallStatus = extractCurrentCallStatus(data)
                } else {
                    // Shouldn't be possible to get a CurrentCalls response with no data, but we'll handle this case
                    // by reporting no current calls
                    log.w("Unexpectedly got no data in current calls event")
                    currentCallStatus = emptyArray()
                }
            }
            workRequestManager.updateCurrentCallStatus(currentCallStatus)
        }

        // Update our set of latest values
        val latest = event.optLong("timestamp", -1L)
        // -1 means no timestamp has been recorded for this subscription, so any positive latest
        // counts as new data.
        var seen: Long = -1L
        if (!subscription.isEmpty()) {
            // Timestamp of the last event we processed for this subscription
            seen = subscriptions[subscription] ?: -1L
            // optLong gives -1 when "timestamp" is absent, and that case leaves the map untouched.
            if (latest == 0L) {
                // A zero timestamp indicates the subscription has been stopped
                subscriptions.remove(subscription)
            } else if (latest != -1L) {
                // This is a long poll response with valid data, record the timestamp
                subscriptions[subscription] = latest
            }
        }

        // Only true when subscribed is false and the event carries no timestamp. It then triggers
        // every allowed sync below, whatever the subscription.
        val firstRun = !subscribed && latest == -1L
        // seen was read before the map update, so this compares against the previous value. With
        // seen 100: latest 100 gives false, latest 150 gives true, and latest 0 or -1 always gives
        // true.
        val newData = (latest > seen || latest <= 0)

        log.d("Received COMET poll for $subscription latest: $latest seen: $seen")

        // Apply rules for required actions on received COMET event data
        // Some types of data will have some conditions based on availability of COS options
        if (mailboxSyncThread.isAutoSyncEnabled(1)) {
            val cosOptions = workRequestManager.storedCosOptions
            // Only action this if voicemail is allowed and either the server has been polled
            // for the first time since the user was logged in, or if there is new data when
            // the server is polled using COMET
            if (cosOptions.isVoicemailAllowed &&
                    ((subscription == "SubscriberVMMessageCounts" && newData) || firstRun)) {
                log.i("Syncing VM when ${if (subscribed) "" else "not "}subscribed " +
                        "latest: $latest seen: $seen")
                AnalyticsAgent.logServiceEvent("SYS COMET voicemail")
                // Bits from all three checks are combined so a single kick requests every sync
                // needed.
                alsoNeedWork = alsoNeedWork or 2L
            }
        }
        if (mailboxSyncThread.isAutoSyncEnabled(2)) {
            // Process BCM or ICM COMET events
            // (we'll sync ICM or BCM lists as appropriate here when we get a relevant change)
            val cosOptions = workRequestManager.storedCosOptions
            // Only action this if ECM or ICM is allowed and either the server has been polled
            // for the first time since the user was logged in, or if there is new data when
            // the server is polled using COMET
            if (cosOptions.isECMAllowed || cosOptions.isICMAllowed) {
                // With both ECM and ICM allowed, only ICMDeviceConfig events trigger here and BCM
                // subscriptions are ignored.
                if (((subscription == "ICMDeviceConfig") && newData) || firstRun) {
                    log.i("Syncing ICM list when ${if (subscribed) "" else "not "} " +
                            "subscribed latest: $latest seen: $seen")
                    // The ECM analytics event takes priority
                    val allowedCos = workRequestManager.storedCosOptions
                    // Both branches request the same flag; only the analytics name differs, and
                    // ECM wins when both are allowed.
                    AnalyticsAgent.logServiceEvent(if (allowedCos.isECMAllowed) { "SYS COMET ECM"} else { "SYS COMET ICM" })
                    alsoNeedWork = alsoNeedWork or 0x80L
                }
            } else {
                // If neither ECM or ICM have been enabled, process BCM events
                // Only action this if BCM is allowed and either the server has been polled
                // for the first time since the user was logged in, or if there is new data when
                // the server is polled using COMET
                val cosOptions = workRequestManager.storedCosOptions
                // && binds tighter than ||, so this reads (BCM allowed) && ((subscription matches
                // && newData) || firstRun).
                if (cosOptions.isBCMAllowed &&
                        ((mailboxSyncThread.siSubscriberDoNotDisturb.requestString == subscription ||
                                mailboxSyncThread.siSubscriberFMFM.requestString == subscription ||
                                mailboxSyncThread.siSubscriberUncondCallForw.requestString == subscription) && newData || firstRun)) {
                    log.i("Syncing BCM list when ${if (subscribed) "" else "not "} " +
                            "subscribed latest: $latest seen: $seen")
                    AnalyticsAgent.logServiceEvent("SYS COMET BCM")
                    alsoNeedWork = alsoNeedWork or 0x80L
                }
            }
        }
        if (mailboxSyncThread.isAutoSyncEnabled(4)) {
            val cosOptions = workRequestManager.storedCosOptions
            // Only action this if contacts integration is allowed and either the server has been polled
            // for the first time since the user was logged in, or if there is new data when
            // the server is polled using COMET
            if (cosOptions.isContactsIntegrationAllowed &&
                    ((subscription == "Contacts") && newData || firstRun)) {
                log.i("Adding get contacts flag when ${if (subscribed) "" else "not "}" +
                        " subscribed latest: $latest seen: $seen")

                AnalyticsAgent.logServiceEvent("SYS COMET contacts")
                alsoNeedWork = alsoNeedWork or 0x20L
            }
        }

        // Kick the work request manager if there's anything for it to do
        if (alsoNeedWork != 0L) {
            log.d("We have some work to request")
            // Reached at most once per event, and only when at least one bit was set.
            workRequestManager.kick(alsoNeedWork)
        }
    }

    /**
     * Utility method to extract strongly-typed call status info from the JSON array of calls that was
     * received as part of a CurrentCalls event.
     */
    private fun extractCurrentCallStatus(data: JSONObject): Array<CallStatus> {
        log.d("extractCurrentCallStatus")
        // Any JSONException, including an unknown state or type or a missing callID, discards the
        // whole array rather than the single bad call.
        return try {
            // Get the JSON array of calls from the data
            val jsonArray = data.optJSONArray("calls")
            if (jsonArray != null) {
                log.d("Calls array: $jsonArray")

                Array(jsonArray.length()) { i ->
                    log.d("process call $i")

                    // Get the entry for the call
                    val callStatus = jsonArray.getJSONObject(i)

                    // Get the call state
                    val callStateString = callStatus.getString("callState")
                    // Only these four strings are accepted; anything else goes to the catch below
                    // and yields no calls.
                    val callState = when (callStateString) {
                        "disconnected" -> { log.d("disconnected call"); CallStatus.CallState.DISCONNECTED }
                        "not-ringing" -> { log.d("not-ringing call"); CallStatus.CallState.NOT_RINGING }
                        "ringing" -> { log.d("ringing call"); CallStatus.CallState.RINGING }
                        "connected" -> { log.d("connected call"); CallStatus.CallState.CONNECTED }
                        else -> {
                            throw JSONException("Unknown call state: $callStateString")
                        }
                    }

                    // Get the call type
                    val callTypeString = callStatus.getString("callType")
                    val callType = when (callTypeString) {
                        "live-message-screening" -> { log.d("LMS call"); CallStatus.CallType.LIVE_MESSAGE_SCREENING }
                        "normal" -> { log.d("normal call"); CallStatus.CallType.NORMAL }
                        else -> {
                            throw JSONException("Unknown call type: $callTypeString")
                        }
                    }

                    // Get the call ID
                    val callId = callStatus.getString("callID")

                    // Get the remote ID parameters
                    val callerNumber = callStatus.optString(CALLER_NUMBER)
                    // optString returns an empty string, not null, when the field is missing.
                    val callerName = callStatus.optString(CALLER_NAME)

                    // Diversion is only looked up for ringing calls; every other state gets null.
                    val diversion = if (callState == CallStatus.CallState.RINGING) {
                        getDiversionInformation(callStatus)?.run {
                            // We have a diversion header, use this as the callerNameOrNo
                            if (isNotEmpty()) {
                                log.i("Extract diversion info from diversion header")
                                val nameOrNumber: NameOrNumber? = SIPURIParser(context, this)
                                        .nameOrNumber
                                nameOrNumber
                            } else {
                                null
                            }
                        }
                    } else {
                        null
                    }

                    // Everything is okay, so we can return this call status now.
                    CallStatus(callId, callType, callState, callerNumber, callerName, diversion)
                }.also {
                    // Sorts in place using CallStatus ordering, so the published order does not
                    // depend on the server's array order.
                    it.sort()
                }
            } else {
                // No array in the data - just have to assume there are no calls.
                emptyArray()
            }
        } catch (e: JSONException) {
            // If there was some sort of JSON parsing error, give up and return an empty array.
            log.w("JSON error when processing event $data: ${e.localizedMessage}")
            return emptyArray()
        }
    }

    /**
     * @inheritDoc
     */
    override fun getEventString(): String {
        // Throws NullPointerException if buildEventString has not run yet.
        return eventString!!
    }

    private fun buildEventString() {
        log.d("buildEventString")
        // The lock keeps the clear, the refill and the join onto eventString together, so a
        // half-built set is never joined.
        synchronized(events) {
            events.clear()

            addEvent(1, "SubscriberVMMessageCounts")
            addEvent(4, "Contacts")
            addEvent(8, "CurrentCalls")
            val cosOptions = workRequestManager.storedCosOptions
            // Either the BCM or the ICM subscription list is chosen, never both.
            addEvent(2, if (cosOptions.isBCMAllowed && !(cosOptions.isECMAllowed || cosOptions.isICMAllowed)) {
                // We're allowed BCM and neither ECM nor ICM, subscribe to BCM events
                mailboxSyncThread.bcmSubscriptionEvents
            } else {
                // Otherwise subscribe to ICM events
                mailboxSyncThread.icmSubscriptionEvents
            })

            // events is a HashSet, so the order of names is not fixed and duplicates collapse. An
            // empty set gives an empty string.
            eventString = implode(events)
        }
    }

    private fun addEvent(autoSync: Int, event: String) {
        if (mailboxSyncThread.isAutoSyncEnabled(autoSync)) {
            // Names whose auto-sync value is not enabled are left out of the poll.
            events.add(event)
        }
    }

    /**
     * Converts the Set to a String delimited by commas.
     */
    private fun implode(events: Set<String>): String {
        // Example: {"Contacts","CurrentCalls"} gives "Contacts,CurrentCalls" in set iteration
        // order. An empty set gives "".
        val output = StringBuilder()
        for (item in events) {
            if (output.isNotEmpty()) {
                output.append(",")
            }
            output.append(item)
        }
        return output.toString()
    }

    /**
     * @inheritDoc
     */
    override fun isThereWorkToDo(): Boolean {
        log.d("isThereWorkToDo")
        buildEventString()
        // An empty event string means nothing to subscribe to, so no poll is made.
        return eventString!!.isNotEmpty()
    }

    /**
     * @inheritDoc
     */
    override fun fetchNextWorkFlags(): Long {
        log.d("fetchNextWorkFlags")
        // 15 is the sum of the four values passed to addEvent. Returning flag keeps this item
        // scheduled, and 0 lets it stop.
        return if (mailboxSyncThread.isAutoSyncEnabled(15)) {
            log.d("more work to do")
            flag
        } else {
            // We are no longer autorunning COMET, so this should be the final time this
            // work item can be run.

            0
        }
    }

    private fun getDiversionInformation(callStatus: JSONObject): String? {
        // The !! throws if ppsData or its redirectionToDisplay is null.
        when (sipStore.ppsData?.redirectionToDisplay!!) {
            PPSData.RedirectionToDisplay.LATEST -> {
                log.d("Looking for the latest diversion info")
                // LATEST reads only Diversion_1.
                val diversionInfo = callStatus.optString("Diversion_1")
                if (diversionInfo.isNotEmpty()) {
                    return diversionInfo
                }
            }
            PPSData.RedirectionToDisplay.FIRST -> {
                log.d("Looking for the first (oldest) diversion info")
                // Try in reverse order
                for (i in 10 downTo 1) {
                    val diversionInfo = callStatus.optString("$DIVERSION_HEADER_PREFIX$i")
                    if (diversionInfo.isNotEmpty()) {
                        return diversionInfo
                    }
                }
            }
            PPSData.RedirectionToDisplay.NONE -> {
                log.d("Not looking for diversion info")
            }
        }
        // Reached for NONE or when no non-empty header was found.
        return null
    }

    companion object {
        private const val CALLS = "calls"
        private const val CALLER_NUMBER = "callerNumber"
        private const val CALLER_NAME = "callerName"
        private const val CALL_STATE = "callState"
        private const val CALL_TYPE = "callType"
        private const val CALL_ID = "callID"
        private const val DIVERSION_HEADER_PREFIX = "Diversion_"
    }
}
