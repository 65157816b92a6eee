package com.cysadex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.cysadex.JobTestBase;
import com.cysadex.common.MailboxId;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static com.cysadex.util.SimCheckTest.insertSim;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's daily SIM check logs Alice out once the phone has a SIM her operator does not approve. */
public class PeriodicSimCheckTest extends JobTestBase {
    @Test
    public void dailyCheckLogsOutOnceTheSimChanges() {
        CommPortalServer.current().subscriber("2425550100").setClassOfService("SubscribedMashups",
                List.of("Accession[CI+CJ+CTD+ECM+Vid+VVM+IM+GroupIM+SMS+CH+CT+TWC]", "AccessionMeeting", "SimCheck[36439+36449]"));
        insertSim("36449");
        loginToMain("2425550100", "alice2024");

        // A day later the phone has another operator's SIM: the check logs Alice out and says why.
        insertSim("310260");
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        assertTrue(Device.waitFor(() -> {
            // The device's clock runs on from the new day.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                    "Unsupported SIM".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
        }, 20000));
        screen(LoginActivity.class);
        assertFalse(MailboxId.loggedIn());
        // The next check is a day on.
        assertTrue(Device.app().getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(job -> job.getMinLatencyMillis() > Duration.ofHours(23).toMillis()));
    }
}
