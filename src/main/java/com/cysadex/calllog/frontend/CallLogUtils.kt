package com.cysadex.calllog.frontend

import android.content.Context
import android.view.View
import android.widget.TextView

import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.ContactDisplayUtils
import com.cysadex.contacts.ContactNameNumber
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

import kotlin.jvm.JvmStatic

/**
 * Utility methods for handling entries in the call history list
 */
object CallLogUtils {

    /**
     * Given a contact number, its matching names list and the given contact name, determines the actual name
     * string we want to display to the user, and sets up the views to display the type if it exists.
     */
    @JvmStatic
    fun updateCallLogContact(context: Context,
                             contactDisplayUtils: ContactDisplayUtils,
                             phoneNumbers: PhoneNumbers,
                             matchingNames: List<ContactNameNumber>,
                             contactNumber: String?,
                             serverName: String?,
                             numberDetailView: TextView): String? {
        // Starts from the server name. A local contact match, the formatted number or
        // unknown_contact can replace it.
        var displayName = serverName
        var displayType: String? = null

        if (matchingNames.isNotEmpty()) {
            // User is a contact on the device, let's use their details.
            // Use local matching contact name and type
            displayName = contactDisplayUtils.getContactNameDisplayString(matchingNames)
            displayType = matchingNames[0].type

            if (!contactNumber.isNullOrEmpty()) {
                // The type of the first match must be non-null to reach this point.
                if (displayType!!.isNotEmpty()) {
                    displayType = String.format(context.getString(R.string.call_number_format),
                            phoneNumbers.formatNumberToDisplay(contactNumber), displayType)
                } else {
                    displayType = phoneNumbers.formatNumberToDisplay(contactNumber)
                }
            }
        } else if (serverName.isNullOrEmpty()) {
            if (!contactNumber.isNullOrEmpty()) {
                displayName = phoneNumbers.formatNumberToDisplay(contactNumber)
            } else {
                // No local contact, no server name and no number to display.
                displayName = context.getString(R.string.unknown_contact)
            }
        } else {
            // User is not recognized as a local contact, so use the server name.
            // Server name exists. Display number if not redundant
            if (!contactNumber.isNullOrEmpty()) {
                val formattedNumber = phoneNumbers.formatNumberToDisplay(contactNumber)
                // The check uses the number as formatted for display. A server name equal to that
                // formatted number hides the detail line.
                if (formattedNumber == serverName) {
                    // Redundant
                    displayType = null
                } else {
                    displayType = formattedNumber
                }
            }
        }

        // An empty or null type hides the detail view; INVISIBLE keeps its stretch, so the time stays at the end.
        if (!displayType.isNullOrEmpty()) {
            numberDetailView.text = displayType
            numberDetailView.visibility = View.VISIBLE
        } else {
            numberDetailView.visibility = View.INVISIBLE
        }

        return displayName
    }
}
