/*
 * Shows login-help choices on a StartLoginActivity of type FIND_LOGIN_DETAILS. Every button logs
 * the user's click first and then acts. Back uses onBackPressed, manual login calls the inherited
 * launchNextActivity(), open mail goes through EmailHelper, and scan opens the QR scanner.
 */
package com.cysadex.login.frontend

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton

import com.cysadex.common.frontend.EmailHelper
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.qrscanner.frontend.ScannerActivity

class FindLoginDetailsActivity : StartLoginActivity(StartLoginActivity.Type.FIND_LOGIN_DETAILS) {
    /**
     * Assigned in onCreate; onOpenMailClicked relies on that having run.
     */
    private lateinit var emailHelper: EmailHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_login_details)

        emailHelper = EmailHelper(this)

        // Routed through onBackPressed so the on-screen button and system back log the same way.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener {
            onLoginClicked()
        }

        findViewById<AppCompatButton>(R.id.openMailButton).setOnClickListener {
            onOpenMailClicked()
        }

        findViewById<AppCompatButton>(R.id.scanQrButton).setOnClickListener {
            onScanQrClicked()
        }
    }

    override fun onBackPressed() {
        log.user("Clicked 'Back'")
        super.onBackPressed()
    }

    fun onLoginClicked() {
        log.user("Clicked 'Log in Manually' button")
        launchNextActivity()
    }

    fun onOpenMailClicked() {
        log.user("Clicked 'Open Email' button")
        emailHelper.openEmailApp()
    }

    fun onScanQrClicked() {
        log.user("Clicked 'Scan QR Code' button")
        // The scanner starts with no extras or result request, and this screen stays on the back
        // stack beneath it.
        startActivity(Intent(this, ScannerActivity::class.java))
    }

    companion object {
        private val log = Logger(FindLoginDetailsActivity::class.java)
    }
}
