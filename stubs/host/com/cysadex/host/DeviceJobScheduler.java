package com.cysadex.host;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Stand-in for the device's job scheduler (Robolectric's own only keeps the jobs): as on Android,
 * a scheduled job still pending once its minimum latency has passed on the device's clock is
 * taken off the pending list and started on the main thread through its JobService (the app's
 * service, run as the host runs the others).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int schedule(JobInfo job) {
        int result = super.schedule(job);
        if (result == JobScheduler.RESULT_SUCCESS) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getPendingJob(job.getId()) == job) {
                    cancel(job.getId());
                    JobService service = (JobService) DeviceContextImpl.service(job.getService(),
                            new Intent().setComponent(job.getService()));
                    service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                            job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                }
            }, job.getMinLatencyMillis());
        }
        return result;
    }
}
