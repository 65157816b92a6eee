package com.cysadex.common

/**
 * Constants used within this project's 'data' folder.
 */
object DataConstants {

    /* Dialog message IDs */
    const val DIALOG_LOGIN_FAILED = 1
    /**
     * Values are not contiguous. A new ID must not reuse 1, 3, 12, 13 or 20.
     */
    const val DIALOG_CONFIRM_DELETE = 3
    const val DIALOG_LOADING = 20

    /* Dialog ID for adding and editing my phones within the settings tab */
    const val DIALOG_MY_PHONES_ADD = 12
    const val DIALOG_MY_PHONES_EDIT = 13
}
