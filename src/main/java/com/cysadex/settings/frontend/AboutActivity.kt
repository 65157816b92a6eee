package com.cysadex.settings.frontend

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.EnhancedActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.settings.AboutUiModel
import com.cysadex.settings.AboutViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutActivity : EnhancedActivity() {

    /**
     * Store about page specific data
     */
    private lateinit var aboutUiModel: AboutUiModel

    /**
     * Did we launch the about screen from the settings screen
     */
    private var fromSettings = false

    private val brandingUtils: BrandingUtils by inject()
    private val aboutViewModel: AboutViewModel by viewModel()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState).also {
            // Read first: the logo, version, dev rows, web views and the later onResume all depend
            // on this model.
            aboutUiModel = aboutViewModel.getUiModel()

            AnalyticsAgent.logEvent("About opened")

            setContentView(R.layout.activity_about)

            // Set up toolbar
            setupToolbar()

            // False when there is no intent or no extra. The value is passed on to the feedback
            // screen and checked on back.
            fromSettings = intent?.extras?.getBoolean("LaunchedFromSettings") ?: false

            // Set the logo image
            setLogoImage()

            // Set the version string
            findViewById<TextView>(R.id.aboutVersion).text = aboutUiModel.versionString

            // Dev specific data, displayed only when present
            aboutUiModel.dev?.let {
                // These rows are only made visible when dev data is present. Otherwise they keep
                // their layout visibility.
                findViewById<TextView>(R.id.aboutDevBuildTime).run {
                    visibility = View.VISIBLE
                    text = it.buildTime
                }
                findViewById<TextView>(R.id.aboutDevGitBranch).run {
                    visibility = View.VISIBLE
                    text = it.gitBranch
                }
                findViewById<TextView>(R.id.aboutDevGitSha).run {
                    visibility = View.VISIBLE
                    text = it.gitSha
                }
            }

            // Set up the content webview
            findViewById<WebView>(R.id.aboutWebView).run {
                loadUrl(aboutUiModel.aboutFilePath)
                scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            }

            // Set the license file
            findViewById<WebView>(R.id.licenseWebView).run {
                loadUrl(aboutUiModel.licenseFilePath)
                scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            }

            // Report Feedback
            findViewById<TextView>(R.id.aboutSendFeedback).setOnClickListener { onSendFeedbackClicked() }
        }
    }

    private fun setLogoImage() {
        val spLogoView: ImageView = findViewById(R.id.aboutSpLogo)
        // Try and get the optional about page resource first
        val drawableResource: Drawable? = brandingUtils.getOptionalDrawable("about_page_icon")
        // A custom about icon takes priority. The standard provider logo is drawn only when it is
        // null.
        drawableResource?.let {
            log.d("Display custom about page icon")
            spLogoView.setImageDrawable(it)
        } ?: run {
            // If we didn't have a custom about page icon we should fall back to the normal icon
            brandingUtils.drawServiceProviderLogo(spLogoView, windowManager)
        }
    }

    /**
     * Rebuilt on every resume, before super. The model was set in onCreate.
     */
    override fun onResume() {
        // Set up service status link
        if (aboutUiModel.serviceStatusUrl == null) {
            // No service status URL - hide the service URL element
            log.d("No service status URL")
            findViewById<TextView>(R.id.aboutServiceStatus).visibility = View.GONE
        } else {
            log.d("Got service status URL")
            val linkText = getString(R.string.about_service_status)
            // Masking with 0xFFFFFF drops the alpha byte for the font tag. For example, 0xFF3366CC
            // gives "#3366cc".
            val linkColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.changeable) and 0xFFFFFF)
            val link = "<font color=\"$linkColor\"><a href=\"${aboutUiModel.serviceStatusUrl}\">$linkText</a></font>"
            findViewById<TextView>(R.id.aboutServiceStatus).text = HtmlCompat.fromHtml(getString(R.string.about_connection_problems, link))
            // Without this movement method the anchor in the spanned text does not open when
            // tapped.
            findViewById<TextView>(R.id.aboutServiceStatus).movementMethod = LinkMovementMethod.getInstance()
            // This listener only logs analytics. The link itself is opened through the movement
            // method.
            findViewById<TextView>(R.id.aboutServiceStatus).setOnClickListener {
                AnalyticsAgent.logEvent("View server status")
            }
        }
        super.onResume()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.aboutToolbar))
        findViewById<MaxToolbar>(R.id.aboutToolbar).run {
            setTitle(R.string.about_toolbar_title)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * Handler for Feedback when clicked
     * Starts ReportAProblemActivity
     */
    fun onSendFeedbackClicked() {
        log.user("Sending bug report")
        // Forward the launch source so the report screen sees the same value.
        val reportIntent = Intent(this, ReportAProblemActivity::class.java).apply {
            putExtra("LaunchedFromSettings", fromSettings)
        }
        startActivity(reportIntent)
    }

    override fun onBackPressed() {
        // If launched from settings on a Wi-Fi only deployment,
        //   then launch the standalone settings before going back
        //   else
        //   just go back
        if (fromSettings && brandingUtils.isVoWiFiOnlyClient) {
            // Started before super finishes this activity, so back lands on the standalone
            // settings.
            startActivity(Intent(this, StandaloneSettingsActivity::class.java))
        }
        super.onBackPressed()
    }

    companion object {
        private val log = Logger(AboutActivity::class.java)
    }
}
