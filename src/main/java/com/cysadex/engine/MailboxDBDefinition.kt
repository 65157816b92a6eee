/*
 * Declares the table names, column names, stored code values and schema version for mailbox.db as
 * compile-time constants. MailboxDBHelper builds its table definitions, triggers and unique index
 * from these names, so a value changed here changes the real SQL column name. Several columns of
 * the messages table are not declared here; the helper spells them as literals. The nested classes
 * have private constructors and serve only as namespaces for their companion constants.
 */
package com.cysadex.engine

import android.provider.BaseColumns

import com.cysadex.vm.interfaces.MessagesColumns

/**
 * This object holds the definitions of the tables in the mailbox.db database.
 */
object MailboxDBDefinition {

    /**
     * Class corresponding to the table that contains a list of messages
     */
    class Messages private constructor() : MessagesColumns {

        /**
         * Column names for the messages table. Only some columns have constants here. Others such
         * as type, date, read, transcription_status and mailbox_id are written as string literals
         * in MailboxDBHelper, so those literals must stay in step with any code that queries the
         * table.
         */
        companion object {

            const val TABLE_NAME = "messages"
            const val FROM = "from_id"
            const val FOLDER = "folder"
            const val BODY = "body"
            const val CMD_OUTSTANDING = "cmd_outstanding"
            const val CLIENT_CHANGED_READ = "client_changed_read"
            const val CREATION_TIME = "creation_time"
            const val COMMPORTAL_ID = "commportal_id"
            const val TRANS_ARRIVAL_TIME = "trans_arrival_time"
            const val DELETED = "deleted"
            const val SEEN = "seen"
            const val UNDELETED = "undeleted"
        }
    }


    /**
     * Class corresponding to the table that contains a list of mailboxes
     */
    class Mailboxes private constructor() : BaseColumns {

        /**
         * Column names and stored values for the mailboxes table.
         * MailboxDBHelper.staticMailboxesTable declares a column for each of these names, and its
         * upgrade steps add some of them to older databases.
         */
        companion object {

            /**
             * Values stored in the notify_when column, which defaults to NOTIFY_ON_MESSAGE for a
             * new row. NOTIFY_ON_BOTH (3) equals NOTIFY_ON_MESSAGE | NOTIFY_ON_TRANSCRIPTION (1 |
             * 2).
             */
            const val NOTIFY_NEVER = 0
            const val NOTIFY_ON_MESSAGE = 1
            const val NOTIFY_ON_TRANSCRIPTION = 2
            const val NOTIFY_ON_BOTH = 3

            const val INIT_PIN_SET = 1

            const val TABLE_NAME = "mailboxes"
            /**
             * The constant name and the SQL column name differ here ("number"), and also for
             * LAST_CALL_LIST_DELETE and CTD_MY_PHONES. Raw SQL must use the string value, not the
             * constant name.
             */
            const val USER_ID = "number"

            const val HOST = "host"
            const val CURR_HOST = "curr_host"
            const val CUST = "cust"
            const val USE_SSL = "use_ssl"
            const val CURRENT_MAILBOX = "current_mailbox"
            const val STALE = "stale"
            const val NOTIFY_WHEN = "notify_when"
            const val NOTIFY_SOUND = "notify_sound"
            const val LAST_MAILBOX_SYNC = "last_mailbox_sync"
            const val LAST_TRASH_SYNC = "last_trash_sync"
            const val LAST_CALL_LIST_DELETE = "last_call_list_clear"
            const val TIMEZONE = "timezone"
            const val LAST_VIEWED = "last_viewed"
            const val CTD_CALL_FROM = "ctd_call_from"
            const val CTD_MY_PHONES = "ctd_source_numbers"
            const val OUTGOING_TYPE = "outgoing_type"
            const val USER_SET_INCOMING_PRIMARY_PHONE = "incoming_primary_phone"
            const val ONLY_SHOW_CONTACTS_WITH_NUMBERS = "only_show_contacts_with_numbers"
            const val COS_MAX_NUM_CONTACTS = "cos_max_num_contacts"

            const val COS_ALLOW_VOIP = "cos_allow_voip"
            const val COS_ALLOW_CALL_JUMP = "cos_allow_call_jump"
            const val COS_ALLOW_VIDEO_CALLS = "cos_allow_video_calls"
            const val COS_ALLOW_IM = "cos_allow_im"
            const val COS_ALLOW_GROUP_IM = "cos_allow_group_im"
            const val COS_ALLOW_INTEGRATED_SMS = "cos_allow_integrated_sms"
            const val CALL_TRANSFER_ALLOWED = "call_transfer_allowed"
            const val COS_ALLOW_CALL_TRANSFER = "cos_allow_call_transfer"
            const val COS_ALLOW_CALL_HOLD = "cos_allow_call_hold"
            const val COS_ALLOW_THREE_WAY_CALLING = "cos_allow_three_way_calling"
            const val DISPLAY_NAME = "display_name"
            const val COS_ALLOW_MEETING = "cos_allow_meeting"
            const val WEB_COLLAB_ID = "web_collab_id"
            const val WEB_COLLAB_TOKEN = "web_collab_token"
            const val SECURITY_EMAIL = "security_email"
            const val SUPPORT_OVER_10K_LINES = "support_over_10k_lines"

            const val ALLOW_EMAIL_LOGIN_EXISTS = "allow_email_login_exists"
            const val ALLOW_EMAIL_LOGIN = "allow_email_login"
            const val NATIVE_VOICE_ENABLED = "native_voice_enabled"
            const val COS_ALLOW_NATIVE_VOICE = "cos_allow_native_voice"

            const val SHOW_STT = "show_stt"
            const val CLIENT_CHANGED_SHOW_STT = "client_changed_show_stt"
            const val CMD_OUTSTANDING_SHOW_STT = "cmd_outstanding_show_stt"

            const val COS_ALLOW_CACHE = "cos_allow_cache"
            const val NUM_MSGS_TO_CACHE_NOTE_NOT_USED = "num_msgs_to_cache"

            const val COS_ALLOW_STT = "cos_allow_stt"
            const val COS_ALLOW_FAX = "cos_allow_fax"
            const val COS_ALLOW_UNDELETE = "cos_allow_undelete"

            const val AUDIO_ONLY_NOT_USED = "audio_only"

            const val COS_ALLOW_CONTACTS_INTEGRATION = "cos_allow_contacts_integration"
            const val COS_ALLOW_CONTACTS_TAB = "cos_allow_contacts_tab"
            const val COS_ALLOW_PHONE_REMOTE = "cos_allow_phone_remote"
            const val COS_ALLOW_ECM = "cos_allow_ecm"
            const val COS_ALLOW_ICM = "cos_allow_icm"
            const val COS_ALLOW_VOICEMAIL = "cos_allow_voicemail"
            const val COS_ALLOW_VIDEO_MSG = "cos_allow_video"

            const val COS_USE_NETWORK_CALL_HISTORY = "cos_use_network_call_history"
            const val COS_ALLOW_BCM = "cos_allow_bcm"
        }
    }


    /**
     * Class corresponding to the table that contains the recipients of message reports
     */
    class ReportRecipients private constructor() : BaseColumns {

        /**
         * Column names for the report_recipients table. Each row references a messages row through
         * the message column. The STATUS_* codes, 0 through 6, are the values kept in the status
         * column.
         */
        companion object {

            // Status values
            const val STATUS_DELAY = 0
            const val STATUS_DELETED = 1
            const val STATUS_DELIVERY = 2
            const val STATUS_NONDELIVERY = 3
            const val STATUS_READ = 4
            const val STATUS_RELAY = 5
            const val STATUS_UNKNOWN = 6

            const val TABLE_NAME = "report_recipients"
            const val MESSAGE = "message"
            const val STATUS = "status"
            const val DIAL_NUMBER = "dial_number"
            const val DISPLAY_NUMBER = "display_number"
        }
    }

    /**
     * Column names and call type codes for the call_list table. TYPE_* values 1 through 4 go in
     * the type column. mailbox_id here is declared as a plain integer column, not a foreign key,
     * so SQLite does not check it against the mailboxes table.
     */
    object CallList {

        const val TYPE_INCOMING = 1
        const val TYPE_OUTGOING = 2
        const val TYPE_MISSED = 3
        const val TYPE_REJECTED = 4

        const val TABLE_NAME = "call_list"
        const val MAILBOX = "mailbox_id"
        const val CP_MESSAGE_ID = "cp_message_id"
        const val DN_DIAL = "dn_dial"
        const val DATETIME = "datetime"
        const val DURATION = "duration"
        const val TYPE = "type"
        const val CP_NAME = "cp_name"
        const val IS_SERVER = "is_server"
    }

    /**
     * Schema version handed to SQLiteOpenHelper and compared against the stored version in
     * MailboxDBHelper.onUpgrade. Raising it only migrates an existing database if onUpgrade has a
     * matching step.
     */
    const val VERSION = 0x04020011
    /**
     * SQLite has no boolean type, so flag columns hold these integers: 1 for true, 0 for false.
     */
    const val DB_TRUE = 1
    const val DB_FALSE = 0
    const val DB_DEFAULT_MAX_NUM_CONTACTS = 1000
}
