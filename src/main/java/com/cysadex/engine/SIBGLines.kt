package com.cysadex.engine

import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.BGContact
import com.cysadex.contacts.BGContactSyncOperation
import com.cysadex.contacts.Contact
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Class to get the list of BG subscribers from the server
 */
class SIBGLines(parameters: SIParameters, private val siSession: SISession)
    : ServiceIndication("Msph_BusinessGroup_ChildrenList_Subscriber_AllFragments", parameters), KoinComponent {

    private val contactManager: ContactManager by inject()
    private val largeBGContactManager: LargeBGContactManager by inject()
    private val phoneNumbers: PhoneNumbers by inject()

    companion object {
        private val log = Logger(SIBGLines::class.java)
    }

    /**
     * Support depends only on whether the session is a BG line, not on anything reported by the
     * server.
     */
    override fun isSupportedByServer(): Boolean {
        // BG-lines are only used for BG support
        val isBg = siSession.isBgLine()
        log.d("Is supported? isBgLine: $isBg session: $siSession")
        return isBg
    }

    /** Parse the received data into contacts */
    override fun processGetData(data: JSONObject,
                                objectIdentity: JSONObject?,
                                lastObject: Boolean) {
        var i: Int
        var dataJson: JSONObject
        log.d("Extract BG contacts from JSON")

        // A failure to store the update time is logged and ignored, so the contact sync below
        // still runs.
        try {
            log.d("remember contacts update time")
            context.mailboxManager.findWorkRequestManager().storeLastBgContactsUpdateTime()
        } catch (e: AccountException) {
            log.w("Failed store last contact update time $e")
        }

        // A missing Subscriber array counts as empty, so an empty list is synced rather than the
        // old contacts being kept.
        val dataJsonArray = data.optJSONArray("Subscriber") ?: JSONArray()

        // If over 10k lines are supported, the BG contacts are passed to the large BG contact
        // manager. Otherwise they are synced into the contacts database as individual contacts.
        if (!context.accountManagementInterface.supportOver10kLines()) {
            // Clear the large BG contact list.
            largeBGContactManager.syncMaxBGContacts(context, JSONArray())

            // Sized to the server list. The loop fills every slot, so no null entry reaches the
            // sync operation.
            val bgContacts = arrayOfNulls<Contact>(dataJsonArray.length())

            log.server("BG subscribers received from server: ${bgContacts.size}")
            // For each entry, create a bgContact
            i = 0
            while (i < bgContacts.size) {
                // Throws JSONException if an entry is not an object. This aborts the sync after
                // the large list has already been cleared.
                dataJson = dataJsonArray.getJSONObject(i)
                log.v("get data: $dataJson")
                bgContacts[i] = BGContact(dataJson, phoneNumbers)
                i++
            }
            // Write the values to the DB and sync the contacts list.
            val contactSyncOp = BGContactSyncOperation(context, bgContacts, mailboxNumber)
            contactManager.syncContacts(contactSyncOp)

        } else {
            // Over 10k lines are supported. The BG contact list in the contacts db is still
            // updated, with zero items.
            val contactSyncOp = BGContactSyncOperation(context, emptyArray()
                    , mailboxNumber)
            // Whichever store is in use, the other is synced empty, so BG contacts are never held
            // in both at once.
            contactManager.syncContacts(contactSyncOp)

            // Sync the large BG contacts with the actual list of contacts.
            largeBGContactManager.syncMaxBGContacts(context, dataJsonArray)
        }
    }
}
