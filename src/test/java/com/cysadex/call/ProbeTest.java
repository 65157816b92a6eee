package com.cysadex.call;

import android.view.View;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

public class ProbeTest extends CallsJobTestBase {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mainScreen("2425550100", "alice2024");
        Device.waitFor(() -> false, 3000);
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        System.out.println("PROBE report call");
        alice.reportCall("desk-1", "connected", "2425550177", "Dan Diver");
        boolean bar = Device.waitFor(() -> Device.front().findViewById(R.id.callAvailableBar).getVisibility() == View.VISIBLE, 10000);
        System.out.println("PROBE bar " + bar);
        dump();
        if (bar) {
            click(R.id.callAvailableBar);
            Device.waitFor(() -> false, 2000);
            dump();
            System.out.println("PROBE pull");
            click(R.id.pull_button);
            Device.waitFor(() -> false, 4000);
            dump();
            System.out.println("PROBE server " + alice.data("x"));
        }
    }
}
