package com.cysadex.call;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Which outgoing call types a line and device allow, when asking makes sense, and how the dialer names each. */
@RunWith(DeviceRunner.class)
public class OutgoingTypeTest {
    @Test
    public void allowedTypesAndAsking() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();

        // A device without telephony: no mobile calls; asking only when both VoIP and callback are allowed.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(OutgoingType.MOBILE.isAllowed(true, true));
        assertEquals(1, OutgoingType.countOutgoingTypes(true, false));
        assertFalse(OutgoingType.ASK.isAllowed(true, false));
        assertEquals(2, OutgoingType.countOutgoingTypes(true, true));
        assertTrue(OutgoingType.ASK.isAllowed(true, true));
        assertFalse(OutgoingType.CTD.isAllowed(true, false));
        assertEquals(0, OutgoingType.countOutgoingTypes(false, false));

        // A phone: mobile calls always, so one more type makes asking worthwhile.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(OutgoingType.MOBILE.isAllowed(false, false));
        assertFalse(OutgoingType.ASK.isAllowed(false, false));
        assertTrue(OutgoingType.ASK.isAllowed(false, true));
        assertEquals(3, OutgoingType.countOutgoingTypes(true, true));

        assertEquals("Calling as 242-555-0100 by callback", OutgoingType.CTD.getDialerName(context, "242-555-0100"));
        assertEquals("Calling over the mobile network", OutgoingType.MOBILE.getDialerName(context, "242-555-0100"));
        assertEquals("Asking how to call as ", OutgoingType.ASK.getDialerName(context, null));
        assertEquals("Callback call", OutgoingType.CTD.getFriendlyName(context));
    }
}
