package com.cysadex.contacts

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

import com.cysadex.log.Logger

/**
 * The ContactsSyncAdapter is invoked whenever the Contacts provider needs to sync,
 * i.e. pull from the server to the device. Android also uses this class for invoking
 * a forced sync when a setting is changed to enable sync from the device to the server.
 *
 * @param context: the context of the service
 * @param autoInitialize: if true, the sync adapter automatically stores and regains the ability to
 * access content providers for the active account
 * @param parentSyncService: the parent ContactsSyncService, which handles the sync requests
 *
 * @see AbstractThreadedSyncAdapter.AbstractThreadedSyncAdapter
 */
class ContactsSyncAdapter(
  context: Context,
  autoInitialize: Boolean,
  private val parentSyncService: ContactsSyncService
) : AbstractThreadedSyncAdapter(context, autoInitialize) {

    /**
     * Only the account and the upload flag are passed on; the sync itself is done by
     * parentSyncService.
     */
    override fun onPerformSync(
        account: Account, extras: Bundle, authority: String,
        provider: ContentProviderClient, syncResult: SyncResult
    ) {
        // A missing "upload" extra counts as false, so the sync is treated as a pull from the
        // server only.
        val uploadChanges = extras.containsKey(EXTRA_UPLOAD) && extras.getBoolean(
            EXTRA_UPLOAD
        )
        log.d("onPerformSync for $account, uploadChanges: $uploadChanges")

        // Proxy the request to the ContactsSyncService, and handle the intent there.
        parentSyncService.triggerContactsSync(account, uploadChanges)
    }

    companion object {
        private val log = Logger(ContactsSyncAdapter::class.java)
        /**
         * Key read from the sync extras to decide whether local changes are uploaded.
         */
        private const val EXTRA_UPLOAD = "upload"
    }
}
