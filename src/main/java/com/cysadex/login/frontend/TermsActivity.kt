/*
 * Shows one EULA in a WebView with accept and decline buttons, stores the user's decision as a
 * boolean preference, and on acceptance continues the login flow. The companion checks read the
 * same preferences, so callers can decide whether this screen is needed before launching it.
 * EulaEnum ties each EULA kind to its file path and preference key. onCreate picks CARRIER or APP
 * from an intent extra and keeps it in currentlyDisplayingEula, which accept, decline and login
 * failure later use to choose the key to write.
 */
package com.cysadex.login.frontend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.StandaloneSettingsActivity

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class TermsActivity : StartLoginActivity(Type.POST_CDAP), KoinComponent {
    companion object : KoinComponent {
        /**
         * Intent extra; when false the accept/decline row is hidden, and it defaults to true if
         * absent.
         */
        @JvmField
        val EXTRA_SHOW_BUTTONS = "ShowButtons"
        /**
         * Intent extra; true shows the carrier EULA, while absent or false shows the app EULA.
         */
        @JvmField
        val EXTRA_SHOW_CARRIER_EULA = "ShowCarrierEula"

        private val log = Logger(TermsActivity::class.java)

        /**
         * Stays true until the app EULA key holds true, so a stored decline (false) keeps the
         * terms required.
         */
        @JvmStatic
        val isAppTermsActivityRequired: Boolean
            get() {
                log.d("isAppTermsActivityRequired")
                val previouslyAccepted = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA", false)
                return !previouslyAccepted
            }
        /**
         * Both conditions must hold: the carrier key is not true and branding says the carrier
         * EULA is required.
         */
        @JvmStatic
        val isCarrierTermsActivityRequired: Boolean
            get() {
                log.d("isCarrierTermsActivityRequired")
                // Resolved from Koin on every read of this property.
                val brandingUtils: BrandingUtils = get()
                val previouslyAccepted = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA", false)
                return !previouslyAccepted && brandingUtils.isCdapEulaRequired
            }
    }

    /**
     * Set in onCreate; storeAcceptance dereferences it with !!, so it must be set before accept,
     * decline or a login failure is handled.
     */
    private var currentlyDisplayingEula: EulaEnum? = null
    /**
     * Read from the LaunchedFromSettings extra, and false when extras are absent; used only by
     * onBackPressed.
     */
    private var fromSettings: Boolean = false

    /**
     * The key each constant returns matches the one the companion check for that kind reads, so
     * storing true here stops that check from requiring the screen.
     */
    enum class EulaEnum {
        CARRIER {
            override fun getEulaFilepath(brandingUtils: BrandingUtils): String {
                // The !! throws if branding supplies no carrier EULA path.
                return brandingUtils.cdapEulaFilepath!!
            }

            override fun getPreferencesKey(): String {
                return "com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA"
            }
        },
        APP {
            override fun getEulaFilepath(brandingUtils: BrandingUtils): String {
                return brandingUtils.appEulaFilepath!!
            }

            override fun getPreferencesKey(): String {
                return "com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA"
            }
        };

        abstract fun getEulaFilepath(brandingUtils: BrandingUtils): String

        abstract fun getPreferencesKey(): String

        /**
         * Looks up the WebView in the current layout, so this must run after setContentView.
         */
        fun onShow(termsActivity: TermsActivity) {
            log.d("Show " + this.name + " EULA")
            val eulaWebView = termsActivity.findViewById<WebView>(R.id.eulaWebView)
            val brandingUtils: BrandingUtils = termsActivity.brandingUtils
            eulaWebView.loadUrl(this.getEulaFilepath(brandingUtils))
            eulaWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup the indeterminate progress bar
        if (!window.hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
            // A window feature has to be requested before content is added, hence before
            // super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
            setProgressBarIndeterminate(true)
        }

        super.onCreate(savedInstanceState)

        if (intent != null) {
            if (intent.getExtras() != null) {
                val extras = intent.getExtras()
                // A missing LaunchedFromSettings key yields false.
                fromSettings = extras!!.getBoolean("LaunchedFromSettings")
            }
        }

        setContentView(R.layout.terms)
        setupToolbar()
        // Default progress to off, we will switch it on when a page start loading
        setProgressBarIndeterminateVisibility(false)

        val eulaWebView = findViewById<WebView>(R.id.eulaWebView)
        eulaWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // For example, progress 40 shows the spinner and 100 hides it.
                if (progress < 100) {
                    setProgressBarIndeterminateVisibility(true)
                } else {
                    // Turn off the progress bar once the page has finished loading
                    setProgressBarIndeterminateVisibility(false)
                }
            }
        })

        val showButtons = intent.getBooleanExtra(EXTRA_SHOW_BUTTONS, true)
        val buttons = findViewById<View>(R.id.acceptDeclineButtons) as LinearLayout
        buttons.setVisibility(if (showButtons) View.VISIBLE else View.GONE)

        // Show the carrier EULA if this extra is set, otherwise the app EULA
        this.currentlyDisplayingEula = if (intent.getBooleanExtra(EXTRA_SHOW_CARRIER_EULA, false)) EulaEnum.CARRIER else EulaEnum.APP
        // Loaded after the progress client is attached, so the first page load drives the spinner.
        currentlyDisplayingEula!!.onShow(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.termsToolbar))
        findViewById<MaxToolbar>(R.id.termsToolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<MaxToolbar>(R.id.termsToolbar).setTitle(R.string.incoming_outgoing_signup_toolbar_title)
        findViewById<MaxToolbar>(R.id.termsToolbar).setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
        AnalyticsAgent.logEvent("EULA presented")
    }

    /**
     * Acceptance is stored before the next activity launches; only VoWiFi-only clients finish this
     * screen here.
     */
    fun onAccept(view: View) {
        log.user("Accepted EULA")
        storeAcceptance(true)
        launchNextActivity()
        if (brandingUtils.isVoWiFiOnlyClient) {
            finish()
        }
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return currentlyDisplayingEula
    }

    /**
     * Writes the decision under the shown EULA's key and logs it as Completed or Cancelled.
     */
    private fun storeAcceptance(accepted: Boolean) {
        Constants.putBoolean(currentlyDisplayingEula!!.getPreferencesKey(), accepted)
        AnalyticsAgent.logEvent("EULA decided", "Action completed", if (accepted) "Completed" else "Cancelled")
    }

    fun onDecline(view: View) {
        log.user("Declined EULA")
        // finish only schedules teardown, so the storeAcceptance call after it still runs.
        finish()
        storeAcceptance(false)
    }

    override fun onLoginFailed(cancelled: Boolean) {
        log.i("Login " + (if (cancelled) "cancelled" else "failed"))

        // Rejection is stored unless a VoWiFi-only client cancelled; for example, a non-VoWiFi
        // client that cancels stores false.
        if (!brandingUtils.isVoWiFiOnlyClient || !cancelled) {
            log.i("Set EULA as rejected")
            // Store that they have not accepted the EULA when we tried to log in.
            storeAcceptance(false)
        }

        // Runs on every failure or cancellation, whether or not rejection was stored.
        unbindServices()
    }

    override fun onBackPressed() {
        // Starts settings before the default back handling closes this screen, but only for
        // VoWiFi-only clients launched from settings.
        if (fromSettings && brandingUtils.isVoWiFiOnlyClient) {
            var settings = Intent(this, StandaloneSettingsActivity::class.java)
            startActivity(settings)
        }
        super.onBackPressed()
    }
}
