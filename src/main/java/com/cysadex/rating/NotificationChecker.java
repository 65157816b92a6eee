package com.cysadex.rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

/**
 * Decides when to raise the rating notification. All state is kept in the "RatingNotifications"
 * preferences, and times are stored as local day-start millis, so equality means the same day.
 */
public class NotificationChecker {
    // Names of keys to be used for shared preferences
    private static final String LAST_USE_TIME = "timeOfLastUse";
    private static final String LAST_RAISED_TIME = "timeLastNotificationRaised";
    public static final String NOTIF_INTERACTED_WITH = "wasNotificationInteractedWith";
    private static final String FEEDBACK_SENT = "wasFeedbackSent";
    private static final String STOP_NOTIFICATIONS = "preventRatingNotifications";
    private static final String USE_COUNT = "useCount";

    // Name to be used for preferences
    public static final String RATING_PREF_NAME = "RatingNotifications";

    // Timing for the calls
    private static int DAYS_BETWEEN_NOTIFS_SHORT = 10;
    /**
     * The short wait applies after a notification was raised and ignored. The long wait applies
     * once the user responded to it.
     */
    private static int DAYS_BETWEEN_NOTIFS_LONG = 120;

    // Number of usages to be used as a minimum for the call
    private static int USAGES_FOR_ENGAGEMENT = 5;

    // Unit of time to use for counting days
    private static long DELAY_UNIT = TimeUnit.DAYS.toMillis(1);

    private static final Logger log = new Logger(NotificationChecker.class);

    // Places from which a use can be reported
    public enum UseLocation {
        MAIN_ACTIVITY,
        TRACKED_CALL,
        ACCESSION_MEETING
    };

    private final RatingNotificationGenerator notificationGenerator;

    private final SharedPreferences preferences;

    public NotificationChecker(EngineContext context) {
        this.preferences = context.getSharedPreferences(RATING_PREF_NAME, Activity.MODE_PRIVATE);
        this.notificationGenerator = new RatingNotificationGenerator(context);
    }

    // Checks use and then performs notification if appropriate
    public void notifyOfUse(UseLocation callLocation) {
        log.d("Being notified by " + callLocation.toString());
        // If feedback isn't allowed, reset the use count and return early
        if (!isFeedbackAllowed()) {
            log.d("Notify not allowed when checking for notification");
            // Resetting here means that once feedback is allowed again, engagement is counted from
            // zero.
            preferences.edit().putInt(USE_COUNT, 0).apply();
            return;
        }

        // During the long wait, uses are not counted at all.
        if (isWaitPeriod()) {
            log.i("Notify not allowed when waiting for long time period to elapse");
            log.d("Use count is " + preferences.getInt(USE_COUNT, 0));
            return;
        } else {
            log.d("Long wait is over");
        }

        long previousUseTime = preferences.getLong(LAST_USE_TIME, 0);
        // At most one use is counted per day, because LAST_USE_TIME stores the day start and a
        // later use that day is not greater. For example, five uses in one day count once, so
        // USAGES_FOR_ENGAGEMENT = 5 needs five separate days.
        if (getDayStart() > previousUseTime) {
            int currentCount = preferences.getInt(USE_COUNT, 0);
            preferences.edit().putInt(USE_COUNT, currentCount + 1).apply();
            preferences.edit().putLong(LAST_USE_TIME, getDayStart()).apply();
            // Logs the count before the increment.
            log.i("Use counted towards tracking feedback. We now have: " + currentCount);
        } else {
            log.d("Not since last time period. Current time floor: " + getDayStart() + ", Last use: " + previousUseTime);
        }

        // If the use was reported from the main screen, we want to now check if we can raise
        // a new notification
        if (callLocation == UseLocation.MAIN_ACTIVITY) {
            log.d("Checking for notification");
            checkForNotification();
        }
    }

    // Record that user wants it stopped from custom UI
    public void setStopRequest() {
        log.i("User has requested no more feedback requests - don't Ask Again");
        preferences.edit().putBoolean(STOP_NOTIFICATIONS, true).apply();
    }

    // Record that the user interacted with a notification
    public void setNotifInteractedWith() {
        log.i("Marking that the notification was interacted with");
        // Zeroing the count means the next notification needs a fresh set of engaged days.
        preferences.edit().putInt(USE_COUNT, 0).apply();
        preferences.edit().putBoolean(NOTIF_INTERACTED_WITH, true).apply();
    }

    // Record that the user has redirected from a notification to sending feedback
    public void setFeedbackSent() {
        log.i("Marking that feedback has been sent");
        preferences.edit().putBoolean(FEEDBACK_SENT, true).apply();
    }

    // Should the rating UI be shown
    public boolean showRatingIcon() {
        boolean wasFeedbackSent = preferences.getBoolean(FEEDBACK_SENT, false);
        if (!isFeedbackAllowed() || wasFeedbackSent) {
            log.d("Hiding the icon");
            return false;
        }
        long lastTimeRaised = preferences.getLong(LAST_RAISED_TIME, 0);
        boolean notificationInteractedWith = preferences.getBoolean(NOTIF_INTERACTED_WITH, false);

        log.d("Getting the last raised time for the icon check");
        long currentDayStart = getDayStart();
        // If the notification was raised in this time period, show the icon
        // for the rest of the time period
        if (lastTimeRaised == currentDayStart) {
            log.d("We're in the same time period as the last time the notification was raised, so " +
                    "we want to show the icon.");
        } else if (lastTimeRaised == 0 || notificationInteractedWith) {
            return false;
        } else {
            // Otherwise the user hasn't interacted with the notification yet
            log.d("The user hasn't interacted with the notification yet, so we want to show the " +
                    "icon.");
        }
        return true;
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    // Should the notification be raised
    private void checkForNotification() {
        if (!isFeedbackAllowed()) {
            log.d("Feedback not allowed when checking for notification");
            return;
        }

        if (engagedCheck() && timeCheck()) {
            notificationGenerator.raiseNotification();
            // Set the last raised time
            log.d("Setting the last raised time of the notification");
            // USE_COUNT is not reset here. If the user ignores the notification, it can be raised
            // again on the first main-screen use once the 10-day short wait has passed.
            preferences.edit().putLong(LAST_RAISED_TIME, getDayStart()).apply();
            // Clearing the flag returns to the short wait until the user responds to this
            // notification.
            preferences.edit().putBoolean(NOTIF_INTERACTED_WITH, false).apply();
            preferences.edit().putBoolean(FEEDBACK_SENT, false).apply();
        }
     }

    // Should a notification be raised based on the time elapsing since the last time was raised
    private boolean timeCheck() {
        long timePeriod = getTimePeriod();
        long lastTimeRaised = preferences.getLong(LAST_RAISED_TIME, 0);
        long currentDayStart = getDayStart();
        // Raised at the start of day D with the short period, this passes from the start of day
        // D+10. With no raise recorded, LAST_RAISED_TIME is 0 and it passes at once.
        if (currentDayStart >= lastTimeRaised + timePeriod * DELAY_UNIT) {
            log.d("Time has elapsed as " + currentDayStart + " >= (" + lastTimeRaised + " + " + DELAY_UNIT + "x" + timePeriod + ")");
            return true;
        } else {
            // Integer division drops partial days, so the count of periods left is approximate.
            long timeSinceLast = (currentDayStart - lastTimeRaised) / DELAY_UNIT;
            long timeLeft = timePeriod - timeSinceLast;
            log.d("Time hasn't elapsed as " + currentDayStart + " < (" + lastTimeRaised + " + " + DELAY_UNIT + "x" + timePeriod + "). " + timeLeft + " time periods left");
            return false;
        }
    }

    // Gets the number of time periods (as defined by DAYS_BETWEEN_NOTIFS constants) to wait
    // for a call
    private long getTimePeriod() {
        boolean notificationInteractedWith = preferences.getBoolean(NOTIF_INTERACTED_WITH, false);
        // If we have interacted with the notification before, then check against the long time period
        if (notificationInteractedWith) {
            return DAYS_BETWEEN_NOTIFS_LONG;
        } else {
            // Otherwise check against the short time period
            return DAYS_BETWEEN_NOTIFS_SHORT;
        }
    }

    // Should we be waiting for the long time period to elapse before allowing any more notifications
    private boolean isWaitPeriod() {
        long currentDayStart = getDayStart();
        long lastTimeRaised = preferences.getLong(LAST_RAISED_TIME, 0);
        long timePeriod = getTimePeriod();
        // The long wait blocks only when the interaction flag selected the long period.
        if (currentDayStart < lastTimeRaised + timePeriod * DELAY_UNIT &&
                timePeriod == DAYS_BETWEEN_NOTIFS_LONG) {
            log.d("Long wait");
            return true;
        }
        return false;
    }

    // Should a notification be raised based on the engagement tracking requests
    private boolean engagedCheck() {
        return preferences.getInt(USE_COUNT, 0) >= USAGES_FOR_ENGAGEMENT;
    }

    // Get the time at the start of the current day
    private long getDayStart() {
        // Local midnight of today. toMillis(false) lets Time resolve daylight saving itself.
        final Time time = new Time();
        time.setToNow();
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        return time.toMillis(false);
    }

    // Is feedback allowed at the moment
    private boolean isFeedbackAllowed() {
        log.d("Don't ask is " + preferences.getBoolean(STOP_NOTIFICATIONS, false));
        // All three must hold: no "don't ask again", feedback enabled in branding, and analytics
        // enabled.
        return !preferences.getBoolean(STOP_NOTIFICATIONS, false) &&
                KoinJavaComponent.get(BrandingUtils.class).isUserFeedbackEnabled() &&
                Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled", true);
    }
}
