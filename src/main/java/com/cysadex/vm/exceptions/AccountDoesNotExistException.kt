/*
 * Handles a mailbox account that no longer exists. It announces a mailbox change within the app,
 * sends the user back to the splash screen and finishes the current activity.
 */
package com.cysadex.vm.exceptions

import android.app.Activity
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.log.Logger

class AccountDoesNotExistException : AccountException() {
    override fun handle(activity: Activity) {
        log.i("Handle account does not exist")
        val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        launchMain(activity)
        activity.finish()
    }

    /**
     * Does nothing once the activity is finishing. FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * above an existing splash screen in the task.
     */
    private fun launchMain(activity: Activity) {
        if (!activity.isFinishing) {
            // Start the splash screen activity, clearing any activities above it
            val waveIntent = Intent(activity, SplashScreenActivity::class.java)
            waveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            log.i("Launching main activity")
            activity.startActivity(waveIntent)
            activity.finish()
        }
    }

    companion object {
        private val log = Logger(AccountDoesNotExistException::class.java)
    }
}
