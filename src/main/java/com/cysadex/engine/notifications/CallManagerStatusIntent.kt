package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context

import com.cysadex.call.RegistrationStateListener
import com.cysadex.callmanager.SimpleICM
import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

/**
 * Implements a sticky notification with a call manager profile, along with the
 * selected mailbox.
 */
class CallManagerStatusIntent : MailboxSticky() {
    private var lastMailbox: CallManagerStatusMailbox? = null

    /**
     * Specifies the possible states of the call manager call profile.
     */
    enum class CallManagerProfile {
        DEFAULT,
        DND,
        FORWARD;
        
        companion object {
            @JvmStatic
            fun fromICM(icmProfile: SimpleICM.SimpleICMProfile): CallManagerProfile {
                // Maps by constant name, so every SimpleICMProfile name must also exist here;
                // otherwise valueOf throws IllegalArgumentException.
                return CallManagerProfile.valueOf(icmProfile.name)
            }
        }
    }

    /**
     * Stores a call manager profile that will be used to build a notification
     * shown by the system.
     */
    class CallManagerStatusMailbox(
        mailboxId: Long,
        number: String,
        profile: CallManagerProfile?
    ) : MailboxSticky.Entry(mailboxId, number) {
        val state: CallManagerProfile

        init {
            // A null profile falls back to DEFAULT, so state is never null.
            state = profile ?: CallManagerProfile.DEFAULT
        }

        /**
         * If the user can receive calls, this builds a notification showing
         * the call manager status. Otherwise no notification is built.
         *
         * @param context    The engine context to use for assembly.
         *
         * @return A notification to be sent, or null if it should be removed.
         */
        override fun toNotification(context: EngineContext): Notification? {
            var notification: Notification? = null
            // When the user cannot receive calls, null is returned and the sticky notification is
            // removed.
            if (Utils.canUserReceiveCalls()) {
                log.d("toNotification")
                // Every branch below assigns this, so 0 never reaches getString.
                var profileStringId = 0
                val icon: Int = when (state) {
                    CallManagerProfile.DND -> {
                        profileStringId = R.string.call_manager_profile_dnd
                        R.drawable.notify_icon_dnd
                    }
                    CallManagerProfile.FORWARD -> {
                        profileStringId = R.string.ecm_profile_forward
                        R.drawable.notify_icon_forward
                    }
                    else -> {
                        profileStringId = R.string.call_manager_profile_available
                        RegistrationStateListener.RegistrationState.ACTIVE.icon
                    }
                }
                notification = MailboxSticky.Entry.buildNotification(
                    context,
                    context.getString(R.string.notification_call_manager_status, context.getString(profileStringId)),
                    RegistrationStateListener.RegistrationState.ACTIVE.getNotificationTitle(context),
                    null,
                    icon,
                    true,
                    MailboxSticky.Entry.buildIntent(context, null, null, mailboxId),
                    null,
                    mailboxId
                )
            }
            return notification
        }
    }

    /**
     * Create an entry for a call manager state on a given mailbox.
     *
     * @param context    The context in which the service is running.
     * @param mailboxId    The mailboxId of the mailbox which is dealing with calls.
     * @param profile    The call manager state to build a message for.
     * @param mailboxNumber    The number for the mailbox dealing with calls.
     */
    @Synchronized
    fun send(context: Context, mailboxId: Long, mailboxNumber: String, profile: CallManagerProfile) {
        log.d("send $profile for mailboxId $mailboxId")
        // The entry is stored before sending; @Synchronized keeps the stored entry and the sticky
        // send in step when several callers race.
        lastMailbox = CallManagerStatusMailbox(mailboxId, mailboxNumber, profile)
        sendSticky(context, lastMailbox!!)
    }

    companion object {
        private val log = Logger(CallManagerStatusIntent::class.java)

        private var _instance: CallManagerStatusIntent? = null

        /**
         * @return the shared instance of this class
         */
        @Synchronized
        @JvmStatic
        fun get(): CallManagerStatusIntent {
            // Created lazily under the companion lock, so concurrent callers always get the same
            // shared instance.
            if (_instance == null) {
                _instance = CallManagerStatusIntent()
            }
            return _instance!!
        }
    }
}
