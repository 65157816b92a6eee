/*
 * Turns an optional diversion into an IncomingCall for display. A signalled name is used as is,
 * and a number is shown as a contact name when one is found, otherwise as a formatted number. Each
 * non-null diversion raises one analytics event naming which case applied.
 */
package com.cysadex.call

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.NameOrNumber
import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.ContactNumberUtils

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class IncomingCallRepository : KoinComponent {
    private val contactNumberUtils: ContactNumberUtils by inject()
    private val phoneNumbers: PhoneNumbers by inject()

    protected fun transformDiversionToIncomingCall(diversion: NameOrNumber?): IncomingCall {
        // A null diversion gives a null display value and no analytics event.
        val diversionToDisplay = diversion?.let {
            val result = when (it) {
                is NameOrNumber.Number -> getContactNameForNumber(it.number)
                is NameOrNumber.Name -> Pair(it.name, DiversionName.SIGNALLED)
            }
            raiseAnalyticForIncomingCall(result.second)
            result.first
        }
        return IncomingCall(diversion = diversionToDisplay)
    }

    /**
     * These names are logged by toString as the analytics parameter value, so renaming a constant
     * changes the reported data.
     */
    private enum class DiversionName {
        SIGNALLED,
        CONTACT_MATCH,
        NO_MATCH
    }

    private fun getContactNameForNumber(number: String): Pair<String, DiversionName> {
        val possibleName = contactNumberUtils.formatNumberAsPossibleNameOrNull(number)

        return if (possibleName != null) {
            Pair(possibleName, DiversionName.CONTACT_MATCH)
        } else {
            // This throws if the formatter returns null for this number.
            val formattedNumber = phoneNumbers.formatNumberToDisplay(number)!!
            Pair(formattedNumber, DiversionName.NO_MATCH)
        }
    }

    private fun raiseAnalyticForIncomingCall(diversionName: DiversionName) {
        AnalyticsAgent.logEvent("Incoming Diverted Call", "Diversion Name", diversionName.toString())
    }
}
