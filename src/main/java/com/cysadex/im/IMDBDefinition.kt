/*
 * Defines the schema of the IM SQLite database as constants. It holds table and column names,
 * coded integer values, table and index definitions built with the DBTable and DBIndex builders,
 * and raw SQL for four views and one trigger. The tables store one-to-one and SMS items, group
 * chat events, roster entries, attachments, group chats, participants, message fragments, id
 * mappings and group contacts. The views build on each other by name: ConversationView merges
 * ItemTable with GroupItemTable, LatestItemView picks each conversation's newest row from it,
 * UnackedItemCountView counts unread items, and ConversationListView joins these with the roster
 * and group chat tables. A query on a view needs every view it reads to exist.
 */
package com.cysadex.im

import android.provider.BaseColumns

import com.cysadex.util.db.BlobDBColumn
import com.cysadex.util.db.BoolDBColumn
import com.cysadex.util.db.DBIndex
import com.cysadex.util.db.DBTable
import com.cysadex.util.db.IndexColumn
import com.cysadex.util.db.IntDBColumn
import com.cysadex.util.db.PrimaryKey
import com.cysadex.util.db.TextDBColumn

import kotlin.jvm.JvmStatic

/**
 * Container for the database schema for the IM database.
 */
object IMDBDefinition {
    /**
     * Name of the database itself, separate from the NAME constants of the nested tables and
     * views.
     */
    const val NAME = "IM"

    /*
     * Schema version; increment this when making further alterations to the schema.
     */
    const val VERSION = 48

    /**
     * Schema for the IM item table.
     */
    object ItemTable : BaseColumns {
        /**
         * The table, view and trigger SQL below all refer to this constant, so renaming it changes
         * every one of them together.
         */
        const val NAME = "ItemTable"

        /**
         * BaseColumns._ID, the "_id" column name that Android cursor adapters look for;
         * ConversationView adds an offset to group item ids to keep them apart from these.
         */
        const val COL_ID = BaseColumns._ID
        /**
         * TABLE makes this column not null and case-insensitive, and REMOTE_JID_INDEX indexes it
         * on its own.
         */
        const val COL_REMOTE_JID = "remote_jid"
        const val COL_TEXT = "text"
        const val COL_DIR = "dir"
        /**
         * Integer column; LatestItemView picks the newest item in a conversation by its largest
         * value here, and rows with a NULL date are ignored by that max.
         */
        const val COL_DATE = "date"
        /**
         * Holds a TYPE_* value and defaults to TYPE_IM_MESSAGE when an insert leaves it out.
         */
        const val COL_TYPE = "type"
        /**
         * Holds ACK_NO or ACK_YES and defaults to ACK_YES, so only rows written with ACK_NO are
         * counted by UnackedItemCountView or matched by QUERY_ALL_UNACKED_MESSAGES.
         */
        const val COL_ACKNOWLEDGED = "acked"
        /**
         * Holds a DELIVERY_STATE_* value and defaults to DELIVERY_STATE_UNKNOWN.
         */
        const val COL_DELIVERY_STATE = "delivery_state"
        /**
         * Together with remote_jid this forms the unique RemoteIDIndex, so a second row with the
         * same remote id from the same JID is rejected. Rows with a NULL remote id never clash,
         * because SQLite treats NULLs as distinct in unique indexes.
         */
        const val COL_REMOTE_ID = "remote_id"
        const val COL_EDITED = "edited"
        /**
         * Groups rows into a conversation and is not null and case-insensitive. The views group
         * and join on it, and the GroupChatTable delete trigger removes the rows whose value
         * equals the deleted chat's group chat id.
         */
        const val COL_CONVERSATION_ID = "conversation_id"
        /**
         * Stores DeliveryReport.value and defaults to NONE (0), so any other value marks a failed
         * delivery.
         */
        const val COL_DELIVERY_REPORT = "delivery_report"
        /**
         * Holds DELETED_STATE_ACTIVE, the default, or DELETED_STATE_DELETED. Deleted rows stay in
         * the table, but ConversationView, UnackedItemCountView and QUERY_ALL_MESSAGES leave them
         * out, while QUERY_TOMBSTONED_MESSAGES selects only them.
         */
        const val COL_DELETED = "deleted"
        const val COL_NATIVE_URI = "native_uri"
        const val COL_NICK = "nick"

        /*
         * COL_TYPE values.
         */
        const val TYPE_IM_MESSAGE = 0
        /**
         * LatestItemView skips rows of this type when it picks a conversation's latest item.
         */
        const val TYPE_TYPING_INDICATION = 1
        const val TYPE_ROSTER_REQUEST = 2
        // Type given to group item rows in ConversationView.
        const val TYPE_GROUP_ITEM_TABLE_ENTRY = 3
        /**
         * LatestItemView joins AttachmentTable details only onto rows of this type.
         */
        const val TYPE_FILE_TRANSFER = 4
        const val TYPE_SMS_MESSAGE = 5

        // Values for the COL_DELETED field.
        const val DELETED_STATE_ACTIVE = 0
        /**
         * Marks a row as deleted without removing it.
         */
        const val DELETED_STATE_DELETED = 1

        /**
         * A WHERE fragment wrapped in outer parentheses, so it can be combined with other
         * conditions without precedence surprises. It matches active IM, SMS and file-transfer
         * rows; typing indications, roster requests and group entries never match.
         */
        const val QUERY_ALL_MESSAGES =
                "(($COL_TYPE=$TYPE_IM_MESSAGE OR $COL_TYPE=$TYPE_SMS_MESSAGE OR $COL_TYPE=$TYPE_FILE_TRANSFER) AND $COL_DELETED=$DELETED_STATE_ACTIVE)"

        /**
         * Adds acked=0 to QUERY_ALL_MESSAGES. For example, a deleted unread SMS fails the deleted
         * test, and an active unread typing indication fails the type test.
         */
        const val QUERY_ALL_UNACKED_MESSAGES =
                "(($COL_ACKNOWLEDGED=0) AND $QUERY_ALL_MESSAGES)"

        /**
         * Unlike QUERY_ALL_MESSAGES, this leaves out file-transfer rows and matches only deleted
         * IM and SMS rows.
         */
        const val QUERY_TOMBSTONED_MESSAGES =
                "(($COL_TYPE=$TYPE_IM_MESSAGE OR $COL_TYPE=$TYPE_SMS_MESSAGE) AND $COL_DELETED=$DELETED_STATE_DELETED)"

        /*
         * COL_DIR values.
         */
        const val DIRECTION_INVALID = 0
        /**
         * COL_DIR is not null and TABLE supplies no default for it, so every insert must name a
         * direction; ConversationView gives group rows a NULL dir.
         */
        const val DIRECTION_SENT = 1
        const val DIRECTION_RECEIVED = 2

        /*
         * COL_ACKNOWLEDGED values.
         */
        const val ACK_NO = 0
        /**
         * ACK_NO (0) is the value the unread queries and UnackedItemCountView test for.
         */
        const val ACK_YES = 1

        /*
         * COL_DELIVERY_STATE values.
         */
        const val DELIVERY_STATE_UNKNOWN = 0
        /**
         * Values for COL_DELIVERY_STATE; UNKNOWN (0) is the column default.
         */
        const val DELIVERY_STATE_DELIVERED = 1
        const val DELIVERY_STATE_UNSENT = 2
        const val DELIVERY_STATE_UNACKED = 3

        /**
         * Enum representing delivery failure errors. All message items default to DeliveryReport.NONE.
         * Setting one of the other values indicates that the message was NOT delivered, and the enum
         * represents the reason why not.
         */
        enum class DeliveryReport(val value: Int) {
            /**
             * The column default in TABLE, meaning no delivery failure.
             */
            NONE(0),
            ERROR(1),
            BAD_REQUEST(2),
            JID_MALFORMED(3),
            NOT_ACCEPTABLE(4),
            REMOTE_SERVER_TIMEOUT(5),
            INTERNAL_SERVER_ERROR(6);

            /**
             * Holds the lookup from an error name to its enum constant.
             */
            companion object {
                /**
                 * Maps an error name to the DeliveryReport that represents it. Any error
                 * that isn't one of the expected options is set as a generic error.
                 * @param name The error name.
                 * @return - The appropriate DeliveryReport enum
                 */
                @JvmStatic
                fun fromError(name: String): DeliveryReport {
                    // Matches the whole string, case-sensitively. For example, "jid-malformed"
                    // gives JID_MALFORMED (value 3), while "Bad-Request" or an empty string falls
                    // through to ERROR (value 1). NONE is never returned, so every call records a
                    // failure.
                    return when (name) {
                        "bad-request" -> BAD_REQUEST
                        "jid-malformed" -> JID_MALFORMED
                        "not-acceptable" -> NOT_ACCEPTABLE
                        "remote-server-timeout" -> REMOTE_SERVER_TIMEOUT
                        "internal-server-error" -> INTERNAL_SERVER_ERROR
                        else -> ERROR
                    }
                }
            }
        }

        /**
         * The table definition for the item table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_REMOTE_JID).notNull().caseInsensitive())
                .addColumn(TextDBColumn(COL_TEXT))
                .addColumn(IntDBColumn(COL_DIR).notNull())
                .addColumn(IntDBColumn(COL_DATE))
                .addColumn(IntDBColumn(COL_TYPE, TYPE_IM_MESSAGE))
                .addColumn(IntDBColumn(COL_ACKNOWLEDGED, ACK_YES))
                .addColumn(IntDBColumn(COL_DELIVERY_STATE, DELIVERY_STATE_UNKNOWN))
                .addColumn(IntDBColumn(COL_DELIVERY_REPORT, DeliveryReport.NONE.value))
                .addColumn(TextDBColumn(COL_REMOTE_ID))
                .addColumn(IntDBColumn(COL_EDITED, 0))
                .addColumn(TextDBColumn(COL_CONVERSATION_ID).notNull().caseInsensitive())
                .addColumn(IntDBColumn(COL_DELETED, 0))
                .addColumn(TextDBColumn(COL_NATIVE_URI))
                .addColumn(TextDBColumn(COL_NICK))

        /**
         * Index based on the JID column. This speeds up queries restricted by
         * remote JID.
         */
        val REMOTE_JID_INDEX = DBIndex("RemoteJIDIndex", NAME)
                .addColumn(IndexColumn(COL_REMOTE_JID))

        /**
         * Unique index based on the remote ID and remote JID columns.
         */
        val REMOTE_ID_INDEX = DBIndex("RemoteIDIndex", NAME)
                .unique()
                .addColumn(IndexColumn(COL_REMOTE_ID))
                .addColumn(IndexColumn(COL_REMOTE_JID))
    }

    /**
     * Schema for the IM item map table.
     */
    object ItemMapTable : BaseColumns {
        /**
         * Each row pairs an XMPP id with an SMPP id for one remote JID, and all three columns are
         * not null.
         */
        const val NAME = "ItemMapTable"

        const val COL_ID = BaseColumns._ID
        const val COL_REMOTE_JID = "remote_jid"
        /**
         * Message id on the XMPP side of the pair.
         */
        const val COL_XMPP_ID = "xmpp_id"
        /**
         * Its index REMOTE_JID_SMPP_INDEX covers (remote_jid, smpp_id), which serves lookups that
         * start from the SMPP id.
         */
        const val COL_SMPP_ID = "smpp_id"

        /**
         * The table definition for the item map table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_REMOTE_JID).notNull().caseInsensitive())
                .addColumn(TextDBColumn(COL_XMPP_ID).notNull())
                .addColumn(TextDBColumn(COL_SMPP_ID).notNull())

        /**
         * Index based on the JID and SMPP id columns. This speeds up queries restricted by
         * remote JID and remote SMPP id.
         */
        val REMOTE_JID_SMPP_INDEX = DBIndex("RemoteJIDIndex", NAME)
                .addColumn(IndexColumn(COL_REMOTE_JID))
                .addColumn(IndexColumn(COL_SMPP_ID))
    }

    /**
     * Schema for the IM item fragment table.
     */
    object ItemFragmentTable : BaseColumns {
        /**
         * Each row stores one part of a multipart message until it can be joined to an item. All
         * columns are not null.
         */
        const val NAME = "ItemFragmentTable"

        const val COL_ID = BaseColumns._ID
        const val COL_REMOTE_JID = "remote_jid"
        /**
         * Shared by all parts of one message from one JID. Both indexes on this table start with
         * (remote_jid, multipart_id).
         */
        const val COL_MULTIPART_ID = "multipart_id"
        const val COL_PART_BODY = "body"
        /**
         * The unique PartIndex on (remote_jid, multipart_id, part) rejects a second copy of the
         * same part number for the same message.
         */
        const val COL_PART_NUMBER = "part"
        /**
         * Stored as text here, while AttachmentTable.COL_ITEM_ID is an integer column.
         */
        const val COL_ITEM_ID = "item_id"
        /**
         * Stored as text, unlike the integer date columns of the item tables.
         */
        const val COL_TIMESTAMP = "timestamp"

        /**
         * The table definition for the item fragment table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_REMOTE_JID).notNull().caseInsensitive())
                .addColumn(TextDBColumn(COL_MULTIPART_ID).notNull())
                .addColumn(TextDBColumn(COL_PART_BODY).notNull())
                .addColumn(IntDBColumn(COL_PART_NUMBER).notNull())
                .addColumn(TextDBColumn(COL_ITEM_ID).notNull())
                .addColumn(TextDBColumn(COL_TIMESTAMP).notNull())

        /**
         * Index based on the JID and multipart id columns. This speeds up queries restricted by
         * remote JID and multipart id.
         */
        val REMOTE_JID_MP_INDEX = DBIndex("RemoteJIDIndex", NAME)
                .addColumn(IndexColumn(COL_REMOTE_JID))
                .addColumn(IndexColumn(COL_MULTIPART_ID))

        /**
         * Unique index based on the JID, multipart id and part number columns.
         */
        val REMOTE_JID_MP_PN_INDEX = DBIndex("PartIndex", NAME)
                .unique()
                .addColumn(IndexColumn(COL_REMOTE_JID))
                .addColumn(IndexColumn(COL_MULTIPART_ID))
                .addColumn(IndexColumn(COL_PART_NUMBER))
    }

    /**
     * Create a view of the item table counting unacked items (i.e. items which the user has not yet
     * viewed) on a per-conversation basis.
     */
    object UnackedItemCountView : BaseColumns {
        /**
         * The view counts rows of ItemTable that have acked=ACK_NO and are not deleted, grouped by
         * conversation id. It counts every item type, including typing indications and roster
         * requests, unlike QUERY_ALL_UNACKED_MESSAGES.
         */
        const val NAME = "UnackedItemCount"

        /**
         * Holds the largest _id among the counted rows of the conversation. For example, unread
         * rows 4, 7 and 9 give _id 9.
         */
        const val COL_ID = BaseColumns._ID
        const val COL_CONVERSATION_ID = "conversation_id"
        /**
         * Number of counted rows per conversation, for example 3 for rows 4, 7 and 9. A
         * conversation with no unread rows has no row in this view at all, so joins onto it see
         * NULL rather than 0.
         */
        const val COL_COUNT = "count"

        /**
         * SQL create string.
         */
        const val CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS $NAME AS " +
                        "SELECT max($COL_ID) as $COL_ID," +
                        "$COL_CONVERSATION_ID, " +
                        "count(*) as $COL_COUNT " +
                        "FROM ${ItemTable.NAME} " +
                        "WHERE ${ItemTable.COL_ACKNOWLEDGED}=${ItemTable.ACK_NO} AND ${ItemTable.COL_DELETED}=${ItemTable.DELETED_STATE_ACTIVE} " +
                        "GROUP BY ${UnackedItemCountView.COL_CONVERSATION_ID}" +
                        ";"

        /**
         * SQL drop string
         */
        const val DROP_STRING = "DROP VIEW IF EXISTS $NAME;"
    }

    /**
     * Create a view of the most recent item (other than typing indications) in each
     * conversation, with any attachment details.
     */
    object LatestItemView : BaseColumns {
        /**
         * Built in three steps over ConversationView, ignoring typing indications. First, d takes
         * each conversation's largest date. Then q takes the largest _id among rows with that
         * date, which breaks ties. Finally, u fetches that full row. For example, rows (id 5, date
         * 100), (id 8, date 100) and (id 6, date 90) pick id 8. A conversation whose dates are all
         * NULL drops out, because max gives NULL and the equality join fails.
         */
        const val NAME = "LatestItemView"

        /**
         * The _id of the chosen row; group item rows carry their ConversationView offset here.
         */
        const val COL_ID = BaseColumns._ID
        const val COL_CONVERSATION_ID = "conversation_id"
        const val COL_TEXT = "text"
        /**
         * Date of the chosen row, equal to the largest date found in its conversation.
         */
        const val COL_DATE = "date"
        const val COL_TYPE = "type"
        const val COL_EDITED = "edited"
        const val COL_DELIVERY_REPORT = "delivery_report"
        const val COL_SUBJECT = "subject"
        const val COL_TYPE_ID = "type_id"
        /**
         * NULL-padded and group-only columns keep whatever value ConversationView gave the chosen
         * row.
         */
        const val COL_REMOTE_JID = "remote_jid"
        const val COL_DIR = "dir"
        const val COL_OBJECT_JID = "object_jid"
        const val COL_NICK = "nick"
        /**
         * The three attachment columns come from a LEFT JOIN that matches item_id to the row's _id
         * only when the row is a file transfer, so they are NULL for every other type.
         */
        const val COL_FILE_STATUS = "file_status"
        const val COL_FILE_SIZE = "file_size"
        /**
         * Takes its name from AttachmentTable.COL_EXTERNAL_FILENAME.
         */
        const val COL_FILE_NAME = "external_filename"

        /**
         * SQL create string.
         */
        const val CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS $NAME AS " +
                        "SELECT u.$COL_ID," +
                        "u.$COL_CONVERSATION_ID," +
                        "u.$COL_TYPE," +
                        "u.$COL_DATE," +
                        ConversationView.COL_TEXT + "," +
                        ConversationView.COL_EDITED + "," +
                        ConversationView.COL_DELIVERY_REPORT + "," +
                        ConversationView.COL_SUBJECT + "," +
                        ConversationView.COL_TYPE_ID + "," +
                        ConversationView.COL_REMOTE_JID + "," +
                        ConversationView.COL_DIR + "," +
                        ConversationView.COL_OBJECT_JID + "," +
                        ConversationView.COL_NICK + "," +
                        "a.${AttachmentTable.COL_FILE_STATUS}," +
                        "a.${AttachmentTable.COL_FILE_SIZE}," +
                        "a.${AttachmentTable.COL_EXTERNAL_FILENAME} " +
                        "FROM ${ConversationView.NAME} AS u " +
                        " INNER JOIN ( " +
                        " SELECT r.${ConversationView.COL_CONVERSATION_ID}, max(r.$COL_ID) as $COL_ID FROM ${ConversationView.NAME} as r " +
                        " INNER JOIN ( " +
                        " SELECT $COL_CONVERSATION_ID, max($COL_DATE) as $COL_DATE FROM ${ConversationView.NAME} WHERE $COL_TYPE!=${ItemTable.TYPE_TYPING_INDICATION} GROUP BY $COL_CONVERSATION_ID" +
                        " ) as d ON r.$COL_CONVERSATION_ID=d.$COL_CONVERSATION_ID AND r.$COL_DATE=d.$COL_DATE" +
                        " WHERE r.$COL_TYPE!=${ItemTable.TYPE_TYPING_INDICATION} GROUP BY r.$COL_CONVERSATION_ID" +
                        " ) as q ON u.$COL_CONVERSATION_ID=q.$COL_CONVERSATION_ID AND u.$COL_ID=q.$COL_ID " +
                        "LEFT JOIN ${AttachmentTable.NAME} " +
                        "as a " +
                        " ON a.${AttachmentTable.COL_ITEM_ID}=" +
                        " u.$COL_ID" +
                        " AND " +
                        " u.$COL_TYPE=${ItemTable.TYPE_FILE_TRANSFER}"

        /**
         * SQL drop string
         */
        const val DROP_STRING = "DROP VIEW IF EXISTS $NAME;"
    }

    /**
     * Create a view of the list of all conversations which include the latest available information
     * (date, text, unacked etc), including groupchats.
     */
    object ConversationListView : BaseColumns {
        /**
         * A UNION of two selects. The first returns one row per conversation in LatestItemView,
         * left-joined to the unread count, the roster entry whose user equals the conversation id,
         * and the group chat whose id equals it. The second returns roster users with no row in
         * LatestItemView. The two selects have 22 columns each in the same order, and the column
         * names come from the first select.
         */
        const val NAME = "ConversationListView"

        /**
         * Roster-only rows take the negated roster _id, to keep them apart from the ItemTable and
         * group item ids of the first select. Example: roster _id 3 becomes -3.
         */
        const val COL_ID = BaseColumns._ID
        /**
         * In the roster-only rows this is the roster user, renamed to match the first select.
         */
        const val COL_CONVERSATION_ID = "conversation_id"
        const val COL_TEXT = "text"
        /**
         * NULL when the conversation has no unread rows, because of the left join onto
         * UnackedItemCountView, and always NULL in roster-only rows.
         */
        const val COL_COUNT = "count"
        const val COL_DATE = "date"
        /**
         * Holds RosterTable.COL_TYPE of the matched contact, not the item's type; the item type is
         * in COL_ITEM_TABLE_TYPE.
         */
        const val COL_TYPE = "type"
        const val COL_EDITED = "edited"
        /**
         * Holds GroupChatTable notifications, which roster-only rows set to 0, i.e.
         * SHOW_NOTIFICATIONS.
         */
        const val COL_NOTIFICATIONS = "notifications_id"
        /**
         * The group chat's own subject; it is NULL when no group chat matches.
         */
        const val COL_SUBJECT = "subject_id"
        /**
         * Roster-only rows set 0, i.e. DeliveryReport.NONE.
         */
        const val COL_DELIVERY_REPORT = "delivery_report"
        /**
         * Holds RosterTable.COL_STATUS, a STATUS_NONE/PENDING value of the roster entry.
         */
        const val COL_STATUS = "status"
        /**
         * GroupChatTable.COL_STATUS renamed by appending "_joined" in the SQL; it holds a
         * GroupChatTable STATUS_* value.
         */
        const val COL_JOINED_STATUS = "status_joined"
        /**
         * The subject carried by the latest group item row, which differs from the chat's current
         * subject in COL_SUBJECT.
         */
        const val COL_GROUP_ITEM_SUBJECT = "group_item_subject"
        const val COL_TYPE_ID = "type_id"
        /**
         * The latest item's ItemTable type, for example TYPE_GROUP_ITEM_TABLE_ENTRY when that item
         * is a group event.
         */
        const val COL_ITEM_TABLE_TYPE = "item_table_type"
        const val COL_REMOTE_JID = "remote_jid"
        const val COL_DIR = "dir"
        const val COL_OBJECT_JID = "object_jid"
        const val COL_NICK = "nick"
        const val COL_FILE_STATUS = "file_status"
        const val COL_FILE_SIZE = "file_size"
        const val COL_FILE_NAME = "external_filename"

        /**
         * SQL create string.
         */
        const val CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS $NAME AS " +

                        // First, the list of all conversations with items
                        "SELECT " + LatestItemView.NAME + "." + LatestItemView.COL_ID + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_CONVERSATION_ID + "," +
                        LatestItemView.COL_DATE + "," +
                        LatestItemView.COL_TEXT + "," +
                        LatestItemView.COL_EDITED + "," +
                        UnackedItemCountView.COL_COUNT + "," +
                        RosterTable.NAME + "." + RosterTable.COL_TYPE + "," +
                        RosterTable.NAME + "." + RosterTable.COL_STATUS + "," +
                        LatestItemView.COL_DELIVERY_REPORT + "," +
                        GroupChatTable.NAME + "." + GroupChatTable.COL_SUBJECT + "," +
                        GroupChatTable.NAME + "." + GroupChatTable.COL_NOTIFICATIONS + "," +
                        GroupChatTable.NAME + "." + GroupChatTable.COL_STATUS + "  AS " + GroupChatTable.COL_STATUS + "_joined," +
                        LatestItemView.NAME + "." + LatestItemView.COL_SUBJECT + " as " + COL_GROUP_ITEM_SUBJECT + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_TYPE_ID + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_TYPE + " as " + COL_ITEM_TABLE_TYPE + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_REMOTE_JID + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_DIR + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_FILE_STATUS + ", " +
                        LatestItemView.NAME + "." + LatestItemView.COL_FILE_SIZE + ", " +
                        LatestItemView.NAME + "." + LatestItemView.COL_FILE_NAME + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_OBJECT_JID + "," +
                        LatestItemView.NAME + "." + LatestItemView.COL_NICK +
                        " FROM " + LatestItemView.NAME +

                        " LEFT JOIN " + UnackedItemCountView.NAME +
                        " ON " +
                        LatestItemView.NAME + "." + LatestItemView.COL_CONVERSATION_ID + "=" +
                        UnackedItemCountView.NAME + "." + UnackedItemCountView.COL_CONVERSATION_ID +

                        " LEFT JOIN " + RosterTable.NAME +
                        " ON " +
                        LatestItemView.NAME + "." + LatestItemView.COL_CONVERSATION_ID + "=" +
                        RosterTable.NAME + "." + RosterTable.COL_USER +

                        " LEFT JOIN " + GroupChatTable.NAME +
                        " ON " +
                        LatestItemView.NAME + "." + LatestItemView.COL_CONVERSATION_ID + "=" +
                        GroupChatTable.NAME + "." + GroupChatTable.COL_GROUP_CHAT_ID +


                        " UNION " +

                        // Then, the roster entries that have no items yet
                        "SELECT " +
                        "-" + RosterTable.NAME + "." + RosterTable.COL_ID + "," +
                        RosterTable.NAME + "." + RosterTable.COL_USER + " as " + COL_CONVERSATION_ID + "," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        RosterTable.NAME + "." + RosterTable.COL_TYPE + "," +
                        RosterTable.NAME + "." + RosterTable.COL_STATUS + "," +
                        "0," +
                        "NULL," +
                        "0," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL," +
                        "NULL" +
                        " FROM " + RosterTable.NAME +

                        " WHERE NOT EXISTS" +
                        " (SELECT *" +
                        " FROM " + LatestItemView.NAME +
                        " WHERE " + LatestItemView.NAME + "." + LatestItemView.COL_CONVERSATION_ID + "=" +
                        RosterTable.NAME + "." + RosterTable.COL_USER + ")"

        /**
         * SQL drop string
         */
        const val DROP_STRING = "DROP VIEW IF EXISTS $NAME;"
    }

    /**
     * View joining group chat participants to their entries in RosterTable.
     */
    object ParticipantsView : BaseColumns {
        /**
         * Joins each ParticipantsTable row to the roster entry for that participant; the LEFT
         * OUTER JOIN keeps participants without a roster entry, with NULL roster columns.
         */
        const val NAME = "ParticipantsView"
        const val COL_ID = BaseColumns._ID
        /**
         * The view's column names reuse the underlying table column names.
         */
        const val COL_GROUP_CHAT_ID = ParticipantsTable.COL_GROUP_CHAT_ID
        const val COL_REMOTE_BARE_JID_ID = ParticipantsTable.COL_REMOTE_BARE_JID_ID
        /**
         * The roster user, exposed under the name of ParticipantsView's remote jid.
         */
        const val COL_REMOTE_JID = RosterTable.COL_USER
        const val COL_DISPLAY_NAME = RosterTable.COL_NAME
        const val COL_PRESENCE_TYPE = RosterTable.COL_PRESENCE_TYPE
        const val COL_PRESENCE_MODE = RosterTable.COL_PRESENCE_MODE
        const val COL_PRESENCE_STATUS = RosterTable.COL_PRESENCE_STATUS
        const val COL_AVATAR = RosterTable.COL_AVATAR

        /**
         * Table-qualified column list that ends in a comma, because CREATE_STRING appends further
         * aliased columns directly after it.
         */
        private const val COLS = ParticipantsTable.NAME + "." + ParticipantsTable.COL_GROUP_CHAT_ID + "," +
                ParticipantsTable.NAME + "." + ParticipantsTable.COL_REMOTE_BARE_JID_ID + "," +
                RosterTable.NAME + "." + RosterTable.COL_USER + "," +
                RosterTable.NAME + "." + RosterTable.COL_NAME + "," +
                RosterTable.NAME + "." + RosterTable.COL_PRESENCE_TYPE + "," +
                RosterTable.NAME + "." + RosterTable.COL_PRESENCE_MODE + "," +
                RosterTable.NAME + "." + RosterTable.COL_PRESENCE_STATUS + "," +
                RosterTable.NAME + "." + RosterTable.COL_AVATAR + ","

        /**
         * Selects COLS followed by the aliased columns, and joins on the participant's bare JID
         * equal to the roster user.
         */
        const val CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS " + NAME + " AS " +
                        " SELECT " + COLS +
                        ParticipantsTable.NAME + "." + ParticipantsTable.COL_ID + " as " + COL_ID + "," +
                        "${ParticipantsTable.COL_GROUP_CHAT} as " + COL_GROUP_CHAT_ID + "," +
                        COL_REMOTE_BARE_JID_ID + " as " + COL_REMOTE_BARE_JID_ID + "," +
                        COL_REMOTE_JID + " as " + COL_REMOTE_JID + "," +
                        COL_DISPLAY_NAME + " as " + COL_DISPLAY_NAME + "," +
                        COL_PRESENCE_TYPE + " as " + COL_PRESENCE_TYPE + "," +
                        COL_PRESENCE_MODE + " as " + COL_PRESENCE_MODE + "," +
                        COL_PRESENCE_STATUS + " as " + COL_PRESENCE_STATUS + "," +
                        COL_AVATAR + " as " + COL_AVATAR +

                        " FROM " + ParticipantsTable.NAME +

                        " LEFT OUTER JOIN " + RosterTable.NAME +
                        " ON " +
                        COL_REMOTE_BARE_JID_ID + " = " + COL_REMOTE_JID

        /**
         * Drops the view only if it exists, so calling it twice is harmless.
         */
        const val DROP_STRING = "DROP VIEW IF EXISTS $NAME;"
    }

    /**
     * Schema for the Roster.
     */
    object RosterTable : BaseColumns {
        /**
         * Contacts keyed by user; ConversationListView and ParticipantsView both join on that
         * column.
         */
        const val NAME = "Roster"
        const val COL_ID = BaseColumns._ID
        /**
         * Not null, unique and case-insensitive, so each JID has at most one roster row.
         */
        const val COL_USER = "user"
        const val COL_NAME = "name"
        /**
         * ConversationListView exposes this as its COL_TYPE.
         */
        const val COL_TYPE = "type"
        const val COL_STATUS = "status"
        const val COL_PRESENCE_TYPE = "presence_type"
        const val COL_PRESENCE_MODE = "presence_mode"
        const val COL_PRESENCE_STATUS = "presence_status"
        /**
         * Avatar image bytes are stored as a blob, next to a blob hash.
         */
        const val COL_AVATAR = "avatar"
        const val COL_AVATAR_HASH = "avatar_hash"
        const val COL_ENTRY_TYPE = "entry_type"

        /**
         * Values for COL_ENTRY_TYPE.
         */
        const val ENTRY_TYPE_INDIVIDUAL_IM = 0
        const val ENTRY_TYPE_GROUP_CHAT = 1
        const val ENTRY_TYPE_LSM_WITH_IM = 2
        const val ENTRY_TYPE_LSM_NO_IM = 3

        /*
         * Mapping of the COL_STATUS column
         */
        const val STATUS_NONE = 0
        /**
         * Values for COL_STATUS; STATUS_NONE is 0.
         */
        const val STATUS_SUBSCRIPTION_PENDING = 1
        const val STATUS_UNSUBSCRIPTION_PENDING = 2

        /**
         * The table definition for the Roster table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_USER).notNull().unique().caseInsensitive())
                .addColumn(TextDBColumn(COL_NAME))
                .addColumn(IntDBColumn(COL_TYPE))
                .addColumn(IntDBColumn(COL_STATUS))
                .addColumn(IntDBColumn(COL_PRESENCE_TYPE))
                .addColumn(IntDBColumn(COL_PRESENCE_MODE))
                .addColumn(TextDBColumn(COL_PRESENCE_STATUS))
                .addColumn(BlobDBColumn(COL_AVATAR))
                .addColumn(BlobDBColumn(COL_AVATAR_HASH))
                .addColumn(IntDBColumn(COL_ENTRY_TYPE))

        /**
         * Index based on the COL_USER field.
         */
        val JID_INDEX = DBIndex("RosterJidIndex", NAME)
                .addColumn(IndexColumn(COL_USER))
    }

    /**
     * Schema for the Attachment table.
     */
    object AttachmentTable : BaseColumns {
        /**
         * Files attached to items or drafts, with their transfer state.
         */
        const val NAME = "AttachmentTable"
        const val COL_ID = BaseColumns._ID
        /**
         * Integer id of the owning ItemTable row; LatestItemView joins on it for file-transfer
         * items, and ATTACHMENT_ID_INDEX indexes it.
         */
        const val COL_ITEM_ID = "item_id"
        const val COL_DRAFT_ID = "draft_id"
        const val COL_EXTERNAL_FILENAME = "external_filename"
        const val COL_MIME_TYPE = "mime_type"
        /**
         * Uses "_data", the column name Android content providers use for a file path.
         */
        const val COL_DATA = "_data"
        const val COL_FILE_STATUS = "file_status"
        const val COL_FILE_SIZE = "file_size"
        /**
         * Values for COL_FILE_STATUS, from REQUESTED (0) through REJECTED (5).
         */
        const val FILE_STATUS_REQUESTED = 0
        const val FILE_STATUS_IN_PROGRESS = 1
        const val FILE_STATUS_COMPLETED = 2
        const val FILE_STATUS_CANCELLED = 3
        const val FILE_STATUS_ERROR = 4
        const val FILE_STATUS_REJECTED = 5

        /**
         * The table definition for the Attachments table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(IntDBColumn(COL_ITEM_ID))
                .addColumn(TextDBColumn(COL_DRAFT_ID))
                .addColumn(TextDBColumn(COL_EXTERNAL_FILENAME))
                .addColumn(TextDBColumn(COL_MIME_TYPE))
                .addColumn(TextDBColumn(COL_DATA))
                .addColumn(IntDBColumn(COL_FILE_STATUS))
                .addColumn(IntDBColumn(COL_FILE_SIZE))

        /**
         * Index based on the item id field. This speeds up queries restricted by
         * item id.
         */
        val ATTACHMENT_ID_INDEX = DBIndex("AttachmentIDIndex", NAME)
                .addColumn(IndexColumn(COL_ITEM_ID))
    }

    /**
     * Schema for the group chat table.
     */
    object GroupChatTable : BaseColumns {
        /**
         * One row per group chat; deleting a row fires GROUP_CHAT_DELETE_TRIGGER.
         */
        const val NAME = "GroupChatTable"
        const val COL_ID = BaseColumns._ID
        /**
         * Not null, unique and case-insensitive. The trigger and ConversationListView match it
         * against conversation ids and group chat ids in other tables.
         */
        const val COL_GROUP_CHAT_ID = "group_chat_id"
        const val COL_SUBJECT = "subject_id"
        const val COL_NOTIFICATIONS = "notifications_id"
        const val COL_STATUS = "status"

        // Mapping of the COL_NOTIFICATIONS column
        const val DONT_SHOW_NOTIFICATIONS = 1
        /**
         * COL_NOTIFICATIONS is a BoolDBColumn, so 1 means notifications are off and 0 means they
         * are shown.
         */
        const val SHOW_NOTIFICATIONS = 0

        // Mapping of the COL_STATUS column
        const val STATUS_CREATED = 0
        /**
         * Values for COL_STATUS; ConversationListView exposes this column as status_joined.
         */
        const val STATUS_JOINED = 1
        const val STATUS_NOT_JOINED = 2

        /**
         * The table definition for the group chat table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_GROUP_CHAT_ID).notNull().caseInsensitive().unique())
                .addColumn(TextDBColumn(COL_SUBJECT))
                .addColumn(BoolDBColumn(COL_NOTIFICATIONS))
                .addColumn(IntDBColumn(COL_STATUS))

        /**
         * Index based on the GROUP_CHAT_ID column. This speeds up queries restricted by
         * GROUP_CHAT_ID.
         */
        val GROUP_CHAT_INDEX = DBIndex("GroupJidIndex", NAME)
                .addColumn(IndexColumn(COL_GROUP_CHAT_ID))

        /*
         * The following trigger ensures that deleting a GroupChatTable row deletes the same
         * group chat's data from the ParticipantsTable, ItemTable and GroupItemTable tables,
         * matched on the deleted row's group chat id.
         */
        const val GROUP_CHAT_DELETE_TRIGGER =
                "CREATE TRIGGER IF NOT EXISTS GROUP_CHAT_DELETE_TRIGGER AFTER DELETE ON " + GroupChatTable.NAME + " " +
                        "FOR EACH ROW " +
                        " BEGIN " +
                        "DELETE FROM " + ParticipantsTable.NAME + " WHERE " + ParticipantsTable.COL_GROUP_CHAT_ID + " = OLD." + GroupChatTable.COL_GROUP_CHAT_ID + ";" +
                        "DELETE FROM " + ItemTable.NAME + " WHERE " + ItemTable.COL_CONVERSATION_ID + " = OLD." + GroupChatTable.COL_GROUP_CHAT_ID + ";" +
                        "DELETE FROM " + GroupItemTable.NAME + " WHERE " + GroupItemTable.COL_GROUP_CHAT_ID + " = OLD." + GroupChatTable.COL_GROUP_CHAT_ID + ";" +

                        "END"
    }

    /**
     * Schema for a join table matching group chat contacts in RosterTable.
     */
    object ParticipantsTable : BaseColumns {
        /**
         * Links a participant's bare JID to a group chat with an invitation status.
         */
        const val NAME = "ParticipantsTable"
        const val COL_ID = BaseColumns._ID
        /**
         * These three integers equal the positions of the matching columns in PROJECTION (0, 1,
         * 2), so they can serve as cursor indexes for a query made with it.
         */
        const val COL_REMOTE_BARE_JID = 0
        const val COL_GROUP_CHAT = 1
        const val COL_STATUS = 2
        /**
         * Holds the participant's bare JID text, which ParticipantsView matches to
         * RosterTable.COL_USER.
         */
        const val COL_REMOTE_BARE_JID_ID = "remote_bare_jid_id"
        /**
         * The group chat this participant belongs to; the GroupChatTable delete trigger removes
         * rows by this value.
         */
        const val COL_GROUP_CHAT_ID = "group_chat_id"
        /**
         * Holds one of the STATUS_* values below.
         */
        const val COL_STATUS_ID = "status_id"

        /**
         *
         * Status ids
         */
        const val STATUS_NONE = 0
        /**
         * Values for COL_STATUS_ID, from NONE (0) to ACTIVE (4).
         */
        const val STATUS_INVITED = 1 // We are invited to join a group chat.
        const val STATUS_INVITED_REJECTED = 2
        const val STATUS_INVITED_DID_NOT_RESPOND = 3
        const val STATUS_ACTIVE = 4

        /**
         * The table definition for the Participants table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_REMOTE_BARE_JID_ID))
                .addColumn(TextDBColumn(COL_GROUP_CHAT_ID))
                .addColumn(IntDBColumn(COL_STATUS_ID))

        /**
         * Index based on the remote bare JID and GROUP_CHAT_ID columns. This speeds up queries
         * restricted by remote JID and GROUP_CHAT_ID.
         */
        val PARTICIPANTS_INDEX = DBIndex("GroupJidIndex", NAME)
                .addColumn(IndexColumn(COL_REMOTE_BARE_JID_ID))
                .addColumn(IndexColumn(COL_GROUP_CHAT_ID))

        /**
         * Exposed as a plain static field for Java callers; its order fixes the meaning of the
         * three position constants above.
         */
        @JvmField
        val PROJECTION = arrayOf<String>(
                COL_REMOTE_BARE_JID_ID,
                COL_GROUP_CHAT_ID,
                COL_STATUS_ID,
        )
    }

    /**
     * Schema for the GroupItem table.
     */
    object GroupItemTable : BaseColumns {
        /**
         * Event codes stored in COL_TYPE_ID, which ConversationView and LatestItemView expose as
         * type_id.
         */
        const val YOU_CREATED_CHAT = 0
        const val PARTICIPANT_JOINED = 1
        const val YOU_JOINED = 2
        const val UNABLE_TO_ADD_PARTICIPANT = 3
        const val PARTICIPANT_LEFT = 4
        const val YOU_LEFT = 5
        const val PARTICIPANT_CHANGED_SUBJECT = 6
        const val YOU_CHANGED_SUBJECT = 7
        const val PARTICIPANT_BANNED = 8
        const val BANNED_YOU = 9
        const val YOU_BANNED = 10
        /**
         * Largest event code; values run from 0 to 11.
         */
        const val UNKNOWN_BANNED_YOU = 11

        /**
         * Group chat events, merged into ConversationView with their ids offset.
         */
        const val NAME = "GroupItemTable"
        const val COL_ID = BaseColumns._ID
        /**
         * Group chat the event belongs to; ConversationView exposes it as conversation_id.
         */
        const val COL_GROUP_CHAT_ID = "group_chat_id"
        const val COL_DATE = "date"
        /**
         * ConversationView exposes it as remote_jid.
         */
        const val COL_PARTICIPANT_JID = "participant_jid_id"
        /**
         * Integer read state; ConversationView exposes it as acked, but UnackedItemCountView reads
         * only ItemTable, so group events are not counted there.
         */
        const val COL_ACKNOWLEDGED = "acked"
        const val COL_SUBJECT = "subject"
        const val COL_TYPE_ID = "type_id"
        /**
         * Unique, so storing the same message id twice is rejected; NULLs do not clash.
         */
        const val COL_MSG_ID = "msg_id"
        /**
         * Exposed as object_jid through ConversationView.
         */
        const val COL_OBJECT_JID = "object_jid"

        /**
         * The table definition for the Group item table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(TextDBColumn(COL_GROUP_CHAT_ID))
                .addColumn(TextDBColumn(COL_PARTICIPANT_JID))
                .addColumn(IntDBColumn(COL_TYPE_ID))
                .addColumn(IntDBColumn(COL_ACKNOWLEDGED))
                .addColumn(IntDBColumn(COL_DATE))
                .addColumn(TextDBColumn(COL_SUBJECT))
                .addColumn(TextDBColumn(COL_MSG_ID).unique())
                .addColumn(TextDBColumn(COL_OBJECT_JID))

        /**
         * Index based on the GROUP_CHAT_ID column. This speeds up queries
         * restricted by group chat id
         */
        val GROUP_CHAT_ID_INDEX = DBIndex("GroupChatIDIndex", NAME)
                .addColumn(IndexColumn(COL_GROUP_CHAT_ID))
    }

    /**
     * Create a view combining the non-deleted items of the item table with the items of the
     * group item table.
     */
    object ConversationView : BaseColumns {
        /**
         * UNION ALL of active ItemTable rows and every GroupItemTable row, in 16 matching columns.
         * Group rows get _id plus 100000000, which keeps them apart from item ids below that
         * value, and get type TYPE_GROUP_ITEM_TABLE_ENTRY. For example, group row 7 appears as _id
         * 100000007.
         */
        const val NAME = "ConversationView"

        /**
         * For item rows this is the item's own _id; for group rows it carries the offset.
         */
        const val COL_ID = BaseColumns._ID
        const val COL_REMOTE_JID = "remote_jid"
        const val COL_CONVERSATION_ID = "conversation_id"
        const val COL_TEXT = "text"
        /**
         * NULL for group rows.
         */
        const val COL_DIR = "dir"
        /**
         * Group rows take their acked value from GroupItemTable.
         */
        const val COL_ACKNOWLEDGED = "acked"
        const val COL_DATE = "date"
        /**
         * Group rows always read TYPE_GROUP_ITEM_TABLE_ENTRY here.
         */
        const val COL_TYPE = "type"
        const val COL_DELIVERY_STATE = "delivery_state"
        const val COL_DELIVERY_REPORT = "delivery_report"
        const val COL_REMOTE_ID = "remote_id"
        const val COL_EDITED = "edited"
        /**
         * NULL for item rows; only group rows fill this column and COL_TYPE_ID.
         */
        const val COL_SUBJECT = "subject"
        const val COL_TYPE_ID = "type_id"
        const val COL_OBJECT_JID = "object_jid"
        /**
         * NULL for group rows.
         */
        const val COL_NICK = "nick"

        /**
         * SQL create string.
         */
        const val CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS $NAME AS " +
                        // IM, SMS and Roster message items
                        " SELECT ${ItemTable.NAME}.${ItemTable.COL_ID}," +
                        ItemTable.NAME + "." + ItemTable.COL_REMOTE_JID + "," +
                        ItemTable.NAME + "." + ItemTable.COL_CONVERSATION_ID + "," +
                        ItemTable.NAME + "." + ItemTable.COL_TEXT + "," +
                        ItemTable.NAME + "." + ItemTable.COL_DIR + "," +
                        ItemTable.NAME + "." + ItemTable.COL_ACKNOWLEDGED + "," +
                        ItemTable.NAME + "." + ItemTable.COL_DATE + "," +
                        ItemTable.NAME + "." + ItemTable.COL_TYPE + "," +
                        ItemTable.NAME + "." + ItemTable.COL_DELIVERY_STATE + "," +
                        ItemTable.NAME + "." + ItemTable.COL_DELIVERY_REPORT + "," +
                        ItemTable.NAME + "." + ItemTable.COL_REMOTE_ID + "," +
                        ItemTable.NAME + "." + ItemTable.COL_EDITED + "," +
                        ItemTable.NAME + "." + ItemTable.COL_NICK + "," +
                        "NULL " + " AS " + COL_TYPE_ID + "," +
                        "NULL " + " AS " + COL_SUBJECT + "," + // Don't use these columns; they're just nulls where group items are
                        "NULL " + " AS " + COL_OBJECT_JID + // (which follow this select), to allow use of UNION.

                        " FROM ${ItemTable.NAME}" +
                        " WHERE ${ItemTable.COL_DELETED}=${ItemTable.DELETED_STATE_ACTIVE}" +

                        " UNION ALL " +

                        // Add the messages from the group item table.
                        " SELECT ${GroupItemTable.NAME}.${GroupItemTable.COL_ID} + 100000000 AS _id," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_PARTICIPANT_JID + " AS " + ItemTable.COL_REMOTE_JID + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_GROUP_CHAT_ID + " AS " + ItemTable.COL_CONVERSATION_ID + "," +
                        "NULL AS " + ItemTable.COL_TEXT + "," +
                        "NULL AS " + ItemTable.COL_DIR + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_ACKNOWLEDGED + " AS " + ItemTable.COL_ACKNOWLEDGED + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_DATE + " AS " + ItemTable.COL_DATE + "," +
                        "${ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY} AS " + ItemTable.COL_TYPE + "," +
                        "NULL AS " + ItemTable.COL_DELIVERY_STATE + "," +
                        "NULL AS " + ItemTable.COL_DELIVERY_REPORT + "," +
                        "NULL AS " + ItemTable.COL_REMOTE_ID + "," +
                        "NULL AS " + ItemTable.COL_EDITED + "," +
                        "NULL AS " + ItemTable.COL_NICK + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_TYPE_ID + " AS " + COL_TYPE_ID + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_SUBJECT + " AS " + COL_SUBJECT + "," +
                        GroupItemTable.NAME + "." + GroupItemTable.COL_OBJECT_JID + " AS " + COL_OBJECT_JID +

                        " FROM ${GroupItemTable.NAME}"

        /**
         * SQL drop string
         */
        const val DROP_STRING = "DROP VIEW IF EXISTS $NAME;"
    }

    /**
     * Schema for the group contact table.
     */
    object GroupContactTable : BaseColumns {
        /**
         * A named group contact with a member count; members are listed in
         * GroupContactMemberTable.
         */
        const val NAME = "GroupContactTable"
        const val COL_ID = BaseColumns._ID
        /**
         * Integer count stored alongside the members; the schema does not tie it to the number of
         * member rows.
         */
        const val COL_NUM_MEMBERS = "num_members"
        const val COL_DISPLAY_NAME = "display_name"

        /**
         * The table definition for the group contact table.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(IntDBColumn(COL_NUM_MEMBERS))
                .addColumn(TextDBColumn(COL_DISPLAY_NAME).notNull())
    }

    /**
     * Schema for a join table matching group contacts to their members.
     */
    object GroupContactMemberTable : BaseColumns {
        /**
         * One row per member of a group contact, and all three link columns are not null.
         */
        const val NAME = "GroupContactMemberTable"
        const val COL_ID = BaseColumns._ID
        /**
         * Integer id of the owning GroupContactTable row, indexed by GROUP_CONTACT_INDEX.
         */
        const val COL_GROUP_CONTACT_ID = "group_contact_id"
        const val COL_IM_CONTACT_ID = "im_contact_id"
        /**
         * Member JID, indexed by MEMBER_BY_JID_INDEX for lookups by JID.
         */
        const val COL_JID = "jid"

        /**
         * The table definition for the join items.
         */
        val TABLE = DBTable(NAME)
                .addColumn(PrimaryKey(COL_ID))
                .addColumn(IntDBColumn(COL_GROUP_CONTACT_ID).notNull())
                .addColumn(IntDBColumn(COL_IM_CONTACT_ID).notNull())
                .addColumn(TextDBColumn(COL_JID).notNull())

        /**
         * Index based on the group contact id column. This speeds up queries
         * restricted by group contact id.
         */
        val GROUP_CONTACT_INDEX = DBIndex("GroupContactIndex", NAME)
                .addColumn(IndexColumn(COL_GROUP_CONTACT_ID))

        /**
         * Index based on the jid column. This speeds up queries restricted by
         * jid.
         */
        val MEMBER_BY_JID_INDEX = DBIndex("MemberByJidIndex", NAME)
                .addColumn(IndexColumn(COL_JID))
    }
}
