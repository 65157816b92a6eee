/*
 * Walks the Settings screen after login. It picks the fourth notify choice, then turns
 * transcription off, which is sent to the server and pulls the notify choice back to voicemail. It
 * then turns analytics off, which is stored locally, and opens About to read the version.
 */
package com.cysadex.settings.frontend;

import android.app.AlertDialog;

import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends MainScreenSteps {
    @Test
    public void settingsChangesAreStoredAndSent() {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        // The transcription row's text is waited for so that the settings list has loaded before
        // any view is read.
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("Voicemail transcriptions"), 10000));

        // Notify about voicemail and texts: offered while transcripts are on.
        SettingsView notify = view(R.id.notifyWhenView);
        assertEquals("Voicemail", notify.getValue());
        Device.tap(notify);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four rows are listed because transcripts are on, and row 3 is the voicemail-and-texts
        // choice.
        assertEquals(4, choices.getListView().getCount());
        choices.getListView().performItemClick(choices.getListView().getChildAt(3), 3, 3);
        Device.settle();
        assertEquals("Voicemail and texts", notify.getValue());

        CheckboxSettingsView transcripts = view(R.id.transcriptionsView);
        assertTrue(transcripts.isChecked());
        Device.tap(transcripts);
        assertFalse(transcripts.isChecked());
        // Waits up to 20 s until the server's transcription data holds "Enabled":false; the data
        // itself is the failure message.
        assertTrue(alice.data("SubscriberTranscriptionSettings"), Device.waitFor(
                () -> alice.data("SubscriberTranscriptionSettings").contains("\"Enabled\":false"), 20000));
        // Without transcripts there are no texts to be told of: the choice falls back to voicemail.
        assertEquals("Voicemail", notify.getValue());

        CheckboxSettingsView analytics = view(R.id.analyticsView);
        assertTrue(analytics.isChecked());
        Device.tap(analytics);
        // With a default of true, this check passes only if the analytics setting was actually
        // stored as false.
        assertFalse(Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled", true));

        click(R.id.aboutView);
        screen(AboutActivity.class);
        // Waits up to 5 s for the version text, with the screen's text as the failure message.
        assertTrue(Device.visibleText(), Device.waitFor(() -> Device.visibleText().contains("Version 2.31.05"), 5000));
    }
}
