/*
 * Settings screen where the user chooses how calls are placed and sets the incoming ringtone,
 * Wi-Fi-only calling, in-call features and advanced options. All values come from
 * CallingModeViewModel's live data, but the observers are only attached once the app service
 * connects, so the screen stays unfilled until then. Each observer caches its value in a field and
 * redraws the views that depend on it. User actions write back through the view model, and some of
 * them also send register or unregister intents to AppService. The ringtone picker's choice
 * returns through onActivityResult, and onResume asks the view model to recheck the outgoing type
 * and the overlay permission.
 */
package com.cysadex.settings.frontend

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.text.Spanned
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.OutgoingType
import com.cysadex.calllog.CallListInterface
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.overlay.OverlayUtils
import com.cysadex.settings.CallingModeCosOption
import com.cysadex.settings.CallingModeViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class CallingModeActivity :
    LoggedInActivity() {

    /**
     * Supplied lazily by Koin and holds every setting this screen shows and changes.
     */
    private val viewModel: CallingModeViewModel by viewModel()

    /**
     * Set together with outgoingType by one observer and null until the first emission; the
     * methods that read it return early or report "not default" while it is null.
     */
    private var callingMode: CallingModeCosOption? = null
    private var outgoingType: OutgoingType? = null
    private var callListInterface: CallListInterface? = null
    /**
     * The stored ringtone URI as a string; null makes the picker open with no current selection
     * and makes the label fall back to the silent text.
     */
    private var ringtone: String? = null
    private var useWiFiOnly = false
    private var supportsUseWiFiOnlyToggle = false
    /**
     * Gates setNativeVoiceTo; because it starts false, radio button changes made before the first
     * emission are ignored.
     */
    private var nativeVoiceSupported = false
    private var inCallFeaturesEnabled = false


    /**
     * Acts only on RESULT_OK with the ringtone request code, and stores the picked URI through the
     * view model. The label is not redrawn here but through the liveRingtone observer. The
     * analytics event is logged even when the result carries no URI extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CALL_RINGTONE_ACTIVITY -> {
                    intent?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.let {
                        viewModel.setRingtone(it.toString())
                    }
                    AnalyticsAgent.logEvent(
                        "Setting changed",
                        "Setting changed",
                        "Call ringtone"
                    )
                }
            }
        }
    }

    /**
     * Observers are not registered here; setupObservers runs from onServiceConnected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling_mode)

        setupToolbar()

        setupClickListeners()

        findViewById<TextView>(R.id.callingModeCellularInfoDescription).text = getFormattedLearnMoreInfo()

    }

    /**
     * Runs on every resume, so the view model re-evaluates the outgoing type and the overlay
     * permission each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        viewModel.checkOutgoingTypeChanged()
        viewModel.checkOverlayPermissionChanged()
    }

    /**
     * Makes the toolbar's up arrow act exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The binder supplies the call list interface used by the long-click dump, and observing
     * starts only here, after the service is connected.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)

        val binder = (service as? LocalBinderInterface)!!
        callListInterface = binder.callListInterface

        setupObservers()
    }

    /**
     * Each observer caches its value before redrawing. The Wi-Fi switch depends on two values, so
     * both of their observers call the same setup method. nativeVoiceSupported is only cached and
     * read later by the radio buttons. The overlay event shows the permission dialog only when it
     * emits true.
     */
    private fun setupObservers() {
        viewModel.liveCallingModeAndOutgoingType.observe(this, {
            outgoingType = it.outgoingType
            callingMode = it.callingMode
            setupVisibilityBasedOnCallingMode()
            setupAdvancedOptionsView()
        })

        viewModel.liveRingtone.observe(this, {
            ringtone = it
            setupCallsRingtoneView()
        })

        viewModel.liveUseWiFiOnly.observe(this, {
            useWiFiOnly = it
            setupCallsUseWifiOnlyView()
        })

        viewModel.liveSupportsUseWiFiOnlyToggle.observe(this, {
            supportsUseWiFiOnlyToggle = it
            setupCallsUseWifiOnlyView()
        })

        viewModel.liveInCallFeatures.observe(this, {
            inCallFeaturesEnabled = it
            setupInCallFeaturesToggleView()
        })

        viewModel.liveNativeVoiceSupported.observe(this, {
            nativeVoiceSupported = it
        })

        viewModel.liveAskForOverlayPermissionEvent.observe(this, {
            if (it) {
                OverlayUtils.showOverlayPermissionRequestDialog(this)
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<MaxToolbar>(R.id.callingModeToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Hides all eight sections first, then re-shows them from the calling mode's flags, so nothing
     * stays visible from an earlier mode. The flags are checked independently, so more than one
     * group can show; for example, voipOnly alone leaves only the internet options and
     * internet-only wrappers visible. callingModeInternetInfo is hidden here and never shown.
     */
    private fun setupVisibilityBasedOnCallingMode() {
        log.i("Setting up screen for calling mode: $callingMode")

        if (callingMode == null) { return }

        findViewById<LinearLayout>(R.id.callingModeInternetOrCellularWrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeInternetOptionsWrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeInternetOnlyWrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeCellularOptionsWrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeCellularOnlyWrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeInternetInfo).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeCellularInfo).visibility = View.GONE
        findViewById<LinearLayout>(R.id.callingModeAdvancedOptionsWrapper).visibility = View.GONE

        if (callingMode!!.userCanToggleBetweenVoipAndNativeVoice) {
            log.i("Show internet and cellular calling information")
            findViewById<LinearLayout>(R.id.callingModeInternetOrCellularWrapper).visibility = View.VISIBLE
        }

        if (callingMode!!.voipOnly) {
            log.d("Show internet calling information")
            findViewById<LinearLayout>(R.id.callingModeInternetOptionsWrapper).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.callingModeInternetOnlyWrapper).visibility = View.VISIBLE
        }

        if (callingMode!!.nativeVoiceOnly) {
            log.d("Show cellular calling information")
            findViewById<LinearLayout>(R.id.callingModeCellularOptionsWrapper).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.callingModeCellularOnlyWrapper).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.callingModeCellularInfo).visibility = View.VISIBLE
        }

        if (callingMode!!.supportsAdvancedOptions()) {
            log.d("Show advanced options setting")
            findViewById<LinearLayout>(R.id.callingModeAdvancedOptionsWrapper).visibility = View.VISIBLE
        }
    }

    /**
     * The ringtone row has both a click listener (picker) and a long-click listener (call log
     * dump). The radio buttons react only when they become checked, so switching from cellular to
     * internet makes exactly one call, with false.
     */
    private fun setupClickListeners() {
        findViewById<SettingsView>(R.id.callRingtone).setOnClickListener {
            launchRingtonePicker()
        }

        findViewById<SwitchSettingsView>(R.id.onlyMakeCallsOnWiFi).setOnClickListener {
            toggleUseWiFiOnly()
        }

        findViewById<SwitchSettingsView>(R.id.inCallFeatures).setOnClickListener {
            toggleInCallFeatures()
        }

        findViewById<TextView>(R.id.callingModeCellularInfoDescription).setOnClickListener {
            goToLearnMoreCellular()
        }

        findViewById<SettingsView>(R.id.callingModeAdvancedOptions).setOnClickListener {
            goToAdvancedOptions()
        }

        findViewById<SettingsView>(R.id.callRingtone).setOnLongClickListener(dumpCallLogListener)

        findViewById<AppCompatRadioButton>(R.id.callSettingRadioButtonCellular).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) setNativeVoiceTo(true)
        }
        findViewById<AppCompatRadioButton>(R.id.callSettingRadioButtonInternet).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) setNativeVoiceTo(false)
        }
    }

    /**
     * Takes the new value from the switch's current checked state instead of flipping the cached
     * field, then sends a register intent to AppService after saving it.
     */
    private fun toggleUseWiFiOnly() {
        useWiFiOnly = findViewById<SwitchSettingsView>(R.id.onlyMakeCallsOnWiFi).isChecked

        log.user("Clicked 'Make calls on Wi-Fi only', now $useWiFiOnly")

        viewModel.setUseWiFiOnly(useWiFiOnly)
        registerAppService()

        AnalyticsAgent.logEvent(
            "Setting changed",
            "Setting changed",
            "Use Wi-Fi only"
        )
    }

    /**
     * Leaves inCallFeaturesEnabled unchanged; the cached field is updated only when
     * liveInCallFeatures emits.
     */
    private fun toggleInCallFeatures() {
        val newInCallFeatures = findViewById<SwitchSettingsView>(R.id.inCallFeatures).isChecked

        log.user("Chose to ${if (newInCallFeatures) "enable" else "disable"} overlays.")

        viewModel.setInCallFeatures(newInCallFeatures)

        AnalyticsAgent.logEvent(
            "Setting changed",
            "Setting changed",
            "In-call features"
        )
    }

    private fun goToLearnMoreCellular() {
        log.user("Clicked 'Learn More'")
        startActivity(Intent(this, LearnMoreCellularActivity::class.java))
    }

    private fun goToAdvancedOptions() {
        log.user("Clicked 'Advanced Options'")
        startActivity(Intent(this, CallingModeAdvancedOptionsActivity::class.java))
    }

    /**
     * Does nothing unless native voice is supported. Otherwise it saves the choice, then sends
     * unregister and then register intents so the service restarts with the new setting.
     */
    private fun setNativeVoiceTo(value: Boolean) {
        if (nativeVoiceSupported) {
            log.i("Set native voice enabled: $value")

            viewModel.setNativeVoiceEnabled(value)

            log.i("Restart SipManager for native voice changes to take effect")
            unregisterAppService()
            registerAppService()
        }
    }

    private fun setupCallsRingtoneView() {
        findViewById<SettingsView>(R.id.callRingtone).value = getRingtoneName()
    }

    /**
     * Shows the "not set" text when the outgoing type is the calling mode's default; otherwise it
     * shows the type's friendly name, or an empty string if the type is null.
     */
    private fun setupAdvancedOptionsView() {
        findViewById<SettingsView>(R.id.callingModeAdvancedOptions).value = (
            if (outgoingTypeMatchesDefault()) {
                getString(R.string.calling_mode_advanced_options_not_set)
            } else {
                outgoingType?.getFriendlyName(this) ?: ""
            }
        )
    }

    /**
     * When the toggle is not supported, the switch is left as it is rather than forced off.
     */
    private fun setupCallsUseWifiOnlyView() {
        if (supportsUseWiFiOnlyToggle) {
            log.i("User is allowed to select 'Only on Wi-Fi', " +
                    "set toggle to ${if (useWiFiOnly) "checked" else "unchecked"}.")

            findViewById<SwitchSettingsView>(R.id.onlyMakeCallsOnWiFi).isChecked = useWiFiOnly
        }
    }

    /**
     * Sets both the checked state and the description line, which is filled with the brand name
     * string.
     */
    private fun setupInCallFeaturesToggleView() {
        findViewById<SwitchSettingsView>(R.id.inCallFeatures).isChecked = inCallFeaturesEnabled
        findViewById<SwitchSettingsView>(R.id.inCallFeatures).value = (
            getString(
                R.string.call_setting_in_call_features_value,
                getString(R.string.BRAND_NAME)
            )
        )
    }

    /**
     * Both values must be present. For example, VOIP with supportsVoip true gives true and the
     * label reads "not set", while MOBILE with supportsNativeVoice false gives false. A null in
     * either value also gives false.
     */
    private fun outgoingTypeMatchesDefault(): Boolean {
        return if (outgoingType == null || callingMode == null) { false }
        else {
            val isVoipAndorInternetSupported = outgoingType == OutgoingType.VOIP && callingMode!!.supportsVoip
            val isCellularAndCellularSupported = outgoingType == OutgoingType.MOBILE && callingMode!!.supportsNativeVoice

            isVoipAndorInternetSupported || isCellularAndCellularSupported
        }
    }

    /**
     * The picker hides the silent entry, offers the system default ringtone as its default, and
     * preselects the currently stored URI. Its result comes back with CALL_RINGTONE_ACTIVITY.
     */
    private fun launchRingtonePicker() {
        log.user("Clicked on 'Ringtone' setting for incoming calls")

        val defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI
        log.d("Current ringtone: $ringtone, default ringtone: $defaultRingtoneUri")
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_ringtone_title))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultRingtoneUri)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
            ringtone?.let { Uri.parse(it) })
        startActivityForResult(intent, CALL_RINGTONE_ACTIVITY)
    }

    /**
     * Returns the title of the ringtone at the stored URI. If no URI is stored, or
     * RingtoneManager.getRingtone returns null, the silent text is returned instead.
     */
    private fun getRingtoneName(): String {
        ringtone?.let { RingtoneManager.getRingtone(this, Uri.parse(it)) }?.let {
            return it.getTitle(this)
        }
        return getString(R.string.settings_ringtone_silent)
    }

    /**
     * Starts AppService with the REGISTER action; the service decides what to do with it.
     */
    private fun registerAppService() {
        log.d("Register AppService")

        val registerIntent = Intent(this, AppService::class.java)
        registerIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER"
        startService(registerIntent)
    }

    /**
     * Paired with registerAppService by setNativeVoiceTo; the unregister intent is sent first.
     */
    private fun unregisterAppService() {
        log.d("Unregister AppService")

        val unregisterIntent = Intent(this, AppService::class.java)
        unregisterIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER"
        startService(unregisterIntent)

    }

    /**
     * Places the tinted HTML "learn more" fragment into the cellular info string and parses the
     * result into styled text for the TextView.
     */
    private fun getFormattedLearnMoreInfo(): Spanned {
        val formatted = getString(R.string.calling_mode_cellular_info, getTintedLearnMore())
        return HtmlCompat.fromHtml(formatted)
    }

    /**
     * Masks off the alpha byte so that only RGB goes into the font tag; for example, 0xFF1A2B3C
     * becomes 0x1A2B3C and is written as "#1a2b3c".
     */
    private fun getTintedLearnMore(): String {
        val learnMore = getString(R.string.calling_mode_learn_more)
        val colorCode = Integer.toHexString(
            ContextCompat.getColor(
                this,
                R.color.BRAND_COLOR_PRIMARY
            ) and 0x00ffffff
        )
        return "<font color=\"#$colorCode\">$learnMore</font>"
    }

    // A second long click on the ringtone setting dumps the call log
    private val dumpCallLogListener = object : View.OnLongClickListener {
        // Counts long clicks; every second one triggers the dump and resets the count to zero.
        // Returning true consumes each long click, so the ringtone picker's click does not also
        // fire.
        private var numberOfLongClicks = 0

        override fun onLongClick(v: View): Boolean {
            numberOfLongClicks++
            if (numberOfLongClicks == 2) {
                log.user("Long clicked to dump Call Log database")
                callListInterface?.dumpCallList()
                numberOfLongClicks = 0
            }
            return true
        }
    }

    companion object {
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult.
         */
        private const val CALL_RINGTONE_ACTIVITY = 34
        /**
         * One logger shared by all instances of the activity.
         */
        private val log = Logger(CallingModeActivity::class.java)
    }
}
