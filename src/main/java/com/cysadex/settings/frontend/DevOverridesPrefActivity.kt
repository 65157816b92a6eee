/*
 * Runs the developer settings screen on top of OverridesPrefActivity, using the
 * dev_overrides_prefs XML and its own toolbar. onPreferenceChange runs side effects for a few
 * override keys and then hands every change to the superclass, whose result it returns. It keeps
 * the summaries of the CoS and SIM-check refresh period preferences in step with their enabled
 * switches, and it enqueues invalid-SIM workers when the SIM settings change. A change to upgrade
 * debug logs is only flagged here and is passed to the Logger in onPause. Once the service
 * connects, both refresh displays are filled from stored values, and hideUnsupportedSettings drops
 * the video and mute-on-answer entries that the account does not allow.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.preference.Preference
import android.preference.PreferenceCategory
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Toolbar

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.settings.Overrides
import com.cysadex.util.InvalidSimHelper
import com.cysadex.vm.exceptions.AccountException

class DevOverridesPrefActivity : OverridesPrefActivity() {

    /**
     * Set by onPreferenceChange and cleared by onPause, so the Logger is told once per pause
     * however many times the switch was toggled.
     */
    private var upgradeDebugLogsChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()

        log.i("Accessed dev settings activity")
        title = "Dev Settings"
    }

    public override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        val key = preference.key

        if (key == Overrides.UPGRADE_DEBUG_LOGS.getPrefKey()) {
            log.user("Changed upgrade debug logs to $newValue")
            upgradeDebugLogsChanged = true
        } else if (key == Overrides.DELIBERATE_CRASH.getPrefKey()) {
            log.user("Trigger a deliberate crash")
            // Throwing here means the superclass never sees this change.
            throw RuntimeException("This is a deliberate crash for testing")
        } else if (key == Overrides.COS_OVERRIDES_ENABLED.getPrefKey()) {
            log.user("Changed CoS overrides enabled to $newValue")
            // A non-Boolean newValue counts as disabled, and the stored period is shown because
            // only the switch changed.
            displayCosRefreshOverrideValues(newValue as? Boolean ?: false,
                Overrides.COS_REFRESH_PERIOD_SECONDS.getInt())
        } else if (key == Overrides.COS_REFRESH_PERIOD_SECONDS.getPrefKey()) {
            log.user("Changed CoS refresh period to $newValue seconds")
            val period = newValue as? String
            // Null, empty or non-digit text becomes 0. For example, "45" gives 45 and "abc" gives
            // 0, and the display raises both to a summary of "600".
            val refreshPeriod = if (period != null && period.isNotEmpty() && TextUtils.isDigitsOnly(period))
                period.toInt()
            else
                0
            // The enabled state comes from the stored override, because only the period changed in
            // this branch.
            displayCosRefreshOverrideValues(Overrides.COS_OVERRIDES_ENABLED.isEnabled(), refreshPeriod)
        } else if (key == Overrides.SIM_CHECK_OVERRIDES_ENABLED.getPrefKey()) {
            log.user("Changed SIM check overrides enabled to $newValue")
            val enabled = newValue as? Boolean ?: false
            displaySimRefreshOverrideValues(enabled, Overrides.SIM_CHECK_REFRESH_PERIOD_SECONDS.getInt())
            // Only switching off enqueues the default worker; switching on changes just the
            // display.
            if (!enabled) {
                InvalidSimHelper.enqueueDefaultInvalidSimWorker()
            }
        } else if (key == Overrides.SIM_CHECK_REFRESH_PERIOD_SECONDS.getPrefKey()) {
            val period = newValue as? String
            val refreshPeriod = if (period != null && period.isNotEmpty() && TextUtils.isDigitsOnly(period))
                period.toInt()
            else
                0
            displaySimRefreshOverrideValues(Overrides.SIM_CHECK_OVERRIDES_ENABLED.isEnabled(), refreshPeriod)
            // The worker gets the parsed period itself, not the floored value shown in the
            // summary, and it is enqueued whether or not overrides are enabled.
            InvalidSimHelper.enqueueInvalidSimWorker(refreshPeriod)
        }

        return super.onPreferenceChange(preference, newValue)
    }

    override fun setResource() {
        resource = R.xml.dev_overrides_prefs
    }

    /**
     * Fills both period summaries from the stored override values each time the service connects.
     */
    public override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)

        displayCosRefreshOverrideValues(Overrides.COS_OVERRIDES_ENABLED.isEnabled(),
            Overrides.COS_REFRESH_PERIOD_SECONDS.getInt())
        displaySimRefreshOverrideValues(Overrides.SIM_CHECK_OVERRIDES_ENABLED.isEnabled(),
            Overrides.SIM_CHECK_REFRESH_PERIOD_SECONDS.getInt())
    }

    override fun onPause() {
        // The flag is applied and cleared before the superclass pause runs.
        if (upgradeDebugLogsChanged) {
            log.d("Inform logger that value of whether to upgrade debug logs has changed")
            Logger.setUpgradeDebugLogsFromPrefs(Overrides.UPGRADE_DEBUG_LOGS.isEnabled())
            upgradeDebugLogsChanged = false
        }
        super.onPause()
    }

    /**
     * If either account check throws AccountException, the rest of the block is skipped and only a
     * warning is logged. So a failing video check also leaves the mute-on-answer entry in place.
     */
    override fun hideUnsupportedSettings(accountInterface: AccountManagementInterface) {
        try {

            if (!accountInterface.isVideoCallAllowed()) {
                // A missing category is skipped rather than treated as an error.
                var category: PreferenceCategory? = findPreference(
                    "prov server category") as? PreferenceCategory
                if (category != null) {
                    category.removePreference(category.findPreference(
                        "video"))
                }
            }

            if (!accountInterface.isVoipAllowed()) {
                var category: PreferenceCategory? = findPreference(
                    "additional dev category") as? PreferenceCategory
                if (category != null) {
                    category.removePreference(category.findPreference(
                        "mute on answer"))
                }
            }
        } catch (e: AccountException) {
            log.w("Invalid mailbox")
        }
    }

    private fun setupToolbar() {
        // Inflates the toolbar layout straight into the content root and then installs it as the
        // action bar.
        layoutInflater.inflate(R.layout.developer_settings_toolbar,
            findViewById(android.R.id.content) as ViewGroup)
        var toolbar: Toolbar = this.findViewById(R.id.developer_settings_toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener{ onBackPressed() }
        this.setActionBar(toolbar)

        // The same value is used for both left and right padding.
        val leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F,
            resources.displayMetrics).toInt()
        val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F,
            resources.displayMetrics).toInt()
        // The top padding starts from a resource dimension and is passed through the dp conversion
        // before it is applied to the list.
        val topMargin = resources.getDimension(R.dimen.activity_vertical_margin).toInt().toFloat()
        val topMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin,
            resources.displayMetrics).toInt()
        listView.setPadding(leftMargin, topMarginPixels, leftMargin, bottomMargin)
    }

    private fun displaySimRefreshOverrideValues(enabled: Boolean, refreshPeriod: Int) {
        displayRefreshOverrideValues(enabled, refreshPeriod, "sim check timer category", "sim check " +
            "refresh period seconds")
    }

    private fun displayCosRefreshOverrideValues(enabled: Boolean, refreshPeriod: Int) {
        displayRefreshOverrideValues(enabled, refreshPeriod, "cos refresh category", "cos refresh period " +
            "seconds")
    }

    /**
     * Both refresh displays share this logic, and a missing category or preference makes it do
     * nothing. When enabled, the summary shows the period with a floor of 600: 300 shows "600" and
     * 1200 shows "1200", and the preference stays editable. When disabled, the summary shows
     * 24*60*60 = "86400" and the preference is disabled and greyed out.
     */
    private fun displayRefreshOverrideValues(enabled: Boolean, refreshPeriod: Int, preferenceCategoryName: String,
                                             preferenceName: String) {
        var category: PreferenceCategory? = findPreference(preferenceCategoryName) as? PreferenceCategory
        var preference: Preference? = null

        if (category != null) {
            preference = category.findPreference(preferenceName)
        }

        if (preference != null) {
            if (enabled) {
                preference.summary = Math.max(refreshPeriod, 600).toString()
                preference.isEnabled = true
                preference.shouldDisableView = false
            } else {
                preference.summary = (24 * 60 * 60).toString()
                preference.isEnabled = false
                preference.shouldDisableView = true
            }
        }
    }

    companion object {
        private val log = Logger(DevOverridesPrefActivity::class.java)
    }

}
