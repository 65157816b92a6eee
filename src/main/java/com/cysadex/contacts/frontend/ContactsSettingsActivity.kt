/*
 * Shows the contacts settings fragment below a toolbar with its title hidden and a back button.
 * The extras of the launching intent become the fragment's arguments.
 */
package com.cysadex.contacts.frontend

import android.os.Bundle

import androidx.appcompat.widget.AppCompatImageView

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class ContactsSettingsActivity : LoggedInActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.contacts_settings_activity)

    setSupportActionBar(findViewById<MaxToolbar>(R.id.toolbar))
    supportActionBar!!.setDisplayShowTitleEnabled(false)

    findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
      onBackPressed()
    }

    val fragment = ContactsSettingsFragment()
    fragment.arguments = intent.extras

    // replace swaps out whatever the holder contains, so recreation does not stack fragments.
    // commitAllowingStateLoss lets the commit proceed even after the state has been saved.
    supportFragmentManager.beginTransaction().replace(R.id.contacts_settings_fragment_holder, fragment).commitAllowingStateLoss()
  }
}
