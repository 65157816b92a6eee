package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context

import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository
import com.cysadex.pps.SipStore

class NetworkStatusIntent : MailboxSticky() {

    companion object {
        private val log = Logger(NetworkStatusIntent::class.java)
        private var _instance: NetworkStatusIntent? = null

        @Synchronized
        @JvmStatic
        fun get(): NetworkStatusIntent {
            if (_instance == null) {
                _instance = NetworkStatusIntent()
            }
            return _instance!!
        }
    }

    /**
     * Uses mailbox ID -1 and no number, so the entry is not tied to any real mailbox.
     */
    private class NetworkStatusMailbox(private val isCellVoipAllowed: Boolean) : Entry(-1, null) {
        override fun toNotification(context: EngineContext): Notification {
            log.d("toNotification")
            val header = context.getString(R.string.BRAND_NAME)
            // If cell VoIP is allowed, any data connection would do. Otherwise only Wi-Fi helps.
            val detail = when (isCellVoipAllowed) {
                true -> context.getString(R.string.notify_need_data_connection)
                false -> context.getString(R.string.notify_need_wifi)
            }
            val intent = buildIntent(context, null, null, -1)
            return buildNotification(context, detail, header, null, R.drawable.notify_icon_offline, true, intent, null, mailboxId)
        }
    }

    /**
     * Asks if the entry is triggered - this is based on
     * - the account being VoIP enabled
     * - the cell VoIP call setting
     * - having one of these network connection
     * wifi
     * cell
     * no connection
     *
     * @param mailboxId Mailbox ID of the entry - not used in this case.
     * @return an entry if the user is logged in and the network state needs a
     * notification, otherwise null.
     */
    override fun triggered(mailboxId: Long): Entry? {
        log.d("triggered")
        var entry: NetworkStatusMailbox? = null

        // We're only interested in the network status once the user has logged in.
        if (PasswordIntent.get().triggered() == null && Utils.isAccountVoipAllowed()) {
            log.d("User is logged in")
            val networkRepository: NetworkRepository = getKoin().get()
            val sipStore: SipStore = getKoin().get()
            // With no connection there is always an entry, with its text chosen by the cell VoIP
            // setting. On a non-Wi-Fi connection there is an entry only when cell VoIP is not
            // allowed. On Wi-Fi the result is null.
            when {
                networkRepository.isNotConnected() -> {
                    log.d("No network connection")
                    entry = NetworkStatusMailbox(sipStore.isCellVoipAllowed())
                }
                else -> if (!networkRepository.isNetworkWiFi) {
                    log.d("No Wifi connection")
                    if (!sipStore.isCellVoipAllowed()) {
                        log.d("Cell VoIP not allowed")
                        entry = NetworkStatusMailbox(false)
                    }
                }
            }
        }

        // Null means no network notification is needed. mailboxId is never read.
        return entry
    }

    /**
     * Inheriting clear, but do nothing with it.
     */
    override fun clear(context: Context, mailboxId: Long) {
    }
}
