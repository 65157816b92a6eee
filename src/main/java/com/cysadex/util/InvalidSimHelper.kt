package com.cysadex.util

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.analytics.AnalyticsParams
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.ForegroundTracker
import com.cysadex.common.MailboxId
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContextInterface
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.login.frontend.LoginActivity
import com.cysadex.meeting.MeetingSdk

import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import us.zoom.sdk.MeetingService
import us.zoom.sdk.MeetingServiceListener
import us.zoom.sdk.MeetingStatus

/**
 * Helper class to handle the case when the user logs in with a SIM card that
 * the user's service provider does not approve of.
 */

object InvalidSimHelper : KoinComponent {

    internal val foregroundTracker: ForegroundTracker by inject()
    private val brandingUtils: BrandingUtils by inject()

    private val log = Logger(InvalidSimHelper::class.java)

    /**
     * 24 * 60 * 60 = 86400 seconds, well above the 900-second floor in enqueueInvalidSimWorker, so
     * it is used unchanged.
     */
    private const val DEFAULT_CHECK_PERIOD_S = 24 * 60 * 60 // 1 day in seconds
    /**
     * A fixed id means a repeat notice replaces the earlier one instead of stacking, and
     * dismissInvalidSimNotification can cancel it.
     */
    private const val NOTIFICATION_UNSUPPORTED_SIM = 391
    private const val INVALID_SIM_WORKER_TAG = "INVALID_SIM_WORKER_TAG"

    const val PREF_INVALID_SIM_FOREGROUND = "logged_out_invalid_sim_foreground"
    const val EXTRA_INVALID_SIM_NOTIFICATION =
        "EXTRA_INVALID_SIM_NOTIFICATION"

    /**
     * Non-null while waiting for a meeting or call to end, so repeat logout requests do not attach
     * a second listener or receiver.
     */
    private var meetingServiceListener: MeetingServiceListener? = null
    private var callsEndedBroadcastReceiver: CallsEndedBroadcastReceiver? = null

    /**
     * Read by logLogoutDueToInvalidSim; isSimSupported resets both to these defaults after its
     * permission check.
     */
    private var simMccMncValues = ""
    private var simState = getSimStateString(TelephonyManager.SIM_STATE_UNKNOWN)

    /**
     * This fails open: no READ_PHONE_STATE permission or an empty or null approved list returns
     * true. It returns false only when no active subscription and no present default SIM matches
     * an entry.
     */
    fun isSimSupported(
        context: EngineContextInterface,
        mccMncValues: List<String>?
    ): Boolean {
        val cx = context as Context

        if (ActivityCompat.checkSelfPermission(
                cx, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permissions to get the phone state, so just drop
                // out of the function returning true.
                return true
            }

        // Set default simMccMncValues and simState string. This works
        // in the case mccMncValues is set to null or empty string.
        simMccMncValues = ""
        simState = getSimStateString(TelephonyManager.SIM_STATE_UNKNOWN)

        if (mccMncValues.isNullOrEmpty()) {
            return true
        }

        val simMccMncValuesSet = HashSet<String>()

        // In case there are multiple SIM cards on an Android device,
        // check for MCC/MNC for each sim card and compare each of them to the approved values
        val subscriptionManager = SubscriptionManager.from(cx)
        // The manager or the list may be null, for example with no active SIMs; then only the
        // single-SIM check below runs.
        subscriptionManager?.activeSubscriptionInfoList?.let { iter ->
            iter.forEach { subscriptionInfo ->
                var mnc = subscriptionInfo.mnc.toString()
                val mcc = subscriptionInfo.mcc.toString()

                // Mnc is a 3 digit code and when there is a leading zero, it is ignored from the
                // print out, hence add it back if needed
                if (mnc.length == 1) {
                    // For example, mcc 310 and mnc 5 give "05", so the value is "31005". Two- and
                    // three-digit MNCs are left as they are.
                    mnc = "0$mnc"
                }
                val mashupMccMnc = "$mcc$mnc"
                simMccMncValuesSet.add(mashupMccMnc)

                // The first match on any active SIM is enough; later subscriptions are not
                // examined.
                if (mccMncValues.contains(mashupMccMnc)) {
                    // We have found a match with an approved mashup MCC/MNC value
                    return true
                }
            }
        }

        // If the above block finds a match, it returns true and wouldn't lead down to here
        // Otherwise, use a backup plan and get mcc/mnc in another way,
        // just use one SIM card from an Android device and compare it to approved values
        val telephonyManager = ContextCompat.getSystemService(
            cx, TelephonyManager::class.java
        )
        if (telephonyManager != null) {
            // simOperator is only compared when a SIM is present, so an absent card falls through
            // to false.
            if ((telephonyManager.simState != TelephonyManager.SIM_STATE_ABSENT) &&
                (mccMncValues.contains(telephonyManager.simOperator))
            ) {
                return true
            }
        } else {
            log.i("Telephony manager is null, cannot retrieve SIM mcc/mnc values")
        }
        // Approved and seen values are logged before returning false; the caller decides whether
        // to log out.
        makeInvalidSimLogs(mccMncValues, simMccMncValuesSet)
        return false
    }

    /**
     * Enqueue the default invalid sim worker.
     *
     * This method calls enqueueInvalidSimWorker with the default period of
     * DEFAULT_CHECK_PERIOD_S seconds. This also cancels any currently enqueued
     * invalid sim workers.
     */
    fun enqueueDefaultInvalidSimWorker() {
        enqueueInvalidSimWorker(DEFAULT_CHECK_PERIOD_S)
    }

    /**
     * Enqueue the Invalid sim worker to be called periodically.
     *
     * @param repeatIntervalSec seconds interval to check the SIM against the MCC/MNC
     * values
     */
    fun enqueueInvalidSimWorker(repeatIntervalSec: Int) {
        // See the following documentation why we can't set repeatIntervalSec periodically,
        // reference PeriodicWorkRequest
        // Periodic work requests are for appropriately immutable work that needs to run on a
        // schedule until cancelled. This work cannot be parameterized. Periodic work requests have
        // an interval duration (with a minimum value of PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) and optional flex duration
        // (with a minimum value of PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS).
        val duration = Math.max(repeatIntervalSec, 900)
        // Intervals under 900 seconds (the WorkManager minimum of 15 minutes) are raised to 900,
        // so 60 becomes 900. The work is enqueued under one unique name with REPLACE, so each call
        // supersedes the earlier schedule rather than adding a second one.
        val invalidSimRequest = PeriodicWorkRequest.Builder(InvalidSimWorker::class.java,
            duration.toLong(), TimeUnit.SECONDS).build()

        // Workers are enqueued using WorkManager
        WorkManager.getInstance(App.context)
            .enqueueUniquePeriodicWork(
            INVALID_SIM_WORKER_TAG,
            ExistingPeriodicWorkPolicy.REPLACE,
            invalidSimRequest
        )

        log.user("SIM check timer is set to $duration seconds")
    }

    /**
     * A meeting is checked before a call, so if both are active, logout waits only for the meeting
     * to end.
     */
    fun enqueueLogoutAction(context: EngineContextInterface) {
        log.i("Invalid SIM, doesn't match any of " +
            "the MCC/MNC values provided by their service provider, force logout")
        val mph = context.meetingProcessor
        if (mph != null && mph.isInMeeting) {
            // We're in a meeting. Logout when it finishes.
            handleMeetingInProgress(context)
        } else if (context.callManager != null && context.callManager!!.isActiveCall) {
            // We're in a call. Logout when it finishes
            handleCallInProgress(context)
        } else {
            logoutUser(context)
        }
    }

    @JvmStatic
    fun dismissInvalidSimNotification(context: Context) {
        val notificationManager = ContextCompat.getSystemService(
            context, NotificationManager::class.java
        )
        // This throws NullPointerException if NotificationManager cannot be obtained.
        notificationManager!!.cancel(NOTIFICATION_UNSUPPORTED_SIM)
    }

    @JvmStatic
    fun logLogoutDueToInvalidSim() {
        val params = AnalyticsParams()
        // The MCC/MNC values are reported when recorded; otherwise the SIM state name is sent
        // instead.
        if (simMccMncValues.isNotEmpty()) {
            params.add("Invalid MCC/MNC", simMccMncValues)
        } else {
            params.add("Cannot retrieve MCC/MNC values", simState)
        }
        AnalyticsAgent.logEvent("Not using valid SIM", params)
    }

    // This function waits a short time before initiating the logout process
    internal fun logoutUser(context: EngineContextInterface) {
        // The body runs on the main thread 1.5 seconds later, even when called from the worker's
        // background thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // Foreground state is sampled before logoutAccount, so the flag reflects the moment of
            // logout.
            if (foregroundTracker.isForeground) {
                Constants.putBoolean(PREF_INVALID_SIM_FOREGROUND, true)
            }

            // Log out, then tell the user why with a notification leading to the login page.
            context.accountManagementInterface.logoutAccount(
                MailboxId.get(), "Not using valid SIM")

            // The cast throws if the engine context is not also an Android Context.
            showUnsupportedSimCardNotification(context as Context)

            logLogoutDueToInvalidSim()
        }, 1500L)
    }

    private fun handleCallInProgress(context: EngineContextInterface) {
        if (callsEndedBroadcastReceiver != null) {
            return
        }

        // The field is assigned before register so the receiver can unregister itself through it
        // and clear it.
        callsEndedBroadcastReceiver = CallsEndedBroadcastReceiver(context)
        callsEndedBroadcastReceiver!!.register()
    }

    private fun handleMeetingInProgress(context: EngineContextInterface) {
        if (meetingServiceListener != null) {
            return
        }

        val meetingService = MeetingSdk.getInstance()
            .meetingService
        meetingServiceListener = getMeetingServiceListener(
            context, meetingService
        )
        // The listener stays attached until the meeting reaches IDLE or FAILED.
        meetingService.addListener(meetingServiceListener)
    }

    internal fun showUnsupportedSimCardNotification(context: Context) {
        val serviceProviderName = brandingUtils.serviceProviderName
        val unsupportedSimNotifyTitle = context.getString(
            R.string.unsupported_sim_notify_title
        )
        val unsupportedSimNotifyBody = context.getString(
            R.string.unsupported_sim_notify_body, serviceProviderName
        )

        // The extra marks this launch as coming from the unsupported-SIM notification.
        val mainAppIntent = Intent(context, LoginActivity::class.java)
            .putExtra(EXTRA_INVALID_SIM_NOTIFICATION, true)

        val pendingIntent = PendingIntent.getActivity(
            context, 0, mainAppIntent, 0
        )

        val builder = NotificationCompat.Builder(context, "invalid_sim_channel")
            .setSmallIcon(R.drawable.icon)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(unsupportedSimNotifyBody)
            )
            .setContentTitle(unsupportedSimNotifyTitle)
            .setContentText(unsupportedSimNotifyBody)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        try {
            val notification = builder.build()
            val notificationManager = ContextCompat.getSystemService(
                context, NotificationManager::class.java
            )
            // If the service is unavailable, the notification is silently not shown.
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_UNSUPPORTED_SIM, notification)
            }
        } catch (e: NullPointerException) {
            // The notification could not be built or shown; nothing else to do
        }
    }

    private fun makeInvalidSimLogs(mccMncValues: List<String>,
                                   simMccMncValues: Set<String>?) {
        // Logging the unapproved MashupMccMnc/SimMccMnc values
        val mashupMccMncList = TextUtils.join(",", mccMncValues)
        // Empty inputs are logged as the word "null" so the log line always has a value.
        val simMccMncList = if (simMccMncValues.isNullOrEmpty()) {
            "null"
        } else {
            TextUtils.join(",", simMccMncValues)
        }
        val logMashupMccMncList = if (mashupMccMncList.isNullOrEmpty()) {
            "null"
        } else {
            mashupMccMncList
        }
        log.i("No SIM approved by this subscriber's service provider found. " +
            "mashupMccMncValues = $logMashupMccMncList" +
            " simMccMncValues = $simMccMncList")

        // This flags approved entries that cannot match a numeric MCC/MNC, for example "310 26"
        // with a space.
        val nonNumericValues = ArrayList<String>()
        for (mccMncItem in mccMncValues) {
            // Use regular expression to check for non-numeric characters in
            // any given MCC/MNC value, only allowed characters are digits and plus signs.
            if (!java.util.regex.Pattern.compile("^[\\d+]+$").matcher(mccMncItem).matches()) {
                nonNumericValues.add(mccMncItem)
            }
        }

        if (nonNumericValues.isNotEmpty()) {
            val nonNumericValuesString = TextUtils.join(",", nonNumericValues)
            log.i("The following SimCheck MCC/MNC tuples are not valid, "
                    + "only numbers and plus signs are allowed: $nonNumericValuesString")
        }
    }

    /**
     * Any code not listed, including SIM_STATE_UNKNOWN itself, maps to "SIM_STATE_UNKNOWN".
     */
    private fun getSimStateString(simState: Int): String {
        when (simState) {
            TelephonyManager.SIM_STATE_ABSENT -> return "SIM_STATE_ABSENT"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> return "SIM_STATE_PIN_REQUIRED"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> return "SIM_STATE_PUK_REQUIRED"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> return "SIM_STATE_NETWORK_LOCKED"
            TelephonyManager.SIM_STATE_READY -> return "SIM_STATE_READY"
            TelephonyManager.SIM_STATE_NOT_READY -> return "SIM_STATE_NOT_READY"
            TelephonyManager.SIM_STATE_PERM_DISABLED -> return "SIM_STATE_PERM_DISABLED"
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> return "SIM_STATE_CARD_IO_ERROR"
            TelephonyManager.SIM_STATE_CARD_RESTRICTED -> return "SIM_STATE_CARD_RESTRICTED"
            else -> return "SIM_STATE_UNKNOWN"
        }
    }

    private fun getMeetingServiceListener(
        context: EngineContextInterface,
        meetingService: MeetingService
    ): MeetingServiceListener {
        return object : MeetingServiceListener {
            override fun onMeetingStatusChanged(
                meetingStatus: MeetingStatus, errorCode: Int,
                internalErrorCode: Int
            ) {
                // Both IDLE and FAILED end the wait; the listener then removes itself from the
                // service.
                if (meetingStatus == MeetingStatus.MEETING_STATUS_IDLE ||
                    meetingStatus == MeetingStatus.MEETING_STATUS_FAILED) {
                    log.i("Meeting finished, force " +
                        "logout due to invalid SIM")
                    logoutUser(context)
                    meetingService.removeListener(this)
                    meetingServiceListener = null
                }
            }
        }
    }


    // Class to listen to whether a call has finished on SIP. Logs out on the first
    // disconnected broadcast and then unregisters itself.
    private class CallsEndedBroadcastReceiver(
        private val context: EngineContextInterface
    ) : MaxLocalBroadcastReceiver("com" +
        ".cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress") {

        override fun onReceive(receivedContext: Context, intent: Intent) {
            // action is the name given to the superclass constructor; other broadcasts are
            // ignored.
            if (action == intent.action) {
                // A broadcast without the extra defaults to 6, so it also triggers logout.
                val callState =
                    intent.getIntExtra(
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE",
                        6
                    )

                // 6 is the disconnected call state
                if (callState == 6) {
                    log.i("Call finished, force " +
                        "logout due to invalid SIM")
                    logoutUser(context)
                    // Clearing the shared field lets a later handleCallInProgress register a fresh
                    // receiver.
                    callsEndedBroadcastReceiver!!.unregister()
                    callsEndedBroadcastReceiver = null
                }
            }
        }
    }
}
