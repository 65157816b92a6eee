/*
 * Creates, migrates and opens mailbox.db through SQLiteOpenHelper. When the class is loaded, the
 * companion builds one DBTable definition each for the mailboxes, messages, report_recipients and
 * call_list tables and caches them. onCreate executes their create statements, then two triggers
 * and a unique index on messages. onUpgrade adds missing mailboxes columns step by step inside one
 * transaction. A stored version newer than this code leads to onDowngrade, which drops and
 * rebuilds the tables. onOpen turns on foreign key enforcement for writable connections. The
 * companion also publishes the list-view column arrays taken from the cached tables.
 */
package com.cysadex.engine

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.RingtoneManager
import android.provider.BaseColumns

import com.cysadex.call.OutgoingType
import com.cysadex.log.Logger
import com.cysadex.util.db.BoolDBColumn
import com.cysadex.util.db.DBTable
import com.cysadex.util.db.ForeignKey
import com.cysadex.util.db.IntDBColumn
import com.cysadex.util.db.PrimaryKey
import com.cysadex.util.db.TextDBColumn
import com.cysadex.vm.common.DBUtils

/**
 * This class provides access and management to the mailbox.db database.
 */
class MailboxDBHelper
/**
 * Default constructor.
 *
 * @param context
 * The running Context
 */
(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, MailboxDBDefinition.VERSION) {

    // Builds the whole schema on an empty database. The order matters: a table referenced by a
    // foreign key is created before the table that references it. Triggers and the index come last
    // because they name columns of messages.
    override fun onCreate(db: SQLiteDatabase) {

        db.execSQL("PRAGMA foreign_keys=ON;")

        // mailboxes comes first because the messages mailbox_id column is a foreign key to it.
        db.execSQL(mailboxesTable.createString)

        // Must exist before report_recipients, whose message column references it, and before the
        // triggers and the index.
        db.execSQL(messagesTable.createString)

        db.execSQL(reportRecipientTable.createString)

        // call_list has no foreign key, so its position in this order is free.
        db.execSQL(callListTable.createString)

        // Add a trigger on the messages table on update of trans status so that when a message's
        // trans status is updated from download (4) to any other status, the trans arrival time is set
        db.execSQL(STT_CREATE_TIME_UPDATE_TRIGGER)

        // Add a trigger on the messages table on insertion so that if a new message is added
        // with trans status not download, the trans arrival time is set
        db.execSQL(STT_CREATE_TIME_INSERT_TRIGGER)

        // Unique over (mailbox_id, folder, commportal_id). A second message with the same
        // CommPortal id in the same mailbox and folder makes the insert fail. The same id can
        // still appear in another folder. Rows with a NULL commportal_id never collide, because
        // SQLite treats NULLs as distinct in unique indexes.
        db.execSQL(COMM_PORTAL_ID_INDEX)
    }

    // Drops the four tables and rebuilds them through onCreate, so every row is lost. onUpgrade
    // also calls this when the stored version is newer than VERSION.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // Drop all tables
        db.execSQL(messagesTable.dropString)
        // messages is dropped before mailboxes, the table its mailbox_id column references.
        db.execSQL(mailboxesTable.dropString)
        db.execSQL(callListTable.dropString)
        db.execSQL(reportRecipientTable.dropString)

        // Recreate without contents
        onCreate(db)
    }

    // Applies migration steps in ascending version order, and each step runs only if oldVersion is
    // below it. For example, oldVersion 0x04020008 runs only the 0x04020009, 0x04020010 and
    // 0x04020011 steps. The version tests are numeric, so 0x0402000A through 0x0402000F also count
    // as below 0x04020010 and get the last two steps.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // A stored schema newer than this code is not migrated. The tables are dropped and rebuilt
        // empty.
        if (oldVersion > MailboxDBDefinition.VERSION) {
            onDowngrade(db, oldVersion, newVersion)
            return
        } else if (oldVersion >= MailboxDBDefinition.VERSION) {
            // Equal versions need no work.
            return
        }

        log.i("Update database, old version is " + oldVersion)

        // All steps share one transaction. If any step throws, setTransactionSuccessful is never
        // reached, so endTransaction rolls back every column added in this call and the exception
        // propagates.
        try {
            db.beginTransaction()

            // Databases older than 0x04020007 also get the 0x04020008 and 0x04020009 columns, then
            // go through the later steps.
            if (oldVersion < 0x04020007) {
                // Although logged as an error, the upgrade continues: these databases get both
                // older columns and then fall through to the 0x04020010 and 0x04020011 steps
                // below.
                log.e("Update database from " + oldVersion + " is no longer supported")
                upgradeToVersion0x04020008(db)
                upgradeToVersion0x04020009(db)
            } else {
                if (oldVersion < 0x04020008) {
                    log.i("Update database from " + oldVersion + " to version 0x04020008")
                    upgradeToVersion0x04020008(db)
                }
                if (oldVersion < 0x04020009) {
                    log.i("Update database from " + oldVersion + " to version 0x04020009")
                    upgradeToVersion0x04020009(db)
                }
            }

            if (oldVersion < 0x04020010) {
                log.i("Update database from " + oldVersion + " to version 0x04020010")
                upgradeToVersion0x04020010(db)
            }

            if (oldVersion < 0x04020011) {
                log.i("Update database from " + oldVersion + " to version 0x04020011")
                upgradeToVersion0x04020011(db)
            }

            // Reached only when every applicable step has completed without an exception.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Each upgrade step names a column that staticMailboxesTable also declares. That way, upgraded
    // databases and freshly created ones end up with the same mailboxes columns. Of these calls,
    // only the NATIVE_VOICE_ENABLED one passes true as the boolean argument.
    private fun upgradeToVersion0x04020008(db: SQLiteDatabase) {
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.SECURITY_EMAIL, false, mailboxesTable)
    }

    private fun upgradeToVersion0x04020009(db: SQLiteDatabase) {
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.SUPPORT_OVER_10K_LINES, false, mailboxesTable)
    }

    // The three columns match those declared in staticMailboxesTable: cos_allow_native_voice and
    // allow_email_login default to false, while native_voice_enabled has no explicit default.
    private fun upgradeToVersion0x04020010(db: SQLiteDatabase) {
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.COS_ALLOW_NATIVE_VOICE, false, mailboxesTable)
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.NATIVE_VOICE_ENABLED, true, mailboxesTable)
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.ALLOW_EMAIL_LOGIN, false, mailboxesTable)
    }

    private fun upgradeToVersion0x04020011(db: SQLiteDatabase) {
        DBUtils.maybeAddColumnToTable(db, MailboxDBDefinition.Mailboxes.ALLOW_EMAIL_LOGIN_EXISTS, false, mailboxesTable)
    }

    // Runs on every open, not just on create or upgrade. SQLite resets the foreign_keys setting
    // for each connection, so it has to be enabled again here. The foreign keys involved are
    // messages.mailbox_id and report_recipients.message.
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        if (!db.isReadOnly) {
            // enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;")
        }
    }

    companion object {

        private val log = Logger(MailboxDBHelper::class.java)

        /**
         * Passed to the SQLiteOpenHelper constructor as the database file name.
         */
        private val DATABASE_NAME = "mailbox.db"

        /**
         * Filled once in the init block from the static* getters and then reused. onCreate and
         * onDowngrade use their create and drop strings, and the upgrade steps pass mailboxesTable
         * along with the column to add.
         */
        private val mailboxesTable: DBTable
        private val messagesTable: DBTable
        private val reportRecipientTable: DBTable
        private val callListTable: DBTable

        /**
         * Uses the literal "mailbox_id", which must match the ForeignKey column name in
         * staticMessagesTable. Otherwise onCreate fails when it executes this statement.
         */
        private val COMM_PORTAL_ID_INDEX = "CREATE UNIQUE INDEX " +
                "COMM_PORTAL_ID_INDEX " +
                "ON " + MailboxDBDefinition.Messages.TABLE_NAME + " (" + "mailbox_id" +
                "," + MailboxDBDefinition.Messages.FOLDER + "," + MailboxDBDefinition.Messages.COMMPORTAL_ID + ");"

        // 4 is the "download" transcription status
        private val STT_CREATE_TIME_UPDATE_TRIGGER = "CREATE TRIGGER STT_TIME_UPDATE " +
                "AFTER UPDATE OF " + "transcription_status" + " ON " +
                MailboxDBDefinition.Messages.TABLE_NAME + " " +
                "WHEN (OLD." + "transcription_status" + "=" + 4 + ")AND" +
                "(NEW." + "transcription_status" + "<>" + 4 + ")" +
                "BEGIN " +
                "UPDATE " + MailboxDBDefinition.Messages.TABLE_NAME + " SET " + MailboxDBDefinition.Messages.TRANS_ARRIVAL_TIME + "=CURRENT_TIMESTAMP " +
                "WHERE _id=OLD._id; " +
                "END;"

        /**
         * Fires after a message insert whose transcription_status is not 4 and stamps
         * trans_arrival_time with SQLite's CURRENT_TIMESTAMP. A NULL status makes the WHEN test
         * NULL, so no stamp is set. The update trigger above works the same way for existing rows:
         * a change from 4 to 2 stamps the time, while a change from 2 to 3 leaves it as it was.
         */
        private val STT_CREATE_TIME_INSERT_TRIGGER = "CREATE TRIGGER STT_TIME_INSERT " +
                "AFTER INSERT ON " + MailboxDBDefinition.Messages.TABLE_NAME + " " +
                "WHEN (NEW." + "transcription_status" + "<>" + 4 + ")" +
                "BEGIN " +
                "UPDATE " + MailboxDBDefinition.Messages.TABLE_NAME + " SET " + MailboxDBDefinition.Messages.TRANS_ARRIVAL_TIME + "=CURRENT_TIMESTAMP " +
                "WHERE _id=NEW._id; " +
                "END;"

        /**
         * Builds a new DBTable on each access, which is why init reads it only once. The
         * notification sound default is the device's default notification URI, captured when the
         * companion is initialized. user_id ("number") is unique, so a second mailbox row with the
         * same number is rejected.
         */
        private val staticMailboxesTable: DBTable
            get() {
                return DBTable(MailboxDBDefinition.Mailboxes.TABLE_NAME)

                        // Primary Key of the database
                        .addColumn(PrimaryKey(BaseColumns._ID).inListView())

                        // The user id as given by the server
                        .addColumn(
                                TextDBColumn(MailboxDBDefinition.Mailboxes.USER_ID).inListView()
                                        .unique()
                        )

                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.HOST))
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.CUST))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.SHOW_STT, true))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.USE_SSL))
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.CURR_HOST))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.CURRENT_MAILBOX))

                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.STALE, false))

                        // Notification sound, and whether we notify for messages, transcriptions, or both
                        .addColumn(
                                TextDBColumn(
                                        MailboxDBDefinition.Mailboxes.NOTIFY_SOUND,
                                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
                                )
                        )
                        .addColumn(
                                IntDBColumn(
                                        MailboxDBDefinition.Mailboxes.NOTIFY_WHEN,
                                        MailboxDBDefinition.Mailboxes.NOTIFY_ON_MESSAGE
                                )
                        )

                        // When the mailbox and trash were last synced
                        .addColumn(IntDBColumn(MailboxDBDefinition.Mailboxes.LAST_MAILBOX_SYNC))
                        .addColumn(IntDBColumn(MailboxDBDefinition.Mailboxes.LAST_TRASH_SYNC))

                        // When we last cleared out this mailbox's call list
                        .addColumn(IntDBColumn(MailboxDBDefinition.Mailboxes.LAST_CALL_LIST_DELETE, 0))

                        // The timezone
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.TIMEZONE))

                        // When this mailbox was last viewed
                        .addColumn(IntDBColumn(MailboxDBDefinition.Mailboxes.LAST_VIEWED))

                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_CACHE, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_STT, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_FAX, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_UNDELETE, false))
                        // Keeps track of whether user has changed the show stt setting
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.CLIENT_CHANGED_SHOW_STT, false))
                        // Keeps track of whether show stt change has been posted
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.CMD_OUTSTANDING_SHOW_STT, false))
                        // The number of messages to cache
                        .addColumn(
                                IntDBColumn(
                                        MailboxDBDefinition.Mailboxes.NUM_MSGS_TO_CACHE_NOTE_NOT_USED,
                                        100
                                )
                        )

                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_CONTACTS_INTEGRATION,
                                        false
                                )
                        )
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_CONTACTS_TAB,
                                        false
                                )
                        )
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_PHONE_REMOTE, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_ECM, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_ICM, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_VOICEMAIL, false))
                        // Allow IM
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_IM, false))
                        // Use the network call history
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_USE_NETWORK_CALL_HISTORY,
                                        true
                                )
                        )
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_BCM, false))

                        // Click To Dial settings
                        .addColumn(IntDBColumn(MailboxDBDefinition.Mailboxes.CTD_CALL_FROM, 0))
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.CTD_MY_PHONES, "XXX:xxx"))

                        // This option allows the user to set how they want to make an outgoing call by default
                        .addColumn(
                                IntDBColumn(
                                        MailboxDBDefinition.Mailboxes.OUTGOING_TYPE,
                                        OutgoingType.VOIP.ordinal
                                )
                        )

                        // This field allows the user to set whether they want incoming calls on their primary
                        // phone or their Connect client
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.USER_SET_INCOMING_PRIMARY_PHONE,
                                        true
                                )
                        )

                        // This field allows the user to set whether they only want to view contacts that have
                        // valid phone numbers or not.
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.ONLY_SHOW_CONTACTS_WITH_NUMBERS,
                                        false
                                )
                        )

                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.AUDIO_ONLY_NOT_USED,
                                        false
                                )
                        )

                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_VIDEO_MSG, false))

                        // The max number of contacts the user can add in Connect
                        .addColumn(
                                IntDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_MAX_NUM_CONTACTS,
                                        MailboxDBDefinition.DB_DEFAULT_MAX_NUM_CONTACTS
                                )
                        )

                        // Allow VoIP calls on the mailbox
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_VOIP, false))

                        // Allow Call Jump on the mailbox
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_CALL_JUMP, false))

                        // Allow Video Calls on the mailbox
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_VIDEO_CALLS, false))

                        .addColumn(
                                BoolDBColumn(MailboxDBDefinition.Mailboxes.CALL_TRANSFER_ALLOWED, false)
                        ) // Can the mailbox support transfer?
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_CALL_TRANSFER,
                                        false
                                )
                        ) // Is call transfer permitted in the user's cos?
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_CALL_HOLD,
                                        false
                                )
                        ) // Is call hold permitted in the user's cos?
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_THREE_WAY_CALLING,
                                        false
                                )
                        ) // Is three way calling permitted in the user's cos?

                        // Allow Group IM on the mailbox
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_GROUP_IM, false))

                        // Allow Integrated SMS on the mailbox
                        .addColumn(
                                BoolDBColumn(MailboxDBDefinition.Mailboxes.COS_ALLOW_INTEGRATED_SMS, false)
                        )

                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.DISPLAY_NAME))

                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_MEETING,
                                        false
                                )
                        ) // Can the user use meetings?

                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.WEB_COLLAB_ID))
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.WEB_COLLAB_TOKEN))
                        .addColumn(TextDBColumn(MailboxDBDefinition.Mailboxes.SECURITY_EMAIL))

                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.ALLOW_EMAIL_LOGIN,
                                        false
                                )
                        ) // whether the user can login with a mail address
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.ALLOW_EMAIL_LOGIN_EXISTS,
                                        false
                                )
                        )
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.SUPPORT_OVER_10K_LINES))
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Mailboxes.COS_ALLOW_NATIVE_VOICE,
                                        false
                                )
                        )
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Mailboxes.NATIVE_VOICE_ENABLED))
            }

        /**
         * mailbox_id is a not-null foreign key to mailboxes, so each message must belong to an
         * existing mailbox row while foreign keys are on. The literal column names
         * "transcription_status" and "mailbox_id" are also used by the triggers and the unique
         * index. creation_time defaults to SQLite's CURRENT_TIMESTAMP.
         */
        private val staticMessagesTable: DBTable
            get() {
                return DBTable(MailboxDBDefinition.Messages.TABLE_NAME)
                        .addColumn(PrimaryKey(BaseColumns._ID).inListView())
                        .addColumn(IntDBColumn("type").inListView())
                        .addColumn(IntDBColumn("report_type").inListView())
                        // Time & date
                        .addColumn(IntDBColumn("date").inListView())
                        .addColumn(IntDBColumn("reminder_time").inListView())
                        .addColumn(IntDBColumn(MailboxDBDefinition.Messages.FOLDER).inListView())
                        .addColumn(BoolDBColumn("read").inListView())
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Messages.CLIENT_CHANGED_READ, false))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Messages.CMD_OUTSTANDING, false))
                        .addColumn(TextDBColumn("text").inListView())
                        .addColumn(TextDBColumn("rich_text").inListView())
                        .addColumn(IntDBColumn("transcription_status").inListView())

                        // The CommPortal id for this message
                        .addColumn(TextDBColumn(MailboxDBDefinition.Messages.COMMPORTAL_ID))

                        .addColumn(TextDBColumn(MailboxDBDefinition.Messages.BODY))
                        .addColumn(TextDBColumn("cp_contact_name").inListView())
                        .addColumn(
                                ForeignKey(
                                        "mailbox_id",
                                        MailboxDBDefinition.Mailboxes.TABLE_NAME
                                ).notNull().inListView()
                        )

                        // Whether the message body has been downloaded
                        .addColumn(
                                BoolDBColumn(
                                        "body_downloaded",
                                        false
                                )
                        )

                        .addColumn(BoolDBColumn("body_location"))

                        .addColumn(BoolDBColumn(MailboxDBDefinition.Messages.DELETED, false).inListView())
                        .addColumn(
                                BoolDBColumn(
                                        MailboxDBDefinition.Messages.UNDELETED,
                                        false
                                ).inListView()
                        )

                        .addColumn(IntDBColumn("duration").inListView())

                        .addColumn(IntDBColumn("pages").inListView())

                        .addColumn(BoolDBColumn("private").inListView())
                        .addColumn(BoolDBColumn("urgent").inListView())

                        // The time the message was created
                        .addColumn(
                                IntDBColumn(MailboxDBDefinition.Messages.CREATION_TIME)
                                        .setDefault("CURRENT_TIMESTAMP")
                        )
                        // The time this message's transcription arrived
                        .addColumn(IntDBColumn(MailboxDBDefinition.Messages.TRANS_ARRIVAL_TIME))
                        .addColumn(BoolDBColumn(MailboxDBDefinition.Messages.SEEN, true))

                        .addColumn(
                                TextDBColumn("called_number_type").inListView()
                        )
                        .addColumn(TextDBColumn("dial_number").inListView())
                        .addColumn(TextDBColumn("display_number").inListView())
            }

        /**
         * The message column references messages but has no notNull, unlike mailbox_id in
         * messages, so a recipient row may leave it empty.
         */
        private val staticReportRecipientTable: DBTable
            get() {
                return DBTable(MailboxDBDefinition.ReportRecipients.TABLE_NAME)

                        .addColumn(PrimaryKey(BaseColumns._ID))

                        .addColumn(
                                ForeignKey(
                                        MailboxDBDefinition.ReportRecipients.MESSAGE,
                                        MailboxDBDefinition.Messages.TABLE_NAME
                                )
                        )

                        // The status is one of the ReportRecipients STATUS_* values
                        .addColumn(
                                IntDBColumn(MailboxDBDefinition.ReportRecipients.STATUS).inListView()
                        )
                        .addColumn(
                                TextDBColumn(MailboxDBDefinition.ReportRecipients.DIAL_NUMBER).inListView()
                        )
                        .addColumn(
                                TextDBColumn(MailboxDBDefinition.ReportRecipients.DISPLAY_NUMBER).inListView()
                        )
            }

        /**
         * Builds the call_list definition. CallList.TYPE_* codes are kept in the type column.
         */
        private val staticCallListTable: DBTable
            get() {
                return DBTable(MailboxDBDefinition.CallList.TABLE_NAME)
                        // Primary Key of the database
                        .addColumn(PrimaryKey(BaseColumns._ID).inListView())

                        .addColumn(
                                IntDBColumn(MailboxDBDefinition.CallList.MAILBOX).inListView()
                        )
                        .addColumn(
                                TextDBColumn(MailboxDBDefinition.CallList.DN_DIAL).inListView()
                        )
                        .addColumn(IntDBColumn(MailboxDBDefinition.CallList.DATETIME).inListView()) // When did the call happen?
                        .addColumn(IntDBColumn(MailboxDBDefinition.CallList.DURATION).inListView())
                        .addColumn(IntDBColumn(MailboxDBDefinition.CallList.TYPE).inListView()) // What type of call? (in/out/missed/rejected)
                        .addColumn(TextDBColumn(MailboxDBDefinition.CallList.CP_NAME).inListView())
                        .addColumn(TextDBColumn(MailboxDBDefinition.CallList.CP_MESSAGE_ID).inListView())
                        .addColumn(BoolDBColumn(MailboxDBDefinition.CallList.IS_SERVER).inListView())
            }

        // List the columns (in order) that will be used when displaying a list
        // of messages
        @JvmField
        val messagesListViewCols: Array<String>

        // List the columns (in order) that will be used when displaying a list
        // of ReportRecipients
        @JvmField
        val reportRecipientsListViewCols: Array<String>

        /**
         * Names of the call_list columns marked inListView, taken from the cached callListTable.
         */
        @JvmField
        val callListViewCols: Array<String>

        /**
         * The table fields are assigned first because the list-view arrays are read from those
         * same cached instances. Each getter is evaluated only here, once per class load.
         */
        init {
            mailboxesTable = staticMailboxesTable

            messagesTable = staticMessagesTable

            reportRecipientTable = staticReportRecipientTable

            callListTable = staticCallListTable

            messagesListViewCols = messagesTable.listViewColArray
            reportRecipientsListViewCols = reportRecipientTable.listViewColArray
            callListViewCols = callListTable.listViewColArray
        }
    }
}
