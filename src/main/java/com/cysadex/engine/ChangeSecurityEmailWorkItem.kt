/*
 * Changes the security email address and the email login permission on the server, then mirrors
 * them into the local account. The values come from the ChangeSecurityEmailData held by the work
 * request manager, which is locked for the whole run. They are copied into the sync thread's
 * subscriber base information indication and posted to the data.js share. They are then written to
 * the mailbox record, and the result goes to the data's callback, with each failure type mapped to
 * a localised message.
 */
package com.cysadex.engine

import android.content.ContentValues

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.App

import java.io.IOException
import java.util.EnumSet

/**
 * A workitem that changes the user's security email address.
 */
class ChangeSecurityEmailWorkItem(
        parameters: WorkItemParameters,
        name: String,
        flag: Long
) : WorkItem(parameters, name, flag, 0) {
    private val changeSecurityEmailData: ChangeSecurityEmailData
            = mailboxSyncThread.workRequestManager.changeSecurityEmailData

    private val workItemCategories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.SETTINGS)

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return workItemCategories
    }

    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long {
        mailboxSyncThread.log.i("ChangeSecurityEmailWorkItem running")

        synchronized(changeSecurityEmailData) {

            // The callback must be set before this runs: a null one throws from doWork inside the
            // lock, before any catch can report it.
            val callback = changeSecurityEmailData.callback!!

            try {
                val newSecurityEmail = changeSecurityEmailData.newSecurityEmail
                val newAllowEmailLogin = changeSecurityEmailData.newAllowEmailLogin

                // The indication is held by the sync thread, so these values remain set on it
                // after this item ends.
                mailboxSyncThread.sendMsphSubscriberBaseInformation
                        .securityEmail = newSecurityEmail
                mailboxSyncThread.sendMsphSubscriberBaseInformation
                        .allowEmailLogin = newAllowEmailLogin

                mailboxSyncThread.log
                        .d("Send change security email address info Email: " +
                                newSecurityEmail +
                                " Allow email login: " +
                                newAllowEmailLogin)

                mailboxSyncThread.session.postServiceIndication(
                        mailboxSyncThread.sendMsphSubscriberBaseInformation,
                        mailboxSyncThread.httpClient,
                        "data.js")

                // Update the account settings with the new values.
                val accountInterface = App.accountInterface
                // The capacity of 2 matches the two columns written. The local record changes only
                // after the post returned without throwing, so a failed post leaves it as it was.
                val mailbox = ContentValues(2)
                mailbox.put("security_email", newSecurityEmail)
                mailbox.put("allow_email_login", newAllowEmailLogin)
                accountInterface!!.updateMailbox(mailbox)

                callback.onSuccess()
            } catch (e: IOException) {
                mailboxSyncThread.log.exception("IOException ", e)

                callback.onFailure(
                        context.getString(R.string.ERROR_NETWORK_ERROR)
                )

            } catch (e: VVMLoginEmailAlreadyInUseException) {
                mailboxSyncThread.log.exception("VVMLoginEmailAlreadyInUseException ", e)

                // Catch clauses are tried in order, so an email already in use for login is
                // checked before the broader VVMException and Exception cases.
                callback.onFailure(
                        context.getString(
                                R.string.change_security_email_in_use_message)
                )
            } catch (e: VVMDataCorruptException) {
                mailboxSyncThread.log.exception("VVMDataCorruptException ", e)

                // Corrupt data, other VVM errors and unexpected exceptions all share one generic
                // message.
                callback.onFailure(
                        context.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED)
                )
            } catch (e: VVMException) {
                mailboxSyncThread.log.exception("VVMException ", e)

                callback.onFailure(
                        context.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED)
                )
            } catch (e: Exception) {
                mailboxSyncThread.log.exception("Unexpected exception ", e)

                callback.onFailure(
                        context.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED)
                )
            } finally {
                mailboxSyncThread.log.i("ChangeSecurityEmailWorkItem completed")
            }
        }

        // Returns 0 once done; the result is reported only through the callback.
        return 0
    }
}
