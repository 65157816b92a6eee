/*
 * Shows the Deleted Items screen: it inflates the layout, sets a toolbar whose back arrow calls
 * onBackPressed, and on a fresh start puts a DeletedItemsListFragment, given its mailbox ID by
 * loggedInHelper, into the container.
 */
package com.cysadex.vm.frontend

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * An activity that displays the contents of the Deleted Items view.
 */
class DeletedItemsListActivity : LoggedInActivity() {
    private lateinit var toolbar: Toolbar

    @SuppressWarnings("LateinitUsage")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.deleted_items_list_activity)

        // Create the toolbar
        toolbar = findViewById(R.id.deleted_items_list_toolbar)
        setSupportActionBar(toolbar)
        // The toolbar sets its own title below, so the action bar's title is hidden.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        toolbar.setTitle(R.string.deleted_items_list_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(View.OnClickListener { _ -> onBackPressed() })


        // Skipped after recreation, when the fragment manager restores the fragment itself;
        // replacing again would add a second copy.
        if (savedInstanceState == null) {
            // Create the fragment
            supportFragmentManager.beginTransaction().replace(
                    R.id.deleted_items_list_fragment_container,
                    loggedInHelper.setFragmentMailboxId(DeletedItemsListFragment())
            ).commit()
        }
    }
}
