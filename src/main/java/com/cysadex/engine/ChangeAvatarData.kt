package com.cysadex.engine

import com.cysadex.log.Logger

/**
 * Holds the data required to change the user's avatar.
 */
class ChangeAvatarData : BaseKickData("ChangeAvatarData") {

    /**
     * @param newAvatar the new Avatar to set
     */
    /**
     * @return the new Avatar to set
     */
    var newAvatar: String = ""
        set(newAvatar) {
            // Each assignment is logged at debug level. The value is empty until it is first set.
            log.d("setNewAvatar ", newAvatar)
            field = newAvatar
        }

    companion object {
        private val log = Logger(ChangeAvatarData::class.java)
    }
}
