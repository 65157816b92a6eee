/*
 * Reads do-not-disturb state from the SubscriberDoNotDisturb indication and then broadcasts it.
 * processGetData resets the flags and fills isSubscribed, isEnabled, isSCASubscribed and
 * allowPriorityCallers from nested fields. It then calls maybeSendCallManagerChangedAction and
 * sends a CallManagerStatusIntent for this mailbox with the DND or DEFAULT profile.
 */
package com.cysadex.engine

import android.content.Context
import com.cysadex.engine.notifications.CallManagerStatusIntent
import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Get DND settings from SubscriberDoNotDisturb
 */
class SISubscriberDoNotDisturb(parameters: SIParameters) :
        ServiceIndication("SubscriberDoNotDisturb", parameters) {

    var isEnabled = false
        private set
    var isSubscribed = false
        private set
    var isSCASubscribed = false
        private set
    var allowPriorityCallers = false
        private set

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        isSubscribed = false
        isEnabled = false
        allowPriorityCallers = false

        val subed = data.optJSONObject("Subscribed")

        if (subed != null) {
            isSubscribed = subed.optBoolean("Value")

            // Enabled and ServiceLevel are read only when subscribed; otherwise the three reset
            // flags stay false.
            if (isSubscribed) {
                isEnabled = data.optBoolean("Enabled")
                log.d("User is ${if (isEnabled) "" else "not "}using DND")
                val serviceLevels = data.optJSONObject("ServiceLevel")
                if (serviceLevels != null) {
                    isSCASubscribed = true
                    if (isEnabled) {
                        val level = serviceLevels.optString("Value")
                        // Priority callers are allowed only when DND is on and the level equals
                        // "Selective Call Acceptance". Any other level, including an empty Value,
                        // gives false.
                        allowPriorityCallers = SERVICE_LEVEL_SCA == level
                        log.d("Service level is $level")
                    }
                }
            }
        }
        maybeSendCallManagerChangedAction(lastObject)
        // Sent for every processed response, whatever lastObject is, with the profile chosen from
        // isEnabled.
        CallManagerStatusIntent.get().send(context as Context, mailboxId, mailboxNumber, if (isEnabled)
            CallManagerStatusIntent.CallManagerProfile.DND
        else
            CallManagerStatusIntent.CallManagerProfile.DEFAULT)
    }

    companion object {
        private val log = Logger(SISubscriberDoNotDisturb::class.java)
        private const val SERVICE_LEVEL_SCA = "Selective Call Acceptance"
    }
}
