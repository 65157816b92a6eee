/*
 * Works out password expiry from stored preferences (max age in days, last change timestamp, a
 * server-set aged flag) and acts on it. It can redirect to the expired-password screen, show a
 * warning dialog, or update the shared notification. initialize() fills the cached days remaining,
 * expiry text and expired flag. The constructors and both compare methods call it.
 * checkPasswordExpiration and the notification updaters read only those cached fields, so they
 * reflect the last initialize or hasPasswordExpired call. A max age of 0 or an unreadable change
 * date turns the day count off.
 */
package com.cysadex.login.expiration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.AbstractInCallActivity;
import com.cysadex.call.frontend.AddCallActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.login.changepassword.ChangeExpiredPasswordActivity;
import com.cysadex.meeting.frontend.MeetingsActivity;
import com.cysadex.settings.frontend.SettingsActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PasswordExpirationHelper {

    /**
     * Days remaining at or below this value trigger the warning dialog and the expires-in
     * notification.
     */
    public static final int EXPIRATION_WARNING_DAYS = 5;
    private static final Logger log = new Logger(PasswordExpirationHelper.class);

    private final Context context;
    private final PasswordExpirationPreferences passwordExpirationPreferences;
    private final PasswordExpirationNotification passwordExpirationNotification;
    private final PasswordExpirationDateHelper passwordExpirationDateHelper;

    /**
     * initialize leaves this unchanged when expiry is off, so it can keep an earlier value or stay
     * null.
     */
    private String mExpiryDate;
    private boolean mExpired;
    /**
     * Integer.MAX_VALUE here means expiry is not enabled; compare tests for exactly that value.
     */
    private int mDaysRemaining;

    public PasswordExpirationHelper(final Context context) {
        this.context = context;
        this.passwordExpirationPreferences = new PasswordExpirationPreferences();
        this.passwordExpirationNotification = new PasswordExpirationNotification(context);
        this.passwordExpirationDateHelper = new PasswordExpirationDateHelper();

        initialize();
    }

    @VisibleForTesting
    public PasswordExpirationHelper(final Context context,
                                    final PasswordExpirationPreferences passwordExpirationPreferences,
                                    final PasswordExpirationNotification passwordExpirationNotification,
                                    final PasswordExpirationDateHelper passwordExpirationDateHelper) {
        this.context = context;
        this.passwordExpirationPreferences = passwordExpirationPreferences;
        this.passwordExpirationNotification = passwordExpirationNotification;
        this.passwordExpirationDateHelper = passwordExpirationDateHelper;

        initialize();
    }

    public void initialize() {
        final int maxPasswordAge = passwordExpirationPreferences.getPasswordMaxAge();
        final String passwordChangeDate = passwordExpirationPreferences.getPasswordChangeDate();

        Date date = passwordExpirationDateHelper.parse(passwordChangeDate);
        Date passwordExpires = null;

        // Both a parsable change date and a non-zero max age are needed to count days; otherwise
        // the else branch marks expiry as off.
        if (date != null && maxPasswordAge != 0) {
            long dateNow = passwordExpirationDateHelper.getDateAtMidnight(new Date());
            long passwordChangeMidnight = passwordExpirationDateHelper.getDateAtMidnight(date);
            long difference = dateNow - passwordChangeMidnight;
            // Both ends are cut to midnight, so whole days are counted. With a max age of 90 and a
            // change 10 days ago, 90 - 10 = 80. A change 95 days ago gives -5.
            mDaysRemaining = maxPasswordAge - (int)TimeUnit.MILLISECONDS.toDays(difference);

            // The expiry instant keeps the change time of day, not midnight, so the expired flag
            // can turn true partway through the day on which the remaining days reach 0.
            passwordExpires = passwordExpirationDateHelper.addDays(date, maxPasswordAge);
            mExpiryDate = passwordExpirationDateHelper.format(passwordExpires);
        } else {
            mDaysRemaining = Integer.MAX_VALUE;
        }

        // The server's aged flag forces expiry even when no date is known; a null expiry date
        // alone never counts as passed.
        mExpired =  passwordExpirationPreferences.getPasswordAged() ||
                    passwordExpirationDateHelper.datePassed(passwordExpires);
    }

    public int getPasswordDaysLeft() {
        return mDaysRemaining;
    }

    public String getPasswordExpiryDate() {
        return mExpiryDate;
    }

    /**
     * Recomputes only the expired flag from current preferences, leaving days remaining and expiry
     * text as they were, and stores the result in mExpired.
     */
    public boolean hasPasswordExpired() {
        final int maxPasswordAge = passwordExpirationPreferences.getPasswordMaxAge();
        final String passwordChangeDate = passwordExpirationPreferences.getPasswordChangeDate();

        Date date = passwordExpirationDateHelper.parse(passwordChangeDate);
        Date passwordExpires = null;

        if (date != null && maxPasswordAge != 0) {
            passwordExpires = passwordExpirationDateHelper.addDays(date, maxPasswordAge);
        }

        mExpired = passwordExpirationPreferences.getPasswordAged() ||
                   passwordExpirationDateHelper.datePassed(passwordExpires);

        return mExpired;
    }

    private void showPasswordExpirationDialog() {
        new AlertDialog.Builder(context).setTitle(makePasswordExpiresDialogTitle(mDaysRemaining))
               .setMessage(context.getResources().getString(R.string.password_expiration_dialog_message))
               .setNegativeButton(R.string.password_expiration_change_later, (dialog, which) -> dialog.dismiss())
               .setPositiveButton(R.string.password_expiration_change_now, (dialog, which) -> {
                   dialog.dismiss();
                   openChangePasswordDialog();
               }).show();
        // The shown date is saved as soon as the dialog appears, not when it is dismissed, so it
        // is not offered again for the rest of that calendar day.
        passwordExpirationPreferences.setDialogShownDate(new Date().getTime());
    }

    private String makePasswordExpiresDialogTitle(int daysRemaining) {
        // A count of 0 or below uses the "today" title; 3 picks the plural form for 3 and fills in
        // the number.
        return daysRemaining > 0 ?
                context.getResources().getQuantityString(R.plurals.password_expiration_dialog_title, daysRemaining, daysRemaining) :
                context.getResources().getString(R.string.password_expiration_today_dialog_title);
    }

    private void openExpiredChangePasswordActivity() {
        context.startActivity(buildPasswordExpiredIntent());
    }
    private void openChangePasswordDialog(){
        context.startActivity(buildPasswordExpiresIntent());
    }

    public Intent buildPasswordExpiredIntent() {
        Intent intent = new Intent();
        intent.setClass(context, ChangeExpiredPasswordActivity.class);

        return intent;
    }

    public Intent buildPasswordExpiresIntent() {
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        // The extra and the category mark the request to SettingsActivity as a change-password
        // one.
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangePassword", true);
        intent.addCategory("CATEGORY_CHANGE_PASSWORD");

        return intent;
    }

    /**
     * Expiry takes priority: the redirect ignores suppressDialog and the shown-today check. Both
     * branches are skipped while the context is a call or meetings screen. Example: 3 days left,
     * no dialog today, ordinary activity, not suppressed, so the warning dialog is shown.
     */
    public void checkPasswordExpiration(boolean suppressDialog) {
        boolean dialogWasShownToday = wasDialogShownToday();
        boolean dialogAllowed = shouldShowDialog();

        log.i("Checking password expired redirect. Expired: ", String.valueOf(mExpired),
                " mDaysRemaining: ", mDaysRemaining,
                " dialogWasShown: ", dialogWasShownToday,
                " dialogAllowed: ", dialogAllowed);

        if (mExpired && dialogAllowed) {
            log.i("Redirecting user to change password screen as user password has expired");
            openExpiredChangePasswordActivity();
            updatePasswordExpiredNotification();
        } else if (mDaysRemaining <= EXPIRATION_WARNING_DAYS &&
                   !dialogWasShownToday &&
                   dialogAllowed &&
                   !suppressDialog) {
            log.i("Showing password will expire dialog as user password will expire soon");
            showPasswordExpirationDialog();
        }
    }

    /**
     * The expired notification is ongoing; when the password is not expired, this clears whatever
     * expiry notification is up.
     */
    public void updatePasswordExpiredNotification() {
        log.i("Should show password expired notification? ", String.valueOf(mExpired));

        if (mExpired) {
            passwordExpirationNotification.showPasswordExpired();
        } else {
            passwordExpirationNotification.clear();
        }
    }

    /**
     * Does nothing once expired, so an expired notification is left in place. Otherwise it shows
     * the days-left notification inside the warning window and clears it outside.
     */
    void updatesPasswordExpiresNotification() {
        log.i("Should show password expires notification? ", String.valueOf(mExpired));

        if (!mExpired) {
            if (mDaysRemaining <= EXPIRATION_WARNING_DAYS) {
                passwordExpirationNotification.showExpiresIn(mDaysRemaining);
            } else {
                passwordExpirationNotification.clear();
            }
        }
    }

    /**
     * Keeps dialogs and redirects away from active call, add-call and meetings screens.
     */
    private boolean shouldShowDialog(){
        return !(context instanceof AbstractInCallActivity) &&
                !(context instanceof MeetingsActivity) &&
                !(context instanceof AddCallActivity);
    }

    private boolean wasDialogShownToday(){
        Calendar today = Calendar.getInstance();
        Calendar savedDate = Calendar.getInstance();

        savedDate.setTimeInMillis(passwordExpirationPreferences.getDialogShownDate());

        // Compares calendar days in the default zone, so a dialog shown late yesterday does not
        // block today's.
        return passwordExpirationDateHelper.areDatesTheSame(today, savedDate);
    }

    /**
     * Stores the new date in the colon-offset form parse expects and resets the aged flag. It does
     * not call initialize, so the cached fields stay stale until the next initialize.
     */
    public void onPasswordChanged(final Date date) {
        String passwordChangeDate = passwordExpirationDateHelper.format(date);

        passwordExpirationPreferences.setPasswordChangeDate(passwordChangeDate);
        passwordExpirationPreferences.setPasswordAged(false);
        passwordExpirationNotification.clear();
    }

    public void compare(final String passwordChangeDate, boolean passwordAged) {
        // Runs first so the cached state is current even when nothing has changed.
        initialize();

        // Only a changed date or aged flag triggers a write, a recompute, logging, analytics and a
        // notification update.
        if (!passwordExpirationPreferences.getPasswordChangeDate().equals(passwordChangeDate) ||
            passwordExpirationPreferences.getPasswordAged() != passwordAged) {
            log.i("Password expiry values have changed: PasswordChangeDate: ", passwordChangeDate,
                    " IsPasswordAged: ", String.valueOf(passwordAged));

            passwordExpirationPreferences.setPasswordChangeDate(passwordChangeDate);
            passwordExpirationPreferences.setPasswordAged(passwordAged);

            initialize();

            if (getPasswordDaysLeft() == Integer.MAX_VALUE) {
                log.i("Password expiry not enabled in Class Of Service");
            } else {
                log.i("Account password will expire in ", getPasswordDaysLeft(), " days. Expiry date: ", getPasswordExpiryDate());
            }

            log.i("Has password expired: ", String.valueOf(hasPasswordExpired()));

            if (hasPasswordExpired()) {
                AnalyticsAgent.logEvent("Password expired. User prevented from accessing their account");
            }

            updatePasswordExpiredNotification();
        }
    }

    public void compare(final int maxPasswordAge) {
        // Same flow as the other compare, but keyed on the max password age alone.
        initialize();

        if (passwordExpirationPreferences.getPasswordMaxAge() != maxPasswordAge) {
            log.i("Password expiry values have changed: MaxPasswordAge: ", maxPasswordAge);

            passwordExpirationPreferences.setPasswordMaxAge(maxPasswordAge);

            initialize();

            if (getPasswordDaysLeft() == Integer.MAX_VALUE) {
                log.i("Password expiry not enabled in Class Of Service");
            } else {
                log.i("Account password will expire in ", getPasswordDaysLeft(), " days. Expiry date: ", getPasswordExpiryDate());
            }

            log.i("Has password expired: ", String.valueOf(hasPasswordExpired()));

            if (hasPasswordExpired()) {
                AnalyticsAgent.logEvent("Password expired. User prevented from accessing their account");
            }

            updatePasswordExpiredNotification();
        }
    }
}
