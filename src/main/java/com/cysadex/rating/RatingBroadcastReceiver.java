/*
 * Handles the rating notification's button broadcasts, each carrying a "notification action"
 * extra. Every broadcast cancels the rating notification and closes system dialogs. The choice is
 * then recorded on the NotificationChecker owned by the running AppService, reached through its
 * local binder.
 */
package com.cysadex.rating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

public class RatingBroadcastReceiver extends BroadcastReceiver {
    public static final String NEVER_AGAIN_BUTTON = "never_again";
    public static final String NO_BUTTON = "no";
    public static final String FEEDBACK_SENT = "sent";

    private static final Logger log = new Logger(RatingBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("Rating broadcast received");
        String action = intent.getStringExtra("notification action");
        // Action buttons do not dismiss a notification by themselves, so it is removed here by the
        // generator's id before the choice is handled.
        NotificationManagerCompat.from(context).cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID);
        switch(action) {
            case NEVER_AGAIN_BUTTON:
                // If the user has pressed the don't ask again option, we want to stop
                // prompting for feedback
                stopRequest(context);
                // We want to set the visibility of the icon immediately
                setIconVisibility(context);
                break;
            case NO_BUTTON:
                // If the user has pressed No, record that they interacted with the notification
                notifInteractedWith(context);
                break;
            case FEEDBACK_SENT:
                // If the user has redirected to the feedback page, record that they interacted
                // with the notification
                sentRequest(context);
                break;
        }
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the button tap.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void notifInteractedWith(Context context) {
        log.d("No pressed");
        // peekService returns a binder only if AppService is already running and bound. Otherwise
        // it returns null, nothing is recorded, and the tap leaves no stored state.
        IBinder binder = peekService(context, new Intent(context, AppService.class));
        if (binder != null) {
            NotificationChecker notificationChecker = ((LocalBinderInterface) binder).getNotificationChecker();
            notificationChecker.setNotifInteractedWith();
        }
    }

    /**
     * Broadcasts the icon dismissal action so listeners can update the rating icon right away
     * instead of at their next check.
     */
    private void setIconVisibility(Context context) {
        log.d("Setting Icon Visibility");
        Intent intent = new Intent();
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.rating.action.RATING_ICON_DISMISSAL");
        context.sendBroadcast(intent);

    }

    private void stopRequest(Context context) {
        log.i("Stop request");
        IBinder binder = peekService(context, new Intent(context, AppService.class));
        if (binder != null) {
            NotificationChecker notificationChecker = ((LocalBinderInterface) binder).getNotificationChecker();
            notificationChecker.setStopRequest();
        }
    }

    /**
     * Records the same state as No through setNotifInteractedWith, which resets the use count and
     * sets the interacted flag.
     */
    private void sentRequest(Context context) {
        log.i("Sent request");
        IBinder binder = peekService(context, new Intent(context, AppService.class));
        if (binder != null) {
            NotificationChecker notificationChecker = ((LocalBinderInterface) binder).getNotificationChecker();
            notificationChecker.setNotifInteractedWith();
        }
    }
}
