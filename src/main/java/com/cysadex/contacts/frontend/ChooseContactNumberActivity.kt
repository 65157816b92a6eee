/*
 * Hosts the contact-number chooser fragment below a toolbar whose back arrow performs back
 * navigation. Search requests are forwarded to that fragment, which is found by its tag.
 */
package com.cysadex.contacts.frontend

import android.os.Bundle
import android.view.View

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class ChooseContactNumberActivity : LoggedInActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.choose_contact_number_actvity)
    setupToolbar()

    // The fragment is added only on first creation, because after recreation the fragment manager
    // restores it and adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      // The fragment passes through the logged-in helper's mailbox-id setup before it is added.
      val fragment = loggedInHelper.setFragmentMailboxId(ChooseContactNumberFragment())

      supportFragmentManager
        .beginTransaction()
        .add(R.id.content, fragment, "chooseContactNumberFragment")
        .commit()
    }
  }

  override fun onSearchRequested(): Boolean {
    val fragment = supportFragmentManager.findFragmentByTag("chooseContactNumberFragment")
    // The tag must match the one used in the add step above. If no fragment is found, the default
    // search handling runs.
    return if (fragment != null) {
      (fragment as ChooseContactNumberFragment).onSearchRequested()
    } else {
      super.onSearchRequested()
    }
  }

  private fun setupToolbar() {
    setSupportActionBar(findViewById<MaxToolbar>(R.id.toolbar))
    findViewById<MaxToolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    findViewById<MaxToolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        onBackPressed()
      }
    })
  }
}
