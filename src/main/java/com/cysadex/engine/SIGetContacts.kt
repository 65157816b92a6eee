/*
 * Converts a server contacts data object into CPContact entries and hands them to the
 * ContactManager as one sync operation. The last update time is stored first, then each JSON entry
 * is converted, the count is saved in Constants, and the sync runs. An AccountException from
 * either the time store or the sync is logged and swallowed, so processing carries on.
 */
package com.cysadex.engine

import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.CPContact
import com.cysadex.contacts.CPContactSyncOperation
import com.cysadex.contacts.Contact
import com.cysadex.contacts.ContactManager
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SIGetContacts(parameters: SIParameters) : ServiceIndication("Contacts", parameters), KoinComponent {

    @Throws(JSONException::class)
    override fun processGetData(
        data: JSONObject,
        objectIdentity: JSONObject?,
        lastObject: Boolean
    ) {
        log.d("Extract contacts from JSON")

        /*
         *  Remember that we've received a contact update response from the web server. Update this
         *  time before extracting the contact details.
         */
        try {
            log.d("remember contacts update time")
            context.getMailboxManager()
                .findWorkRequestManager()
                .storeLastCpContactsUpdateTime()
        } catch (e: AccountException) {
            log.w("Failed store last contact update time $e")
        }

        val array = data.getJSONArray(SI_NAME_CONTACT)
        val count = array.length()
        val cp =
            arrayOfNulls<CPContact>(count)
        log.server("contacts received from server: $count")
        for (i in 0 until count) {
            val contact = array.getJSONObject(i)
            // Replaces each entry with JSONObject.NULL once it is read, so the array stops holding
            // contacts that have already been converted.
            array.put(i, JSONObject.NULL)
            log.v("get data: $contact")
            cp[i] = CPContact(contact, phoneNumbers)
        }
        // The count is recorded even when zero contacts arrive.
        Constants.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumberCpContacts", count)

        try {
            val operation = CPContactSyncOperation(
                context,
                cp as Array<Contact>, // Have to cast to get past Java vs Kotlin typing.
                mailboxId,
                mailboxNumber)
            contactManager.syncContacts(operation)
        } catch (e: AccountException) {
            log.e("Account exception attempting to sync contacts $e")
        }
    }

    /**
     * Both dependencies are resolved lazily through Koin on first use.
     */
    private val contactManager : ContactManager by inject()
    private val phoneNumbers : PhoneNumbers by inject()

    companion object {
        const val SI_NAME_CONTACT = "Contact"

        private val log = Logger(SIGetContacts::class.java)
    }
}
