/*
 * Builds the JSON body that POSTs one changed contact to the server. getInnerPostData creates a
 * fresh builder in sb, then appendField and appendAddress each add a "key":value pair followed by
 * a comma. The comma after the last field is removed before the closing brackets. Phone fields are
 * first passed through the injected PhoneNumbers formatter. The helpers use sb, so they work only
 * after getInnerPostData has created it.
 */
package com.cysadex.engine

import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.CPContact
import com.cysadex.contacts.CPContactAddress
import com.cysadex.log.Logger
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Sender class to POST a changed contact to the server.
 */
class SISendChangedContact(private val contact: CPContact) : SISendContacts(), KoinComponent {

    /**
     * Wraps the single contact in a new one-element list for the base class.
     */
    override fun getContacts(): ArrayList<CPContact> {
        val result = ArrayList<CPContact>()
        result.add(contact)
        return result
    }

    /**
     * Shared by appendField and appendAddress; it stays null until getInnerPostData assigns it.
     */
    private var sb: StringBuilder? = null

    @Throws(VVMException::class)
    override fun getInnerPostData(): String? {
        log.d("getInnerPostData")

        // A new builder on each call keeps repeated calls from adding to earlier output.
        sb = StringBuilder()
        sb!!.append("{\"").append("Contact").append("\":[{")
        appendField("UID", contact.uid)
        appendField("GivenName", contact.givenName)
        appendField("FamilyName", contact.familyName)
        appendField("Nickname", contact.nickname)
        val phoneNumbers = inject<PhoneNumbers>().value
        appendField("OtherPhone", phoneNumbers.formatNumberToSendToCommPortal(contact.otherPhone))
        appendField("HomePhone", phoneNumbers.formatNumberToSendToCommPortal(contact.homePhone))
        appendField("CellPhone", phoneNumbers.formatNumberToSendToCommPortal(contact.cellPhone))
        appendField("WorkPhone", phoneNumbers.formatNumberToSendToCommPortal(contact.workPhone))
        appendField("Fax", phoneNumbers.formatNumberToSendToCommPortal(contact.fax))
        appendField("PreferredPhone", contact.preferredPhone)
        appendField("Email1", contact.email1)
        appendField("Email2", contact.email2)
        appendField("PreferredEmail", contact.preferredEmail)
        appendField("Organization", contact.organization)
        appendField("JobTitle", contact.jobTitle)
        appendAddress("HomeAddress", contact.homeAddress)
        appendAddress("WorkAddress", contact.workAddress)
        appendField("SMS", contact.sms)
        // Each helper leaves a trailing comma, so ..."SMS":"x", becomes ..."SMS":"x"}]}.
        sb!!.deleteCharAt(sb!!.length - 1).append("}]}")

        log.server("POSTing contact: ", contact.toFullString())
        return sb!!.toString()
    }

    /**
     * Writes a nested object; a null address or a null part gives empty strings, so all five keys
     * are always written.
     */
    private fun appendAddress(field: String, address: CPContactAddress?) {
        log.d("appendAddress")
        sb!!.append("\"").append(field).append("\":{")
        appendField("Street", if (address?.street != null) address.street else "")
        appendField("PostalCode", if (address?.postalCode != null) address.postalCode else "")
        appendField("Region", if (address?.region != null) address.region else "")
        appendField("Locality", if (address?.locality != null) address.locality else "")
        appendField("Country", if (address?.country != null) address.country else "")
        // Removes the comma after Country and closes the object, then adds the comma that the
        // enclosing object expects after every field.
        sb!!.deleteCharAt(sb!!.length - 1).append("},")
    }

    private fun appendField(str: String, fieldDetails: String?) {
        // JSONObject.quote adds the surrounding quotes and escapes the value; null becomes "".
        sb!!.append("\"").append(str).append("\":").append(JSONObject.quote(if (fieldDetails != null) fieldDetails else "")).append(",")
    }

    companion object {
        private val log = Logger(SISendChangedContact::class.java)
    }
}
