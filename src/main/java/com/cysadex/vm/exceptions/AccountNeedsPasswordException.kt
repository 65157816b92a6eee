package com.cysadex.vm.exceptions

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountsException
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.cysadex.common.Constants
import com.cysadex.common.Utils
import com.cysadex.engine.AppService
import com.cysadex.engine.notifications.MailboxSticky
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger

import java.io.IOException

/**
 * Occurs when a mailbox's credentials become invalid.
 */
class AccountNeedsPasswordException(private val mailbox: MailboxSticky.Entry) : AccountException() {

    companion object {
        private val log = Logger(AccountNeedsPasswordException::class.java)
    }

    /**
     * Prompt the user to enter a new password for the given mailbox when credentials become invalid.
     * Generally this will open an Activity where the user can enter the new password;
     * once the password is validated, the callback will be run which will display the
     * primary UI again.
     */
    override fun handle(activity: Activity) {
         log.d("Handle account needs password, activity: $activity")
        // A finishing activity gets nothing: no unregister and no password prompt.
        if (activity.isFinishing) {
            log.d("Ignore AccountNeedsPasswordException as activity finishing")
        } else {
            log.w("User needs to enter password, finishing activity $activity")
            // Finished first, yet still passed to getAuthToken and showDefaultUI below.
            activity.finish()

            // AppService is asked to unregister and clear its data only when some calling mode is
            // allowed.
            if (Utils.isAccountVoipAllowed() || Utils.isNativeVoiceAllowed()) {
                val callIntent = Intent(activity, AppService::class.java)
                callIntent.action =
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER_AND_CLEAR_PPS_DATA"
                activity.startService(callIntent)
            }

            val manager = AccountManager.get(activity)
            // The account is identified by mailbox number plus the app's account type.
            val account = Account(mailbox.mailboxNumber, Constants.ACCOUNT_TYPE)
            val callback = AccountManagerCallback<Bundle> { future ->
                try {
                    log.d("Waiting for result from AccountManager...")
                    // The callback runs once the result is ready, so this read does not wait.
                    val bundle = future.result
                    log.i(
                        "AccountManager has returned with result: "
                                + "MailboxId=" + bundle.getLong(
                            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId",
                            -1
                        )
                                + ", accountType=" + bundle.getString("accountType")
                                + ", authAccount=" + bundle.getString("authAccount")
                    )

                    // Falls back to this mailbox's id when the bundle lacks one; the log above
                    // shows -1 for that case.
                    val mailboxId =
                        bundle.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailbox.mailboxId)

                    // Bring up the primary UI which will show the correct mailbox-specific UI
                    // screen.
                    PrimaryUIManager.showDefaultUI(activity, mailboxId)

                } catch (e: AccountsException) {
                    // Failures are only logged, so no primary UI is shown after them.
                    log.i("Failed to login, exiting.  Reason " + e.message)
                } catch (e: IOException) {
                    log.i("IOException, exiting. Reason " + e.message)
                }
            }
            // Given an activity, AccountManager can open its own password screen; the callback
            // then receives the outcome.
            manager.getAuthToken(account, account.type, null, activity, callback, null)
        }
    }
}
