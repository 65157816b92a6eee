package com.cysadex.analytics;

import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ServiceAnalyticsTest extends MainScreenSteps {
    @Test
    public void serviceEventsArePostedWhenTheProvisioningTurnsThemOn() {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        loginToMainScreen("2425550100", "alice2024");
        assertTrue(Device.waitFor(() -> !alice.analyticsUploads().isEmpty(), 30000));
        String first = alice.analyticsUploads().get(0);
        // The first upload must be a JSON object whose trails array names the Running event and
        // carries the subscriber's number as dn.
        assertTrue(first, first.startsWith("{\"trails\":[") && first.contains("\"Running\"") && first.contains("\"dn\":\"2425550100\""));
    }
}
