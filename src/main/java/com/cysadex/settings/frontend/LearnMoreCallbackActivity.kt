/*
 * Shows a fixed information screen: a toolbar with a set title and a close icon that works as
 * back, above a text body. The body is a string template filled with the brand name. Views are
 * looked up lazily, so they resolve when first used, which is after setContentView in onCreate.
 */
package com.cysadex.settings.frontend

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class LearnMoreCallbackActivity : LoggedInActivity() {

    /**
     * The lookup runs on first access, so setContentView must already have run; onCreate ensures
     * this by calling it before either setup method.
     */
    private val learnMoreCallbackToolbar by lazy { findViewById<Toolbar>(R.id.learnMoreCallbackToolbar) }
    private val learnMoreCallbackContent by lazy { findViewById<TextView>(R.id.learnMoreCallbackContent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn_more_callback)

        setupToolbar()
        setupContent()
    }

    private fun setupToolbar() {
        setSupportActionBar(learnMoreCallbackToolbar)
        // The action bar's own title is turned off so that only the title set on the toolbar in
        // the next lines is shown.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        learnMoreCallbackToolbar.setTitle(R.string.learn_more_callback_activity_title)
        learnMoreCallbackToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        learnMoreCallbackToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupContent() {
        learnMoreCallbackContent.text = getString(R.string.learn_more_callback_content, getString(R.string.BRAND_NAME))
    }
}
