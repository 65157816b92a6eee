/*
 * Shows a signup screen where the user must tick an incoming and an outgoing checkbox before the
 * accept button is enabled. Accepting stores three signup flags as true and hands control to
 * launchNextActivity from the base activity. The checkbox states are carried across rotation by
 * the retained non-configuration instance, and they are protected from being overwritten by the
 * framework's state restore. A failed or cancelled login clears the same three flags unless a
 * logged-in flag is already set. The companion builds the launch intent and decides from the flags
 * and branding whether this screen is needed at all.
 */
package com.cysadex.login.frontend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.common.frontend.TextAndCheckboxView
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class IncomingOutgoingSignupActivity : StartLoginActivity(StartLoginActivity.Type.POST_CDAP) {

    /**
     * Configuration details for a particular instance of the IncomingOutgoingSignupActivity. Used to store these details locally.
     */
    private data class IncomingOutgoingConfig(
            val incomingChecked: Boolean,
            val outgoingChecked: Boolean
    )

    /**
     * Each view is looked up on first access, so none of these may be read before setContentView
     * runs in onCreate.
     */
    private val incomingOutgoingIntro by lazy { findViewById<TextView>(R.id.incomingOutgoingIntro) }
    private val incomingOutgoingNote by lazy { findViewById<TextView>(R.id.incomingOutgoingNote) }
    private val incomingView by lazy { findViewById<TextAndCheckboxView>(R.id.incomingView) }
    private val outgoingView by lazy { findViewById<TextAndCheckboxView>(R.id.outgoingView) }
    private val showAppTermsView by lazy { findViewById<TextView>(R.id.showAppTermsView) }
    private val showCarrierTermsView by lazy { findViewById<TextView>(R.id.showCarrierTermsView) }
    private val showCarrierTermsDivider by lazy { findViewById<View>(R.id.showCarrierTermsDivider) }
    private val acceptButton by lazy { findViewById<Button>(R.id.acceptButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before any of the lazy view fields above is used, or their lookups find
        // nothing.
        setContentView(R.layout.incoming_outgoing_signup)

        val pageToolbar = findViewById<MaxToolbar>(R.id.toolbar)
        setSupportActionBar(pageToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Set back button to behave like the system back key
        findViewById<AppCompatImageView>(R.id.backButton).run {
            setOnClickListener { onBackPressed() }
        }

        val appName = getString(R.string.BRAND_NAME_LONG)
        val carrierName = brandingUtils.serviceProviderName

        // When the carrier EULA is required, the intro names both the app and the carrier;
        // otherwise it names only the app.
        val introText = if (brandingUtils.isCdapEulaRequired) {
            getString(R.string.signup_activity_intro_double, appName, carrierName)
        } else {
            getString(R.string.signup_activity_intro, appName)
        }
        incomingOutgoingIntro.text = introText

        val noteText = getString(R.string.signup_activity_note, appName)
        incomingOutgoingNote.text = noteText

        // Restore state if we were rotated
        (lastCustomNonConfigurationInstance as? IncomingOutgoingConfig)?.run {
            // This block runs only after a configuration change: on a fresh start there is no
            // retained IncomingOutgoingConfig, and the safe cast yields null.
            incomingView.setChecked(incomingChecked)
            outgoingView.setChecked(outgoingChecked)
        }

        // Clicking on the text is equivalent to toggling the checkbox
        val checkboxClickListener = View.OnClickListener { view ->
            // The view is the whole TextAndCheckboxView so first find the child checkbox
            val checkbox = view.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)
            // The checkbox is toggled first so that onCheckboxToggled reads the new state when it
            // enables or disables the accept button.
            checkbox.toggle()
            onCheckboxToggled()
        }
        // Both rows share one listener, and the checkbox is found inside the clicked view, so each
        // row toggles only its own checkbox.
        incomingView.setOnClickListener(checkboxClickListener)
        outgoingView.setOnClickListener(checkboxClickListener)

        // Terms and conditions viewing

        val brandName = getString(R.string.BRAND_NAME)
        // GONE hides the carrier terms link and its divider without leaving a gap when the carrier
        // EULA is not required. The app terms link is shown in every case.
        val termsVisibility = if (brandingUtils.isCdapEulaRequired) View.VISIBLE else View.GONE

        showAppTermsView.run {
            text = getString(R.string.signup_activity_view_terms, brandName)
            visibility = View.VISIBLE
        }
        showCarrierTermsView.run {
            text = getString(R.string.signup_activity_view_terms, carrierName)
            visibility = termsVisibility
        }
        showCarrierTermsDivider.visibility = termsVisibility
    }

    /**
     * Called when the user chooses to view the application terms
     */
    fun onViewAppTerms(view: View) {
        log.user("Selected view application terms")
        // Opens whatever terms intent brandingUtils supplies. The view parameter is not read.
        startActivity(brandingUtils.getIntentForAppTerms())
    }


    /**
     * Called when the user chooses to view the carrier terms
     */
    fun onViewCarrierTerms(view: View) {
        log.user("Selected view carrier terms")
        startActivity(brandingUtils.getIntentForCarrierTerms())
    }

    /**
     * Called after the user has hit [R.id.acceptButton]
     */
    fun onAccept(view: View) {
        log.user("Pressed accept to signup to terms")
        // onLoginFailed writes false to these same three keys, so any key added here must also be
        // cleared there.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA", true)
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA", true)
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Signup", true)
        AnalyticsAgent.logEvent("EULA decided", "Action completed", "Completed")
        launchNextActivity()
    }

    /**
     * Called after the user has hit [R.id.incomingView] or [R.id.outgoingView]
     */
    private fun onCheckboxToggled() {
        val incomingChecked = incomingView.isChecked()
        val outgoingChecked = outgoingView.isChecked()
        log.user("onCheckboxToggled: Incoming $incomingChecked outgoing $outgoingChecked")
        // Both boxes must be ticked. For example, incoming true and outgoing false leaves the
        // button disabled.
        acceptButton.isEnabled = incomingChecked && outgoingChecked
    }

    override fun onLoginFailed(cancelled: Boolean) {
        log.i("Login ${if (cancelled) "cancelled" else "failed"}")
        // If an earlier login succeeded, the screen simply closes. Otherwise the flags are reset,
        // so isSignupActivityRequired reports true again and the terms must be accepted once more.
        if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false)) {
            log.i("Successfully logged in - finishing")
            finish()
        } else {
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA", false)
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA", false)
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Signup", false)
        }
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        // The next activity instance receives this object as lastCustomNonConfigurationInstance in
        // onCreate.
        val config = IncomingOutgoingConfig(incomingView.isChecked(), outgoingView.isChecked())
        return config
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Keep the current checkbox states across super's restore
        val incomingState = incomingView.isChecked()
        val outgoingState = outgoingView.isChecked()

        super.onRestoreInstanceState(savedInstanceState)
        incomingView.setChecked(incomingState)
        outgoingView.setChecked(outgoingState)
    }

    override fun onResume() {
        super.onResume()
        // If the base class reports its services as bound when this screen resumes, they are
        // unbound.
        if (serviceBound) {
            log.i("onResume on back")
            unbindServices()
        }
    }

    companion object : KoinComponent {
        /**
         * Instance methods use this logger too, through the companion.
         */
        private val log = Logger(IncomingOutgoingSignupActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context, androidId: String?, subscriber: String?, password: String?): Intent {
            val intent = Intent(context, IncomingOutgoingSignupActivity::class.java)
            val extras = Bundle()
            // Extras are added only when androidId is present, and then subscriber and password
            // are stored even if they are null. Without an androidId, an empty bundle is attached.
            if (androidId != null) {
                extras.putString("DYNAMIC_LINK_ANDROID_ID_KEY", androidId)
                extras.putString("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber)
                extras.putString("DYNAMIC_LINK_PASSWORD_KEY", password)
            }
            intent.putExtras(extras)
            return intent
        }

        /**
         * True if softphone use is allowed by branding and the user has not yet accepted the signup terms.
         */
        @JvmStatic
        val isSignupActivityRequired: Boolean
            get() {
                // Signup falls back to PrefsEULA when it has never been written. For example,
                // Signup unset and PrefsEULA true gives prefSet true, so the screen is not
                // required.
                val prefSet = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Signup",
                        Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA", false))
                // BrandingUtils is resolved from Koin each time this property is read.
                val brandingUtils = get<BrandingUtils>()
                val isPartnerBranded = true
                val canGoSoftphone = brandingUtils.isSoftphoneAllowed()
                log.d("isSignupActivityRequired agreed: $prefSet branded: $isPartnerBranded softphone branded: $canGoSoftphone")
                // The screen is needed only when branding allows softphone use and no agreement
                // has been recorded.
                return canGoSoftphone && !prefSet
            }
    }
}
