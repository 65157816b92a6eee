package com.cysadex.engine

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract.RawContacts

import com.cysadex.common.Constants
import com.cysadex.common.ManagedCursor
import com.cysadex.contacts.ContactsCache
import com.cysadex.contacts.ContactsInterface
import com.cysadex.contacts.frontend.ContactsHelper
import com.cysadex.contacts.frontend.ContactsListData
import com.cysadex.log.Logger

/*
 * Provides contacts functions to the engine.
 * See the interface definition for details on the functions.
 */
class ContactsInterfaceImpl(context: EngineContext) : ContactsInterface
{
    private val contentResolver: ContentResolver = context.contentResolver
    private val contactsHelper: ContactsHelper = ContactsHelper(context)
    private val contactsCache: ContactsCache = ContactsCache(context)

    /*
     * Get an array of all contacts matching the specified parameters.
     *
     * @param onlyShowContactsWithNumbers If true, any contacts without phone numbers should be
     *                                    omitted.
     * @param onlyWithChatAddresses If true, any contacts without chat addresses should be omitted.
     * @param onlyWithChatablePresence If true, any contacts not chatable should be omitted.
     * @param onlyWithMeetablePresence If true, any contacts not meetable should be omitted.
     * @param withGroupContacts Denotes whether to return group contacts.
     * @param withLargeBGContacts If true, business group contacts will be returned, as well as
     *                            the local phone contacts.
     * @param markMergedContacts If true, contacts available to two account types will be marked.
     * @param searchString Used when searching contacts.
     * @return An array list of all matching contacts.
     */
    override fun getAllContactsArray(onlyShowContactsWithNumbers: Boolean,
                                     onlyWithChatAddresses: Boolean,
                                     onlyWithChatablePresence: Boolean,
                                     onlyWithMeetablePresence: Boolean,
                                     withGroupContacts: Boolean,
                                     withLargeBGContacts: Boolean,
                                     markMergedContacts: Boolean,
                                     searchString: String?): ArrayList<ContactsListData>
    {
        // Pure delegation, so all filtering happens in the cache.
        return contactsCache.getAllContactsArray(onlyShowContactsWithNumbers,
                                                 onlyWithChatAddresses,
                                                 onlyWithChatablePresence,
                                                 onlyWithMeetablePresence,
                                                 withGroupContacts,
                                                 withLargeBGContacts,
                                                 markMergedContacts,
                                                 searchString)
    }

    /*
     * Get the contacts helper.
     * :rtype: ContactsHelper
     */
    override fun getHelper(): ContactsHelper
    {
        return contactsHelper
    }

    /*
     * Get a cursor for the dirty, not yet synced raw contacts of the given account.
     */
    override fun getAllDirtyAccountContacts(accountNumber: String): Cursor?
    {
        log.d("getAllDirtyAccountContacts")

        val projection = arrayOf(RawContacts.DELETED, RawContacts.SOURCE_ID, RawContacts._ID)

        // Matches raw contacts that are dirty, belong to this account name and type, and have no
        // SYNC1 value.
        val where = "${RawContacts.DIRTY} = ? AND " +
                    "${RawContacts.ACCOUNT_NAME} = ? AND " +
                    "${RawContacts.ACCOUNT_TYPE} = ? AND " +
                    "${RawContacts.SYNC1} is NULL"

        // The order must match the placeholders: DIRTY, account name, then account type. Passing
        // the account number as an argument means it needs no escaping.
        val params = arrayOf("1", accountNumber, Constants.ACCOUNT_TYPE)

        // The cursor is not closed here. It is returned open for the caller to close.
        val cur = ManagedCursor.query(contentResolver,
                                      RawContacts.CONTENT_URI,
                                      projection,
                                      where,
                                      params,
                                      null)
        // The query may yield null. In that case 0 is logged and null is returned.
        val count = cur?.count ?: 0
        log.i("Found $count dirty contacts")
        return cur
    }

    companion object
    {
        private val log = Logger(ContactsInterfaceImpl::class.java)
    }
}
