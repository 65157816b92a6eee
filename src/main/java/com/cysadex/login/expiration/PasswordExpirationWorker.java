/*
 * Runs the daily expires-soon notification check. Each run refreshes the notification through
 * PasswordExpirationHelper and then schedules the next run for the next 9 AM local time. The chain
 * continues until cancel is called. Unique work with REPLACE keeps at most one pending request
 * under the shared name.
 */
package com.cysadex.login.expiration;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysadex.global.App;
import com.cysadex.log.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PasswordExpirationWorker extends Worker {

    private static final Logger log = new Logger(PasswordExpirationWorker.class);
    private static final String WORK_PASSWORD_EXPIRY = "WORK_PASSWORD_EXPIRY";

    private final PasswordExpirationHelper passwordExpirationHelper;

    public PasswordExpirationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The helper reads preferences when it is built, and a new one is built for each worker
        // instance, so every run sees current stored values.
        passwordExpirationHelper = new PasswordExpirationHelper(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        passwordExpirationHelper.updatesPasswordExpiresNotification();
        // Rescheduling before returning keeps the daily chain going; without it the check would
        // run only once.
        schedule();
        return Result.success();
    }

    /**
     * Schedules password expiration worker. Worker will show notification for password that expires
     * in PasswordExpirationHelper.EXPIRATION_WARNING_DAYS before expiration date.
     */
    public static void schedule() {
        log.i("Password expiration check scheduled for 9 AM");

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PasswordExpirationWorker.class)
                .setInitialDelay(getTimeUntil9AM(), TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance(App.getContext())
                .enqueueUniqueWork(WORK_PASSWORD_EXPIRY, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Cancel the password expiry notification check.
     */
    public static void cancel() {
        log.i("Password expiration notification check is canceled");
        WorkManager.getInstance(App.getContext()).cancelUniqueWork(WORK_PASSWORD_EXPIRY);
    }

    private static long getTimeUntil9AM() {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar nextTick = Calendar.getInstance();
        nextTick.setTimeInMillis(currentTimeMillis);

        int currentHourOfDay = nextTick.get(Calendar.HOUR_OF_DAY);

        nextTick.set(Calendar.HOUR_OF_DAY, 0);
        nextTick.set(Calendar.MINUTE, 0);
        nextTick.set(Calendar.SECOND, 0);
        nextTick.set(Calendar.MILLISECOND, 0);

        // From midnight: 9 AM today, or 9 AM tomorrow if that has already passed
        if (currentHourOfDay >= 9) {
            nextTick.add(Calendar.HOUR_OF_DAY, 33);
        } else {
            nextTick.add(Calendar.HOUR_OF_DAY, 9);
        }

        return nextTick.getTimeInMillis() - currentTimeMillis;
    }
}
