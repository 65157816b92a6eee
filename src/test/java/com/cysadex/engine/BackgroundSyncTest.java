/*
 * Logs in to the main screen against the stub server, then adds voicemails on the server side.
 * Without touching the app, it waits for the badge read by badge(1) and the posted notifications
 * to show the higher count. notifications() turns every notification Robolectric has recorded into
 * "title: text".
 */
package com.cysadex.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundSyncTest extends MainScreenSteps {
    static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // A missing title or text shows as "null" in the string.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void newVoicemailsReachTheRunningAppThroughTheCometPoll() {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        loginToMainScreen("2425550100", "alice2024");
        // Four is the count expected at login, before this test adds any voicemail.
        assertTrue(Device.waitFor(() -> "4".equals(badge(1)), 10000));
        assertTrue(notifications().toString(), notifications().toString().contains("4 new messages"));

        alice.addVoicemail("2425550122", "Carol Conch", 12, false, false);
        alice.addVoicemail("2425550133", "Fred Fisher", 7, true, false);
        // Two voicemails were added, so the count must go from 4 to 6; up to 30 s is allowed for
        // the app to learn of them by itself.
        assertTrue("badge " + badge(1), Device.waitFor(() -> "6".equals(badge(1)), 30000));
        assertTrue(notifications().toString(), Device.waitFor(() -> notifications().toString().contains("6 new messages"), 10000));
    }
}
