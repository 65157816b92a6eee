package com.cysadex.calllog.frontend;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18: the call log from CommPortal's call lists: viewed, refreshed, a call back, cleared; a missed call's notification. */
@Config(qualifiers = "w360dp-h760dp")
public class CallLogTest extends CallsJobTestBase {
    @Test
    public void viewCallBackClearAndMissedCall() throws Exception {
        mainScreen(ALICE, "alice2024");
        tab("Phone");
        Device.tap(text("Call history"));
        waitText("Dan Diver");
        waitText("Nassau Clinic");

        // A call answered elsewhere shows once the list is refreshed from CommPortal.
        CommPortalServer.current().subscriber(ALICE).addCall("AnsweredCalls", "2425550133", "Carl Cook", 30);
        menu(R.id.call_log_refresh);
        waitText("Carl Cook");

        // Call Dan back from his row's drop-down.
        Device.tap(text("2425550177 - Mobile"));
        View row = (View) text("2425550177 - Mobile").getParent();
        while (row.findViewById(R.id.call_log_dropdown_call_button) == null) row = (View) row.getParent();
        Device.tap(row.findViewById(R.id.call_log_dropdown_call_button));
        screen(InAudioCallActivity.class);
        assertTrue(Device.visibleText().contains("2425550177") || Device.visibleText().contains("Dan Diver"));
        click(R.id.hangupButton);
        screen(MainActivity.class);

        // Clearing asks first: cancelled, the history stays; confirmed, it goes.
        menu(R.id.call_log_clear);
        Device.tap(text("Cancel"));
        assertTrue(Device.visibleText().contains("Carl Cook"));
        menu(R.id.call_log_clear);
        Device.tap(text("OK"));
        waitText("You have no call history.");
        assertFalse(Device.visibleText().contains("Carl Cook"));

        // Away from the call log (in settings), Erin's call rings out unanswered: a missed-call notification.
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        farEnd("incoming 2425550188 Erin Eastwood");
        screen(SingleCallAnswerLockScreen.class);
        farEnd("hangup");
        assertTrue("missed-call notification", Device.waitFor(() -> missedCall() != null, 10000));
        Notification missed = missedCall();
        assertEquals("Erin Eastwood", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replaceAll(" at .*", ""));

        // Its tap opens the call log with Erin's call, and the notification goes.
        missed.contentIntent.send();
        screen(MainActivity.class);
        waitText("Erin Eastwood");
        assertTrue(Device.waitFor(() -> missedCall() == null, 5000));
    }

    private static Notification missedCall() {
        for (StatusBarNotification n : Device.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().contains("missed call")) return n.getNotification();
        }
        return null;
    }
}
