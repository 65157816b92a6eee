/*
 * Maps each presence state to display text and icon resources and to an XMPP presence. Each
 * constant carries three text ids and three icon ids, and getTextId and getIconId pick one of each
 * by user type. The five-argument constructor copies one text and one icon into all three slots.
 * getLevel packs the ordinal and a user-type suffix into one int, and fromLevel reverses it by
 * dividing by 10, so the order of the constants is part of every stored level.
 */
package com.cysadex.im

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

import org.jivesoftware.smack.packet.Presence

enum class PresenceLevel {
    /**
     * Ordinals run from 0 here to 9 for PRESENCE_GROUP_CONTACT; inserting or reordering entries
     * changes every level that getLevel produces.
     */
    PRESENCE_UNDEFINED(R.string.im_presence_undefined, R.drawable.none_actionbar, null, null, null),
    PRESENCE_OFFLINE(R.string.im_presence_offline, R.string.im_presence_offline,
        R.string.im_presence_offline_lsm, R.drawable.offline_actionbar, R.drawable.offline_actionbar,
        R.drawable.presence_actionbar_offline_lsm, Presence.Type.unavailable, "Unregistered", null),
    PRESENCE_ONLINE(R.string.im_presence_online, R.string.im_presence_online_lsm,
        R.string.im_presence_online_lsm_no_im, R.drawable.online_actionbar,
        R.drawable.available_for_calls_actionbar, R.drawable.available_lsm_actionbar,
        Presence.Type.available, null, Presence.Mode.available),
    // Do not disturb.
    PRESENCE_DND(R.string.im_presence_dnd, R.string.im_presence_dnd,
        R.string.im_presence_dnd, R.drawable.dnd_actionbar, R.drawable.dnd_actionbar,
        R.drawable.dnd_lsm_actionbar, Presence.Type.available, null, Presence.Mode.dnd),
    PRESENCE_AWAY(R.string.im_presence_away, R.drawable.away_actionbar,
        Presence.Type.available, "Away", Presence.Mode.away),
    // On phone.
    PRESENCE_ONPHONE(R.string.im_presence_onphone, R.string.im_presence_onphone,
        R.string.im_presence_onphone, R.drawable.otp_actionbar, R.drawable.otp_actionbar,
        R.drawable.phone_lsm_actionbar, Presence.Type.available, "On the Phone", Presence.Mode.xa),
    PRESENCE_MEETING(R.string.im_presence_meeting, R.drawable.in_a_meeting_actionbar,
        Presence.Type.available, "In a Meeting", Presence.Mode.xa),
    PRESENCE_BUSY(R.string.im_presence_busy, R.drawable.busy_actionbar,
        Presence.Type.available, "Busy", Presence.Mode.xa),
    // The placeholder for NAB - this has no XMPP presence interpretation.
    PRESENCE_NOT_A_BUDDY(R.string.im_presence_onphone,
        R.drawable.otp_actionbar, null, null, null),
    PRESENCE_GROUP_CONTACT(R.string.im_presence_undefined, R.drawable.none_actionbar, null, null, null);

    // The text and icon ids, which differ based on whether LSM is turned on
    private val textRes: Int
    private val textResLsmWithIm: Int
    private val textResLsmNoIm: Int
    private val iconRes: Int
    private val iconResLsmWithIm: Int
    private val iconResLsmNoIm: Int
    private val type: Presence.Type?
    @JvmField
    val status: String?
    private val mode: Presence.Mode?

    private constructor(
        textRes: Int,
        iconRes: Int,
        type: Presence.Type?,
        status: String?,
        mode: Presence.Mode?
    ) : this(textRes, textRes, textRes, iconRes, iconRes, iconRes, type, status, mode)

    /**
     * Stores the ids as given; the three-slot form lets user types 2 and 3 get different text or
     * icons from everyone else.
     */
    private constructor(
        textRes: Int,
        textResLsmWithIm: Int,
        textResLsmNoIm: Int,
        iconRes: Int,
        iconResLsmWithIm: Int,
        iconResLsmNoIm: Int,
        type: Presence.Type?,
        status: String?,
        mode: Presence.Mode?
    ) {
        this.textRes = textRes
        this.textResLsmWithIm = textResLsmWithIm
        this.textResLsmNoIm = textResLsmNoIm
        this.iconRes = iconRes
        this.iconResLsmWithIm = iconResLsmWithIm
        this.iconResLsmNoIm = iconResLsmNoIm
        this.type = type
        this.status = status
        this.mode = mode
    }

    /**
     * Builds a new Presence on each call, always with priority PRIORITY (30) and this entry's
     * type, status and mode.
     */
    fun getPresence() = Presence(type, status, PRIORITY, mode)

    // User type 2 uses the LSM-with-IM resources, user type 3 the LSM-without-IM ones.
    fun getTextId(userType: Int): Int {
        return when (userType) {
            2 -> textResLsmWithIm
            3 -> textResLsmNoIm
            else -> textRes
        }
    }

    /**
     * Follows the same user-type rule as getTextId: 2 and 3 pick the LSM icons, and any other
     * value picks the plain icon.
     */
    fun getIconId(userType: Int): Int {
        return when (userType) {
            2 -> iconResLsmWithIm
            3 -> iconResLsmNoIm
            else -> iconRes
        }
    }

    /**
     * Encodes this level and the user type as ordinal * 10 plus a user-type suffix.
     */
    fun getLevel(userType: Int): Int {
        // Example: PRESENCE_DND (ordinal 3) with user type 2 gives 3 * 10 + 1 = 31, and any user
        // type other than 2 or 3 gives 35.
        val suffix = when (userType) {
            2 -> 1
            3 -> 0
            else -> 5
        }
        return ordinal * 10 + suffix
    }

    companion object {
        const val PRIORITY = 30

        /**
         * Null passes through as null. Levels should come from getLevel: with ten entries, a level
         * of 100 or more, or of -10 or less, indexes outside values() and throws
         * ArrayIndexOutOfBoundsException.
         */
        fun fromLevel(level: Int?): PresenceLevel? {
            val ordinal = level ?: return null
            // The suffix is below 10, so 45, 41 and 40 all give 4, PRESENCE_AWAY.
            return values()[ordinal / 10]
        }
    }
}
