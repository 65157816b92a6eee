package com.cysadex.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import com.cysadex.common.Intents;

import com.cysadex.common.MailboxId;
import com.cysadex.contacts.frontend.NotificationAvatar;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.notifications.HighestPriorityNotificationBuilder;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Controls the Notifications that provide SIP status and call information
 * to the user via the Android notification bar.
 */
public class SipStatusNotify
{
    private static final Logger log = new Logger(SipStatusNotify.class);
    private final NotificationManager notificationManager;
    private final Context context;
    private final SipStore store;
    private Notification lastInCallNotification;
    /**
     * Two IDs so heads-up and ordinary call notifications are posted separately. notifyCalls posts
     * under one and cancels the other, so at most one call notification shows at a time.
     */
    private static final int NOTIFY_ID_CALL_NOT_HEADS_UP = 101;
    private static final int NOTIFY_ID_CALL_HEADS_UP = 102;

    // Stores the most recent call ID that we have generated an incoming
    // call notification for, or -1 if there is none.  This prevents us from
    // adding that notification again.
    private int currentIncomingNotificationCallID = -1;

    /**
     * ID used by the last successful notify, reused by updateNotification. It is only meaningful
     * once lastInCallNotification is non-null.
     */
    private int notificationID;

    public SipStatusNotify(Context context)
    {
        this.context = context;
        this.notificationManager =
                (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        this.store = KoinJavaComponent.get(SipStore.class);
    }

    /**
     * Forwards the registration state with the current mailbox and CP username. Nothing is posted
     * to the notification manager here.
     */
    public void registerNotify(RegistrationStateListener.RegistrationState s)
    {
        long mailboxId = MailboxId.get();
        String cpUsername = store.getCPUsername();
        SoftphoneStatusIntent.get().send(context, mailboxId,
                                         cpUsername, s);
    }

    /**
     * Builds a notification for the provided tracked calls.
     *
     * @param calls                  The list of tracked calls to update the
     *                               notification with.
     * @param headsUp                Whether or not a heads-up notification
     *                               should be made.
     * @param triggeredByIncomingId  The ID of the call which triggered the
     *                               creation of the notification.
     *
     * @return                       The notification, or null if none should
     *                               be shown.
     */
    private Notification buildCallNotification(List<TrackedCall> calls,
                                               boolean headsUp,
                                               int triggeredByIncomingId)
    {
        // Stays null when there are no calls or when the chosen builder method declines to issue a
        // notification.
        Notification result = null;
        NotificationCompat.Builder builder = null;

        Intent intent =
                new Intent(Intents.ACTION_RETURN_TO_CALL)
                .setClass(context, AppService.class);

        // An empty list logs an error and yields null; notifyCalls then clears both call
        // notifications.
        if (calls.isEmpty())
        {
            log.e("Expected to find a call! ", calls);
        }
        else if (calls.size() == 1)
        {
            builder = buildSingleCallNotification(
                        getNotificationCompatBuilder(headsUp, false),
                        intent,
                        calls.get(0), // We've got exactly one call.
                        triggeredByIncomingId);
        }
        else if (calls.get(0).hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
        {
            builder = buildMergedCallNotification(
                        getNotificationCompatBuilder(headsUp, false),
                        intent,
                        calls.get(0), // The new merged call.
                        calls.get(1)); // The old original merged call.
        }
        else if (calls.get(0).isUnanswered() && calls.get(1).isUnanswered())
        {
            NotificationCompat.Builder unansweredBuilder =
                        getNotificationCompatBuilder(headsUp, false);
            log.d("Both calls are unanswered - creating incoming call " +
                  "notification for the earliest one");
            builder = buildSingleCallNotification(
                        unansweredBuilder,
                        intent,
                        getEarliestUnansweredCall(calls),
                        triggeredByIncomingId);
        }
        else
        {
            // Only this branch passes isWaitingCall, so a heads-up here uses the waiting-call
            // channel instead of the incoming-call channel.
            builder = buildMultiCallNotification(
                        getNotificationCompatBuilder(headsUp, true),
                        intent,
                        calls,
                        triggeredByIncomingId);
        }

        if (builder != null)
        {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later PendingIntent that matches
            // this one replaces its extras rather than creating a second one.
            PendingIntent contentIntent =
                PendingIntent.getService(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The content intent is passed in as well, since the heads-up setup takes it in
            // addition to the tap action set below.
            if (headsUp)
            {
                // Make the incoming call notification a high priority one.
                HighestPriorityNotificationBuilder.makeNotificationHighestPriority(builder, contentIntent);
            }

            builder.setContentIntent(contentIntent);

            result = builder.build();
        }

        return result;
    }

    /**
     * Gets a NotificationCompat Builder to use.
     *
     * @param isHeadsUp Is this notification for a heads up? If
     * so, set the appropriate notification channel else set the "call_channel"
     * channel.
     * @param isWaitingCall Is this notification for a waiting call?
     */
    private NotificationCompat.Builder getNotificationCompatBuilder(final boolean isHeadsUp,
                                                                    final boolean isWaitingCall)
    {
        // Only the two heads-up channels go through a NotificationChannelManager check;
        // "call_channel" is used by name as is.
        String channelId;
        // Check for the headsup call notifications.
        if (isHeadsUp)
        {
            if (isWaitingCall)
            {
                NotificationChannelManager.checkWaitingCallNotificationChannel(context);
                channelId = NotificationChannelManager.notificationWaitingCallChannelId;
            }
            else
            {
                NotificationChannelManager.checkIncomingCallNotificationChannel(context);
                channelId = NotificationChannelManager.notificationIncomingCallChannelId;
            }
        }
        else
        {
            channelId = "call_channel";
        }

        log.i("Returning notification compat builder using channelId ",
              channelId,
              ", isHeadsUp? ", isHeadsUp,
              ", isWaitingCall? ", isWaitingCall);

        // Every call notification is ongoing and in "call_group", so the user cannot swipe it away
        // while calls exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setGroup("call_group")
                .setOngoing(true)
                .setSmallIcon(R.drawable.notify_icon_in_call_network_ok); // The in-call small icon.

        return builder;
    }

    /**
     * This method adds the build instructions for when there is a single call.
     * It returns a reference to the builder so we can continue chaining if
     * needed.
     *
     * @param builder                  The base builder being chained.
     * @param intent                   The intent to return to the call, for
     *                                 notification tap handling on non-
     *                                 incoming calls.
     * @param call                     The call to build a notification for.
     * @param triggeredByIncomingId    The ID of the incoming call that caused
     *                                 a heads-up notification. The aim is to
     *                                 ensure that only the triggering call
     *                                 gets a heads-up notification unless
     *                                 incoming call handling specifically
     *                                 requests otherwise.
     *
     * @return                         The builder, or null if no notification
     *                                 should be issued.
     */
    private NotificationCompat.Builder buildSingleCallNotification(NotificationCompat.Builder builder,
                                                                   Intent intent,
                                                                   TrackedCall call,
                                                                   int triggeredByIncomingId)
    {
        log.d("Building single call notification");

        String contactName = call.getRemoteName();

        NotificationAvatar contactAvatar =
            new NotificationAvatar(context,
                                   call.getPhotoBitmap(),
                                   contactName);

        // An unanswered call gets answer/reject actions; any other call gets a return-to-call
        // status notification.
        if (call.isUnanswered())
        {
            // Skips re-alerting for a call that already has an incoming notification, unless this
            // call is the one that triggered the rebuild.
            if (shouldIssueIncomingCallNotification(call.getCallId(),
                                                    triggeredByIncomingId))
            {
                log.d("Build incoming call notification");
                String action = Intents.ACTION_ANSWER_CALL;
                // Cloned because the caller later uses the original intent as the tap action.
                // Changing its action in place would make tapping the notification answer the
                // call.
                Intent answerIntent = (Intent) intent.clone();
                answerIntent.setAction(action);
                answerIntent.putExtra("EXTRA_ANSWER_CALL_ID",
                                      call.getCallId());

                PendingIntent answerCallPendingIntent =
                        PendingIntent.getService(context,
                                                 0,
                                                 answerIntent,
                                                 PendingIntent.FLAG_UPDATE_CURRENT);

                // msgRaw holds the real name and is the only text shown to the user. msg uses the
                // hashed name and is used only for logging.
                String msgRaw = context.getString(R.string.call_status_incoming_from, contactName);
                String msg = context.getString(R.string.call_status_incoming_from, LogHasher.logHasher(contactName));

                builder.setContentTitle(msgRaw)
                       .setLargeIcon(contactAvatar.getBitmap())
                       .addAction(R.drawable.meeting_cancel_small,
                                  context.getString(R.string.notify_incoming_call_reject_button),
                                  getDismissPendingIntent(call.getCallId()))
                       .addAction(R.drawable.meeting_confirm_small,
                                  context.getString(R.string.notify_incoming_call_answer_button),
                                  answerCallPendingIntent);

                // The call ID is used directly as an index into the incoming-call array, so the
                // entry for this ID must exist.
                String diversion = KoinJavaComponent.get(IncomingVoipCallRepository.class)
                        .getIncomingCalls()[call.getCallId()].getDiversion();

                if (diversion != null)
                {
                    log.i("We have diversion information so add it to the notification");
                    builder.setContentText(context.getString(
                                                   R.string.incoming_call_notification_via_text,
                                                   diversion));
                }

                // Recorded so later rebuilds for the same call return null instead of alerting
                // again.
                currentIncomingNotificationCallID = call.getCallId();

                log.logShowNotification(intent, null, msg);
            }
            else
            {
                // We don't need a new heads up notification for this
                // incoming call, so return null.
                log.d("Not issuing incoming call notification " +
                      "for call ", call.getCallId(), " because one " +
                      "already exists");
                // Null propagates up, so notifyCalls posts nothing and the existing notification
                // stays as it is.
                builder = null;
            }
        }
        else
        {
            log.d("Building call status notification");

            String msgRaw = context.getString(R.string.notify_call_title, contactName);
            String msg = context.getString(R.string.notify_call_title, LogHasher.logHasher(contactName));

            // 1:1 Call in progress
            builder.setContentTitle(msgRaw)
                   .setContentText(context.getString(R.string.notification_call_return_to_call))
                   .setLargeIcon(contactAvatar.getBitmap());

            if (call.isConnected())
            {
                // The chronometer counts from "when". Setting it to now minus the duration shows
                // elapsed call time: 65000 ms already connected starts the display at 1:05.
                builder.setWhen(System.currentTimeMillis() - call.getDurationMs());
                builder.setUsesChronometer(true);
            }

            log.logShowNotification(intent, null, msg);
        }

        return builder;
    }

    /**
     * This method adds the build instructions for when there are exactly
     * two calls, where the first TrackedCall represents a merged call, and the
     * second TrackedCall represents the original merged call.
     *
     * @param builder       The base builder being chained.
     * @param intent        The intent to return to the call, for notification
     *                      tap handling.
     * @param mergedCall    The newly merged call.
     * @param origMergedCall The original merged call.
     *
     * @return              The builder.
     */
    private NotificationCompat.Builder buildMergedCallNotification(NotificationCompat.Builder builder,
                                                                   Intent intent,
                                                                   TrackedCall mergedCall,
                                                                   TrackedCall origMergedCall)
    {
        log.d("Building merged call notification");

        // The title has no contact name, which is why it can be logged raw below while the names
        // are logged hashed.
        String msgRaw = context.getString(R.string.notify_call_merged);
        String contentTextRaw =
                    context.getString(R.string.notify_call_calls_contact_names,
                                      mergedCall.getRemoteName(),
                                      origMergedCall.getRemoteName());
        String contentLogHashed =
                    context.getString(R.string.notify_call_calls_contact_names,
                                      LogHasher.logHasher(mergedCall.getRemoteName()),
                                      LogHasher.logHasher(origMergedCall.getRemoteName()));

        builder.setContentTitle(msgRaw)
               .setContentText(contentTextRaw);

        // The chronometer and avatar come from the merged call if it is connected, otherwise from
        // the original. If neither is connected, there is no chronometer and no large icon.
        if (mergedCall.isConnected())
        {
            builder.setWhen(System.currentTimeMillis() - mergedCall.getDurationMs())
                   .setUsesChronometer(true)
                   .setLargeIcon(new NotificationAvatar(context,
                                                        mergedCall.getPhotoBitmap(),
                                                        mergedCall.getRemoteName()).getBitmap());
        }
        else if (origMergedCall.isConnected())
        {
            builder.setWhen(System.currentTimeMillis() - origMergedCall.getDurationMs())
                   .setUsesChronometer(true)
                   .setLargeIcon(new NotificationAvatar(context,
                                                        origMergedCall.getPhotoBitmap(),
                                                        origMergedCall.getRemoteName()).getBitmap());
        }
        else
        {
            log.w("Merged call in progress, but neither call is connected -" +
                  " not adding chronometer to notification");
        }

        log.logShowNotification(intent, contentLogHashed, msgRaw);

        return builder;
    }

    /**
     * This method adds the build instructions for a multi call notification.
     *
     * @param builder               The base builder being chained.
     * @param intent                The intent to return to the call, for
     *                              notification tap handling.
     * @param calls                 All current calls, should be length 2.
     * @param triggeredByIncomingId The ID of the incoming call that caused a
     *                              heads-up notification. The aim is to ensure
     *                              that only the triggering call gets a heads-
     *                              up notification unless incoming call
     *                              handling specifically requests otherwise.
     * @return                      The builder, or null if no notification
     *                              should be issued.
     */
    private NotificationCompat.Builder buildMultiCallNotification(NotificationCompat.Builder builder,
                                                                  Intent intent,
                                                                  List<TrackedCall> calls,
                                                                  int triggeredByIncomingId)
    {
        log.d("Creating a multicall notification");

        // Null here means both calls are answered. Only the first two calls in the list are
        // considered.
        TrackedCall unansweredCall = getEarliestUnansweredCall(calls);

        if (unansweredCall == null)
        {
            log.d("Both calls answered - creating a multicall status notification");
            // The title counts every call, but the content text names only the first two.
            String msgRaw = context.getString(R.string.notify_call_calls_title,
                                              calls.size());
            String contentTextRaw = context.getString(R.string.notify_call_calls_contact_names,
                                                      calls.get(0).getRemoteName(),
                                                      calls.get(1).getRemoteName());
            String contentLogHashed = context.getString(R.string.notify_call_calls_contact_names,
                                                        LogHasher.logHasher(calls.get(0).getRemoteName()),
                                                        LogHasher.logHasher(calls.get(1).getRemoteName()));

            builder.setContentTitle(msgRaw).setContentText(contentTextRaw);

            // Shows the avatar of the first call if it is active; otherwise it falls back to the
            // second call regardless of that call's status.
            if (calls.get(0).hasHoldStatus(HoldStatus.ACTIVE))
            {
                builder.setLargeIcon(new NotificationAvatar(context, calls.get(0).getPhotoBitmap(), calls.get(0).getRemoteName()).getBitmap());
            }
            else
            {
                builder.setLargeIcon(new NotificationAvatar(context, calls.get(1).getPhotoBitmap(), calls.get(1).getRemoteName()).getBitmap());
            }

            log.logShowNotification(intent, contentLogHashed, msgRaw);
        }
        else if (shouldIssueIncomingCallNotification(unansweredCall.getCallId(),
                                                     triggeredByIncomingId))
        {
            log.d("One call is answered - creating incoming " +
                  "multicall notification");
            String msgRaw = context.getString(R.string.call_status_incoming_from,
                                              unansweredCall.getRemoteName());
            String msg = context.getString(R.string.call_status_incoming_from,
                                           LogHasher.logHasher(unansweredCall.getRemoteName()));

            builder.setContentTitle(msgRaw)
                   .setContentText(context.getString(R.string.notification_call_multi_call_options))
                   .setLargeIcon(new NotificationAvatar(context,
                                                        unansweredCall.getPhotoBitmap(),
                                                        unansweredCall.getRemoteName()).getBitmap());

            // Because another call is already answered, the answer button sends SWITCH_CALL with
            // DROP_OTHERS false rather than ANSWER_CALL.
            String action = Intents.ACTION_SWITCH_CALL;
            // Built as a new intent, not from the passed one, so the tap action on the
            // notification stays return-to-call.
            Intent switchCallIntent = new Intent(context, AppService.class)
                .setAction(action)
                .putExtra(Intents.EXTRA_DROP_OTHERS, false)
                .putExtra(Intents.EXTRA_CALL_ID, unansweredCall.getCallId());

            PendingIntent switchCallPendingIntent =
                PendingIntent.getService(context,
                                         0,
                                         switchCallIntent,
                                         PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_cancel_small,
                              context.getString(R.string.notify_incoming_call_reject_button),
                              getDismissPendingIntent(unansweredCall.getCallId()));

            builder.addAction(R.drawable.meeting_confirm_small,
                              context.getString(R.string.notify_incoming_call_answer_button),
                              switchCallPendingIntent);

            // Same de-duplication record as in the single-call path, so a later rebuild for this
            // call does not re-alert.
            currentIncomingNotificationCallID = unansweredCall.getCallId();

            log.logShowNotification(intent, null, msg);
        }
        else
        {
            log.d("Not issuing incoming call notification " +
                  "for call ", unansweredCall.getCallId(), " because one " +
                  "already exists");
            // No notification is issued, so whatever is currently shown is left in place.
            builder = null;
        }

        return builder;
    }

    /**
     * Resetting the recorded ID lets the next incoming call alert, even if it reuses a call ID
     * seen before.
     */
    public void clearNotifications()
    {
        log.d("clearNotifications");
        currentIncomingNotificationCallID = -1;
        notificationManager.cancel(NOTIFY_ID_CALL_NOT_HEADS_UP);
        notificationManager.cancel(NOTIFY_ID_CALL_HEADS_UP);
    }

    /**
     * @param calls                    The list of calls.
     * @param headsUp                  True if we should display a heads-up
     *                                 notification.
     * @param triggeredByIncomingId    The ID of the incoming call that caused a
     *                                 heads-up notification. The aim is to
     *                                 ensure that only the triggering call gets
     *                                 a heads-up notification unless incoming
     *                                 call handling specifically requests
     *                                 otherwise.
     * @param forceUpdate              Should the notification always update
     */
    public void notifyCalls(List<TrackedCall> calls,
                            boolean headsUp,
                            int triggeredByIncomingId,
                            boolean forceUpdate)
    {
        // Clearing the recorded ID makes shouldIssueIncomingCallNotification return true for any
        // unanswered call on this rebuild.
        if (forceUpdate)
        {
            log.d("Forcing notifications to be updated");
            currentIncomingNotificationCallID = -1;
        }

        Notification notification = buildCallNotification(calls,
                                                          headsUp,
                                                          triggeredByIncomingId);

        if (notification != null)
        {
            // Kept so updateNotification can re-post it without rebuilding.
            lastInCallNotification = notification;

            notificationID = (headsUp ?
                             NOTIFY_ID_CALL_HEADS_UP :
                             NOTIFY_ID_CALL_NOT_HEADS_UP);

            // The ID not used this time; it is cancelled after posting so a switch between
            // heads-up and non-heads-up leaves one notification.
            int cancelID = (notificationID == NOTIFY_ID_CALL_HEADS_UP ?
                            NOTIFY_ID_CALL_NOT_HEADS_UP :
                            NOTIFY_ID_CALL_HEADS_UP);

            // Posting before cancelling means there is no moment with neither notification shown.
            notificationManager.notify(notificationID,
                                       lastInCallNotification);

            notificationManager.cancel(cancelID);

            // After a non-heads-up post the de-duplication record is dropped, so a later heads-up
            // for the same call alerts again.
            if (!headsUp)
            {
                currentIncomingNotificationCallID = -1;
            }
        }
        else if (calls.isEmpty())
        {
            clearNotifications();
        }
    }

    /* Updates the last notification that was built, rather than generating
       a new one. */
    public void updateNotification()
    {
        // Re-posts under the same ID, so it replaces the existing notification instead of adding
        // one.
        if (lastInCallNotification != null)
        {
            notificationManager.notify(notificationID, lastInCallNotification);
        }
    }

    /* Marks that there was no 'last' notification. */
    public void resetLastNotification()
    {
        lastInCallNotification = null;
    }

    /**
     * @param callId    The ID of the call being inspected.
     * @param triggerId The ID of the call that caused the new notification.
     *
     * @return          Whether the call triggered this notification or is not
     *                  the call currently shown in an incoming call
     *                  notification.
     */
    private boolean shouldIssueIncomingCallNotification(int callId,
                                                        int triggerId)
    {
        // Example: with the recorded ID 3, call 3 triggered by -1 gives false, call 3 triggered by
        // 3 gives true, and call 4 gives true.
        boolean incomingCallTriggeredThisNotification = callId == triggerId;
        boolean incomingCallNotCurrentlyNotified =
                callId != currentIncomingNotificationCallID;

        boolean issueIncomingCallNotification =
            incomingCallTriggeredThisNotification ||
            incomingCallNotCurrentlyNotified;

        log.d("Should issue incoming call notification? = ",
                issueIncomingCallNotification,
                " based on incomingCallTriggeredThisNotification? = ",
                incomingCallTriggeredThisNotification,
                " and incomingCallNotCurrentlyNotified? = ",
                incomingCallNotCurrentlyNotified);

        return issueIncomingCallNotification;
    }

    /**
     * @param calls         The list of calls.
     *
     * @return              The earliest unanswered call, or null if both are
     *                      answered.
     */
    private TrackedCall getEarliestUnansweredCall(List<TrackedCall> calls)
    {
        // Precondition: the list holds at least two calls; only indexes 0 and 1 are read.
        TrackedCall result = null;
        TrackedCall call1 = calls.get(0);
        TrackedCall call2 = calls.get(1);

        boolean firstCallUnanswered = call1.isUnanswered();
        boolean secondCallUnanswered = call2.isUnanswered();

        if (firstCallUnanswered && secondCallUnanswered)
        {
            // Equal start times pick the second call, because the comparison is strict.
            result = call1.getStartTime() < call2.getStartTime() ? call1 : call2;
            log.d("Both calls are unanswered. Call with Id ", result.getCallId(), " arrived earlier");
        }
        else if (firstCallUnanswered)
        {
            log.d("Call with id ", call1.getCallId(), " is unanswered. " +
                    "Call with id ", call2.getCallId(), " is answered");
            result = call1;
        }
        else if (secondCallUnanswered)
        {

            log.d("Call with id ", call2.getCallId(), " is unanswered. " +
                    "Call with id ", call1.getCallId(), " is answered");
            result = call2;
        }
        else
        {
            log.d("Both calls are answered");
        }

        return result;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means building a reject intent for a new call ID
     * replaces the ID in earlier reject intents with the same action.
     */
    private PendingIntent getDismissPendingIntent(int callId)
    {
        Intent dismissIntent = new Intent(context, AppService.class)
                .setAction(Intents.ACTION_REJECT)
                .putExtra(Intents.EXTRA_CALL_ID, callId);
        return PendingIntent.getService(context, 0, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
