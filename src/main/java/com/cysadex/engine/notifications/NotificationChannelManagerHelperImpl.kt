/*
 * Manages the app's Android notification channels. findExistingChannels reads the channels the
 * system already holds and caches one voicemail, IM, incoming-call and waiting-call channel in
 * companion-object fields, copying their ids into NotificationChannelManager. The check methods
 * then create a channel when none is cached, or compare the cached sound with the current setting
 * and replace the channel when they differ. Android ignores sound changes to an existing channel,
 * so a replacement is a delete followed by a create under a new randomly suffixed id. The
 * remaining channels use fixed ids and are registered directly on each create call.
 */
package com.cysadex.engine.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.content.ContextCompat
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommonPreferences
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.MailboxDBAdapter
import com.cysadex.log.Logger
import java.util.Random
import org.koin.core.component.KoinComponent

/**
 * Class to help with managing notification channels.
 */
class NotificationChannelManagerHelperImpl : NotificationChannelManagerHelper, KoinComponent {

    /**
     * The cached channels live in the companion, so every instance shares them for the life of the
     * process. Null means no channel of that kind has been found or created yet, and each check
     * method treats null as "create one".
     */
    companion object {
        private var imNotificationChannel: NotificationChannel? = null
        private var vmNotificationChannel: NotificationChannel? = null
        private var incomingCallNotificationChannel: NotificationChannel? = null
        private var waitingCallNotificationChannel: NotificationChannel? = null

        private val log = Logger(NotificationChannelManagerHelperImpl::class.java)

        /**
         * Clears all four caches so a test starts as if no channel was ever found. Without it, a
         * channel cached by an earlier test would make a later check skip creation.
         */
        fun resetChannelsForUnitTest() {
            imNotificationChannel = null
            vmNotificationChannel = null
            incomingCallNotificationChannel = null
            waitingCallNotificationChannel = null
        }
    }

    /**
     * Looks at existing existing notification channels and store the required ones.
     * We only store one channel at a time per type (VM/IM/Incoming call/Etc).
     * Should we find more than one channel match with the type of channel we want to store i.e
     * 2 VM channels we clean up by deleting all but the one we store and store that one.
     */
    override fun findExistingChannels(context: Context) {
        // The non-null assertion throws if the platform returns no NotificationManager; nothing
        // here catches it.
        val notificationManager = ContextCompat.getSystemService(
            context,
            NotificationManager::class.java
        )!!

        // Iteration order decides which duplicate survives: the first channel whose id matches a
        // prefix is cached, and later matches are deleted.
        for (channel in notificationManager.notificationChannels) {
            // Channels whose id matches none of the four prefixes, such as the fixed-id ones
            // created below, are left untouched.
            findExistingChannel(notificationManager, channel)
        }
    }

    /**
     * Sorts one system channel into a category by id prefix. Prefix matching is needed because
     * created ids carry a random numeric suffix, for example voicemail_channel4821.
     */
    private fun findExistingChannel(
        notificationManager: NotificationManager,
        channel: NotificationChannel
    ) {
        if (channel.id.startsWith("voicemail_channel")) {
            log.i("Found existing VM channel: ${channel.id}")

            // Example: the system returns voicemail_channel12 then voicemail_channel99. The first
            // is cached and its id stored, and the second is deleted because it does not equal the
            // stored id.
            if (vmNotificationChannel == null) {
                log.i("Updating stored VM channel")
                vmNotificationChannel = channel

                // this must be first channel so update id
                NotificationChannelManager.notificationVmChannelId = channel.id
            } else {
                // The id comparison keeps a repeated scan from deleting the channel that is
                // already cached, since that channel's own id equals the stored id.
                if (channel.id != NotificationChannelManager.notificationVmChannelId) {
                    log.w("Have more than one VM channel, unexpected but clear up")
                    notificationManager.deleteNotificationChannel(channel.id)
                }
            }
        } else if (channel.id.startsWith("im_channel")) {
            // Same rule as voicemail: the first IM match is cached and any other IM id is deleted.
            log.i("Found existing IM channel: ${channel.id}")

            if (imNotificationChannel == null) {
                log.i("Updating stored IM channel")
                imNotificationChannel = channel

                // this must be first channel so update id
                NotificationChannelManager.notificationImChannelId = channel.id
            } else {
                if (channel.id != NotificationChannelManager.notificationImChannelId) {
                    log.w("Have more than one IM channel, unexpected but clear up")
                    notificationManager.deleteNotificationChannel(channel.id)
                }
            }
        } else if (channel.id.startsWith("incoming_call_channel")) {
            // Same first-match-wins rule for incoming-call channels.
            log.i("Found existing incoming call channel: ${channel.id}")

            if (incomingCallNotificationChannel == null) {
                log.i("Updating stored incoming call channel")
                incomingCallNotificationChannel = channel

                // this must be first channel so update id
                NotificationChannelManager.notificationIncomingCallChannelId = channel.id
            } else {
                if (channel.id != NotificationChannelManager.notificationIncomingCallChannelId) {
                    log.w("Have more than one incoming call channel, unexpected but clear up")
                    notificationManager.deleteNotificationChannel(channel.id)
                }
            }
        } else if (channel.id.startsWith("waiting_call_channel")) {
            // Same first-match-wins rule for waiting-call channels.
            log.i("Found existing waiting call channel: ${channel.id}")

            if (waitingCallNotificationChannel == null) {
                log.i("Updating stored waiting call channel")
                waitingCallNotificationChannel = channel

                // this must be first channel so update id
                NotificationChannelManager.notificationWaitingCallChannelId = channel.id
            } else {
                if (channel.id != NotificationChannelManager.notificationWaitingCallChannelId) {
                    log.w("Have more than one waiting call channel, unexpected but clear up")
                    notificationManager.deleteNotificationChannel(channel.id)
                }
            }
        }
    }

    /**
     * Checks if notification channel config allows for correct display of IM message notifications.
     * If there is no channel it creates one.
     * If updates to settings have happened it stores those changes on the notification channel.
     */
    override fun checkImNotificationChannel(context: Context) {
        // When NotificationChannelManager.useNotificationChannels() returns false, this method
        // does nothing at all.
        if (NotificationChannelManager.useNotificationChannels()) {
            if (imNotificationChannel == null) {
                log.i("Create brand new IM notification channel")
                createImNotificationChannel(context)
            } else {
                log.i("Check IM channel config is correct")

                val existingRingtone = imNotificationChannel!!.sound
                // If no IM ringtone preference is stored, the chosen value falls back to the
                // existing sound, so the comparison below finds them equal and the channel is
                // kept.
                val chosenRingtone = CommonPreferences.getString("im ringtone")?.let { Uri.parse(it) } ?: existingRingtone
                val hasSound = CommonPreferences.getBoolean("im use ringtone", true)

                // A new channel is made only when sound is enabled and the URIs differ. With "im
                // use ringtone" false, a differing ringtone does not trigger a replacement.
                if (hasSound && existingRingtone != chosenRingtone) {
                    log.i("Ringtone updated, delete existing channel and create new one")

                    val notificationManager = ContextCompat.getSystemService(
                        context,
                        NotificationManager::class.java
                    )!!
                    // Deletes by the stored id, not the cached object. That id must still match
                    // the cached channel, which findExistingChannels or the last create ensured.
                    notificationManager.deleteNotificationChannel(NotificationChannelManager.notificationImChannelId)

                    // Creating the channel generates a fresh random id and overwrites both the
                    // stored id and the cache, so the deleted id is not reused.
                    createImNotificationChannel(context)
                }
            }
        }
    }

    /**
     * Checks if notification channel config allows for correct display of Voicemail message notifications.
     * If there is no channel it creates one.
     * If updates to settings have happened it stores those changes on the notification channel.
     */
    override fun checkVmNotificationChannel(context: Context, mailboxDBAdapter: MailboxDBAdapter, mailboxId: Long) {
        if (NotificationChannelManager.useNotificationChannels()) {
            if (vmNotificationChannel == null) {
                log.i("Create brand new VM notification channel")
                createVmNotificationChannel(context, mailboxDBAdapter, mailboxId)
            } else {
                log.i("Check VM channel config is correct")

                // The voicemail sound setting comes from the mailbox row's notify_sound column
                // rather than from preferences.
                val existingRingtone = vmNotificationChannel!!.sound
                try {
                    // If getMailboxData returns null or the cursor is empty, nothing is compared
                    // and the channel stays. use closes the cursor even when an exception is
                    // thrown.
                    mailboxDBAdapter.getMailboxData(mailboxId)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val chosenRingtone = Uri.parse(
                                cursor.getString(cursor.getColumnIndex("notify_sound"))
                            )
                            // Uri equality compares the full URI, so any textual difference in the
                            // stored sound produces a new channel.
                            if (existingRingtone != chosenRingtone) {
                                log.i("Ringtone updated delete existing channel and create new one")
                                val notificationManager =
                                    ContextCompat.getSystemService(
                                        context,
                                        NotificationManager::class.java
                                    )!!
                                notificationManager.deleteNotificationChannel(NotificationChannelManager.notificationVmChannelId)

                                // Recreation reads the same mailbox row again to set the sound on
                                // the new channel.
                                createVmNotificationChannel(context, mailboxDBAdapter, mailboxId)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while reading the row or rebuilding the channel is logged and
                    // swallowed. In that case the caller is left with whatever channel state
                    // existed at the point of failure.
                    log.w("Caught exception checking if VM needs updating")
                }
            }
        }
    }

    /**
     * Checks if notification channel config allows for correct display of incoming call notifications.
     * If there is no channel it creates one.
     * If updates to settings have happened it stores those changes on the notification channel.
     */
    override fun checkIncomingCallNotificationChannel(context: Context) {
        if (NotificationChannelManager.useNotificationChannels()) {
            if (incomingCallNotificationChannel == null) {
                log.i("Create brand new incoming call notification channel")
                createIncomingCallNotificationChannel(context)
            } else {
                log.i("Check incoming call channel config is correct")

                val existingRingtone = incomingCallNotificationChannel!!.sound
                // Unlike IM, there is no on/off sound preference here. An unset "call ringtone"
                // falls back to the existing sound and causes no change.
                val chosenRingtone = CommonPreferences.getString("call ringtone")?.let { Uri.parse(it) } ?: existingRingtone

                if (existingRingtone != chosenRingtone) {
                    log.i("Ringtone updated, delete existing channel and create new one")

                    val notificationManager = ContextCompat.getSystemService(
                        context,
                        NotificationManager::class.java
                    )!!
                    // Same delete-then-create sequence as IM. The new channel receives a new
                    // random id that is stored in NotificationChannelManager.
                    notificationManager.deleteNotificationChannel(NotificationChannelManager.notificationIncomingCallChannelId)

                    createIncomingCallNotificationChannel(context)
                }
            }
        }
    }

    /**
     * Checks if the call waiting notification channel exists.
     * If the channel does not exist, it will be created.
     */
    override fun checkWaitingCallNotificationChannel(context: Context) {
        // The waiting-call channel is never replaced, because its sound is a fixed bundled
        // resource and does not depend on user settings.
        if (NotificationChannelManager.useNotificationChannels()) {
            if (waitingCallNotificationChannel == null) {
                log.i("Create brand new waiting call notification channel")
                createWaitingCallNotificationChannel(context)
            } else {
                // The existing channel is only logged at debug level; no settings are compared.
                log.d("Waiting call notification channel already exists: ${waitingCallNotificationChannel!!.id}")
            }
        }
    }

    /**
     * Creates Persistent Notifications channel, this is for notifications
     * that don't alert the user but are important that they see in the shade
     * e.g. do not disturb mode on
     */
    override fun createPersistentNotificationChannel(context: Context) {
        // Uses the fixed id "persistent_channel", so repeated calls target the same channel.
        // Android then updates only its name and description.
        log.i("Create Persistent Notification Channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // IMPORTANCE_LOW shows the notification in the shade without playing a sound.
        val persistentChannel = NotificationChannel(
            "persistent_channel", context.getString(
                R.string.persistent_notifications
            ),
            NotificationManager.IMPORTANCE_LOW
        )
        persistentChannel.description =
            context.getString(R.string.peristent_notifications_desc)
        // Turn off all notification modality
        persistentChannel.enableLights(false)
        persistentChannel.enableVibration(false)
        persistentChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(persistentChannel)
    }

    /**
     * Creates Ongoing Call Notifications channel, this is for specifying the importance
     */
    override fun createOngoingCallNotificationChannels(context: Context) {
        // The fixed id "call_channel" is not matched by findExistingChannel, so this channel is
        // never cached or deleted by the scan.
        log.i("Create Ongoing Call Notification Channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // ongoing call
        val ongoingCallChannel = NotificationChannel(
            "call_channel", context.getString(
                R.string.call_notifications
            ),
            NotificationManager.IMPORTANCE_LOW
        )

        ongoingCallChannel.description =
            context.getString(R.string.call_notifications_desc)
        ongoingCallChannel.enableLights(false)
        // Vibration and badge are left at platform defaults here, unlike the persistent channel.
        notificationManager.createNotificationChannel(ongoingCallChannel)
    }

    override fun createInvalidSimNotificationChannels(context: Context) {
        log.i("Create Invalid SIM Notification Channel")

        // The service provider name is fetched from Koin at call time and is formatted into the
        // channel description string.
        val brandingUtils = getKoin().get<BrandingUtils>()
        val serviceProviderName = brandingUtils.serviceProviderName

        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // invalid sim
        val invalidSimChannel = NotificationChannel(
            "invalid_sim_channel", context.getString(
                R.string.unsupported_sim_notify_title
            ),
            NotificationManager.IMPORTANCE_LOW
        )

        // The description takes serviceProviderName as a format argument to the resource string.
        invalidSimChannel.description =
            context.getString(R.string.unsupported_sim_notify_body, serviceProviderName)
        // Turn off all notification modality
        invalidSimChannel.enableLights(false)
        invalidSimChannel.enableVibration(false)
        notificationManager.createNotificationChannel(invalidSimChannel)
    }

    /**
     * Fixed id "password_expired_channel" with the same silent, no-light, no-vibration, no-badge
     * settings as the persistent channel.
     */
    override fun createPasswordExpiredNotificationChannels(context: Context) {
        log.i("Create Password Expired Notification Channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        val persistentChannel = NotificationChannel(
            "password_expired_channel", context.getString(
                R.string.password_expired_notifications
            ),
            NotificationManager.IMPORTANCE_LOW
        )
        persistentChannel.description =
            context.getString(R.string.password_expired_notifications_desc)
        // Turn off all notification modality
        persistentChannel.enableLights(false)
        persistentChannel.enableVibration(false)
        persistentChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(persistentChannel)
    }

    override fun createMissedCallNotificationChannel(context: Context) {
        log.i("Create Missed Call Notification Channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // IMPORTANCE_DEFAULT would normally play the default sound; setSound(null, null) below
        // makes the channel silent while it still shows in the shade and blinks blue.
        val channel = NotificationChannel(
            "missed_call_channel", context.getString(
                R.string.missed_call_notifications
            ),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description =
            context.getString(R.string.missed_call_notifications_desc)
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.enableVibration(false)
        channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel)
    }

    override fun createRatingNotificationChannel(context: Context) {
        log.i("Create Rating notification channel")
        val notificationManager = ContextCompat.getSystemService(
            context,
            NotificationManager::class.java
        )!!

        // High importance with vibration enabled and no setSound call, so this channel uses the
        // platform's default notification sound.
        val ratingChannel = NotificationChannel(
            "rating_channel", context.getString(
                R.string.rating_notifications
            ),
            NotificationManager.IMPORTANCE_HIGH
        )
        ratingChannel.description = context.getString(R.string.rating_notifications_desc)
        ratingChannel.enableLights(false)
        ratingChannel.enableVibration(true)
        notificationManager.createNotificationChannel(ratingChannel)
    }

    /**
     * Builds and registers a voicemail channel under a new random id, then caches it. The mailbox
     * row supplies an optional custom sound.
     */
    override fun createVmNotificationChannel(
        context: Context,
        mailboxDBAdapter: MailboxDBAdapter,
        mailboxId: Long
    ) {
        log.i("Create new VM notification channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        val channelId = randomChannelId("voicemail_channel")
        log.i("Generated Channel id $channelId")
        // The id is stored before the channel is built, so NotificationChannelManager points at
        // the channel about to be registered. The check methods later delete by this stored id.
        NotificationChannelManager.notificationVmChannelId = channelId

        val vmChannel = NotificationChannel(
            NotificationChannelManager.notificationVmChannelId, context.getString(
                R.string.vm_notifications
            ),
            NotificationManager.IMPORTANCE_HIGH
        )
        vmChannel.description =
            context.getString(R.string.vm_notifications_desc)
        vmChannel.enableLights(true)
        vmChannel.lightColor = Color.BLUE

        // Use the mailbox's notification sound, if there is one
        if (mailboxId != -1L) {
            try {
                mailboxDBAdapter.getMailboxData(mailboxId)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val ringtoneInfo = cursor.getString(
                            cursor.getColumnIndex("notify_sound")
                        )
                        val audioAttributes =
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                        // A null notify_sound value also leaves the default sound in place. The
                        // success log below is written either way.
                        if (ringtoneInfo != null) {
                            log.i("VM Setting custom sound as $ringtoneInfo")
                            vmChannel.setSound(Uri.parse(ringtoneInfo), audioAttributes)
                        }
                        log.i("Sound set successfully")
                    }
                }
            } catch (e: Exception) {
                // A failed lookup still falls through to registration, so a voicemail channel with
                // the default sound is created.
                log.w("Failed to use cursor to look up notification sound - use default")
            }
        }

        notificationManager.createNotificationChannel(vmChannel)
        // The cache is updated only after the channel is registered with the system.
        vmNotificationChannel = vmChannel
    }

    override fun createImNotificationChannel(context: Context) {
        log.i("Create new IM notification channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // The IM id is assigned to NotificationChannelManager before the log, the same order as
        // the other random-id channels.
        val channelId = randomChannelId("im_channel")
        NotificationChannelManager.notificationImChannelId = channelId
        log.i("Generated Channel id $channelId")

        val imChannel = NotificationChannel(
            NotificationChannelManager.notificationImChannelId, context.getString(
                R.string.im_notifications
            ),
            NotificationManager.IMPORTANCE_HIGH
        )
        imChannel.description =
            context.getString(R.string.im_notifications_desc)
        imChannel.enableLights(true)
        imChannel.lightColor = Color.BLUE

        // The stored ringtone is applied only when "im use ringtone" is true, which is the default
        // when the preference is absent.
        if (CommonPreferences.getBoolean("im use ringtone", true)) {
            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            val ringtoneInfo = CommonPreferences.getString("im ringtone")
            // With sound enabled but no stored ringtone, no setSound call is made.
            if (ringtoneInfo != null) {
                log.i("IM Setting custom sound as $ringtoneInfo")
                imChannel.setSound(Uri.parse(ringtoneInfo), audioAttributes)
            } else {
                log.i("No IM sound is set")
            }
        } else {
            log.i("IM sound disabled in preferences")
        }

        notificationManager.createNotificationChannel(imChannel)
        imNotificationChannel = imChannel
    }

    override fun createIncomingCallNotificationChannel(context: Context) {
        log.i("Create new incoming call notification channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        val channelId = randomChannelId("incoming_call_channel")
        log.i("Generated Channel id $channelId")
        NotificationChannelManager.notificationIncomingCallChannelId = channelId

        val incomingCallChannel = NotificationChannel(
            NotificationChannelManager.notificationIncomingCallChannelId, context.getString(
                R.string.incoming_call_notifications
            ),
            NotificationManager.IMPORTANCE_HIGH
        )
        incomingCallChannel.description =
            context.getString(R.string.incoming_call_notifications_desc)
        incomingCallChannel.enableLights(false)

        // set the ringtone we give from preferences
        val ringtoneInfo = CommonPreferences.getString("call ringtone")
        val audioAttributes =
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()

        if (ringtoneInfo != null) {
            log.i("Setting incoming call custom sound as $ringtoneInfo")
            incomingCallChannel.setSound(Uri.parse(ringtoneInfo), audioAttributes)
        }
        // Logged even when no custom sound was applied.
        log.i("Sound set successfully")

        notificationManager.createNotificationChannel(incomingCallChannel)
        // Caching here lets checkIncomingCallNotificationChannel compare against this channel's
        // sound on its next run.
        incomingCallNotificationChannel = incomingCallChannel
    }

    override fun createWaitingCallNotificationChannel(context: Context) {
        log.i("Create new waiting call notification channel")
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        val channelId = randomChannelId("waiting_call_channel")
        log.i("Generated Channel id $channelId")
        NotificationChannelManager.notificationWaitingCallChannelId = channelId

        val waitingCallChannel = NotificationChannel(
            NotificationChannelManager.notificationWaitingCallChannelId, context.getString(
                R.string.incoming_call_waiting_notifications
            ),
            NotificationManager.IMPORTANCE_HIGH
        )
        waitingCallChannel.description =
            context.getString(R.string.incoming_call_waiting_notifications_desc)
        waitingCallChannel.enableLights(false)

        val audioAttributes =
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()

        val ringtoneUri =
            Uri.parse("android.resource://" + context.packageName + "/" + R.raw.blip)
        log.i("Setting waiting call sound URI as $ringtoneUri")

        waitingCallChannel.setSound(ringtoneUri, audioAttributes)
        log.i("Sound set successfully")

        notificationManager.createNotificationChannel(waitingCallChannel)
        waitingCallNotificationChannel = waitingCallChannel
    }

    /** Returns a random Channel Id starting with the given prefix */
    private fun randomChannelId(prefix: String): String {
        // nextInt(9999999) returns 0 to 9999998, appended in decimal without padding. For example,
        // prefix im_channel and value 42 give im_channel42. A new Random is created on each call.
        return prefix + Random().nextInt(9999999)
    }
}
