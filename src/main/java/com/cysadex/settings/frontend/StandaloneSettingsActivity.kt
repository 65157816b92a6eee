/*
 * Hosts a SettingsFragment in the content view and hands it this activity's intent extras as
 * arguments. commitAllowingStateLoss lets the commit go through even if state was already saved.
 * The settings menu item is removed because this screen already shows settings.
 */
package com.cysadex.settings.frontend

import android.os.Bundle
import android.view.Menu

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.frontend.StandaloneActivity

class StandaloneSettingsActivity : StandaloneActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = SettingsFragment()
        fragment.arguments = getIntent().getExtras()
        supportFragmentManager.beginTransaction().replace(android.R.id.content,  fragment).commitAllowingStateLoss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.removeItem(R.id.menu_settings)
        return true
    }
}
