/*
 * Builds the find-me-follow-me update body. setBCMData stores the chosen action and derives
 * enabled from it, and getInnerPostData turns both into JSON with a service level.
 */
package com.cysadex.engine

import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.log.Logger

class SISendSubscriberFMFM : ServiceIndicationToSend(DatatypesToSend.FMFM) {

    private var action: BCMFragment.BCMRadioButton? = null
    private var enabled = false

    override fun getInnerPostData(): String {
        // RING_TOGETHER maps to Basic (SimRing); RING_ORDER and every other action map to
        // Enhanced.
        val serviceLevelString = if (action == BCMFragment.BCMRadioButton.RING_TOGETHER) {
            "Basic (SimRing)"
        } else {
            "Enhanced"
        }
        // ServiceLevel is sent only when enabled, so a disable posts just {"Enabled":false}.
        val serviceLevel =
            if (enabled) "\"ServiceLevel\":{\"UseDefault\":false,\"Value\":\"$serviceLevelString\"}," else ""

        log.d("Service level " + serviceLevel)

        return "{$serviceLevel\"Enabled\":$enabled}"
    }

    fun setBCMData(data: ChangeBCMData): Boolean {
        action = data.action

        // Make sure enabled is valid using this new data.
        enabled = ((action == BCMFragment.BCMRadioButton.RING_ORDER) ||
                (action == BCMFragment.BCMRadioButton.RING_TOGETHER))

        // Returns false for DEFAULT and DND, and true for any other action, including null.
        return ((action != BCMFragment.BCMRadioButton.DEFAULT) &&
                (action != BCMFragment.BCMRadioButton.DND))
    }

    companion object {
        private val log = Logger(SISendSubscriberFMFM::class.java)
    }
}
