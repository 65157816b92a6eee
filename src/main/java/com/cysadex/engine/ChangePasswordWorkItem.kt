/*
 * Changes the mailbox password on the server, then brings local state into line with it. doWork
 * locks the ChangePasswordData held by the work request manager for its whole run. It posts the
 * change and refreshes the auth token in the Android AccountManager. It may store the new password
 * locally, tells AppService of the new login, and reports success or a localised error string
 * through the data's callback. A failed token refresh is only logged and does not fail the change.
 */
package com.cysadex.engine

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent

import com.cysadex.common.Constants
import com.cysadex.common.PasswordStore
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

import java.io.IOException
import java.util.EnumSet

class ChangePasswordWorkItem(
        parameters: WorkItemParameters,
        name: String,
        flag: Long
) : WorkItem(parameters, name, flag, 0) {
    /**
     * This is read once, when the item is built, so the item acts on whichever data object the
     * manager held at that moment.
     */
    private val changePasswordData: ChangePasswordData
            = mailboxSyncThread.workRequestManager.changePasswordData

    private val workItemCategories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.SETTINGS)

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return workItemCategories
    }

    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long {
        mailboxSyncThread.log.i("ChangePasswordWorkItem running")

        // Holding this lock stops other code that locks the same object from changing the
        // passwords or callback while they are sent.
        synchronized(changePasswordData) {

            val callback = changePasswordData.callback!!

            try {
                // The sync setting, off by default, decides both how the request is built and
                // which share it is posted to.
                val syncPINAndPassword = Constants.getBoolean(
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword",
                        false
                )

                mailboxSyncThread.sendChangePassword.setPasswordStrings(
                        changePasswordData.oldPassword,
                        changePasswordData.newPassword,
                        syncPINAndPassword
                )

                // With the setting on, the post goes to share "data"; with it off, it goes to
                // "data.js".
                val shareId: String = if (syncPINAndPassword) {
                    mailboxSyncThread.log.d("syncPINAndPassword : using data")
                    "data"
                } else {
                    mailboxSyncThread.log.d("not syncPINAndPassword : using data.js")
                    "data.js"
                }

                mailboxSyncThread.log.d("send change password")
                mailboxSyncThread.session.postServiceIndication(
                        mailboxSyncThread.sendChangePassword,
                        mailboxSyncThread.httpClient,
                        shareId
                )

                // Fetch a new token and store it in the account manager.
                try {
                    mailboxSyncThread.log.d("get / store new token")
                    val token = mailboxSyncThread.session.getToken(
                            mailboxSyncThread.httpClient
                    )
                    val am = AccountManager.get(context)
                    val cv = mailboxSyncThread.db.mailboxDataContentValues
                    // The token is stored against an account named by the number column of the
                    // mailbox content values, under the app's account type. If the content values
                    // are null, the call throws and the catch below handles it.
                    am.setAuthToken(
                            Account(
                                    cv!!.getAsString(
                                            "number"
                                    ),
                                    Constants.ACCOUNT_TYPE
                            ),
                            Constants.ACCOUNT_TYPE,
                            token
                    )
                } catch (e: Exception) {
                    mailboxSyncThread.log.exception("Exception", e)
                    mailboxSyncThread.log.e("warning : getToken failed")
                }

                // locally stored password
                val ret = Constants.getString("saved mailbox")
                // The new password is stored locally only when the saved mailbox setting exists.
                if (ret != null) {
                    PasswordStore.storeCommPortalPassword(
                            changePasswordData.newPassword
                    )
                }

                // Tell AppService the new mailbox password.
                context.startService(
                        Intent(
                                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.LOGGED_IN"
                        )
                                .setClass(context, AppService::class.java)
                                .putExtra("password", changePasswordData.newPassword)
                                .putExtra("user_name", mailboxSyncThread.mailboxNumber))

                // This is reached only if the post and the local updates did not throw; a failed
                // token refresh does not prevent it.
                callback.onSuccess()
            } catch (e: IOException) {
                mailboxSyncThread.log.exception("IOException ", e)

                // A network failure maps to a generic network error string rather than the
                // exception text.
                callback.onFailure(
                        context.getString(R.string.ERROR_NETWORK_ERROR)
                )
            } catch (e: VVMChangePasswordException) {
                mailboxSyncThread.log.exception("VVMChangePasswordException ", e)

                callback.onFailure(e.message)
            } catch (e: VVMPasswordLengthException) {
                mailboxSyncThread.log.exception("VVMPasswordLengthException ", e)

                // The message is a plural resource chosen by the password bound, which is also
                // formatted into it. For a bound of 8, the form for 8 is picked and 8 fills its
                // placeholder.
                callback.onFailure(
                        context.resources.getQuantityString(
                                e.msgId, e.passwordBound, e.passwordBound
                        )
                )
            } catch (e: VVMPasswordAllowedCharsException) {
                mailboxSyncThread.log.exception("VVMPasswordAllowedCharsException ", e)

                callback.onFailure(
                        context.getString(e.msgId)
                )
            } catch (e: VVMDataCorruptException) {
                mailboxSyncThread.log.exception("VVMDataCorruptException ", e)

                callback.onFailure(
                        context.getString(R.string.ERROR_SERVER_ERROR)
                )
            } catch (e: VVMException) {
                // Catch clauses are tried in order, so only VVM exceptions not matched above reach
                // this one, and each reports its own message id.
                mailboxSyncThread.log.exception("VVMException ", e)

                callback.onFailure(
                        context.getString(e.msgId)
                )
            } catch (e: Exception) {
                // Any other exception gets a generic message, so every exception caught here still
                // reaches the callback.
                mailboxSyncThread.log.exception("Unexpected exception ", e)

                callback.onFailure(
                        context.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED)
                )
            } finally {
                mailboxSyncThread.log.i("ChangePasswordWorkItem completed")
            }
        }

        // Returns 0 once the work ends; the outcome is carried only by the callback.
        return 0
    }
}
