/*
 * Pairs a drawable with a flag that expire() sets and nothing clears.
 */
package com.cysadex.avatar

import android.graphics.drawable.Drawable

data class ExpirableDrawable(val drawable: Drawable) {
    var isExpired: Boolean = false
        private set

    fun expire() {
        isExpired = true
    }
}
