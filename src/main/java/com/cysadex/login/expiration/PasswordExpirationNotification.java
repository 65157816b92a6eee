/*
 * Posts and cancels the single password-expiry notification. The expired and expires-soon variants
 * share one id, so each replaces the other and clear removes whichever is showing. A tap launches
 * the stored intents through a PendingIntent built by getNotificationBuilder.
 */
package com.cysadex.login.expiration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.login.changepassword.ChangeExpiredPasswordActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.SettingsActivity;

public class PasswordExpirationNotification {
    /**
     * Shared by all three operations, which is why posting one variant replaces the other.
     */
    private static final int PASSWORD_EXPIRATION_NOTIFICATION_ID = 12124;
    private static final Logger log = new Logger(PasswordExpirationNotification.class);

    private final Context context;
    private final NotificationManager notificationManager;

    public PasswordExpirationNotification(final Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void showPasswordExpired() {
        Intent changePasswordIntent = buildPasswordExpiredIntent();

        Notification notification = getNotificationBuilder(changePasswordIntent)
                .setContentTitle(context.getString(R.string.password_expired_notify_title))
                .setContentText(context.getString(R.string.password_expired_notify_body))
                .setOngoing(true)
                .build();

        log.i("Showing password expired notification. Intent: ", changePasswordIntent);

        notificationManager.notify(PASSWORD_EXPIRATION_NOTIFICATION_ID, notification);
    }

    public void showExpiresIn(final int days) {
        Intent backIntent = buildPasswordExpiresBackIntent();
        Intent changePasswordIntent = buildPasswordExpiresIntent();

        // The main screen comes first and Settings last. Settings opens on top, and Back leads to
        // MainActivity.
        Notification notification = getNotificationBuilder(backIntent, changePasswordIntent)
                .setContentTitle(makePasswordExpiresNotificationTitle(days))
                .setContentText(context.getString(R.string.password_will_expire_notify_body))
                .build();

        log.i("Showing password will expire notification. Intent: ", changePasswordIntent);

        notificationManager.notify(PASSWORD_EXPIRATION_NOTIFICATION_ID, notification);
    }

    private String makePasswordExpiresNotificationTitle(int daysRemaining) {
        // A count of 0 or below uses the "expires today" title instead of a plural count.
        return daysRemaining > 0 ?
                context.getResources().getQuantityString(R.plurals.password_will_expire_notify_title, daysRemaining, daysRemaining) :
                context.getResources().getString(R.string.password_will_expire_today_notify_title);
    }

    public Intent buildPasswordExpiresIntent() {
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangePassword", true);
        intent.addCategory("CATEGORY_CHANGE_PASSWORD");
        // SINGLE_TOP reuses a Settings instance already at the top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent buildPasswordExpiresBackIntent() {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, so the back stack under
        // Settings stays short.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public Intent buildPasswordExpiredIntent() {
        Intent intent = new Intent();
        intent.setClass(context, ChangeExpiredPasswordActivity.class);

        return intent;
    }

    public void clear() {
        log.i("Clearing password expiration notification");
        notificationManager.cancel(PASSWORD_EXPIRATION_NOTIFICATION_ID);
    }

    private NotificationCompat.Builder getNotificationBuilder(final Intent... intents) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent, so a tap
        // always uses the latest intents.
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, intents, PendingIntent.FLAG_CANCEL_CURRENT);
        // On platforms with notification channels, the notification appears only if a channel with
        // this id has been created.
        return new NotificationCompat.Builder(context, "password_expired_channel")
                .setSmallIcon(R.drawable.notify_icon_issue)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);
    }
}
