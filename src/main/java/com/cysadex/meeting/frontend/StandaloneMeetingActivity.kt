/*
 * Hosts the meetings list as a standalone screen: onCreate sets up the branded toolbar, creates
 * the tab helper and places a meetings fragment carrying the launch extras, and on a fresh launch
 * it may forward straight to settings. Service connections reported by the base activity are
 * passed on to the helper together with its account interface.
 */
package com.cysadex.meeting.frontend

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.widget.Toolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.frontend.MainTabHelper
import com.cysadex.global.frontend.StandaloneActivity
import com.cysadex.global.frontend.TabEnum
import com.cysadex.settings.frontend.SettingsActivity
import com.cysadex.util.frontend.ViewUtils

/**
 * This activity represents the standalone meeting screen.
 */
class StandaloneMeetingActivity : StandaloneActivity() {

    /**
     * Assigned in onCreate; a service connection arriving earlier would find it uninitialized and
     * throw.
     */
    private lateinit var helper: MainTabHelper

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.standalone_meeting)
        setUpToolbar()
        helper = MainTabHelper(this)

        val tabFragment = MeetingsFragment()
        tabFragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentHolder, tabFragment)
                .commitAllowingStateLoss()

        // The null check keeps recreation from reopening settings; either tab extra may request
        // it, and all extras are forwarded.
        if (savedInstanceState == null &&
            (TabEnum.SETTINGS == intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId") ||
                TabEnum.SETTINGS == intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus"))) {
            // launch the settings page
            startActivity(Intent(this, SettingsActivity::class.java).putExtras(intent))
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        helper.onServiceConnected(name, service, accountInterface)
    }

    private fun setUpToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setLogo(R.drawable.in_app_logo)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        toolbar.setTitle(R.string.label_application)
        toolbar.navigationIcon = null
        toolbar.setTitleMargin(ViewUtils.dpToPx(this, 11), 0, 0, 0)
        toolbar.setPadding(ViewUtils.dpToPx(this, 16), 0, 0, 0)
    }
}
