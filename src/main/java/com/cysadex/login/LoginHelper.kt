package com.cysadex.login

import com.cysadex.common.Constants

/**
 * A class for providing helpful functions about login state
 */
class LoginHelper {

    /**
     * Is the user logged into an account?
     */
    fun isAccountLoggedIn(): Boolean {
        // Defaults to false when the flag was never stored.
        return Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false)
    }

    /**
     * Is the user logged into chat?
     */
    fun isChatLoggedIn(): Boolean {
        // Inverted flag: chat counts as logged in unless "signed out" was stored as true.
        return !Constants.getBoolean("signed out", false)
    }
}
