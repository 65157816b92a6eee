/*
 * Hosts a SettingsFragment as the full content of a logged-in activity and hands later intents to
 * it so it can decide whether to show the change-password dialog.
 */
package com.cysadex.settings.frontend

import android.content.Intent
import android.os.Bundle
import com.cysadex.common.frontend.LoggedInActivity

class SettingsActivity : LoggedInActivity()
{
    private var settingsFragment: SettingsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment itself, so it is only looked up
        // here rather than created again.
        if (savedInstanceState == null)
        {
            settingsFragment = SettingsFragment()
            settingsFragment!!.arguments = intent.extras
            supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, settingsFragment!!)
                .commitAllowingStateLoss()
        }
        else
        {
            settingsFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? SettingsFragment
        }
    }

    public override fun onBackPressed()
    {
        // If there is nothing in the fragment manager's backstack, call upon the
        // Activity's back behaviour. This will close the Activity.
        if (!supportFragmentManager.popBackStackImmediate())
        {
            super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // The reference is null when the content fragment is not a SettingsFragment, and then the
        // new intent is ignored.
        settingsFragment?.checkShowChangePasswordDialog(intent)
    }
}
