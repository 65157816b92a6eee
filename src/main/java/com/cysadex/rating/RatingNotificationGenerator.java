/*
 * Builds and posts the rating notification under the fixed id NOTIFICATION_RATING_ID, which
 * RatingBroadcastReceiver cancels when it handles a button. Tapping the body opens MainActivity
 * with a request to show the rating dialog, and Yes opens RatingActivity. No and Don't ask again
 * send broadcasts to RatingBroadcastReceiver whose "notification action" extra matches that
 * receiver's constants.
 */
package com.cysadex.rating;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.rating.frontend.RatingActivity;

public class RatingNotificationGenerator {
    private static final Logger log = new Logger(RatingNotificationGenerator.class);

    private final EngineContext context;

    public static final int NOTIFICATION_RATING_ID = 401;
    /**
     * Sent as the "start dialog" extra on the MainActivity launch intent.
     */
    public static final String DIALOG_TAG = "start_fragment";

    public RatingNotificationGenerator(EngineContext engineContext) {
        this.context = engineContext;
    }

    public void raiseNotification() {
        log.i("Raising notification");

        Intent launchAppIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // makes MainActivity the root of a fresh task.
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchAppIntent.putExtra("from notification", true);
        // Add a dialog to start up the rating submission fragment directly
        launchAppIntent.putExtra("start dialog", DIALOG_TAG);
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, launchAppIntent, 0);

        Intent startRatingSubmissionActivity = new Intent(context, RatingActivity.class);
        // Pending intent to be used if the main action button is tapped
        PendingIntent startRatingSubmissionIntent =
                PendingIntent.getActivity(context, 0, startRatingSubmissionActivity, 0);

        Intent answerNoIntent = new Intent(context, RatingBroadcastReceiver.class);
        // Every PendingIntent here uses request code 0, and extras are not part of Intent
        // equality. The distinct actions are therefore what keep the No and Don't-ask-again
        // broadcasts from resolving to one shared PendingIntent.
        answerNoIntent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.rating.action.RESPOND_WITH_NO");
        // The key "notification action" must match the one onReceive reads, and the value must be
        // one of the receiver's button constants.
        answerNoIntent.putExtra("notification action", RatingBroadcastReceiver.NO_BUTTON);
        // Pending intent to be used if the negative action button is tapped
        PendingIntent noAskIntent = PendingIntent.getBroadcast(context, 0, answerNoIntent, 0);

        Intent answerNeverAgainIntent = new Intent(context.getApplicationContext(),
                RatingBroadcastReceiver.class);
        answerNeverAgainIntent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.rating.action.RESPOND_WITH_NEVER_AGAIN");
        answerNeverAgainIntent.putExtra("notification action",
                RatingBroadcastReceiver.NEVER_AGAIN_BUTTON);
        // Pending intent to be used if the additional neutral action button is tapped
        PendingIntent neverAgainPendingIntent = PendingIntent.getBroadcast(context, 0,
                answerNeverAgainIntent, 0);

        Bitmap bitmapRating = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_rating);

        // On Android 8 and later the notification is shown only if a channel with id
        // rating_channel exists.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "rating_channel");
        // Title and body are format strings filled with the brand name. The vibration pattern {0,
        // 100} means no delay, then 100 ms of vibration. setAutoCancel removes the notification
        // only when its body is tapped, so button taps rely on the receiver to cancel it.
        notificationBuilder = notificationBuilder
                .setSmallIcon(R.drawable.in_app_logo)
                .setLargeIcon(bitmapRating)
                .setContentTitle(String.format(context.getString(R.string.notification_title_rating),
                        context.getString(R.string.BRAND_NAME)))
                .setContentText(String.format(context.getString(R.string.notification_body_rating),
                        context.getString(R.string.BRAND_NAME)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{0, 100})
                .setContentIntent(launchIntent)
                .addAction(0, context.getString(R.string.notification_action_rating_yes),
                        startRatingSubmissionIntent)
                .addAction(0, context.getString(R.string.notification_action_rating_no), noAskIntent)
                .addAction(0,
                        context.getString(R.string.notification_action_rating_dont_ask_again),
                        neverAgainPendingIntent)
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();

        // Posting with the same id replaces any rating notification still shown rather than adding
        // a second one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_RATING_ID, notification);
    }
}
