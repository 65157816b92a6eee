/*
 * Checks sending a problem report from Settings while logged in. An empty report is not sent. A
 * written one leads to at least two uploads to the stub server for this subscriber, one of them a
 * ZIP file, and then a confirmation on screen.
 */
package com.cysadex.settings.frontend;

import android.view.Menu;

import com.cysadex.common.frontend.MaxToolbar;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportAProblemTest extends MainScreenSteps {
    @Test
    public void logsAreZippedAndUploaded() throws Exception {
        // The subscriber's record is fetched first so that its uploads can be watched.
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.sendReportView);
        ReportAProblemActivity report = screen(ReportAProblemActivity.class);
        Menu menu = ((MaxToolbar) view(R.id.reportAProblemToolbar)).getMenu();
        // Send with nothing written does nothing.
        menu.performIdentifierAction(R.id.report_a_problem_send, 0);
        Device.settle();
        // The report screen is still in front and nothing was uploaded.
        assertEquals(report, Device.front());
        assertTrue(alice.uploads().isEmpty());

        type(R.id.reportAProblemText, "Calls drop after a minute");
        assertTrue(menu.findItem(R.id.report_a_problem_send).isEnabled());
        menu.performIdentifierAction(R.id.report_a_problem_send, 0);
        // Waits up to 20 s for two or more uploads; the failure message lists them.
        assertTrue("uploads " + alice.uploads(), Device.waitFor(() -> alice.uploads().size() >= 2, 20000));
        String zip = alice.uploads().stream().filter(f -> f.endsWith(".zip")).findFirst().orElseThrow(AssertionError::new);
        // Only the first two bytes are kept, since a ZIP file starts with the ASCII letters PK.
        byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(zip)), 2);
        assertEquals("PK", new String(head, java.nio.charset.StandardCharsets.US_ASCII));
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("Your report has been sent."), 10000));
    }
}
