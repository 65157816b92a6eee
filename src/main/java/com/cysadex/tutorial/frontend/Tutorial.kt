package com.cysadex.tutorial.frontend

import android.content.Context

import androidx.fragment.app.Fragment

import com.cysadex.engine.AccountManagementInterface
import com.cysadex.vm.exceptions.AccountException

/**
 * Interface for tutorials. Each tutorial displays one of the user-guide screens.
 */
interface Tutorial {
    /**
     * Determines whether a user guide screen should be shown. This checks whether the
     * supporting feature is enabled.
     *
     * @param accountInterface used to determine whether features are enabled
     * @return true if the tutorial should be displayed.
     */
    @Throws(AccountException::class)
    fun displayTutorial(accountInterface: AccountManagementInterface): Boolean

    /**
     * Creates a new fragment that displays the user guide.
     *
     * @param context used to resolve any resources
     * @return a new Fragment
     */
    fun newFragment(context: Context): Fragment
}
