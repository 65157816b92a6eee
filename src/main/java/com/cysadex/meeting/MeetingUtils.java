/*
 * Turns meeting links into meeting joins and shows meeting invitation notifications.
 * getMeetingIdFromIntent pulls a digits-only meeting ID from a VIEW intent's URI. handleMeetingUrl
 * either returns to the meeting already running or goes through leaveMeetingToJoinNewIfRequired
 * and launchMeeting, which end the current meeting and any SIP calls and then join, or open
 * JoinMeetingActivity when nobody is logged in. Each step talks to AppService by sending action
 * intents, and results come back through ResultReceiver callbacks whose codes index
 * MeetingHandler.Result. Notifications are built through the replaceable static sHelper.
 */
package com.cysadex.meeting;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.notifications.HighestPriorityNotificationBuilder;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;
import com.cysadex.pjsip.PJSUA;

import java.util.List;

import static org.koin.java.KoinJavaComponent.get;

public class MeetingUtils
{
    /**
     * Notification IDs for showNotification and cancelNotification; a later notify with the same
     * ID replaces the shown notification, and cancelNotification with that ID removes it.
     */
    public static final int NOTIFICATION_OUTGOING_INVITATION = 200;
    public static final int NOTIFICATION_INCOMING_INVITATION = 201;

    private static final Logger log = new Logger(MeetingUtils.class);

    /**
     * Shared by every call to showNotification; setFactoryHelper can swap it and
     * resetFactoryHelper restores it, so a replaced helper stays in use until reset.
     */
    private static FactoryHelper sHelper = new FactoryHelper();

    /**
     * This class should not be instantiated.
     */
    private MeetingUtils() {}

    /**
     * Tests whether a specified Intent includes a valid meeting ID.
     *
     * @param intent The Intent
     * @return Whether it includes a meeting ID
     */
    public static boolean hasValidMeetingIdFromIntent(Intent intent)
    {
        // An ID that is present is already all digits, because getMeetingIdFromIntent returns null
        // for anything that fails its digit check.
        String id = getMeetingIdFromIntent(intent);
        return (id != null && id.length() > 0);
    }

    /**
     * Gets the meeting ID from a specified Intent's Data field.
     *
     * @param intent The Intent
     * @return The meeting ID, if successful, or null
     */
    public static String getMeetingIdFromIntent(Intent intent)
    {
        // Only VIEW intents can carry a meeting link; a null intent or any other action gives no
        // ID.
        if (intent == null ||
            !Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            return null;
        }

        // Get URI parameters
        Uri uri = intent.getData();
        String conferenceNumberString = null;

        if (uri == null)
        {
            return null;
        }

        String scheme = uri.getScheme();

        // Accepts http, https or the branded meeting scheme; any other scheme, or a URI with none,
        // gives no ID.
        if ((scheme == null) ||
            !(("http".equals(scheme)) ||
              ("https".equals(scheme))||
              (scheme.equals(get(BrandingUtils.class).getMeetingScheme()))))
        {
            return null;
        }

        List<String> segments = uri.getPathSegments();
        // Query parameters and path segments only apply to hierarchical URIs, so an opaque URI is
        // logged and rejected.
        if (uri.isHierarchical())
        {
            // The confno query parameter wins; for example, a link whose query has
            // confno=123456789 yields that value without looking at the path.
            conferenceNumberString = uri.getQueryParameter("confno");

            // Fallback for links with exactly two path segments where the first is "j": a path of
            // /j/987654321 yields "987654321", while /j/987654321/x has three segments and yields
            // nothing.
            if ((conferenceNumberString == null) &&
                (segments != null) &&
                (segments.size() == 2) &&
                ("j".equals(segments.get(0)))) {
                conferenceNumberString = segments.get(1);
            }
        }
        else
        {
            log.w("Unexpected non-hierarchical URI found :", uri);
            return null;
        }

        // Keeps the value only if it is one or more ASCII digits, so an empty string or "12a3"
        // becomes null.
        if ((conferenceNumberString != null) &&
            (!conferenceNumberString.matches("\\d+")))
        {
            conferenceNumberString = null;
        }

        return conferenceNumberString;
    }

    /**
     * Generates a user-visible label for a meeting participant based on the
     * information stored in a specified set of account settings.
     *
     * @param accountSettings The account settings
     * @return The label
     */
    private static String getDisplayName(AccountManagementInterface accountSettings)
    {
        // Returns null when there are no account settings; otherwise it uses the account's display
        // name, or the formatted mailbox number when that name is null.
        String displayName = null;
        if (accountSettings != null)
        {
            displayName = accountSettings.getDisplayName();
            if (displayName == null)
            {
                displayName = get(PhoneNumbers.class).formatNumberToDisplay(accountSettings.getMailboxNumber());
            }
        }
        return displayName;
    }

    /**
     * Formats a meeting ID for display to the user.
     *
     * @param meetingId The meeting ID
     * @return The formatted ID
     */
    public static String formatMeetingId(String meetingId)
    {
        // Splits the ID into three groups: the first three characters, then a middle group, then
        // the last four characters, with the middle group always at least three long. For
        // "1234567890" both cut points are 6, giving "123-456-7890"; for "12345678901" the second
        // cut is 7, giving "123-4567-8901". An ID shorter than six characters makes substring
        // throw.
        return meetingId.substring(0,3) +
               "-" +
               meetingId.substring(3, Math.max(6, meetingId.length() - 4)) +
               "-" +
               meetingId.substring(Math.max(6, meetingId.length() - 4),
                                   meetingId.length());
    }

    /**
     * Gets the application key.
     *
     * @return The key, defaulting to the branded meeting app key
     */
    public static String getAppKey()
    {
        return Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.Key",
                                   get(BrandingUtils.class).getMeetingAppKey());
    }

    /**
     * Gets the application secret.
     *
     * @return The secret, defaulting to the branded meeting app secret
     */
    public static String getAppSecret()
    {
        return Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.Secret",
                                   get(BrandingUtils.class).getMeetingAppSecret());
    }

    /**
     * Gets the vanity URL, with an https:// prefix and trailing slash added if missing.
     *
     * @return The URL
     */
    public static String getVanityUrl()
    {
        // Uses the configured vanity URL, or the branded meeting domain when none is configured.
        String vanityUrl = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.VanityUrl",
                                               get(BrandingUtils.class).getMeetingAppDomain());
        StringBuilder concatenator = new StringBuilder();
        if (!vanityUrl.startsWith("http"))
        {
            concatenator.append("https://");
        }
        concatenator.append(vanityUrl);
        // Makes sure the result always ends in one slash, so callers can append paths directly.
        if (!vanityUrl.endsWith("/"))
        {
            concatenator.append("/");
        }
        return concatenator.toString();
    }

    /**
     * Gets the meeting app domain.
     *
     * @return The branded app domain, or the host of the configured vanity URL
     */
    public static String getAppDomain()
    {
        String defaultValue = get(BrandingUtils.class).getMeetingAppDomain();
        String vanityUrlStr = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.VanityUrl",
                                                  defaultValue);
        // When no vanity URL is configured, the branded domain is already a bare host and is
        // returned without parsing.
        if (vanityUrlStr.equals(defaultValue))
        {
            return defaultValue;
        }
        Uri vanityUrl = Uri.parse(vanityUrlStr);
        if (vanityUrl == null)
        {
            return null;
        }
        // A configured vanity URL is treated as a full URL, and only its host part is returned.
        return vanityUrl.getHost();
    }

    public static void finishTask(Activity activity)
    {
        // Finishes the activity and also removes its task from the recent-apps list.
        activity.finishAndRemoveTask();
    }

    /**
     * Entry point for a clicked meeting link. If that meeting is already running, it sends
     * RETURN_TO_MEETING to AppService. Otherwise it leaves any other meeting first and then runs
     * launchMeeting. The activity is finished after either path only when
     * finishMainActivityAfterLaunch is set.
     */
    public static void handleMeetingUrl(StartLoginActivity activity,
                                        Intent intent,
                                        MeetingInterface meetingOverlay,
                                        boolean isClientLoggedIn,
                                        AccountManagementInterface accountSettings,
                                        boolean finishMainActivityAfterLaunch)
    {
        String meetingId = MeetingUtils.getMeetingIdFromIntent(intent);
        // Compares against the link's meeting ID, which may be null when the link holds no valid
        // ID.
        if (meetingOverlay.isInMeeting(meetingId))
        {
            log.i("Asked to join a meeting we are already in. Return to it.");
            activity.startService(new Intent(activity, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING"));
            if (finishMainActivityAfterLaunch)
            {
                MeetingUtils.finishTask(activity);
            }
            return;
        }

        // Leave any existing meeting before we join a new one.
        MeetingUtils.leaveMeetingToJoinNewIfRequired(activity, meetingOverlay, () -> launchMeeting(activity,
                                                                                                   intent,
                                                                                                   isClientLoggedIn,
                                                                                                   accountSettings,
                                                                                                   finishMainActivityAfterLaunch));
    }

    /**
     * Runs the runnable at once when there is no meeting overlay or no meeting in progress.
     * Otherwise it asks AppService to end the current meeting and runs the runnable only after a
     * success result.
     */
    public static void leaveMeetingToJoinNewIfRequired(Activity activity, MeetingInterface meetingOverlay, Runnable runnable)
    {
        if ((meetingOverlay != null) &&
            meetingOverlay.isInMeeting())
        {
            log.i("Leaving existing meeting to join new meeting");
            new ToastDisplayer(activity).showToast(R.string.join_meeting_end_current_meeting, Toast.LENGTH_LONG);

            // Leave the previous meeting.
            activity.startService(new Intent(activity, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.END_CURRENT_MEETING")
                .putExtra("receiver",
                          new ResultReceiver(new Handler())
                          {
                              @Override
                              protected void onReceiveResult(int resultCode, Bundle resultData)
                              {
                                  // The service reports its result as the ordinal of a
                                  // MeetingHandler.Result value.
                                  MeetingHandler.Result result = MeetingHandler.Result.values()[resultCode];
                                  // On a failure result the runnable is never run, so the new
                                  // meeting is not joined.
                                  if (result.isSuccess())
                                  {
                                      log.i("Left existing meeting - joining new meeting");
                                      // Wait a short time before joining the new meeting.
                                      new Handler(Looper.getMainLooper()).postDelayed(runnable, 500);
                                  }
                              }
                          }));
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * First asks AppService to hang up every active SIP call, then either asks the service to join
     * the meeting as the logged-in user or opens JoinMeetingActivity. The hangup request is sent
     * before the join but is not awaited.
     */
    private static void launchMeeting(StartLoginActivity activity,
                                      Intent intent,
                                      boolean isClientLoggedIn,
                                      AccountManagementInterface accountSettings,
                                      boolean finishMainActivityAfterLaunch)
    {
        if (PJSUA.isActiveCall())
        {
            log.i("Active call while joining meeting");

            PJSUA sipStack = PJSUA.getInstanceOrNull();
            // Without a SIP stack the calls cannot be counted, so the join goes ahead without
            // asking for a hangup.
            if (sipStack == null)
            {
                // No SIP stack, so carry on without ending the active calls.
                log.e("Null PJSUA while attempting end active calls");
            }
            else
            {
                // End any existing active calls
                int numCalls = sipStack.getActiveCalls().size();
                // Picks the singular or plural toast text from the number of active calls.
                String toastMessage = activity.getResources().getQuantityString(R.plurals.join_meeting_end_current_call,
                                                                                numCalls);
                new ToastDisplayer(activity).showToast(toastMessage, Toast.LENGTH_LONG);

                activity.startService(new Intent(activity, AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.HANGUP_ALL_CALLS"));
            }
        }

        // A logged-in client joins straight through AppService, passing the meeting ID and the
        // participant name taken from the account settings.
        if (isClientLoggedIn)
        {
            log.i("URL clicked while logged in");
            // May be null when accountSettings is null.
            final String displayName = getDisplayName(accountSettings);
            activity.startService(new Intent(activity, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_NEW_MEETING")
                .putExtra("meeting id", MeetingUtils.getMeetingIdFromIntent(intent))
                .putExtra("participant name", displayName)
                .putExtra("receiver",
                          new ResultReceiver(new Handler())
                          {
                              @Override
                              protected void onReceiveResult(int resultCode, Bundle resultData)
                              {
                                  MeetingHandler.Result result = MeetingHandler.Result.values()[resultCode];
                                  log.i("Got result ", result);
                                  // Only the no-processor failure shows a message to the user;
                                  // other results are just logged.
                                  if (result == MeetingHandler.Result.FAILURE_NO_PROCESSOR)
                                  {
                                      new ToastDisplayer(activity).showToast(R.string.ERROR_NETWORK_ERROR,
                                                                             Toast.LENGTH_LONG);
                                  }
                              }
                          }));
            if (finishMainActivityAfterLaunch)
            {
                MeetingUtils.finishTask(activity);
            }
        }
        else
        {
            log.i("URL clicked on to load a meeting while not logged in");

            // Not logged in: JoinMeetingActivity receives the original link data as a VIEW intent,
            // so it can read the meeting ID from it again.
            Intent joinIntent = new Intent(activity, JoinMeetingActivity.class)
                .setData(intent.getData())
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(joinIntent);
            if (finishMainActivityAfterLaunch)
            {
                MeetingUtils.finishTask(activity);
            }
        }
    }

    /**
     * Shows a notification in the Android notification tray.
     *
     * @param context Context of the notification tray
     * @param id Notification ID
     * @param title Notification title
     * @param text Notification text
     * @param intent Intent to open a meeting
     * @param withButtons Whether to add reject and join buttons
     * @param meetingId Meeting ID passed to the reject and join actions
     */
    public static void showNotification(Context context,
                                        int id,
                                        String title,
                                        String text,
                                        Intent intent,
                                        boolean withButtons,
                                        String meetingId)
    {
        log.i("showNotification");

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification body starts the supplied activity intent; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching earlier PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                                                                0,
                                                                intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);

        // Called before choosing a channel, so the incoming-call channel is checked before any
        // notification is posted to it.
        NotificationChannelManager.checkIncomingCallNotificationChannel(context);

        // Invitations with buttons go on the incoming-call channel, and those without go on
        // "call_channel".
        String channelId = withButtons ? NotificationChannelManager.notificationIncomingCallChannelId
                                       : "call_channel";
        NotificationCompat.Builder builder = sHelper.getNotifCompatBuilder(context, channelId)
                                                    .setSmallIcon(R.drawable.notify_incoming_meeting)
                                                    .setContentTitle(title)
                                                    .setContentText(text)
                                                    .setOngoing(true)
                                                    .setContentIntent(contentIntent);
        if (withButtons)
        {
            log.d("add buttons");

            // The reject and join PendingIntents share request code 0 but carry different actions,
            // so Android keeps them as separate PendingIntents.
            PendingIntent rejectContentIntent = PendingIntent.getService(context,
                                                                     0,
                                                                     new Intent(context, AppService.class)
                                                                         .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.REJECT_MEETING")
                                                                         .putExtra("meeting id", meetingId),
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.meeting_cancel_small,
                              context.getString(R.string.meeting_invite_reject),
                              rejectContentIntent);

            PendingIntent joinContentIntent = PendingIntent.getService(context,
                                                                     0,
                                                                     new Intent(context, AppService.class)
                                                                         .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_EXISTING_MEETING")
                                                                         .putExtra("meeting id", meetingId),
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.meeting_confirm_small,
                              context.getString(R.string.meeting_invite_join),
                              joinContentIntent);

            // Only invitations with buttons get highest-priority treatment, with the content
            // intent passed along.
            HighestPriorityNotificationBuilder.makeNotificationHighestPriority(builder, contentIntent);
        }

        Notification notification = builder.build();

        // Without a notification manager the notification is built but never posted.
        if (notificationManager != null)
        {
            log.i("notify with ID: " + id);
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Cancels the meeting notification in the Android notification tray.
     *
     * @param context Context of the notification tray
     * @param id Notification ID
     */
    public static void cancelNotification(Context context, int id)
    {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
        {
            log.i("Cancel notify with ID: " + id);
            notificationManager.cancel(id);
        }
    }

    /**
     * Sets the FactoryHelper to be used to interact with the Android framework.
     * @param helper The FactoryHelper
     */
    public static void setFactoryHelper(FactoryHelper helper)
    {
        // Replaces the helper for all later showNotification calls.
        sHelper = helper;
    }

    /**
     * Resets the FactoryHelper back to the default.
     */
    public static void resetFactoryHelper()
    {
        sHelper = new FactoryHelper();
    }

    /**
     * Provides access to statics & other things that need mocking out in tests.
     */
    public static class FactoryHelper
    {
        /**
         * Package-private, so a subclass in this package can override it and return a different
         * builder.
         */
        NotificationCompat.Builder getNotifCompatBuilder(Context context, String channelId)
        {
            return new NotificationCompat.Builder(context, channelId);
        }
    }
}
