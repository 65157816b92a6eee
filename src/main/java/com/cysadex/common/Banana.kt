package com.cysadex.common

import android.app.ActivityManager

/**
 * Sometimes, we need to block the user from randomly playing with a button on the UI, especially while tests are running.
 * An action is blocked while a monkey is running, unless the "Banana-<action>" preference is set.
 */
object Banana {
    /**
     * Constant names form preference keys, for example "Banana-LOGOUT", so renaming one changes
     * its key.
     */
    enum class Peel {
        LOGOUT,
        DELETE,
        CALLS,
        SPEAKERPHONE,
        TONES
    }

    /**
     * Outside a monkey run nothing is blocked. During one, an action is allowed only if
     * "Banana-<PEEL NAME>" is true.
     */
    @JvmStatic
    fun blocked(permission: Peel) : Boolean {
        if (ActivityManager.isUserAMonkey()) { // If there's a monkey
            return !(CommonPreferences.getBoolean("Banana-${permission.name}", false))
        }
        return false
    }
}
