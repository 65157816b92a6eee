/*
 * Holds display data for one favourite in the overlay. toString passes number, name and initials
 * through LogHasher.logHasher rather than printing them raw.
 */
package com.cysadex.overlay

import com.cysadex.im.PresenceLevel
import com.cysadex.log.LogHasher

data class OverlayFavouriteUiModel(
    val number: String?,
    val name: String,
    val initials: String,
    val presence: PresenceLevel?,
    val contactId: Long
) {
    override fun toString(): String {
        return "OverlayFavouriteUiModel(number=${LogHasher.logHasher(number)}," +
                " name=${LogHasher.logHasher(name)}, initials=${LogHasher.logHasher(initials)}," +
                " presence=$presence, contactId=$contactId"
    }
}
