/*
 * Builds immutable roster rows for IM lists from a group-chat participant cursor, a roster cursor
 * or a phone number. Each cursor factory reads columns by the index constants of ParticipantQuery
 * or RosterQuery, so the cursor must have been queried with the matching PROJECTION and be
 * positioned on a row. Contacts are resolved through lookup helpers fetched from Koin, and a
 * matched contact's name and id replace the stored ones. Presence comes from
 * LocalizedPresence.derivePresence, or from a chat lookup by contact id for phone numbers.
 */
package com.cysadex.im

import android.content.Context
import android.database.Cursor

import com.cysadex.common.PhoneNumbers
import com.cysadex.contacts.ChatAddressUtils
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.contacts.ContactDisplayUtils
import com.cysadex.contacts.ContactName
import com.cysadex.contacts.ContactNameNumber
import com.cysadex.contacts.ContactNumberUtils

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class JidRosterEntry private constructor(
    override val displayName: String?,
    override val jid: String?,
    override val contactId: Long?,
    @JvmField val presence: LocalizedPresence?,
    @JvmField val isABuddy: Boolean,
    @JvmField val multipleContacts: Boolean
) : ContactDisplayResult {
    /**
     * An id of 0 reports false just as null does.
     */
    override val isContact: Boolean
        get() {
            return contactId != null && contactId != 0L
        }

    /**
     * Each index must match its column's position in PROJECTION; COL_INDEX_REMOTE_JID is 3, which
     * reads the "user" column.
     */
    object ParticipantQuery {
        @JvmField
        val PROJECTION = arrayOf(
            "_id",
            "group_chat_id",
            "remote_bare_jid_id",
            "user",
            "name",
            "presence_type",
            "presence_mode",
            "presence_status"
        )

        const val COL_INDEX_ID = 0
        const val COL_INDEX_GROUP_CHAT_ID = 1
        const val COL_INDEX_REMOTE_BARE_JID_ID = 2
        const val COL_INDEX_REMOTE_JID = 3
        const val COL_INDEX_DISPLAY_NAME = 4
        const val COL_INDEX_PRESENCE_TYPE = 5
        const val COL_INDEX_PRESENCE_MODE = 6
        const val COL_INDEX_PRESENCE_STATUS = 7
    }

    /**
     * Indexes follow this PROJECTION's order, so COL_INDEX_REMOTE_JID is 7 here, not 3 as in
     * ParticipantQuery.
     */
    object RosterQuery {
        @JvmField
        val PROJECTION = arrayOf(
            "_id",
            "name",
            "presence_mode",
            "presence_status",
            "presence_type",
            "status",
            "type",
            "user",
            "entry_type"
        )

        const val COL_INDEX_ID = 0
        const val COL_INDEX_NAME = 1
        const val COL_INDEX_PRESENCE_MODE = 2
        const val COL_INDEX_PRESENCE_STATUS = 3
        const val COL_INDEX_PRESENCE_TYPE = 4
        const val COL_INDEX_STATUS = 5
        const val COL_INDEX_TYPE = 6
        const val COL_INDEX_REMOTE_JID = 7
        const val COL_INDEX_ENTRY_TYPE = 8
    }

    companion object : KoinComponent {
        /**
         * The JID is read from remote_bare_jid_id, and a non-null user column sets isABuddy. Entry
         * type 0 is passed to derivePresence, and multipleContacts is always false.
         */
        @JvmStatic
        fun fromParticipantEntry(context: Context, cursor: Cursor): JidRosterEntry {
            val jid = cursor.getString(
                ParticipantQuery.COL_INDEX_REMOTE_BARE_JID_ID
            )
            val subRequest = cursor.getString(ParticipantQuery.COL_INDEX_REMOTE_JID) != null
            var result = cursor.getString(
                ParticipantQuery.COL_INDEX_DISPLAY_NAME
            )
            // A null or empty stored name falls back to the JID, which is used only when no
            // contact matches.
            if (result.isNullOrEmpty()) {
                result = jid
            }
            val match: ContactName? =
                get<ChatAddressUtils>().nameFromChatAddress(jid)
            val presence = LocalizedPresence.derivePresence(
                context,
                cursor.getInt(ParticipantQuery.COL_INDEX_PRESENCE_TYPE),
                cursor.getInt(ParticipantQuery.COL_INDEX_PRESENCE_MODE),
                cursor.getString(ParticipantQuery.COL_INDEX_PRESENCE_STATUS),
                0
            )
            return if (match != null) {
                JidRosterEntry(match.name, jid, match.contactId, presence, subRequest, false)
            } else {
                JidRosterEntry(result, jid, null, presence, subRequest, false)
            }
        }

        /**
         * Chooses by match count. One contact gives its name, id and chat presence, with isABuddy
         * true only when a presence is found. Two or more set multipleContacts and show the
         * formatted number with no id. None shows the formatted number.
         */
        @JvmStatic
        fun fromNumber(number: String?, jid: String?, phoneNumbers: PhoneNumbers): JidRosterEntry {
            var result: String? = number
            var multipleContacts = false
            val contactsFound: List<ContactNameNumber> = get<ContactNumberUtils>().namesFromNumber(number)
            val contactId: Long?
            val presence: LocalizedPresence?
            val aBuddy: Boolean
            if (contactsFound.size == 1) {
                contactId = contactsFound[0].contactId
                presence = get<ChatLookupUtils>().presenceFromContactId(contactId!!)
                aBuddy = presence != null
                result = contactsFound[0].name
            } else if (contactsFound.size > 1) {
                multipleContacts = true
                contactId = null
                presence = null
                aBuddy = false
                result = phoneNumbers.formatNumberToDisplay(number)
            } else {
                contactId = null
                presence = null
                aBuddy = false
                // With no match and a null or empty number, the display name is left as that null
                // or empty value.
                if (!number.isNullOrEmpty()) {
                    result = phoneNumbers.formatNumberToDisplay(number)
                }
            }
            return JidRosterEntry(result, jid, contactId, presence, aBuddy, multipleContacts)
        }

        /**
         * Every roster row is marked a buddy, and entry_type feeds derivePresence.
         */
        @JvmStatic
        fun fromRosterEntry(context: Context, cursor: Cursor): JidRosterEntry {
            val jid = cursor.getString(
                RosterQuery.COL_INDEX_REMOTE_JID
            )
            val contactsFound: List<ContactName> =
                get<ChatAddressUtils>().namesFromChatAddress(jid)
            val presence = LocalizedPresence.derivePresence(
                context,
                cursor.getInt(RosterQuery.COL_INDEX_PRESENCE_TYPE),
                cursor.getInt(RosterQuery.COL_INDEX_PRESENCE_MODE),
                cursor.getString(RosterQuery.COL_INDEX_PRESENCE_STATUS),
                cursor.getInt(RosterQuery.COL_INDEX_ENTRY_TYPE)
            )
            val result: JidRosterEntry
            // Several matches are joined into one display string by getContactNameDisplayString,
            // but contactId comes from the first match only. With no match, the roster name column
            // is used and contactId stays null.
            result = if (contactsFound.isNotEmpty()) {
                val displayName =
                    get<ContactDisplayUtils>().getContactNameDisplayString(contactsFound)
                JidRosterEntry(displayName, jid, contactsFound[0].contactId, presence, true, false)
            } else {
                JidRosterEntry(cursor.getString(RosterQuery.COL_INDEX_NAME), jid, null, presence, true, false)
            }
            return result
        }
    }
}
