/*
 * Call hold states, where isHeld is false only for ACTIVE and ACTIVE_THREE_WAY.
 */
package com.cysadex.call

enum class HoldStatus(private val active: Boolean) {
    ACTIVE(true),
    HELD_CELL(false),
    HELD_VOIP(false),
    HELD_USER(false),
    HELD_USER_BACKGROUND(false),
    ACTIVE_THREE_WAY(true);

    fun isHeld(): Boolean {
        return !this.active
    }
}
