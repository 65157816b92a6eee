/*
 * Builds and maintains the SQLite schema for instant-message storage: item, fragment, map, roster,
 * attachment, group chat, participant, group item and group contact tables, their indexes, five
 * views and a delete trigger. onCreate builds everything on a fresh database. onUpgrade migrates
 * versions 46 and 47 inside one transaction by dropping the views, adding columns and recreating
 * the views. Older databases and every downgrade go to reset instead. The views read from each
 * other, so dropViews removes dependent views first and createViews builds the base views first.
 */
package com.cysadex.im

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.cysadex.common.LockableDBHelper
import com.cysadex.im.IMDBDefinition.AttachmentTable
import com.cysadex.im.IMDBDefinition.GroupChatTable
import com.cysadex.im.IMDBDefinition.GroupItemTable
import com.cysadex.im.IMDBDefinition.ItemFragmentTable
import com.cysadex.im.IMDBDefinition.ItemMapTable
import com.cysadex.im.IMDBDefinition.ItemTable
import com.cysadex.im.IMDBDefinition.ParticipantsTable
import com.cysadex.im.IMDBDefinition.RosterTable
import com.cysadex.log.Logger
import com.cysadex.vm.common.DBUtils

/**
 * The version passed here (48) must match the bounds used in onUpgrade. A higher version with no
 * matching upgradeToVersion step would make onUpgrade hand the database to onDowngrade, because it
 * treats any oldVersion above 48 as a downgrade.
 */
class IMDBHelper(context: Context) : LockableDBHelper(
        context,
        "IM",
        null,
        48) {

    companion object {
        private val log = Logger(IMDBHelper::class.java)
    }

    /**
     * Tables are created before their indexes, and ItemTable, GroupItemTable, AttachmentTable,
     * Roster, GroupChatTable and ParticipantsTable all exist before the views that read them.
     * ConversationView is created before LatestItemView, and both exist before
     * ConversationListView reads them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            log.i("Create IM DB")
            db.execSQL(IMDBDefinition.ItemTable.TABLE.createString)
            db.execSQL(IMDBDefinition.ItemTable.REMOTE_ID_INDEX.createString)
            db.execSQL(IMDBDefinition.ItemTable.REMOTE_JID_INDEX.createString)
            db.execSQL(IMDBDefinition.ItemFragmentTable.TABLE.createString)
            db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_INDEX.createString)
            db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_PN_INDEX.createString)
            db.execSQL(IMDBDefinition.ItemMapTable.TABLE.createString)
            db.execSQL(IMDBDefinition.ItemMapTable.REMOTE_JID_SMPP_INDEX.createString)
            db.execSQL(IMDBDefinition.RosterTable.TABLE.createString)
            db.execSQL(IMDBDefinition.AttachmentTable.TABLE.createString)
            db.execSQL(IMDBDefinition.GroupChatTable.TABLE.createString)
            db.execSQL(IMDBDefinition.GroupChatTable.GROUP_CHAT_INDEX.createString)
            db.execSQL(IMDBDefinition.ParticipantsTable.TABLE.createString)
            db.execSQL(IMDBDefinition.ParticipantsTable.PARTICIPANTS_INDEX.createString)
            db.execSQL(IMDBDefinition.GroupItemTable.TABLE.createString)

            // ConversationView merges normal items and group chat events into one list of items
            db.execSQL("CREATE VIEW IF NOT EXISTS ConversationView AS  SELECT ItemTable._id,ItemTable.remote_jid,ItemTable.conversation_id,ItemTable.text,ItemTable.dir,ItemTable.acked,ItemTable.date,ItemTable.type,ItemTable.delivery_state,ItemTable.delivery_report,ItemTable.remote_id,ItemTable.edited,ItemTable.nick,NULL  AS type_id,NULL  AS subject,NULL  AS object_jid FROM ItemTable WHERE deleted=0 UNION ALL  SELECT GroupItemTable._id + 100000000 AS _id,GroupItemTable.participant_jid_id AS remote_jid,GroupItemTable.group_chat_id AS conversation_id,NULL AS text,NULL AS dir,GroupItemTable.acked AS acked,GroupItemTable.date AS date,3 AS type,NULL AS delivery_state,NULL AS delivery_report,NULL AS remote_id,NULL AS edited,NULL AS nick,GroupItemTable.type_id AS type_id,GroupItemTable.subject AS subject,GroupItemTable.object_jid AS object_jid FROM GroupItemTable")

            // LatestItemView is a view which provides the latest item (ignoring type 1 items) from each
            // conversation along with its date and any attachment details.
            db.execSQL("CREATE VIEW IF NOT EXISTS LatestItemView AS SELECT u._id,u.conversation_id,u.type,u.date,text,edited,delivery_report,subject,type_id,remote_jid,dir,object_jid,nick,a.file_status,a.file_size,a.external_filename FROM ConversationView AS u  INNER JOIN (  SELECT r.conversation_id, max(r._id) as _id FROM ConversationView as r  INNER JOIN (  SELECT conversation_id, max(date) as date FROM ConversationView WHERE type!=1 GROUP BY conversation_id ) as d ON r.conversation_id=d.conversation_id AND r.date=d.date WHERE r.type!=1 GROUP BY r.conversation_id ) as q ON u.conversation_id=q.conversation_id AND u._id=q._id LEFT JOIN AttachmentTable as a  ON a.item_id= u._id AND  u.type=4")

            // UnackedItemCount is a view which calculates the number of unacked
            // messages on each conversation
            db.execSQL("CREATE VIEW IF NOT EXISTS UnackedItemCount AS SELECT max(_id) as _id,conversation_id, count(*) as count FROM ItemTable WHERE acked=0 AND deleted=0 GROUP BY conversation_id;")

            // ConversationListView is a view which gets all relevant rows
            // out of the LatestItemView and adds the unacked count for each row,
            // as well as adding roster and group chat details for each row
            db.execSQL("CREATE VIEW IF NOT EXISTS ConversationListView AS SELECT LatestItemView._id,LatestItemView.conversation_id,date,text,edited,count,Roster.type,Roster.status,delivery_report,GroupChatTable.subject_id,GroupChatTable.notifications_id,GroupChatTable.status  AS status_joined,LatestItemView.subject as group_item_subject,LatestItemView.type_id,LatestItemView.type as item_table_type,LatestItemView.remote_jid,LatestItemView.dir,LatestItemView.file_status, LatestItemView.file_size, LatestItemView.external_filename,LatestItemView.object_jid,LatestItemView.nick FROM LatestItemView LEFT JOIN UnackedItemCount ON LatestItemView.conversation_id=UnackedItemCount.conversation_id LEFT JOIN Roster ON LatestItemView.conversation_id=Roster.user LEFT JOIN GroupChatTable ON LatestItemView.conversation_id=GroupChatTable.group_chat_id UNION SELECT -Roster._id,Roster.user as conversation_id,NULL,NULL,NULL,NULL,Roster.type,Roster.status,0,NULL,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM Roster WHERE NOT EXISTS (SELECT * FROM LatestItemView WHERE LatestItemView.conversation_id=Roster.user)")

            // ParticipantsView joins group chat participants with their roster details
            db.execSQL("CREATE VIEW IF NOT EXISTS ParticipantsView AS  SELECT ParticipantsTable.group_chat_id,ParticipantsTable.remote_bare_jid_id,Roster.user,Roster.name,Roster.presence_type,Roster.presence_mode,Roster.presence_status,Roster.avatar,ParticipantsTable._id as _id,1 as group_chat_id,remote_bare_jid_id as remote_bare_jid_id,user as user,name as name,presence_type as presence_type,presence_mode as presence_mode,presence_status as presence_status,avatar as avatar FROM ParticipantsTable LEFT OUTER JOIN Roster ON remote_bare_jid_id = user")

            // These indexes and the group contact tables come after the views. None of the views
            // reads GroupContactTable or GroupContactMemberTable.
            db.execSQL(RosterTable.JID_INDEX.createString)
            db.execSQL(GroupItemTable.GROUP_CHAT_ID_INDEX.createString)
            db.execSQL(AttachmentTable.ATTACHMENT_ID_INDEX.createString)
            db.execSQL(IMDBDefinition.GroupContactTable.TABLE.createString)
            db.execSQL(IMDBDefinition.GroupContactMemberTable.TABLE.createString)
            db.execSQL(IMDBDefinition.GroupContactMemberTable.GROUP_CONTACT_INDEX.createString)
            db.execSQL(IMDBDefinition.GroupContactMemberTable.MEMBER_BY_JID_INDEX.createString)

            // Deleting a GroupChatTable row removes that chat's participants, its group events and
            // every ItemTable row whose conversation_id equals the chat's group_chat_id. Group
            // chat messages are therefore cleaned up without extra calls from the code that does
            // the delete.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS GROUP_CHAT_DELETE_TRIGGER AFTER DELETE ON GroupChatTable FOR EACH ROW  BEGIN DELETE FROM ParticipantsTable WHERE group_chat_id = OLD.group_chat_id;DELETE FROM ItemTable WHERE conversation_id = OLD.group_chat_id;DELETE FROM GroupItemTable WHERE group_chat_id = OLD.group_chat_id;END")
        } catch (e: SQLException) {
            // The exception is rethrown after logging, so a failed create reaches the caller and
            // is not ignored.
            log.exception("Failed to create DB", e)
            throw e
        }

    }

    /**
     * Indexes and views are dropped before the tables they depend on. The group contact member
     * indexes are dropped before their table.
     */
    override fun dropEverything(db: SQLiteDatabase) {
        db.execSQL(RosterTable.JID_INDEX.dropString)
        db.execSQL(ItemTable.REMOTE_ID_INDEX.dropString)
        db.execSQL(ItemTable.REMOTE_JID_INDEX.dropString)
        // This index is dropped by literal name because no definition constant for it is used
        // here.
        db.execSQL("DROP INDEX IF EXISTS RemoteJidIndex")
        db.execSQL(ItemMapTable.REMOTE_JID_SMPP_INDEX.dropString)
        db.execSQL(ItemFragmentTable.REMOTE_JID_MP_INDEX.dropString)
        db.execSQL(ItemFragmentTable.REMOTE_JID_MP_PN_INDEX.dropString)
        db.execSQL(GroupChatTable.GROUP_CHAT_INDEX.dropString)
        db.execSQL(ParticipantsTable.PARTICIPANTS_INDEX.dropString)
        // JidRosterView is dropped here and in dropViews even though onCreate never creates it, so
        // a database that still holds it is cleared as well.
        db.execSQL("DROP VIEW IF EXISTS LatestItemView;")
        db.execSQL("DROP VIEW IF EXISTS UnackedItemCount;")
        db.execSQL("DROP VIEW IF EXISTS ConversationListView;")
        db.execSQL("DROP VIEW IF EXISTS JidRosterView")
        db.execSQL("DROP VIEW IF EXISTS ParticipantsView;")
        db.execSQL("DROP VIEW IF EXISTS ConversationView;")
        db.execSQL(RosterTable.TABLE.dropString)
        // Drop the legacy JidContactTable left behind by old database versions.
        db.execSQL("DROP TABLE IF EXISTS " + "JidContactTable")
        db.execSQL(ItemFragmentTable.TABLE.dropString)
        db.execSQL(ItemMapTable.TABLE.dropString)
        db.execSQL(ItemTable.TABLE.dropString)
        db.execSQL(AttachmentTable.TABLE.dropString)

        db.execSQL(GroupChatTable.TABLE.dropString)
        db.execSQL(ParticipantsTable.TABLE.dropString)
        db.execSQL(GroupItemTable.TABLE.dropString)
        db.execSQL(IMDBDefinition.GroupContactMemberTable.GROUP_CONTACT_INDEX.dropString)
        db.execSQL(IMDBDefinition.GroupContactMemberTable.MEMBER_BY_JID_INDEX.dropString)
        db.execSQL(IMDBDefinition.GroupContactMemberTable.TABLE.dropString)
        db.execSQL(IMDBDefinition.GroupContactTable.TABLE.dropString)
    }

    /**
     * Example: oldVersion 40 goes to reset, 46 runs both upgrade steps, 47 runs only
     * upgradeToVersion48, 48 does nothing, and 50 goes to onDowngrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        log.i("IM database upgrade from " + oldVersion + " to " + newVersion)

        try {
            // Databases older than version 46 are handed to reset instead of being migrated step
            // by step.
            if (oldVersion < 46) {
                reset(db)
                return
            }
            if (48 < oldVersion) {
                onDowngrade(db, oldVersion, newVersion)
                return
            }

            // Views are dropped before the tables are modified and recreated afterwards.
            if (oldVersion < 48) {
                // The column changes and the view rebuild share one transaction. If any statement
                // throws, setTransactionSuccessful is skipped and endTransaction rolls everything
                // back, so the database is not left without its views.
                try {
                    db.beginTransaction()
                    dropViews(db)
                    // Versions below 46 are reset above and do not reach this branch.
                    if (oldVersion < 46) {
                        log.e("Updating database from $oldVersion is no longer supported")
                    } else {
                        // The steps run in ascending order and each is guarded by its own check. A
                        // database at 46 therefore gets version 47 columns before version 48
                        // columns.
                        if (oldVersion < 47) {
                            upgradeToVersion47(db)
                        }

                        if (oldVersion < 48) {
                            upgradeToVersion48(db)
                        }
                    }

                    // The views must be recreated after upgradeToVersion48, because
                    // ConversationView selects ItemTable.nick, a column that only exists after
                    // that step.
                    createViews(db)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: SQLException) {
            // Upgrade failures, including a rolled-back transaction, are logged and rethrown to
            // the caller.
            log.exception("Upgrade failed", e)
            throw e
        }

    }

    /**
     * Dependents are dropped first: ConversationListView reads LatestItemView and
     * UnackedItemCount, and LatestItemView reads ConversationView.
     */
    private fun dropViews(db: SQLiteDatabase) {
        db.execSQL("DROP VIEW IF EXISTS ConversationListView;")
        db.execSQL("DROP VIEW IF EXISTS UnackedItemCount;")
        db.execSQL("DROP VIEW IF EXISTS ParticipantsView;")
        db.execSQL("DROP VIEW IF EXISTS JidRosterView")
        db.execSQL("DROP VIEW IF EXISTS LatestItemView;")
        db.execSQL("DROP VIEW IF EXISTS ConversationView;")
    }

    /**
     * Only views are rebuilt here. Tables, indexes and the GROUP_CHAT_DELETE_TRIGGER are
     * untouched, because onUpgrade only drops views.
     */
    private fun createViews(db: SQLiteDatabase) {
        // ConversationView merges ItemTable rows (deleted=0 only) with GroupItemTable events.
        // Group events get a fixed type of 3 and an _id shifted by 100000000, so group item 7
        // appears as 100000007. This keeps ids distinct from ItemTable ids below that offset.
        db.execSQL("CREATE VIEW IF NOT EXISTS ConversationView AS  SELECT ItemTable._id,ItemTable.remote_jid,ItemTable.conversation_id,ItemTable.text,ItemTable.dir,ItemTable.acked,ItemTable.date,ItemTable.type,ItemTable.delivery_state,ItemTable.delivery_report,ItemTable.remote_id,ItemTable.edited,ItemTable.nick,NULL  AS type_id,NULL  AS subject,NULL  AS object_jid FROM ItemTable WHERE deleted=0 UNION ALL  SELECT GroupItemTable._id + 100000000 AS _id,GroupItemTable.participant_jid_id AS remote_jid,GroupItemTable.group_chat_id AS conversation_id,NULL AS text,NULL AS dir,GroupItemTable.acked AS acked,GroupItemTable.date AS date,3 AS type,NULL AS delivery_state,NULL AS delivery_report,NULL AS remote_id,NULL AS edited,NULL AS nick,GroupItemTable.type_id AS type_id,GroupItemTable.subject AS subject,GroupItemTable.object_jid AS object_jid FROM GroupItemTable")

        // LatestItemView first takes each conversation's latest date among rows whose type is not
        // 1, then the highest _id at that date. Example: rows id 5 and id 9 both at date 100, and
        // a type 1 row id 12 at date 200, give id 9. Because of the offset, a group event wins a
        // date tie against an ItemTable row. Attachment columns are filled only for type 4 rows,
        // and are null otherwise.
        db.execSQL("CREATE VIEW IF NOT EXISTS LatestItemView AS SELECT u._id,u.conversation_id,u.type,u.date,text,edited,delivery_report,subject,type_id,remote_jid,dir,object_jid,nick,a.file_status,a.file_size,a.external_filename FROM ConversationView AS u  INNER JOIN (  SELECT r.conversation_id, max(r._id) as _id FROM ConversationView as r  INNER JOIN (  SELECT conversation_id, max(date) as date FROM ConversationView WHERE type!=1 GROUP BY conversation_id ) as d ON r.conversation_id=d.conversation_id AND r.date=d.date WHERE r.type!=1 GROUP BY r.conversation_id ) as q ON u.conversation_id=q.conversation_id AND u._id=q._id LEFT JOIN AttachmentTable as a  ON a.item_id= u._id AND  u.type=4")

        // The LEFT OUTER JOIN keeps participants that have no matching Roster.user row. Their
        // roster columns come back null.
        db.execSQL("CREATE VIEW IF NOT EXISTS ParticipantsView AS  SELECT ParticipantsTable.group_chat_id,ParticipantsTable.remote_bare_jid_id,Roster.user,Roster.name,Roster.presence_type,Roster.presence_mode,Roster.presence_status,Roster.avatar,ParticipantsTable._id as _id,1 as group_chat_id,remote_bare_jid_id as remote_bare_jid_id,user as user,name as name,presence_type as presence_type,presence_mode as presence_mode,presence_status as presence_status,avatar as avatar FROM ParticipantsTable LEFT OUTER JOIN Roster ON remote_bare_jid_id = user")

        // Only ItemTable rows are counted, so unacked group events never add to count. A
        // conversation with no unacked items has no row here, and the LEFT JOIN in
        // ConversationListView gives it a null count.
        db.execSQL("CREATE VIEW IF NOT EXISTS UnackedItemCount AS SELECT max(_id) as _id,conversation_id, count(*) as count FROM ItemTable WHERE acked=0 AND deleted=0 GROUP BY conversation_id;")

        // Roster contacts with no item get a row whose _id is -Roster._id, with nulls
        // in place of item details. The second SELECT is positional and must keep exactly 22
        // columns in the first SELECT's order. UNION, not UNION ALL, also drops duplicate rows.
        db.execSQL("CREATE VIEW IF NOT EXISTS ConversationListView AS SELECT LatestItemView._id,LatestItemView.conversation_id,date,text,edited,count,Roster.type,Roster.status,delivery_report,GroupChatTable.subject_id,GroupChatTable.notifications_id,GroupChatTable.status  AS status_joined,LatestItemView.subject as group_item_subject,LatestItemView.type_id,LatestItemView.type as item_table_type,LatestItemView.remote_jid,LatestItemView.dir,LatestItemView.file_status, LatestItemView.file_size, LatestItemView.external_filename,LatestItemView.object_jid,LatestItemView.nick FROM LatestItemView LEFT JOIN UnackedItemCount ON LatestItemView.conversation_id=UnackedItemCount.conversation_id LEFT JOIN Roster ON LatestItemView.conversation_id=Roster.user LEFT JOIN GroupChatTable ON LatestItemView.conversation_id=GroupChatTable.group_chat_id UNION SELECT -Roster._id,Roster.user as conversation_id,NULL,NULL,NULL,NULL,Roster.type,Roster.status,0,NULL,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM Roster WHERE NOT EXISTS (SELECT * FROM LatestItemView WHERE LatestItemView.conversation_id=Roster.user)")
    }

    /**
     * Add new `COL_TIMESTAMP` column to item fragment table and new `COL_NATIVE_URI` column
     * to item table.
     */
    private fun upgradeToVersion47(db: SQLiteDatabase) {
        log.i("Upgrade to version 47 (Adding COL_TIMESTAMP to SMS message fragments, COL_NATIVE_URI to item table)")
        // This runs inside onUpgrade's transaction while the views are dropped. No view reads
        // timestamp or native_uri.
        DBUtils.maybeAddColumnToTable(db, "timestamp",
                null, ItemFragmentTable.TABLE)
        DBUtils.maybeAddColumnToTable(db, "native_uri",
                null, ItemTable.TABLE)
    }

    /**
     * Add new `COL_NICK` column to item table.
     */
    private fun upgradeToVersion48(db: SQLiteDatabase) {
        log.i("Upgrade to version 48 (Adding COL_NICK to item table)")
        // ConversationView reads ItemTable.nick, so onUpgrade calls createViews only after this
        // step.
        DBUtils.maybeAddColumnToTable(db, "nick", null, ItemTable.TABLE)
    }

    /**
     * Every downgrade goes to reset, the same path used for versions below 46, with no per-version
     * steps. onUpgrade also routes here when oldVersion is above 48.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        reset(db)
    }
}
