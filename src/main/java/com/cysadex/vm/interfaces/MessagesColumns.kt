package com.cysadex.vm.interfaces

import android.provider.BaseColumns

/**
 * Interface to hold column names for visual voicemail.
 */
interface MessagesColumns : BaseColumns {

    /**
     * The String constants are column names, and the Int constants are the values those columns
     * hold. Through BaseColumns this interface also has _ID and _COUNT.
     */
    companion object {

        /** The folder that the message will be displayed in  */
        const val FOLDER_TRASH = 2

        const val FOLDER_INBOX = 1

        /** The type of the message  */
        const val TYPE = "type"

        /**
         * The TYPE_* codes 0 to 4 are stored in the TYPE column and must stay distinct.
         */
        const val TYPE_VM = 0

        const val TYPE_REPORT = 1

        // Message is a fax
        const val TYPE_FAX = 2

        // Message is a reminder
        const val TYPE_REMINDER = 3

        // Message is a video Message
        const val TYPE_VIDEO = 4

        // The mailbox the messages requires to be displayed for
        const val MAILBOX = "mailbox_id"

        /** The date & time the message was left  */
        const val DATE = "date"

        // The name of the caller/sender
        const val CP_CONTACT_NAME = "cp_contact_name"

        /** The number to display for the sender  */
        const val DISPLAY_NUMBER = "display_number"

        /** The number to dial back  */
        const val DIAL_NUMBER = "dial_number"

        /** The length of the message, in seconds  */
        const val DURATION = "duration"

        /** The type of the number that called us  */
        const val CALLED_NUMBER_TYPE = "called_number_type"

        /**
         * These codes are the values of CALLED_NUMBER_TYPE.
         */
        const val CALLED_TYPE_LANDLINE = 0

        const val CALLED_TYPE_WIRELESS = 1

        const val CALLED_TYPE_FAX = 2

        const val CALLED_TYPE_OTHER = 3

        /** The read status of the message  */
        const val READ = "read"

        /** The urgent status of the message  */
        const val URGENT = "urgent"

        /** The marked private indication for this message (private/normal)  */
        const val PRIVATE = "private"

        // For fax messages, the number of pages excluding the cover page
        const val PAGES = "pages"

        // The time when a reminder call is next expected
        const val REMINDER_TIME = "reminder_time"

        // Whether the body of a message has been downloaded
        const val BODY_DOWNLOADED = "body_downloaded"

        /**
         * Holds BODY_LOCATION_INTERNAL or BODY_LOCATION_EXTERNAL.
         */
        const val BODY_LOCATION = "body_location"

        // Type of report.  Value must be one of REPORT_TYPE_NONE, REPORT_TYPE_DELIVERY, REPORT_TYPE_READ.
        const val REPORT_TYPE = "report_type"

        /**
         * These codes are the only values allowed in REPORT_TYPE.
         */
        const val REPORT_TYPE_NONE = 0

        const val REPORT_TYPE_DELIVERY = 1

        const val REPORT_TYPE_READ = 2

        // Indicates that the message body is internal
        const val BODY_LOCATION_INTERNAL = 0

        // Indicates that the message body is external
        const val BODY_LOCATION_EXTERNAL = 1

        // The message text
        const val TEXT = "text"

        // The rich text content
        const val RICH_TEXT = "rich_text"

        // The number of different kinds of item type
        const val ITEM_TYPE_COUNT = 5

        // Transcription options

        const val STT_STATUS_NOTREQUESTED = 0

        /**
         * The STT_STATUS_* codes 0 to 4 are distinct ints listed under the transcription options.
         */
        const val STT_STATUS_AVAILABLE = 1

        const val STT_STATUS_FAILED = 2

        const val STT_STATUS_TOOSHORT = 3

        const val STT_STATUS_PENDING = 4

        const val TRANSCRIPTION_STATUS = "transcription_status"
    }


}
