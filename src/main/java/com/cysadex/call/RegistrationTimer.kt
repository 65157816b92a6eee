package com.cysadex.call

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cysadex.common.TimeUtils
import com.cysadex.common.Intents
import com.cysadex.engine.AppService
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import java.util.Random

/**
 * A class to handle scheduling future SIP registration attempts on failure or
 * distant expiry.
 *
 * Invariants:
 * The service can ask to (re)schedule multiple times.
 */
class RegistrationTimer(private val context: EngineContext) {

    private val alarmManager: AlarmManager
    private val random = Random()
    private val intent = Intent(
        context,
        AppService::class.java
    ).setAction(Intents.ACTION_REGISTER)

    /**
     * The PendingIntent we use to trigger the scheduled events.
     */
    private var operation: PendingIntent

    /**
     * Counts consecutive failures and is cleared only by a success or by resetFailureCount(). The
     * first failure retries at once and later ones back off.
     */
    private var failureCount = 0

    init {
        alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
        // Created with flags 0 here; every scheduling call replaces it. cancelScheduled() cancels
        // whichever instance was created last.
        operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent, 0)
    }

    /**
     * Schedule the next registration from a previous expiry time and whether that
     * registration succeeded.
     *
     * There are a couple of possibilities here:
     *
     * - Our previous registration attempt was successful. We then schedule the next
     *   registration to be REGISTER_EARLY_OFFSET before the registration expires.
     *
     *   The REGISTER_EARLY_OFFSET is so we can get to our new registration before
     *   the expiry time.
     *
     * - Our previous registration failed.  We start by retrying immediately.
     *
     *   After this first retry, we do a backoff, with a random offset.
     *
     *   Note that after the first case (failure) we only reset the failure count on
     *   success of the registration.
     */
    fun scheduleNext(expires: Int, succeeded: Boolean) {
        if (succeeded) {
            resetFailureCount()
            // expires is in seconds. For example, expires 3600 gives (3600 - 90) * 1000 =
            // 3,510,000 ms, re-registering 90 s before expiry.
            val nextRegistration = (expires - REGISTER_EARLY_OFFSET) * 1000L
            scheduleIn(nextRegistration)
            log.i("Scheduled normal registration in $nextRegistration ms")
        } else {
            ++failureCount
            // Only the first failure since the last reset takes this path, sending the intent at
            // once instead of through the alarm.
            if (failureCount <= 1) {
                log.i("Registration failure number $failureCount; retrying immediately")

                try {
                    intent.putExtra("registration_log", "Immediate retry")
                    // FLAG_UPDATE_CURRENT makes the "Immediate retry" extra replace the one on the
                    // existing PendingIntent with the same request code.
                    operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    operation.send()
                } catch (e: PendingIntent.CanceledException) {
                    // Shouldn't happen because we're not cancelling the intent, but just in case.
                    scheduleIn(0)
                    log.exception("SIP Registration intent has been cancelled", e)
                }
                // Returns early so that the first failure does not also schedule a backoff alarm.
                return
            }

            // Back off for all subsequent failures
            val backoff = Math.min((failureCount - 1) * REGISTER_BACKOFF_INTERVAL, expires / 2)
            // nextInt(21) gives 0..20 and 30 / 3 is 10, so the jitter is -10..+10 s. The 60 s
            // example becomes 50..70 s.
            val offset = random.nextInt(21) - (REGISTER_BACKOFF_INTERVAL / 3)
            val backoffSeconds = backoff + offset // seconds
            val backoffMillis = backoffSeconds * 1000L // millis
            scheduleIn(backoffMillis)
            log.i("Registration failure number $failureCount; scheduled retry for $backoffMillis ms")
        }
    }

    /**
     * Sets up an alarm intent to retry SIP registration after the specified time.
     * We also set up a backup delayed start-command (see
     * onDelayedStartCommand() in AppService) in case the normal alarm is delayed.
     * @param interval The time in milliseconds in which the retry should occur
     */
    private fun scheduleIn(interval: Long) {
        // The shared intent's extra is set before each use, so the alarm and the backup each carry
        // their own reason. The alarm's PendingIntent must be built before the extra changes.
        intent.putExtra("registration_log", "Alarm Manager Callback")
        operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        TimeUtils.scheduleAlarm(alarmManager, operation, interval)

        intent.putExtra("registration_log", "Delayed Start Command")
        // The backup is timed 500 ms after the alarm, so it only matters if the alarm is late.
        context.service.onDelayedStartCommand(intent, REQUEST_CODE_BACKUP, interval + REGISTER_BACKUP_DELTA)
    }

    /**
     * Cancels any delayed registration attempts.
     */
    fun cancelScheduled() {
        alarmManager.cancel(operation)
        context.service.cancelDelayedStartCommand(intent)
        log.i("Cancelled scheduled registration attempts")
    }

    /**
     * Resets the failure count.
     */
    fun resetFailureCount() {
        log.i("Resetting registration failure count")
        failureCount = 0
    }

    companion object {
        @JvmStatic
        private val log = Logger(RegistrationTimer::class.java)

        /**
         * For successful registrations, the number of seconds before the expiry time that we should re-REGISTER
         */
        private const val REGISTER_EARLY_OFFSET = 90
        /**
         * The number of seconds by which to increase the retry delay if a second registration fails
         */
        private const val REGISTER_BACKOFF_INTERVAL = 30
        /**
         * Milliseconds to wait before the delayed start command is fired
         */
        private const val REGISTER_BACKUP_DELTA = 500
        /**
         * The request code for the alarm intent. It is currently used when the intent is scheduled, cancelled, or broadcast.
         */
        const val REQUEST_CODE_ALARM: Int = 2586
        /**
         * The request code for the backup delayed start command. It is currently used when the intent is scheduled or cancelled.
         * Note: If a new request code is added, keep it at a different value than REQUEST_CODE_ALARM.
         */
        const val REQUEST_CODE_BACKUP: Int = 2988
    }
}
