/*
 * Seeds an IM database with sample roster entries and message history. fillIM first writes six
 * roster rows through newContact, then 22 message rows through newMessage. Each message is keyed
 * to one of the six JIDs and stamped with a time offset from a single base instant. Both helpers
 * insert into the table names held by IMDBDefinition using raw column-name keys; insert reports
 * failure only by returning -1, and fillIM carries on either way.
 */
package com.cysadex.im

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.cysadex.log.Logger

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.RosterPacket

// Creates sample IM conversations and the roster entries for their buddies
object SampleIMCreator {

    private val log = Logger(SampleIMCreator::class.java)

    /**
     * Fill in some dummy data for testing IM.
     *
     * @param db Database to add dummy data to
     */
    fun fillIM(db: SQLiteDatabase) {
        log.i("Creating Sample IM contacts and messages")

        val oliverGrant = "oliver.grant@example.com"
        val hannahWhitfield = "hwhitfield@example.com"
        val thomasReed = "thomas.reed@example.com"
        val danielFoster = "daniel.foster@example.com"
        val georgePalmer = "g.palmer@example.com"
        val emmaLowell = "emma.lowell@example.com"


        // The mode argument is the ordinal of Smack's Presence.Mode, so the stored number follows
        // that enum's declaration order rather than a fixed code.
        newContact(db, oliverGrant, "Oliver Grant", Presence.Mode.available.ordinal, "Available")
        newContact(
            db,
            hannahWhitfield,
            "Hannah Whitfield",
            Presence.Mode.available.ordinal,
            "Brownies in the 1st floor kitchen"
        )
        newContact(db, thomasReed, "Thomas Reed", Presence.Mode.xa.ordinal, "In a meeting")
        newContact(db, danielFoster, "Daniel Foster", Presence.Mode.dnd.ordinal, "Do not disturb")
        newContact(
            db,
            georgePalmer,
            "George Palmer",
            Presence.Mode.chat.ordinal,
            "Looking forward to the game tonight"
        )
        newContact(db, emmaLowell, "Emma Lowell", Presence.Mode.away.ordinal, "Away")

        // Seconds times 1000 gives milliseconds, matching the interval constants below. Every
        // message time is baseDate plus or minus whole days, hours and minutes.
        val baseDate = 1391644800L * 1000
        val oneMinMilli = 60L * 1000
        val oneHourMilli = 60L * oneMinMilli
        val oneDayMilli = 24L * oneHourMilli


        // These direction codes go into the dir column; outbound 1 is the dir value that
        // UnsentMessagesQuery filters on.
        val inbound = 2
        val outbound = 1


        // Worked time: 2 days + 9 h + 58 min = 172,800,000 + 32,400,000 + 3,480,000 = 208,680,000
        // ms after baseDate. remote_id values run from 1 to 22 in call order, not in time order.
        newMessage(
            db,
            1,
            oliverGrant,
            inbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 58 * oneMinMilli,
            "Hey"
        )
        newMessage(
            db,
            2,
            oliverGrant,
            inbound,
            baseDate + 2 * oneDayMilli + 10 *
                    oneHourMilli + oneMinMilli, "We still need to discuss the presentation."
        )
        newMessage(
            db,
            3,
            oliverGrant,
            outbound,
            baseDate + 2 * oneDayMilli + 10 *
                    oneHourMilli + 7 * oneMinMilli, "Let's meet up for lunch at the canteen."
        )
        newMessage(
            db,
            4,
            oliverGrant,
            outbound,
            baseDate + 2 * oneDayMilli + 10 *
                    oneHourMilli + 9 * oneMinMilli, "I'll bring the files with me"
        )


        newMessage(
            db,
            5,
            hannahWhitfield,
            inbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 42 * oneMinMilli,
            "I've found a few things I'd like you to correct on the spec."
        )
        newMessage(
            db,
            6,
            hannahWhitfield,
            inbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 45 * oneMinMilli, "Are you free for a chat?"
        )
        // Message 7 is at the 9 h 27 min offset, earlier than messages 5 and 6, so insertion order
        // does not match chronological order.
        newMessage(
            db,
            7,
            thomasReed,
            outbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 27 * oneMinMilli, "How was the vacation?"
        )
        newMessage(
            db,
            8,
            thomasReed,
            inbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 28 * oneMinMilli, "Sorry, just on my way into a meeting. Talk afterwards."
        )
        newMessage(db, 9, thomasReed, outbound,
            baseDate + 2 * oneDayMilli + 9 *
                    oneHourMilli + 29 * oneMinMilli, "When will you be available later?"
        )


        // These three use day offsets 0 and 1, so they come before the day-2 messages above.
        newMessage(
            db,
            10,
            danielFoster,
            inbound,
            baseDate + 10 * oneHourMilli + 48 * oneMinMilli, "I sent the spec to Hannah today."
        )
        newMessage(
            db,
            11,
            danielFoster,
            inbound,
            baseDate + 10 * oneHourMilli + 50 * oneMinMilli, "She should get back to hopefully tomorrow."
        )
        newMessage(
            db,
            12,
            danielFoster,
            inbound,
            baseDate + 1 * oneDayMilli + 16 * oneHourMilli + 27 * oneMinMilli, "Have you spoken with Hannah yet?"
        )


        // The added 0 * oneDayMilli contributes nothing; these times are baseDate plus one day
        // plus afternoon hour offsets.
        newMessage(
            db,
            13,
            georgePalmer,
            outbound,
            baseDate + 1 * oneDayMilli + 0 * oneDayMilli +
                    14 * oneHourMilli + 59 * oneMinMilli, "Emma and I will be needing tickets to NY for next week"
        )
        newMessage(
            db,
            14,
            georgePalmer,
            inbound,
            baseDate + 1 * oneDayMilli + 0 * oneDayMilli +
                    15 * oneHourMilli + 3 * oneMinMilli, "Sure. When exactly?"
        )
        newMessage(
            db,
            15,
            georgePalmer,
            outbound,
            baseDate + 1 * oneDayMilli + 0 * oneDayMilli +
                    15 * oneHourMilli + 5 * oneMinMilli, "We need to be there on Thursday, so I guess for Wednesday should be fine"
        )
        newMessage(
            db,
            16,
            georgePalmer,
            inbound,
            baseDate + 1 * oneDayMilli + 0 * oneDayMilli +
                    15 * oneHourMilli + 9 * oneMinMilli, "Ok. I will have the tickets ready when you come by the office in the morning"
        )
        newMessage(
            db,
            17,
            georgePalmer,
            outbound,
            baseDate + 1 * oneDayMilli + 0 * oneDayMilli +
                    15 * oneHourMilli + 13 * oneMinMilli, "Speak tomorrow"
        )


        // Subtracting one day places these four messages before baseDate, the earliest in the set.
        // Message 18 is at baseDate - 86,400,000 + 54,000,000 + 3,000,000 = baseDate - 29,400,000
        // ms.
        newMessage(
            db,
            18,
            emmaLowell,
            inbound,
            baseDate - 1 * oneDayMilli +
                    0 * oneDayMilli + 15 * oneHourMilli + 50 * oneMinMilli, "NY is a go. They'd like us to fly out next week."
        )
        newMessage(
            db,
            19,
            emmaLowell,
            outbound,
            baseDate - 1 * oneDayMilli +
                    0 * oneDayMilli + 15 * oneHourMilli + 52 * oneMinMilli, "Brilliant. I'll sort out everything tomorrow."
        )
        newMessage(
            db,
            20,
            emmaLowell,
            outbound,
            baseDate - 1 * oneDayMilli +
                    0 * oneDayMilli + 15 * oneHourMilli + 58 * oneMinMilli, "I'm heading home for the day."
        )
        newMessage(
            db,
            21,
            emmaLowell,
            inbound,
            baseDate - 1 * oneDayMilli +
                    0 * oneDayMilli + 16 * oneHourMilli + 7 * oneMinMilli, "Have a nice evening."
        )


        // Message 22 is at baseDate + 11 h 12 min = baseDate + 40,320,000 ms, later than the other
        // messages to this JID.
        newMessage(
            db,
            22,
            emmaLowell,
            inbound,
            baseDate + 0 * oneDayMilli +
                    11 * oneHourMilli + 12 * oneMinMilli,
            "When you get back can you give George a ring about the tickets?"
        )
    }


    /**
     * Writes one message row with type 0, acked 1 and delivery_state 1. Because delivery_state is
     * not 2, none of these rows match UnsentMessagesQuery. The ContentValues is sized for exactly
     * the eight values put.
     */
    private fun newMessage(
        db: SQLiteDatabase,
        remoteId: Int,
        remoteJid: String,
        direction: Int,
        dateTime: Long,
        text: String
    ) {
        val vals = ContentValues(8)
        vals.put("remote_jid", remoteJid)
        vals.put("type", 0)
        vals.put("text", text)
        vals.put("dir", direction)
        vals.put("date", dateTime)
        vals.put("acked", 1)
        vals.put("delivery_state", 1)
        vals.put("remote_id", remoteId)
        db.insert(IMDBDefinition.ItemTable.TABLE.name, null, vals)
    }


    /**
     * Writes one roster row whose type is the ordinal of RosterPacket.ItemType.both and whose
     * status is 0. presence_type holds the text form of Presence.Type.subscribed, while
     * presence_mode holds the numeric ordinal passed in.
     */
    private fun newContact(
        db: SQLiteDatabase,
        remoteJid: String,
        displayName: String,
        presenceMode: Int,
        statusMsg: String
    ) {
        val vals = ContentValues(7)
        vals.put("user", remoteJid)
        vals.put("name", displayName)
        vals.put("type", RosterPacket.ItemType.both.ordinal)
        vals.put("status", 0)
        vals.put(
            "presence_type",
            Presence.Type.subscribed.toString()
        )
        vals.put("presence_mode", presenceMode)
        vals.put("presence_status", statusMsg)
        db.insert(IMDBDefinition.RosterTable.TABLE.name, null, vals)
    }

}
