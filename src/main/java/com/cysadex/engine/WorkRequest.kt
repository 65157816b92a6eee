/*
 * Defines work request kinds as Long bit flags, each a distinct single bit from bit 0 up to bit
 * 32, so several can be joined with or and tested with and; for example GET_INBOX or GET_BODIES
 * gives 0x6.
 */
package com.cysadex.engine

// @singleton
object WorkRequest {
    const val SEND_COMMANDS: Long = 0x00000001
    const val GET_INBOX: Long = 0x00000002
    const val GET_BODIES: Long = 0x00000004
    const val GET_TRASH: Long = 0x00000008
    const val SEND_MAILBOX_COMMANDS: Long = 0x00000010
    const val GET_CP_CONTACTS: Long = 0x00000020
    /**
     * The Int literal is positive, so widening it to Long keeps its value unchanged.
     */
    const val GET_BG_CONTACTS: Long = (0x01000000).toLong()
    const val SEND_ICM: Long = 0x00000040
    const val GET_CALL_MANAGER: Long = 0x00000080
    const val MAKE_CTD_CALL: Long = 0x00000100
    const val NETWORK_CHANGED: Long = 0x00000200
    const val WAKE_COMET: Long = 0x00000400
    const val SEND_CONTACTS: Long = 0x00000800
    const val CHANGE_PASSWORD: Long = 0x00002000
    const val CHANGE_SECURITY_EMAIL: Long = (0x08000000).toLong()
    const val CHANGE_AVATAR: Long = (0x10000000).toLong()
    const val CREATE_ZOOM_ACCOUNT: Long = (0x04000000).toLong()
    const val UPDATE_ADDITIONAL_IDENTITIES: Long = 0x00008000
    const val END_CTD_CALL: Long = 0x00001000
    const val UPDATE_SETTINGS: Long = 0x00004000
    const val GET_CTD_CALL_STATUS: Long = 0x00010000
    const val JUMP_CALL: Long = 0x00020000
    const val UPLOAD_CRITICAL_ERROR_TO_SAS: Long = 0x00040000
    const val GET_CALL_LIST: Long = 0x00080000
    const val SEND_BCM: Long = 0x00100000
    const val SESSION_EXPIRED: Long = 0x00200000
    const val SCHEDULE_MEETING: Long = 0x02000000
    const val FORCE_AUTHENTICATION: Long = 0x00400000
    const val CHECK_SESSION: Long = 0x00800000
    /**
     * The L suffix makes bit 31 a positive Long rather than the Int sign bit.
     */
    const val KICK_SEND_CALL_TRANSFER: Long = 0x80000000L
    const val SEND_UPLIFT_PREPARE: Long = 0x20000000
    const val SEND_UPLIFT_EXECUTE: Long = 0x40000000
    /**
     * Bit 32 lies past the 32-bit Int range, so any flag set holding it must be a Long.
     */
    const val SEND_BYOD_PREPARE: Long = 0x100000000L
}
