/*
 * Builds immutable call-log rows from two sources: the app's call_list table through fromCursor,
 * and the Android system call log through fromNativeCursor. Both factories read the single row at
 * the cursor's current position, so the caller moves the cursor. Both resolve contact names and
 * presence for the dialed number through ContactNumberUtils and ChatLookupUtils taken from Koin.
 * The private constructor leaves these factories as the only way to create an entry.
 */
package com.cysadex.engine

import android.database.Cursor
import android.provider.CallLog

import com.cysadex.common.NativeCallLogUtils
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.contacts.ContactNameNumber
import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.im.JidPresence
import com.cysadex.im.LocalizedPresence

import java.util.HashMap

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * isServer is true only for call_list rows whose is_server column is 1. Entries built from the
 * system call log always carry isServer false and an empty serverName.
 */
data class CallListEntry private constructor(val number: String?,
                                             val contactNames: List<ContactNameNumber>,
                                             val serverName: String?,
                                             val type: Int,
                                             val date: Long,
                                             val presence: List<JidPresence>,
                                             val isServer: Boolean,
                                             val id: Int,
                                             val messageId: String?,
                                             val duration: Long?) {
    /**
     * The companion is a KoinComponent so get<>() can resolve the lookup utilities, which means
     * Koin must be started before either factory runs.
     */
    companion object : KoinComponent {
        fun fromCursor(cursor: Cursor,
                       presenceCache: HashMap<String, LocalizedPresence>
        ): CallListEntry {
            val number: String?
            val contactNames: List<ContactNameNumber>
            val presence: List<JidPresence>
            val serverName: String?
            val type: Int
            val date: Long
            val isServer: Boolean
            val id: Int
            val messageId: String?
            val duration: Long?

            number = cursor.getString(cursor.getColumnIndex("dn_dial"))
            contactNames = get<ContactNumberUtils>().namesFromNumber(number)
            // The caller passes one presenceCache for a whole load, so every row of that load
            // shares it.
            presence = get<ChatLookupUtils>().presenceFromNumber(number, presenceCache)
            serverName = cursor.getString(cursor.getColumnIndex("cp_name"))
            type = cursor.getInt(cursor.getColumnIndex("type"))
            date = cursor.getLong(cursor.getColumnIndex("datetime"))
            // Any stored value other than 1, including 0, maps to false.
            isServer = cursor.getInt(cursor.getColumnIndex("is_server")) == 1
            id = cursor.getInt(cursor.getColumnIndex("_id"))
            messageId = cursor.getString(cursor.getColumnIndex("cp_message_id"))
            // duration is declared nullable but is always set to a non-null Long on this path.
            duration = cursor.getLong(cursor.getColumnIndex("duration"))

            return CallListEntry(number, contactNames, serverName, type, date, presence, isServer, id, messageId, duration)
        }

        fun fromNativeCursor(cursor: Cursor, returnUnknownCallTypes: Boolean): CallListEntry? {
            // The system TYPE is converted by callTypeAndroidToMax. A result of -1 is what the
            // check below treats as an unknown type.
            val type = NativeCallLogUtils.callTypeAndroidToMax(cursor.getInt(
                    cursor.getColumnIndex(CallLog.Calls.TYPE)))

            // For example, a row converted to -1 yields null when returnUnknownCallTypes is false,
            // and an entry with type -1 when it is true.
            if (type != -1 || returnUnknownCallTypes) {
                val number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
                val contactNames: List<ContactNameNumber>
                contactNames = get<ContactNumberUtils>().namesFromNumber(number)
                // No presence cache is passed here, so system-log rows share no lookups.
                val presence = get<ChatLookupUtils>().presenceFromNumber(number, null)
                val date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))
                val id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID))
                // messageId is the same system _ID as id, turned into a string.
                val messageId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)).toString()
                val duration = NativeCallLogUtils.durationAndroidToMax(cursor.getLong(
                        cursor.getColumnIndex(CallLog.Calls.DURATION)))

                return CallListEntry(
                        number,
                        contactNames,
                        "",
                        type,
                        date,
                        presence,
                        false,
                        id,
                        messageId,
                        duration
                )
            }
            return null
        }
    }

    /**
     * contactNames, presence and messageId are left out of this text.
     */
    override fun toString(): String {
        return "<CallListEntry serverName:$serverName number:$number type:$type date:$date duration:$duration isServer:$isServer id:$id>"
    }
}
