/*
 * Logs the IM content provider's tables and views, row by row, for diagnosis. dumpDatabase queries
 * each URI in a fixed order through getCursor, which first logs the table label and its row count.
 * It then reads each row's columns by name through getInt, getLong and getString and writes one
 * log line per row. Many identifiers, names and message bodies go through LogHasher.logHasher
 * before they reach the log. The uri and cursor variables are shared by all sections, so each
 * section closes its cursor before the next query overwrites the variable.
 */
package com.cysadex.im

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.cysadex.common.ManagedCursor
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Handy utilities for fishing out the latest details the IM DB.
 */
object IMDBUtils {
    /**
     * One logger tagged with this object's class, shared by the dump and by getCursor's count
     * lines.
     */
    private val log = Logger(IMDBUtils::class.java)

    /**
     * Walks the IM DB tables and views, dumping out the contents of various fields of
     * said content (depending on the table).  Yes, it is quite verbose.  :)
     * @param context The Android Application's context.
     */
    @Suppress("LongMethod")
    fun dumpDatabase(context: Context) {
        log.i("********************** BEGIN DATABASE **********************")
        // Built on each call, so no formatter is shared between threads. Date columns hold epoch
        // milliseconds; format() takes the boxed Long as a Number and renders it in the default
        // time zone to the second, for example 2024-01-05 13:07:42. Locale.ENGLISH keeps the
        // digits ASCII.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        // ItemTable
        var uri = IMProvider.CONTACT_HISTORY_CONTENT_URI
        // getCursor may return null, because it guards count with ?.; in that case the while
        // condition fails at once and the section logs only its count line of 0.
        var cursor = getCursor(context, uri, "ItemTable")
        // A fresh cursor sits before the first row, so moveToNext visits every row exactly once
        // and ends the loop on the last one; an empty table gives zero iterations.
        while (cursor != null && cursor.moveToNext()) {
            // Each getter looks the column up by name for every row, so the order of the
            // provider's columns does not matter.
            val id = getLong(cursor, "_id")
            // The JID, conversation id, text, native URI and nick of each item are hashed before
            // logging, so their raw values never appear in this line.
            val rJid = LogHasher.logHasher(getString(cursor, "remote_jid"))
            val convId = LogHasher.logHasher(getString(cursor, "conversation_id"))
            val itemType = getInt(cursor, "type")
            val dir = getInt(cursor, "dir")
            val date = getLong(cursor, "date")
            val msgId = getString(cursor, "remote_id")
            val acked = getInt(cursor, "acked")
            val edited = getInt(cursor, "edited")
            val ds = getInt(cursor, "delivery_state")
            val deleted = getInt(cursor, "deleted")
            val text = LogHasher.logHasher(getString(cursor, "text"))
            val reportState = getInt(cursor, "delivery_report")
            val nativeJID = LogHasher.logHasher(getString(cursor, "native_uri"))
            val nick = LogHasher.logHasher(getString(cursor, "nick"))
            // Each field is labelled with a short tag such as ed for edited or ds for
            // delivery_state, and a null string column concatenates as the text null.
            log.i(
                "    ID=" +
                        id +
                        " rJid=" +
                        rJid +
                        " convId=" +
                        convId +
                        " type=" +
                        itemType +
                        " dir=" +
                        dir +
                        " msgId=" +
                        msgId +
                        " acked=" +
                        acked +
                        " ed=" +
                        edited +
                        " ds=" +
                        ds +
                        " date=" +
                        dateFormat.format(date) +
                        " deleted=" +
                        deleted +
                        " text=" +
                        text +
                        " reportState=" +
                        reportState +
                        " native=" +
                        nativeJID +
                        " nick=" +
                        nick
            )
        }
        // Must run before cursor is reassigned below; after the reassignment nothing refers to
        // this cursor any more.
        CloseableUtils.safeClose(cursor)

        // ItemMapTable
        uri = IMProvider.MESSAGE_MAP_CONTENT_URI
        // The same query, loop and close pattern repeats for every following section, and only the
        // URI, label and columns change.
        cursor = getCursor(context, uri, "ItemMapTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val xmppId =
                getString(
                    cursor,
                    "xmpp_id"
                )
            val smppId =
                getString(
                    cursor,
                    "smpp_id"
                )
            val rJid =
                LogHasher.logHasher(getString(
                    cursor,
                    "remote_jid"
                ))
            log.i(
                "    ID=" +
                        id +
                        " xmppId=" +
                        xmppId +
                        " smppId=" +
                        smppId +
                        " rJid=" +
                        rJid
            )
        }
        CloseableUtils.safeClose(cursor)

        // ItemFragmentTable
        uri = IMProvider.MESSAGE_FRAGMENT_CONTENT_URI
        // Message fragments: each row's multipart id and part column are logged as strings next to
        // the owning item id.
        cursor = getCursor(context, uri, "ItemFragmentTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val multipartId =
                getString(
                    cursor,
                    "multipart_id"
                )
            val partCount =
                getString(
                    cursor,
                    "part"
                )
            val itemId =
                getString(
                    cursor,
                    "item_id"
                )
            val remoteJID =
                LogHasher.logHasher(getString(
                    cursor,
                    "remote_jid"
                ))
            val timestamp = getString(cursor, "timestamp")
            // The fragment body is hashed in the same way as the item text in ItemTable.
            val fragBody = LogHasher.logHasher(getString(cursor, "body"))
            log.i(
                "    ID=" +
                        id +
                        " mpId=" +
                        multipartId +
                        " pNum=" +
                        partCount +
                        " itemId=" +
                        itemId +
                        " rJid=" +
                        remoteJID +
                        " timestamp=" +
                        timestamp +
                        " body=" +
                        fragBody
            )
        }
        CloseableUtils.safeClose(cursor)

        // ConversationListView
        uri = IMProvider.CHAT_LIST_CONTENT_URI
        // The conversation list view logs only its id, the hashed conversation id and the type.
        cursor = getCursor(context, uri, "ConversationListView")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val convId =
                LogHasher.logHasher(getString(cursor, "conversation_id"))
            val itemType = getInt(cursor, "type")
            log.i("    ID=" + id + " convId=" + convId + " type=" + itemType)
        }
        CloseableUtils.safeClose(cursor)

        // Roster
        uri = IMProvider.ROSTER_CONTENT_URI
        cursor = getCursor(context, uri, "Roster")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val rName = LogHasher.logHasher(getString(cursor, "name"))
            // Despite its name, state holds the hashed user column of the roster row.
            val state = LogHasher.logHasher(getString(cursor, "user"))
            val rsType = getInt(cursor, "type")
            val rsStatus = getInt(cursor, "status")
            val presenceType = getInt(cursor, "presence_type")
            val presenceMode = getInt(cursor, "presence_mode")
            val presenceStatus =
                getInt(cursor, "presence_status")
            // Read directly as a ByteArray instead of through a helper. Concatenation prints the
            // array's object string, not its bytes, and a null blob prints as null.
            val avatarHash = cursor.getBlob(cursor.getColumnIndex("avatar_hash"))
            val entryType = getInt(cursor, "entry_type")
            log.i(
                "    ID=" +
                        id +
                        " name=" +
                        rName +
                        " user=" +
                        state +
                        " type=" +
                        rsType +
                        " status=" +
                        rsStatus +
                        " ptype=" +
                        presenceType +
                        " pmode=" +
                        presenceMode +
                        " pstatus=" +
                        presenceStatus +
                        " entryType=" +
                        entryType +
                        " avatarHash=" +
                        avatarHash
            )
        }
        CloseableUtils.safeClose(cursor)

        // GroupChatTable
        uri = IMProvider.GROUP_CHAT_LIST_CONTENT_URI
        // Group chat ids and subject ids are read as plain strings here and are not passed through
        // the hasher.
        cursor = getCursor(context, uri, "GroupChatTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val gJId =
                getString(cursor, "group_chat_id")
            val subjectId =
                getString(cursor, "subject_id")
            val notifications =
                getInt(cursor, "notifications_id")
            val status = getInt(cursor, "status")
            log.i(
                "    ID=" +
                        id +
                        " gJId=" +
                        gJId +
                        " notifs=" +
                        notifications +
                        " status=" +
                        status +
                        " subject=" +
                        subjectId
            )
        }
        CloseableUtils.safeClose(cursor)

        // GroupItemTable
        uri = IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI
        cursor = getCursor(context, uri, "GroupItemTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val gJId =
                getString(cursor, "group_chat_id")
            val type =
                getInt(cursor, "type_id")
            val acked =
                getInt(cursor, "acked")
            val msgId =
                getString(cursor, "msg_id")
            // Formatted with the same shared pattern as ItemTable dates.
            val date = getLong(cursor, "date")
            // The participant JID and the object JID are hashed, while the group chat id and the
            // message id stay as read.
            val partJid =
                LogHasher.logHasher(getString(cursor, "participant_jid_id"))
            val subject =
                getString(cursor, "subject")
            val objectJid =
                LogHasher.logHasher(getString(cursor, "object_jid"))
            log.i(
                "    ID=" +
                        id +
                        " gJId=" +
                        gJId +
                        " type=" +
                        type +
                        " acked=" +
                        acked +
                        " msgId=" +
                        msgId +
                        ", date=" +
                        dateFormat.format(date) +
                        " partJid=" +
                        partJid +
                        " subject=" +
                        subject +
                        " objectJid=" +
                        objectJid
            )
        }
        CloseableUtils.safeClose(cursor)

        // ParticipantsTable
        uri = IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI
        cursor = getCursor(context, uri, "ParticipantsTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val gJId =
                getString(
                    cursor,
                    "group_chat_id"
                )
            // In this table remote_bare_jid_id is the participant's identity and is hashed before
            // logging.
            val rJid =
                LogHasher.logHasher(getString(
                    cursor,
                    "remote_bare_jid_id"
                ))
            val status =
                getInt(cursor, "status_id")
            log.i(
                "    ID=" +
                        id +
                        " gJId=" +
                        gJId +
                        " rJid=" +
                        rJid +
                        " status=" +
                        status
            )
        }
        CloseableUtils.safeClose(cursor)

        // ParticipantsView
        uri = IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI
        // The view adds the user JID and the display name to the participant data, and all three
        // identity fields are hashed.
        cursor = getCursor(context, uri, "ParticipantsView")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val gJId =
                getString(cursor, "group_chat_id")
            val rJid =
                LogHasher.logHasher(getString(cursor, "user"))
            val rBareJid =
                LogHasher.logHasher(getString(cursor, "remote_bare_jid_id"))
            val dispName = LogHasher.logHasher(getString(cursor, "name"))
            log.i(
                "    ID=" +
                        id +
                        " gJId=" +
                        gJId +
                        " rJid=" +
                        rJid +
                        " rBareJid=" +
                        rBareJid +
                        " dispName=" +
                        dispName
            )
        }
        CloseableUtils.safeClose(cursor)

        // UnackedItemCountView
        uri = IMProvider.UNACKED_ITEM_COUNT_VIEW_URI
        // One row per conversation, giving its hashed id and the value of the count column.
        cursor = getCursor(context, uri, "UnackedItemCountView")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val convId =
                LogHasher.logHasher(getString(cursor, "conversation_id"))
            val count = getInt(cursor, "count")
            log.i("    ID=" + id + " convId=" + convId + " count=" + count)
        }
        CloseableUtils.safeClose(cursor)

        // LatestItemView
        uri = IMProvider.LATEST_ITEM_VIEW_URI
        cursor = getCursor(context, uri, "LatestItemView")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val convId =
                LogHasher.logHasher(getString(cursor, "conversation_id"))
            val type = getInt(cursor, "type")
            log.i("    ID=" + id + " convId=" + convId + " type=" + type)
        }
        CloseableUtils.safeClose(cursor)

        // AttachmentTable
        uri = IMProvider.ATTACHMENT_CONTENT_URI
        // Attachment rows link to an item through item_id or to a draft through draft_id; the file
        // name, MIME type, status, size and _data are logged as read.
        cursor = getCursor(context, uri, "AttachmentTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val itemId = getLong(cursor, "item_id")
            val draftId = getString(cursor, "draft_id")
            val filename =
                getString(cursor, "external_filename")
            val mimeType = getString(cursor, "mime_type")
            val status = getInt(cursor, "file_status")
            val size = getLong(cursor, "file_size")
            val data = getString(cursor, "_data")
            log.i(
                "    ID=" +
                        id +
                        " itemid=" +
                        itemId +
                        " draftid=" +
                        draftId +
                        " filename=" +
                        filename +
                        " mime=" +
                        mimeType +
                        " status=" +
                        status +
                        " size=" +
                        size +
                        " data=" +
                        data
            )
        }
        CloseableUtils.safeClose(cursor)

        // GroupContactTable
        uri = IMProvider.GROUP_CONTACT_CONTENT_URI
        cursor = getCursor(context, uri, "GroupContactTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val members =
                getInt(cursor, "num_members")
            val displayName =
                LogHasher.logHasher(getString(cursor, "display_name"))
            val hashedDisplayName = LogHasher.logHasher(displayName)
            log.i(
                "    ID=" +
                        id +
                        " members=" +
                        members +
                        " dispName=" +
                        hashedDisplayName
            )
        }
        CloseableUtils.safeClose(cursor)

        // GroupContactMemberTable
        uri = IMProvider.GROUP_CONTACT_MEMBERS_CONTENT_URI
        // Links a group contact id to an IM contact id and a hashed member JID.
        cursor = getCursor(context, uri, "GroupContactMemberTable")
        while (cursor != null && cursor.moveToNext()) {
            val id = getLong(cursor, "_id")
            val groupId =
                getLong(cursor, "group_contact_id")
            val contactId =
                getString(cursor, "im_contact_id")
            val jid = LogHasher.logHasher(getString(cursor, "jid"))
            log.i(
                "    ID=" +
                        id +
                        " groupContactId=" +
                        groupId +
                        " imContactId=" +
                        contactId +
                        " jid=" +
                        jid
            )
        }
        CloseableUtils.safeClose(cursor)
        // Closing marker that pairs with the BEGIN line, so the dump can be cut cleanly out of the
        // log.
        log.i("*********************** END DATABASE ***********************")
    }

    /**
     * Runs the query for a section and logs the label with its row count, such as "Roster (3)",
     * before returning the cursor, which may be null. The third argument to ManagedCursor.query is
     * null, and the caller owns and closes the result.
     */
    private fun getCursor(context: Context, uri: Uri, tablename: String): Cursor? {
        val cursorUri = Uri.withAppendedPath(uri, "")
        val cursor =
            ManagedCursor.query(context.contentResolver, cursorUri, null)
        // A null cursor counts as 0, so the header line is still logged when the query gives
        // nothing back.
        val count = cursor?.count ?: 0
        log.i(
            StringBuilder()
                .append(tablename)
                .append(" (")
                .append(count)
                .append(')')
                .toString()
        )
        return cursor
    }

    /**
     * The Int? return type only boxes Cursor.getInt's primitive result; this body never yields
     * null.
     */
    private fun getInt(cursor: Cursor, columnName: String): Int? {
        return cursor.getInt(cursor.getColumnIndex(columnName))
    }

    private fun getLong(cursor: Cursor, columnName: String): Long? {
        return cursor.getLong(cursor.getColumnIndex(columnName))
    }

    /**
     * Cursor.getString returns null for an SQL NULL value, and callers then concatenate it or hand
     * it to LogHasher.
     */
    private fun getString(cursor: Cursor, columnName: String): String? {
        return cursor.getString(cursor.getColumnIndex(columnName))
    }
}
