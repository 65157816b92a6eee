package com.cysadex.engine

import com.cysadex.common.MailboxId
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountDoesNotExistException
import com.cysadex.vm.exceptions.AccountNeedsPasswordException

class SasAnalyticsInterfaceImpl(private val context: EngineContext) : SASAnalyticsInterface {
    /**
     * This will get the SAS Analytics URL from the CommPortalSession.
     *
     * @return The SAS Analytics URL from the SC response. Empty if the user isn't
     * logged in or SC did not provide it.
     */
    override fun getSASAnalyticsUrl(): String {
            // The private getter does a fresh lookup on every access, so it is read once into a
            // local.
            val session = session
            return session?.getSASAnalyticsUrl() ?: ""
        }

    /**
     * Determines if the version of CPW is at least as high as the one passed in.
     * If no version is received from Shared Comms, for example because the user isn't
     * signed in, then false will be returned.
     *
     * @param version The version string to compare against.
     * @return True if the CPW version is at least as high as the given version string.
     * False if not.
     */
    override fun isVersionAtLeast(version: String): Boolean {
        // With no session, or a session that has no latest API version, the result is false rather
        // than an exception.
        val requiredVersion = CommPortalVersion(version)
        val session = session
        val latestAPIVersion: CommPortalVersion? = session?.mLatestAPIVersion
        return latestAPIVersion != null && requiredVersion <= latestAPIVersion
    }

    /**
     * This will get the BG Name from CP.
     *
     * @return The BG Name in Shared Comms. Can be null if the user isn't
     * logged in or SC did not provide it.
     */
    override fun getBGName(): String? {
        // Account exceptions are logged and give null, the same result as when no BG name was
        // reported.
        var bgName: String? = null
        try {
            bgName = context.mailboxManager.findWorkRequestManager().mainWorkThread.siSubscriberBaseInformation.bgName
        } catch (e: AccountNeedsPasswordException) {
            log.exception("Error checking account for the BG Name: ", e)
        } catch (e: AccountDoesNotExistException) {
            log.exception("Error checking account for the BG Name: ", e)
        }
        return bgName
    }

    private val session: CommPortalSession?
        /**
         * @return the CommPortalSession object associated with the current account. This will return null if there is no session
         * created for the current account.
         */
        get() {
            var session: com.cysadex.engine.CommPortalSession? = null
            // The lookup is skipped when no mailbox is logged in. Account exceptions are only
            // logged as warnings and yield null, so callers treat them as having no session.
            if (MailboxId.loggedIn()) {
                try {
                    session = context.mailboxManager.findWorkRequestManager().session
                } catch (e: AccountNeedsPasswordException) {
                    log.w("Error checking account for Session for SAS Analytics: $e")
                } catch (e: AccountDoesNotExistException) {
                    log.w("Error checking account for Session for SAS Analytics: $e")
                }

            }
            return session
        }

    companion object {
        private val log = Logger(SasAnalyticsInterfaceImpl::class.java)
    }
}
