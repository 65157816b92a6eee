/*
 * Shows a screen that makes a user with an expired password pick a new one before going on.
 * onCreate finds the views, reads a setting that decides whether the boxes take only digits, and
 * then initUi wires the toolbar, inputs, button and links. The bound service supplies the account
 * and self-provisioning interfaces in onServiceConnected. changePassword checks the entries
 * locally, then hands them to the account interface with this activity as the callback. The result
 * comes back through onSuccess or onFailure, which show dialogs on the UI thread. onStart, the
 * toolbar and back handling all ask passwordExpirationHelper whether the password is still
 * expired.
 */
package com.cysadex.login.changepassword

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.KickData
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.global.frontend.MainTabHelper
import com.cysadex.log.Logger
import com.cysadex.login.LoadingDialogListener
import com.cysadex.login.LoginUtils
import com.cysadex.login.SelfProvConfigCallback
import com.cysadex.login.SelfProvConfigCallbackImpl
import com.cysadex.login.SelfProvisioningInterface
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.login.frontend.PasswordResetActivity
import com.cysadex.util.ChangePasswordUtils
import java.util.Date

/**
 * Acts as the KickCallback for the password change, receiving onSuccess and onFailure, and as the
 * LoadingDialogListener that shows and hides the loading dialog.
 */
class ChangeExpiredPasswordActivity : LoggedInActivity(), KickData.KickCallback, LoadingDialogListener {
    private lateinit var changeExplanationText: TextView
    private lateinit var passwordExpirationHelper: PasswordExpirationHelper
    private lateinit var mainTabHelper: MainTabHelper
    private lateinit var oldPasswordEditText: EditText
    private lateinit var newPasswordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    private lateinit var forgottenDetailsLink: TextView
    private lateinit var forgottenDetailsText: TextView
    private lateinit var resetPasswordLink: TextView
    private lateinit var toolbar: Toolbar
    /**
     * Set in onServiceConnected and set to null in onServiceDisconnected; changePassword
     * dereferences it with !!, so a submit needs a connected service.
     */
    private var accountManagementInterface: AccountManagementInterface? = null
    /**
     * Read once in onCreate; when true, all three password boxes are switched to numeric entry.
     */
    private var numericPassword = false
    private var selfProvisioningInterface: SelfProvisioningInterface? = null
    private lateinit var selfProvisioningCallback: SelfProvConfigCallback
    private lateinit var resetAnotherDeviceLink: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        passwordExpirationHelper = PasswordExpirationHelper(this)
        mainTabHelper = MainTabHelper(this)
        // Falls back to false when the setting is absent, which leaves the boxes for normal text
        // entry.
        numericPassword = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", false)
        setContentView(R.layout.change_password_activity)
        toolbar = findViewById(R.id.change_password_toolbar)
        changeExplanationText = findViewById(R.id.change_password_text)
        oldPasswordEditText = findViewById(R.id.old_password_entry_box)
        newPasswordEditText = findViewById(R.id.new_password_entry_box_1)
        confirmPasswordEditText = findViewById(R.id.new_password_entry_box_2)
        resetPasswordLink = findViewById(R.id.resetAccountLink)
        forgottenDetailsLink = findViewById(R.id.forgottenDetailsLink)
        forgottenDetailsText = findViewById(R.id.forgottenDetailsText)
        resetAnotherDeviceLink = findViewById(R.id.resetAnotherDevice)
        selfProvisioningCallback = SelfProvConfigCallbackImpl(this, this)

        log.i("Change password screen started")

        // Runs only after every lateinit view field above is assigned, because the setup methods
        // read them and an unassigned lateinit throws on access.
        initUi()
    }

    public override fun onStart() {
        super.onStart()

        // This screen is only needed while the password is expired.
        if (!passwordExpirationHelper.hasPasswordExpired()) {
            // onStart runs each time the screen becomes visible, so once the password is no longer
            // expired, returning to this screen closes it.
            finish()
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)

        mainTabHelper.onServiceConnected(name, service, accountInterface)

        // The binder must implement LocalBinderInterface; otherwise the safe cast gives null and
        // !! throws.
        accountManagementInterface = (service as? LocalBinderInterface)!!.accountInterface
        // After the !! above, service is smart-cast to LocalBinderInterface, so its members can be
        // read without casting again.
        selfProvisioningInterface = service.selfProvisioningInterface

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        super.onServiceDisconnected(name)
        accountManagementInterface = null
    }

    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // If the password has expired, send the task to the background
        // instead of leaving this screen.
        if (passwordExpirationHelper.hasPasswordExpired()) {
            // While the password is expired, back keeps this activity and moves the whole task
            // behind other apps. The user therefore cannot get back to earlier screens without
            // changing the password.
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each step configures separate views, and all of them rely on the fields assigned in
     * onCreate.
     */
    private fun initUi() {
        setToolbar()
        setExplanationText()
        setPasswordInputs()
        setChangePasswordButton()
        setResetPasswordLink()
        setResetAnotherDeviceLink()
    }

    /**
     * Set up the activity's own toolbar, its title, logout button and navigation.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)

        // Hide the default title text.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Set up the logout button.
        // Only show it if the password has expired.
        val logoutButton = toolbar.findViewById<TextView>(R.id.logout_button)
        // Checked once during setup, so the logout button's visibility does not change while the
        // screen stays open.
        if (passwordExpirationHelper.hasPasswordExpired()) {
            logoutButton.visibility = View.VISIBLE
            logoutButton.setOnClickListener {
                mainTabHelper.logout()
            }
        }

        toolbar.setTitle(R.string.change_password_activity_title)
        // Routes the navigation icon through onBackPressed so it follows the same expired-password
        // rule as the back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setExplanationText() {
        changeExplanationText.setText(R.string.change_password_message_expired)
    }

    private fun setPasswordInputs() {
        oldPasswordEditText.typeface = Typeface.DEFAULT
        newPasswordEditText.typeface = Typeface.DEFAULT
        confirmPasswordEditText.typeface = Typeface.DEFAULT

        if (numericPassword) {
            ChangePasswordUtils.makeBoxNumeric(oldPasswordEditText)
            ChangePasswordUtils.makeBoxNumeric(newPasswordEditText)
            ChangePasswordUtils.makeBoxNumeric(confirmPasswordEditText)
        }

        // Returning true consumes the key event. For example, Enter on an empty confirm box
        // returns false, so nothing is submitted and the event passes on.
        confirmPasswordEditText.setOnKeyListener { _, keyCode, event ->
            // Trap enter key when it is pressed in the confirm password box.
            // Treat it the same as pressing the 'set new password' button.
            // But don't do anything if the password box is empty.
            when {
              (event.action == KeyEvent.ACTION_DOWN &&
               keyCode == KeyEvent.KEYCODE_ENTER &&
               confirmPasswordEditText.isFocused &&
               confirmPasswordEditText.text.isNotEmpty()) -> {
                    changePassword()
                    true
                }
                else -> false
            }
        }
    }

    private fun setChangePasswordButton() {
        findViewById<Button>(R.id.change_password_button).setOnClickListener {
            changePassword()
        }
    }

    /**
     * Set up the forgotten password UI and the reset password link listener.
     */
    private fun setResetPasswordLink() {
        // Passes selfProvisioningInterface as it stands at this moment, during onCreate.
        LoginUtils.handleForgotPasswordUI(this,
                                          forgottenDetailsLink,
                                          forgottenDetailsText,
                                          resetPasswordLink,
                                          selfProvisioningInterface,
                                          selfProvisioningCallback,
                                          this)
        // Set after handleForgotPasswordUI, so it replaces any click listener that call may have
        // put on resetPasswordLink.
        resetPasswordLink.setOnClickListener(resetAccountListener)
    }

    private fun setResetAnotherDeviceLink(){
        resetAnotherDeviceLink.setOnClickListener {
            // Logs out through the same helper call as the toolbar's logout button.
            mainTabHelper.logout()
        }
    }

    private fun changePassword() {
        // Check the new passwords input twice match,
        // and check client side validity constraints for the combination of current and new password.
        log.user("Clicked 'Set New Password'")
        val oldPassword = oldPasswordEditText.text.toString()
        val newPassword = newPasswordEditText.text.toString()
        val confirmPassword = confirmPasswordEditText.text.toString()
        // Returns a string resource id, with 0 meaning the entries passed. For example, if the new
        // and confirm entries differ, a nonzero id goes to onFailure, and the service is never
        // called.
        val message = ChangePasswordUtils.checkPasswords(oldPassword,
                                                         newPassword,
                                                         confirmPassword)
        if (message != 0) {
            // Local check failures reuse the server failure dialog, so both kinds of error look
            // the same to the user.
            onFailure(getString(message))
        } else {
            // Attempt to change the password.
            val currentPassword = oldPasswordEditText.text.toString()
            val newPassword = newPasswordEditText.text.toString()
            // Passes this as the callback; the outcome arrives later through onSuccess or
            // onFailure.
            accountManagementInterface!!.changePassword(currentPassword, newPassword, this)
        }
    }

    /**
     * Callback handler for a successful changePassword call.
     * Displays a success message to the user on the UI thread.
     */
    override fun onSuccess() {
        log.i("Password successfully changed")
        // The callback may arrive off the main thread, and dialogs must be built on the UI thread.
        runOnUiThread {
            AlertDialog.Builder(this@ChangeExpiredPasswordActivity)
                    .setTitle(R.string.change_password_success_title)
                    .setMessage(R.string.change_password_success)
                    .setPositiveButton(R.string.global_OK) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // The activity closes only when the user confirms with OK, not as soon as
                        // the change succeeds.
                        finish()
                    }
                    .show()
        }

        // Runs on the callback's thread, outside runOnUiThread, so it can record the change before
        // the dialog appears. A later onStart then finishes the screen if the password no longer
        // counts as expired.
        passwordExpirationHelper.onPasswordChanged(Date())
    }

    /**
     * Callback handler for a failed changePassword call.
     * Displays an error message to the user on the UI thread.
     */
    override fun onFailure(errorString: String?) {
        log.i("Failed to change user password: $errorString")
        runOnUiThread {
            AlertDialog.Builder(this@ChangeExpiredPasswordActivity)
                    .setTitle(R.string.change_password_failed_title)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.global_OK) { dialogInterface, _ -> dialogInterface.dismiss() }
                    .show()
        }
    }

    override fun showLoadingDialog() {
        // Uses the same dialog id as hideLoadingDialog, so removeDialog closes the dialog shown
        // here.
        showDialog(20)
    }

    override fun hideLoadingDialog() {
        removeDialog(20)
    }

    /**
     * Initialized when the activity is constructed, before onCreate, so it already exists when
     * setResetPasswordLink attaches it.
     */
    private val resetAccountListener = View.OnClickListener {
        log.i("Password reset click")
        val intent = Intent(applicationContext, PasswordResetActivity::class.java)
        startActivity(intent)
    }

    companion object {
        /**
         * Kept in the companion object, so all instances of this activity share one logger.
         */
        private val log = Logger(
            ChangeExpiredPasswordActivity::class.java)
    }

}
