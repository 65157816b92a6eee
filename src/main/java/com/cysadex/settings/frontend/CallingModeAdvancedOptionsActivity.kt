/*
 * Lets a signed-in user choose how outgoing calls are placed (VoIP, mobile, callback or always
 * ask) and manage the callback numbers and the default one. The view model publishes two streams,
 * the calling mode with the outgoing type and the callback-number list, and the activity copies
 * each emission into its fields before redrawing the description, radio visibility, checked option
 * and setting values. User taps go back through the view model's setters and also log an analytics
 * event. onCreate must fill the radio list and wire the listeners before anything else, and the
 * observers are attached only once the service connects.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.call.OutgoingType
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.ctd.frontend.CallbackNumbersActivity
import com.cysadex.log.Logger
import com.cysadex.settings.CallingModeAdvancedOptionsViewModel
import com.cysadex.settings.CallingModeCosOption

class CallingModeAdvancedOptionsActivity : LoggedInActivity(), KoinComponent {
    /**
     * Obtained lazily from Koin and scoped to this activity, so it outlives configuration changes.
     */
    private val viewModel: CallingModeAdvancedOptionsViewModel by viewModel()

    /**
     * These fields hold the latest values from the observers and keep their initial values until
     * the first emission; setupVisibility returns early while callingMode is still null.
     */
    private var outgoingType: OutgoingType? = null
    private var callingMode: CallingModeCosOption? = null
    private var totalCallbackNumbers = 0
    private var defaultCallbackNumberIndex = 0
    private var defaultCallbackNumber = ""
    private var callbackNumbers: List<String> = listOf()

    /**
     * Order is VoIP, mobile, callback, ask, and it matters: setDefaultRadioButtonText labels the
     * first visible button in this order.
     */
    private lateinit var radioButtons: List<RadioButton>

    /**
     * One shared listener instance, so a freshly shown dialog and one the system recreated both
     * report into setDefaultCallbackNumber.
     */
    private val defaultCallbackNumberListener = object : ChooseCallbackNumberDialog.Listener {
        override fun onCallFromSelected(item: Int) {
            setDefaultCallbackNumber(item)
        }
    }

    companion object {
        private val log = Logger(CallingModeAdvancedOptionsActivity::class.java)
        private const val DIALOG_CALL_FROM = "ChooseCallbackNumberDialog"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling_mode_advanced_options)

        // Must be filled before setupClickListeners and any setupVisibility call, because both
        // read this lateinit list.
        radioButtons = listOf(
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsVoip),
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsMobile),
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsCallback),
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsAsk))

        setupToolbar()
        setupClickListeners()
        // A dialog the system recreated gets the listener back.
        (supportFragmentManager.findFragmentByTag(DIALOG_CALL_FROM) as ChooseCallbackNumberDialog?)
                ?.listener = defaultCallbackNumberListener
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including on return from CallbackNumbersActivity, so numbers added
        // there are picked up.
        viewModel.checkForNewPhones()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // Observers are attached here rather than in onCreate, so no values are shown until the
        // service is connected.
        setupObservers()
    }

    private fun setupObservers() {
        viewModel.liveCallingModeAndOutgoingType.observe(this, Observer { callingModeAndOutgoingType ->
            outgoingType = callingModeAndOutgoingType.outgoingType
            callingMode = callingModeAndOutgoingType.callingMode
            setupToolbarTitle()
            setupVisibility()
            // A null outgoing type falls to the else branch and clears the description.
            findViewById<TextView>(R.id.callingModeAdvancedOptionsDescription).text = when (outgoingType) {
                OutgoingType.VOIP -> getString(R.string.calling_mode_advanced_options_default)
                OutgoingType.MOBILE -> getDescriptionForMobile()
                OutgoingType.CTD -> getFormattedCallbackDescription()
                OutgoingType.ASK -> getFormattedAlwaysAskDescription()
                else -> ""
            }
            when (outgoingType) {
                OutgoingType.VOIP ->
                    findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsVoip).isChecked = true
                OutgoingType.MOBILE ->
                    findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsMobile).isChecked = true
                OutgoingType.CTD ->
                    findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsCallback).isChecked = true
                OutgoingType.ASK ->
                    findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsAsk).isChecked = true
                else -> {}
            }
        })
        // The lambda parameter shadows the field of the same name, hence the explicit this.
        viewModel.liveCallbackNumbers.observe(this, Observer { callbackNumbers ->
            this.callbackNumbers = callbackNumbers.items
            totalCallbackNumbers = callbackNumbers.totalNumbers
            defaultCallbackNumberIndex = callbackNumbers.selectedIndex
            defaultCallbackNumber = callbackNumbers.selectedItem
            setupCallbackNumberViews()
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.callingModeAdvancedOptionsToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupToolbarTitle() {
        // The title is replaced only for callback-only modes; otherwise the layout's own title
        // stays.
        if (callingMode?.callbackOnly == true) {
            findViewById<MaxToolbar>(R.id.callingModeAdvancedOptionsToolbar)?.title =
                    getString(R.string.calling_mode_title)
        }
    }

    private fun setupVisibility() {
        // This early return makes the later callingMode!! uses safe from a null dereference.
        if (callingMode == null) return

        // The callback settings and the clickable "learn more" description appear only for CTD, or
        // for ASK when callback is supported; for example MOBILE hides the wrapper and makes the
        // description ignore taps.
        if (outgoingType != OutgoingType.CTD &&
                (outgoingType != OutgoingType.ASK || !callingMode!!.supportsCallback)) {
            findViewById<LinearLayout>(R.id.callingModeAdvancedOptionsCallbackAllowedWrapper).visibility = View.GONE
            findViewById<TextView>(R.id.callingModeAdvancedOptionsDescription).isClickable = false
        } else {
            findViewById<LinearLayout>(R.id.callingModeAdvancedOptionsCallbackAllowedWrapper).visibility = View.VISIBLE
            findViewById<TextView>(R.id.callingModeAdvancedOptionsDescription).isClickable = true
        }

        // Hide all radio buttons initially so they can be conditionally shown
        radioButtons.forEach { it.visibility = View.GONE }

        // Always show the ask radio button
        findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsAsk).visibility = View.VISIBLE

        // The mobile option is offered only on devices with telephony.
        if (NativeTelephonyUtils.supportsTelephony()) {
            log.i("Show mobile radio button")
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsMobile).visibility = View.VISIBLE
        }
        if (callingMode!!.supportsCallback) {
            log.i("Show callback radio button")
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsCallback).visibility = View.VISIBLE
        }
        if (callingMode!!.voipOnly) {
            log.i("Show voip radio button")
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsVoip).visibility = View.VISIBLE
        }

        // Ask is always visible, so this count is between 1 and 4.
        val numVisibleRadioButtons = radioButtons.count { it.visibility == View.VISIBLE }

        // Two visible means Ask plus exactly one other option, so the heading and buttons are
        // hidden and that other option is chosen automatically. For example, with no telephony,
        // callback supported and voipOnly false, Ask and Callback remain and CTD is set. This
        // re-sets the type and logs analytics on every call.
        if (numVisibleRadioButtons == 2) {
            findViewById<LinearLayout>(R.id.callingModeAdvancedOptionsRadioButtonsAndHeadingWrapper).visibility =
                    View.GONE
            when {
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsCallback).visibility ==
                        View.VISIBLE -> setOutgoingType(OutgoingType.CTD)
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsVoip).visibility ==
                        View.VISIBLE -> setOutgoingType(OutgoingType.VOIP)
                findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsMobile).visibility ==
                        View.VISIBLE -> setOutgoingType(OutgoingType.MOBILE)
            }
        }
        setDefaultRadioButtonText()
    }

    private fun setDefaultRadioButtonText() {
        if (!callingMode!!.callbackOnly) {
            // The first visible button in list order gets the "default" label. For example, with
            // voipOnly true the VoIP button is relabeled; if only Ask is visible, Ask gets it.
            radioButtons.firstOrNull { it.visibility == View.VISIBLE }?.text =
                    getString(R.string.outgoing_call_option_default)
        }
    }

    private fun setupCallbackNumberViews() {
        // The count picks the plural form and is also the format argument; for example, 3 selects
        // the "other" quantity string and prints 3.
        findViewById<SettingsView>(R.id.callbackNumbersSetting).value = (
                resources.getQuantityString(
                        R.plurals.callback_numbers_count,
                        totalCallbackNumbers,
                        totalCallbackNumbers
                )
        )
        findViewById<SettingsView>(R.id.defaultCallbackNumberSetting).value = defaultCallbackNumber
    }

    private fun setupClickListeners() {
        // Each button sends its own view to onRadioButtonClicked, which tells them apart by
        // comparing views.
        radioButtons.forEach { it.setOnClickListener { onRadioButtonClicked(it) } }

        findViewById<SettingsView>(R.id.callbackNumbersSetting).setOnClickListener {
            goToCallbackNumbers()
        }
        findViewById<SettingsView>(R.id.defaultCallbackNumberSetting).setOnClickListener {
            showDefaultCallbackNumberDialog()
        }
        // Setting a click listener makes the view clickable, but setupVisibility later turns
        // clickability back off when the callback options are hidden.
        findViewById<TextView>(R.id.callingModeAdvancedOptionsDescription).setOnClickListener {
            goToLearnMoreAboutCallback()
        }
    }

    private fun onRadioButtonClicked(radioButton: View) {
        // Matches by comparing the clicked view against each button looked up by id; no branch
        // runs for an unknown view.
        when (radioButton) {
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsVoip) ->
                setOutgoingType(OutgoingType.VOIP)
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsMobile) ->
                setOutgoingType(OutgoingType.MOBILE)
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsCallback) ->
                setOutgoingType(OutgoingType.CTD)
            findViewById<AppCompatRadioButton>(R.id.callingModeAdvancedOptionsAsk) ->
                setOutgoingType(OutgoingType.ASK)
        }

        // Refreshes the layout at once for the new choice instead of waiting for the next
        // emission.
        setupVisibility()
    }

    private fun goToCallbackNumbers() {
        log.user("Clicked on Callback Numbers")
        startActivity(Intent(this, CallbackNumbersActivity::class.java))
        AnalyticsAgent.logEvent(
                "Setting changed", "Setting changed", "Outgoing my phones"
        )
    }

    private fun showDefaultCallbackNumberDialog() {
        log.user("Clicked on CTD call from view")
        // Uses the index and list from the last emission; before any emission the index is 0 and
        // the list is empty.
        val dialog = ChooseCallbackNumberDialog.newInstance(defaultCallbackNumberIndex, callbackNumbers)
        dialog.listener = defaultCallbackNumberListener
        dialog.show(supportFragmentManager, DIALOG_CALL_FROM)
    }

    private fun goToLearnMoreAboutCallback() {
        log.user("Clicked 'Learn More'")
        startActivity(Intent(this, LearnMoreCallbackActivity::class.java))
    }

    private fun setDefaultCallbackNumber(selectedIndex: Int) {
        viewModel.setDefaultCallbackNumberIndex(selectedIndex)
        AnalyticsAgent.logEvent(
                "Setting changed", "Setting changed", "Outgoing CTD with", "CTD call with",
                when (selectedIndex) {
                    // Index 0 is logged as the account number, and an index equal to
                    // totalCallbackNumbers (one past the last real number, e.g. 3 with three
                    // numbers) as "Ask". Because the branches are checked in order, a total of 0
                    // with index 0 logs "Account".
                    0 -> "Account"
                    totalCallbackNumbers -> "Ask"
                    else -> "Other number"
                }
        )
    }

    private fun setOutgoingType(newOutgoingType: OutgoingType) {
        // The radio check is redrawn by the observer when liveCallingModeAndOutgoingType emits,
        // not here.
        viewModel.setOutgoingType(newOutgoingType)
        AnalyticsAgent.logEvent(
                "Setting changed", "Setting changed", "Outgoing call with", "Make call with",
                newOutgoingType.settingAnalytic
        )
    }

    private fun getDescriptionForMobile(): String {
        // In VoIP-only or callback-only modes, the mobile option's description is the
        // open-in-dialer text.
        if (callingMode!!.voipOnly || callingMode!!.callbackOnly) {
            return getString(R.string.calling_mode_advanced_options_open_in_dialer)
        }

        return getString(R.string.calling_mode_advanced_options_default)
    }

    /**
     * The formatted HTML is parsed by HtmlCompat.fromHtml so the tinted link and line breaks
     * render as styled text.
     */
    private fun getFormattedCallbackDescription() = HtmlCompat.fromHtml(getFormattedCallbackDescriptionHtml())

    private fun getFormattedCallbackDescriptionHtml(): String {
        val (learnMoreTinted, newLines) = getLearnMoreTintedAndNewLines()
        // The format arguments are the brand name, the two line breaks and the tinted "learn more"
        // markup, in that order.
        return getString(
                R.string.calling_mode_advanced_options_callback, getString(R.string.BRAND_NAME),
                newLines, learnMoreTinted
        )
    }

    private fun getFormattedAlwaysAskDescription(): Spanned {
        // Only an explicit false takes the plain branch; a null calling mode falls through to the
        // combined text.
        if (callingMode?.supportsCallback == false) {
            return SpannableString.valueOf(getString(R.string.calling_mode_advanced_options_ask_no_callback))
        }
        // The ask text plus a blank-line break is parsed first, then joined with the callback
        // description; TextUtils.concat keeps the spans of both parts.
        val alwaysAskNoCallback = HtmlCompat.fromHtml(
                getString(
                        R.string.calling_mode_advanced_options_ask,
                        getString(R.string.calling_mode_advanced_options_ask_no_callback),
                        "<br/><br/>"
                )
        )
        return SpannableString.valueOf(TextUtils.concat(alwaysAskNoCallback, getFormattedCallbackDescription()))
    }

    private fun getLearnMoreTintedAndNewLines(): Pair<String, String> {
        val learnMore = getString(R.string.calling_mode_learn_more)
        val colorPrimary = ContextCompat.getColor(this, R.color.BRAND_COLOR_PRIMARY)
        // Masking drops the alpha byte so the hex holds only RGB; for example, 0xFF3366CC becomes
        // "3366cc".
        val colorHex = Integer.toHexString(colorPrimary and 0x00ffffff)
        val learnMoreTinted = "<font color=\"#$colorHex\">$learnMore</font>"
        // Two breaks give one blank line between the paragraphs in the parsed HTML.
        val newLines = "<br/><br/>"

        return Pair(learnMoreTinted, newLines)
    }
}
