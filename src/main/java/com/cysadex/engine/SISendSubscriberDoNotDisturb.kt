/*
 * Builds the do-not-disturb update body from BCM data. setBCMData must run first to set the
 * enabled flag and the priority-caller choice, and getInnerPostData then renders both as JSON.
 */
package com.cysadex.engine

import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.log.Logger

class SISendSubscriberDoNotDisturb : ServiceIndicationToSend(DatatypesToSend.DND) {

    private var allowPriorityCallers: Boolean? = null
    private var enabled = false

    override fun getInnerPostData(): String {
        // A null allowPriorityCallers leaves out ServiceLevel entirely; true gives Selective Call
        // Acceptance and false gives Do Not Disturb.
        val serviceLevel = allowPriorityCallers?.let {
            val value = if (it) "Selective Call Acceptance" else "Do Not Disturb"
            "\"ServiceLevel\":{\"UseDefault\":false,\"Value\":\"$value\"},"
        } ?: ""
        log.d("Service level " + serviceLevel)

        return "{$serviceLevel\"Enabled\":$enabled}"
    }

    fun setBCMData(data: ChangeBCMData): Boolean {
        // Accepted when the action is DEFAULT or DND, or a priority-caller choice is present;
        // otherwise the fields stay unchanged and false is returned.
        val success = (data.action == BCMFragment.BCMRadioButton.DEFAULT) ||
                (data.action == BCMFragment.BCMRadioButton.DND) ||
                (data.allowPriorityCallers != null)

        if (success) {
            // Make sure that our fields are consistent
            enabled = ((data.action == BCMFragment.BCMRadioButton.DND) ||
                    (data.allowPriorityCallers != null))
            // For example, DEFAULT with no priority choice stores enabled false and a null choice.
            allowPriorityCallers = data.allowPriorityCallers
        }

        return success
    }


    companion object {
        private val log = Logger(SISendSubscriberDoNotDisturb::class.java)
    }
}
