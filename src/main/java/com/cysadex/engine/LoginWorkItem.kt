/*
 * Logs the mailbox into the server with its token, or validates that token, unless no login is
 * needed. With forceLogin set it ignores the session's needsLogin. When the session supports it, a
 * forced run validates the token instead of logging in. A full token login records an analytics
 * event when automatic, clears EAS and app errors, and kicks WAKE_COMET. Every failure is logged
 * and rethrown, with extra handling for a missing HTTP response and for bad credentials. The item
 * always returns 0 and is in every category.
 */
package com.cysadex.engine

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.PasswordStore
import com.cysadex.engine.notifications.ErrorsIntent

import java.io.IOException
import java.util.EnumSet

import org.apache.http.NoHttpResponseException

class LoginWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long,
    nextFlag: Long,
    private val forceLogin: Boolean
) : WorkItem(parameters, name, flag, nextFlag) {

    // Bit of a bodge; if forceLogin is set, ignore what's in the session
    @Throws(IOException::class, VVMException::class)
    override fun doWork() : Long {
        // Login is skipped only when it is neither forced nor required by the session.
        if (!forceLogin && !mailboxSyncThread.session.needsLogin()) {
            log.i("Not actually logging in, " +
                    forceLogin +
                    " " +
                    mailboxSyncThread.session.needsLogin())
        } else {
            // Send request to login or validate token.
            // Throws if it fails.
            try {
                if (forceLogin && mailboxSyncThread.session.isValidateTokenSupported) {
                    // The validation path neither clears errors nor kicks WAKE_COMET; only a full
                    // login does.
                    mailboxSyncThread.session.validateToken(
                            mailboxSyncThread.token, mailboxSyncThread.httpClient)
                } else {
                    if (!forceLogin) {
                        // Only non-forced logins are recorded as automatic.
                        AnalyticsAgent.logEvent("SYS login", "Type", "Automatic")
                    }

                    mailboxSyncThread.session
                            .loginWithToken(mailboxSyncThread.token, mailboxSyncThread.httpClient)
                    // After a successful token login, stale EAS and app errors are cleared and the
                    // WAKE_COMET flag is kicked.
                    ErrorsIntent.get().clearEASError(context, mailboxId)
                    ErrorsIntent.get().clearAppError(context, mailboxId)

                    workRequestManager.kick(WorkRequest.WAKE_COMET)
                }
            } catch (e: NoHttpResponseException) {
                log.e("No HTTP connection")
                ErrorsIntent.get().raiseEASError(context, mailboxId, mailboxNumber, e)
                throw e
            } catch (e: IOException) {
                log.e("IOException logging in")
                throw e
            } catch (e: VVMLoginRetryExceededException) {
                log.e("VVMLoginRetryExceededException logging in")
                throw e
            } catch (e: VVMBadCredentialsException) {
                log.e("VVMBadCredentialsException logging in")
                // The stored password is cleared only when a forced login is rejected, not when an
                // automatic one is.
                if (forceLogin) {
                    AnalyticsAgent.logServiceEvent("SYS login bad credentials")
                    PasswordStore.clearCommPortalPassword()
                }
                throw e
            } catch (e: VVMException) {
                // Catch VVMException here, just to report what's going on
                log.e("other VVMException logging in")
                throw e
            }

        }
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

    /**
     * All categories, unlike the fetch items, which have one or none.
     */
    private val categories = EnumSet.allOf(WorkItemCategories::class.java)
}
