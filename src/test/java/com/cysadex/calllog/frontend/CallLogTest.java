package com.cysadex.calllog.frontend;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/** J18: the call log from CommPortal's call lists: viewed, a call back, cleared; a missed call's notification. */
public class CallLogTest extends CallsJobTestBase {
    @Test
    public void viewCallBackClearAndMissedCall() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = mainScreen(ALICE, "alice2024");
        tab("Phone");
        Device.tap(text("Call history"));
        waitText("Dan Diver");
        waitText("Nassau Clinic");
        dump();

        CommPortalServer.current().subscriber(ALICE).addCall("AnsweredCalls", "2425550133", "Carl Cook", 30);
        menu(R.id.call_log_refresh);
        waitText("Carl Cook");
        Device.tap(text("Dan Diver"));
        Device.waitFor(() -> false, 500);
        dump();
        View row = (View) text("Dan Diver").getParent();
        while (row.findViewById(R.id.call_log_dropdown_call_button) == null) row = (View) row.getParent();
        Device.tap(row.findViewById(R.id.call_log_dropdown_call_button));
        Device.waitFor(() -> false, 3000);
        System.out.println("PROBE callback " + Device.front());
        dump();
        Device.waitFor(() -> false, 2000);
        if (Device.front().findViewById(R.id.hangupButton) != null) click(R.id.hangupButton);
        Device.waitFor(() -> false, 2000);
        System.out.println("PROBE after hangup " + Device.front());
        menu(R.id.call_log_clear);
        Device.tap(text("Cancel"));
        menu(R.id.call_log_clear);
        Device.tap(text("OK"));
        Device.waitFor(() -> false, 1000);
        dump();

        farEnd("incoming 2425550188 Erin Eastwood");
        Device.waitFor(() -> false, 2000);
        System.out.println("PROBE ring " + Device.front());
        farEnd("hangup");
        Device.waitFor(() -> false, 3000);
        NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            Notification no = n.getNotification();
            System.out.println("PROBE notif " + no.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + no.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("PROBE front " + Device.front());
        dump();
    }
}
