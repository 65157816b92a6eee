/*
 * An information screen about cellular calling. The outgoing-calls paragraph is filled with the
 * brand name as soon as the screen is created. A callback-only section has its visibility tied to
 * the live calling mode. That observer is attached only in onServiceConnected, so until the
 * service connects the section keeps whatever visibility the layout gives it. The view model comes
 * from Koin.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.settings.CallingModeBaseViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class LearnMoreCellularActivity : LoggedInActivity() {

    /**
     * Resolved on first use, which happens in setupObservers once the service is connected.
     */
    private val viewModel by lazy {
        getViewModel<CallingModeBaseViewModel>()
    }

    private val learnMoreCellularToolbar by lazy { findViewById<Toolbar>(R.id.learnMoreCellularToolbar) }
    private val learnMoreCellularCallbackOnly by lazy { findViewById<View>(R.id.learnMoreCellularCallbackOnly) }
    private val learnMoreCellularOutgoingText by lazy { findViewById<TextView>(R.id.learnMoreCellularOutgoingText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn_more_cellular)

        setupToolbar()
        setupOutgoingCallsParagraph()
    }

    private fun setupToolbar() {
        setSupportActionBar(learnMoreCellularToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        learnMoreCellularToolbar.setTitle(R.string.learn_more_cellular_activity_title)
        learnMoreCellularToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        learnMoreCellularToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // Every call registers another observer with this activity as the lifecycle owner, so the
        // observers end when the activity is destroyed.
        setupObservers()
    }

    private fun setupObservers() {
        viewModel.liveCallingModeAndOutgoingType.observe(this, Observer { combinedMode ->
            learnMoreCellularCallbackOnly.visibility =
                    when (combinedMode.callingMode.supportsCallback) {
                        true -> View.VISIBLE
                        false -> View.GONE
                    }
        })
    }

    private fun setupOutgoingCallsParagraph() {
        val brandName = getString(R.string.BRAND_NAME)
        // The template gets the brand name as its only format argument.
        learnMoreCellularOutgoingText.text =
                getString(R.string.learn_more_cellular_outgoing_content, brandName)
    }
}
