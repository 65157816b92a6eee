/*
 * Shows one text field prefilled with the stored mobile number. Tapping continue reads the field
 * and saves it to Constants under "mobilenumber". It then logs whether anything was entered, sets
 * a displayed flag, starts the Intent passed in the "nextIntent" extra if there is one, and
 * finishes. mobileNumber carries the value through onSaveInstanceState and restoreInstanceState.
 */
package com.cysadex.tutorial.frontend

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * A class that asks the user to input their mobile number.
 */
class MobileNumberEntryActivity : LoggedInActivity() {
    private var mobileNumber = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.mobile_number_entry_activity)
        mobileNumber = Constants.getString("mobilenumber", "")
        val mobileNumberEntry = findViewById<EditText>(R.id.mobileNumberEditText)
        mobileNumberEntry.setText(mobileNumber)
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the window gains focus, so
        // it opens only when the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val finishButton = findViewById<Button>(R.id.continueButton)
        finishButton.setOnClickListener {
            log.user("Clicked to continue to next screen")
            finishAndLaunchNext()
        }
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            savedInstanceState.getString("mobilenumber")?.let { savedNumber ->
                log.d("Restoring number: " + savedNumber)
                mobileNumber = savedNumber
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mobilenumber", mobileNumber)
    }

    private fun finishAndLaunchNext() {
        // The field is read at click time, so later edits win. An empty field is still written,
        // replacing any stored number with an empty string.
        mobileNumber = (findViewById<EditText>(R.id.mobileNumberEditText)).text.toString()
        log.i("Store mobile number: " + mobileNumber)
        // isEmpty does not trim, so a field holding only spaces reports "Number".
        val entered = if (!mobileNumber.isEmpty()) "Number" else "Nothing"
        AnalyticsAgent.logEvent("Mobile number entry shown", "Entered", entered)
        Constants.putString("mobilenumber", mobileNumber)
        // Record that this screen has been displayed.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CellEntryDisplayed", true)
        // Without a "nextIntent" extra nothing is started and the activity just finishes.
        val nextIntent = intent.extras?.getParcelable<Intent>("nextIntent")
        if (nextIntent != null) {
            startActivity(nextIntent)
        }
        finish()
    }

    companion object {
        private val log = Logger(MobileNumberEntryActivity::class.java)
    }
}
