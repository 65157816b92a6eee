/*
 * Asks whether this device uses the business SIM and records the answer. The view model's LiveData
 * values are copied into fields by observers, and click handlers read those fields. Yes leads to a
 * dialog that picks or confirms a number. OK on that dialog sets the additional identity and then
 * calls finishAndLaunchNext(true). No calls finishAndLaunchNext(false) directly.
 * finishAndLaunchNext always marks the SIM question as answered, turns cellular calling on or off,
 * may skip the mobile-number screen, starts any chained intent and finishes.
 */
package com.cysadex.login.frontend

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.cysadex.common.PhoneNumbers
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.ConfigureBusinessSimViewModel
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

// This activity asks if the user is using the business SIM in this device, and if so sets
// the corresponding additional identity.
//
// When launched from the settings screen, a back button is shown which returns there
// without changing anything.
class ConfigureBusinessSimActivity : LoggedInActivity() {
    private val viewModel : ConfigureBusinessSimViewModel by viewModel()
    private val phoneNumbers : PhoneNumbers by inject()
    /**
     * Stays null until the first emission, and a Yes click does nothing while it is null.
     */
    private var additionalIdentities : List<String>? = null  // The known configured additional identities
    /**
     * Null either before the first emission or when the view model has no business number.
     */
    private var businessE164 : String? = null  // The business number

    private lateinit var liveAdditionalIdentities : LiveData<List<String>>
    private lateinit var liveBusinessE164 : LiveData<String?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_business_sim)
        // These observers are bound to this activity's lifecycle and refresh the cached fields on
        // every emission.
        setupObservers()
        // Only a true extra shows the back button; finish() then leaves without saving anything.
        if (intent.extras?.getBoolean(LAUNCHED_FROM_SETTINGS) == true) {
            findViewById<ImageView>(R.id.backButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.backButton).setOnClickListener {
                finish()
            }
        }

        findViewById<LinearLayout>(R.id.usingBusinessSimButton).setOnClickListener {
            userClickedYesButton()
        }

        findViewById<LinearLayout>(R.id.notUsingBusinessSimButton).setOnClickListener {
            log.user("Clicked 'No I'm using a different SIM'")
            finishAndLaunchNext(false)
        }
    }

    private fun setupObservers() {
        liveAdditionalIdentities = viewModel.getLiveAdditionalIdentities()
        liveAdditionalIdentities.observe(this, Observer{ newValue ->
            additionalIdentities = newValue
        })
        liveBusinessE164 = viewModel.liveBusinessE164
        liveBusinessE164.observe(this, Observer { newValue ->
            businessE164 = newValue
        })
    }

    private fun userClickedYesButton() {
        val identities = additionalIdentities
        if (identities != null) {
            log.user("Clicked 'Yes I'm using a business SIM' and they have ${identities.size} additional identities currently configured")
            // Worked cases: [A, B] opens the chooser; [A] confirms A; [] with a business number
            // confirms that number; [] with no business number shows nothing.
            if (identities.size > 1) {
                showChooseDialog()
            } else if (identities.size == 1) {
                showConfirmDialog(identities.first())
            } else {
                val businessE164 = businessE164
                if (businessE164 != null) {
                    showConfirmDialog(businessE164)
                }
            }
        }
    }

    private fun showChooseDialog() {
        // Remains null until a radio item is tapped; Confirm is disabled until then, which is what
        // keeps the !! below from failing.
        var selected: String? = null
        val identities = additionalIdentities!!  // We only come here if it isn't null
        val formattedNumbers = identities.map { phoneNumbers.formatNumberToDisplay(it) }.toTypedArray()
        val builder = AlertDialog.Builder(this@ConfigureBusinessSimActivity)
        builder.setTitle(getString(R.string.multiple_additional_identities_dialog_title))
        setTheme(R.style.dialogRadioButtons)
        // Passing -1 leaves every item unchecked at first. Index i points into the raw identity
        // list, in the same order as the formatted labels, because map keeps element order.
        builder.setSingleChoiceItems(formattedNumbers, -1) { di, i ->
            selected = additionalIdentities!![i]
            val dialog = di as? AlertDialog
            val button = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            button?.isEnabled = true
        }
        builder.setPositiveButton(getString(R.string.global_Confirm)) { _, _ ->
            log.user("Clicked 'Confirm' for '$selected' on choose matching additional identity dialog")
            showConfirmDialog(selected!!)
        }
        builder.setNegativeButton(getString(R.string.global_Cancel)) { _, _ ->
            log.user("Clicked 'Cancel' on choose matching additional identity dialog")
        }

        val dialog = builder.create()
        dialog.show()
        // getButton only returns the button after show(), so the disable step has to come after
        // it.
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button?.isEnabled = false
    }

    private fun showConfirmDialog(additionalIdentityToSet: String) {
        showRealConfirmDialog(additionalIdentityToSet)
    }

    /**
     * Dismissing this dialog without OK changes nothing. On OK, the identity is stored before the
     * activity finishes.
     */
    internal fun showRealConfirmDialog(additionalIdentityToSet: String) {
        val builder = AlertDialog.Builder(this@ConfigureBusinessSimActivity)
        builder.setTitle(getString(R.string.calling_mode_cellular_heading))
        builder.setMessage(getString(R.string.using_business_sim_dialog_message,
                                     getString(R.string.BRAND_NAME)))
        builder.setPositiveButton(getString(R.string.global_OK)) { _, _ ->
            log.user("Clicked 'OK' on the use cellular calling confirmation dialog.")
            viewModel.setAdditionalIdentityTo(additionalIdentityToSet)
            viewModel.resetOverlayPermissionDisplayed()
            finishAndLaunchNext(true)
        }
        builder.show()
    }

    // Launch the next intent, if we were given one, and finish.  If we are going on to
    // cellular calling then don't ask about mobile number as well.
    private fun finishAndLaunchNext(userClickedYes: Boolean) {
        // May be null, in which case no screen is launched afterwards.
        var nextIntent: Intent? = intent.extras?.getParcelable("nextIntent")
        var setCellularOn = false
        if (userClickedYes) {
            // We're doing cellular calling, so skip asking about mobile number.
            val nextShortActivityName = nextIntent?.component?.shortClassName
            val mobileNumberEntryActivity = MobileNumberEntryActivity::class.java.name
            // The mobile-number screen is swapped for the intent nested in its own "nextIntent"
            // extra, which may also be null.
            if (nextShortActivityName == mobileNumberEntryActivity) {
                log.d("Next screen would be mobile number, but we're doing cellular calling so skip it")
                nextIntent = nextIntent?.extras?.getParcelable("nextIntent")
            }
            // The user requested cellular calling, so make sure that it is enabled.
            setCellularOn = true
        }
        // If the user didn't request cellular calling, but cellular calling was previously
        // enabled, get rid of the push-to-cell number.
        if (viewModel.isNativeVoiceEnabled() && !userClickedYes) {
            viewModel.removePushToCellNumber()
        }
        // Set to true on both paths, so this screen counts as answered whatever the choice.
        viewModel.setUserHasConfiguredBusinessSimTo(true)
        // Ends as true only after OK on the confirm dialog, and false after No.
        viewModel.setNativeVoiceEnabledTo(setCellularOn)
        if (nextIntent != null) {
            this.startActivity(nextIntent)
        }
        // Finishes even when no next intent exists.
        this.finish()
    }

    companion object {
        internal val log = Logger(ConfigureBusinessSimActivity::class.java)
        const val LAUNCHED_FROM_SETTINGS = "CONFIGURE_BUSINESS_SIM_FROM_SETTINGS"
    }
}
