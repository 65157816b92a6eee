package com.cysadex.login.changepassword;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;

/** J6: an expired password must be changed before the app can be used. */
public class ChangeExpiredPasswordTest extends JobTestBase {
    @Test
    public void expiredPasswordIsChanged() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CommPortalServer.current().subscriber("2425550100").setData("Msph_Subscriber_BaseInformation",
                "{\"SecurityAddress\": \"alice@cablebahamas.example\", \"AllowEmailLogin\": true, \"IsPasswordAged\": true}");
        login("2425550100", "alice2024");
        Device.waitFor(() -> false, 3000);
        System.out.println("FRONT " + Device.front() + "\n" + Device.visibleText());
    }
}
