/*
 * Dial-out target whose number and display name must both be non-empty.
 */
package com.cysadex.meeting

data class DialOut(val number: String, val displayName: String) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var state: DialOutState = DialOutState.IDLE
    init {
        require(number.isNotEmpty() && displayName.isNotEmpty()) {
            "Number and display name must be non-empty"
        }
    }
}
