package com.cysadex.engine

// Bit flags selecting the work items to run in a mailbox sync.
object WorkItemFlags {
    // Messages flags
    const val SEND_MSG_LIST_CMDS = 0x1L
    /**
     * Each flag is a distinct single bit, so flags combine with or and are removed with and/inv.
     */
    const val GET_INBOX = 0x2L
    const val GET_BODIES = 0x4L

    const val UPDATE_GENERAL_SETTINGS = 0x8L

    const val LOGIN = 0x10L
    const val CHECK_SESSION = 0x20L
    const val SEND_MAILBOX_CMDS = 0x40L

    const val COMET_GENERAL = 0x200L

    const val UPLOAD_CRITICAL_ERROR_TO_SAS = 0x400000L

    const val GET_QUOTA = 0x200000L

    // This flag forces a re-authentication with the server
    const val FORCE_AUTHENTICATION = 0x2000000L

    // This is not a flag, its a group of flags: UPDATE_GENERAL_SETTINGS,
    // UPDATE_ZOOM_SETTINGS and BYOD_REGISTER.
    const val UPDATE_SETTINGS = 0x820000008L

    const val CHANGE_AVATAR = 0x80L

    // Contacts flags
    const val GET_CP_CONTACTS = 0x400L
    const val SET_CONTACTS = 0x800L
    // Incoming call management flags
    const val GET_ICM = 0x1000L
    const val SET_ICM = 0x2000L
    const val JUMP_CALL = 0x100000L

    const val GET_TRASH = 0x100L

    const val GET_BG_CONTACTS = 0x4000000L

    /**
     * The L suffix keeps this bit 31 value a positive Long; as an Int literal it would not fit.
     */
    const val CHANGE_SECURITY_EMAIL = 0x80000000L

    /**
     * Values above bit 31 only fit because sync flags are carried as Long throughout.
     */
    const val CALL_TRANSFER = 0x400000000L

    const val GET_CALL_LIST = 0x800000L

    const val SCHEDULE_MEETING = 0x10000000L

    const val GET_BCM = 0x8000000L
    const val SET_BCM = 0x1000000L

    const val UPDATE_ADDITIONAL_IDENTITIES = 0x40000L
    const val UPDATE_ZOOM_SETTINGS = 0x20000000L

    // Click to dial flags
    const val END_CTD_CALL = 0x10000L

    const val GET_CTD_CALL_STATUS = 0x80000L

    const val MAKE_CTD_CALL = 0x8000L

    const val MONITOR_CTD_CALL = 0x4000L

    const val CHANGE_PASSWORD = 0x20000L

    const val CREATE_ZOOM_ACCOUNT = 0x40000000L

    const val BYOD_PREPARE = 0x1000000000L
    const val BYOD_REGISTER = 0x800000000L
    const val UPLIFT_EXECUTE = 0x100000000L
    const val UPLIFT_PREPARE = 0x200000000L
}
