package com.cysadex.login.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.frontend.EnhancedActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.login.PasswordResetInterface
import com.cysadex.login.RequestPasswordResetEmailCallback

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Screen for requesting a password reset link by phone number, or by email address too when
 * branding allows email login. It binds AppService to reach the reset interface, and results come
 * back through the callbacks below.
 */
class PasswordResetActivity : EnhancedActivity(), RequestPasswordResetEmailCallback, KoinComponent {
    private val brandingUtils : BrandingUtils by inject()
    private val resetPasswordListener = View.OnClickListener {
        log.user("Clicked the request reset button - sending password reset email request")
        requestResetLinkViaEmail()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            log.i("onServiceConnected: $name, $service")
            // A binder that is not a LocalBinderInterface throws here rather than leaving the
            // interface null.
            passwordResetInterface = (service as? LocalBinderInterface)!!.passwordResetInterface
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            log.i("onServiceDisconnected: $name")
            passwordResetInterface = null
        }
    }

    private var bound = false
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy.
     * requestResetLinkViaEmail sends nothing while it is null.
     */
    private var passwordResetInterface: PasswordResetInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.password_reset)

        val toolbar = findViewById<MaxToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowTitleEnabled(false)

        val spLogo = findViewById<ImageView>(R.id.serviceProviderLogo)
        brandingUtils.drawServiceProviderLogo(spLogo, windowManager)

        if (brandingUtils.isEmailLoginAllowed()) {
            // Email based log in is permitted so change the edit text hint to allow both
            findViewById<AppCompatEditText>(R.id.numberEntryBox)
                    .setHint(R.string.login_phone_number_or_email_placeholder)
            findViewById<AppCompatEditText>(R.id.numberEntryBox).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            findViewById<TextView>(R.id.resetHint)
                    .setText(R.string.reset_password_via_email_phone_number_or_email_hint)
        }

        findViewById<ImageView>(R.id.toolbarBackButton).setOnClickListener {
            onBackPressed()
        }

        // Records whether binding succeeded, so onDestroy only unbinds a connection that exists.
        bound = bindService(Intent(this, AppService::class.java), connection, Context.BIND_AUTO_CREATE)

        // On pressing enter/return on the keyboard, do the same as clicking the reset button
        findViewById<AppCompatEditText>(R.id.numberEntryBox)
            .setOnKeyListener({ _, keyCode, event ->
                if ((event.action == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // The listener returns what the request returns: true consumes Enter once a
                    // request is sent, and false after the empty-input dialog. Key-up and other
                    // keys also return false, so they reach the edit text.
                    log.user("Pressed the Done button - sending password reset email request")
                    requestResetLinkViaEmail()
                } else {
                    false
                }
            })

        findViewById<Button>(R.id.resetPasswordButton).setOnClickListener(resetPasswordListener)
    }

    /**
     * Request a password reset link to be emailed to the credential in the numberEntryBox. The
     * credential may be a telephone number or an email address.
     */
    private fun requestResetLinkViaEmail(): Boolean {
        // Trimming every char up to ' ' strips spaces and control characters. For example, "
        // 5551234\n" becomes "5551234", and an all-blank entry counts as empty.
        val number = findViewById<AppCompatEditText>(R.id.numberEntryBox)
            .text
            .toString()
            .trim { it <= ' ' }
        if (number.isNotEmpty()) {
            log.i("Send password reset request to CommPortal for: $number")
            AnalyticsAgent.logEvent("Password reset request")
            // The outcome arrives later through handlePasswordResetEmailRequestSuccess or
            // handlePasswordResetEmailRequestFailure on this activity.
            val resetInterface = passwordResetInterface
            if (resetInterface == null) {
                log.i("Password reset interface not available yet")
                return false
            }
            resetInterface.requestPasswordResetEmail(number, this)
            // The UI stays locked until one of those callbacks calls hideLoadingDialog.
            showLoadingDialog()
            return true
        } else {
            val failureMessageId =
                if (brandingUtils.isEmailLoginAllowed())
                    R.string.reset_password_via_email_no_number_or_email_message
                else
                    R.string.reset_password_via_email_no_number_message
            // Reuses the failure callback so empty input shows the same dialog as a server
            // failure. Its hideLoadingDialog call just re-enables controls that were never locked.
            handlePasswordResetEmailRequestFailure(
                R.string.reset_password_via_email_missing_information_title, failureMessageId)
            return false
        }
    }

    // === Request reset link via email callbacks ===
    // These may come in on any thread, so the UI work is posted to the UI thread
    override fun handlePasswordResetEmailRequestSuccess() {
        runOnUiThread {
            log.d("Show request password reset email success")

            hideLoadingDialog()
            // Each dialog has its own tag, so success and failure dialogs are tracked separately
            // in the fragment manager.
            if (!isDestroyed) {
                supportFragmentManager.beginTransaction()
                    .add(RequestPasswordResetEmailSuccessDialog.newInstance(), "reqpassresetemailsuccess")
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun handlePasswordResetEmailRequestFailure(failureTitleId: Int, failureMessageId: Int) {
        runOnUiThread {
            log.d("Show request password reset email failure")

            hideLoadingDialog()
            if (!isDestroyed) {
                supportFragmentManager.beginTransaction()
                    .add(RequestPasswordResetEmailFailureDialog.newInstance(failureTitleId, failureMessageId),
                        "reqpassresetemailfailed")
                    .commitAllowingStateLoss()
            }
        }
    }

    // === UI manipulation ===

    /**
     * Lock the UI while we are waiting for the reset response, or unlock the UI when we get it.
     * @param lock Whether to lock the UI.
     */
    private fun lockUI(lock: Boolean) {
        log.d("lockUI $lock")

        findViewById<AppCompatEditText>(R.id.numberEntryBox).isEnabled = !lock
        findViewById<Button>(R.id.resetPasswordButton).isEnabled = !lock
    }

    /**
     * Function to show a "loading" dialog and lock the UI.
     */
    private fun showLoadingDialog() {
        lockUI(true)
        // Uses the activity's managed dialogs. The same ID must be passed to removeDialog, or the
        // loading dialog stays up.
        showDialog(LOADING_DIALOG_ID)
    }

    /**
     * Function to hide the "loading" dialog and unlock the UI.
     */
    private fun hideLoadingDialog() {
        lockUI(false)
        removeDialog(LOADING_DIALOG_ID)
    }

    override fun onDestroy() {
        if (bound) {
            log.d("Unbind service")
            unbindService(connection)
        }

        // Make sure the loading dialog is removed
        removeDialog(LOADING_DIALOG_ID)

        // onServiceDisconnected may never be called, so clear the reset interface now
        connection.onServiceDisconnected(null)

        super.onDestroy()
    }

    companion object {
        /**
         * The single key shared by showDialog and removeDialog for the loading dialog.
         */
        private const val LOADING_DIALOG_ID = 20
        private val log = Logger(PasswordResetActivity::class.java)
    }
}
