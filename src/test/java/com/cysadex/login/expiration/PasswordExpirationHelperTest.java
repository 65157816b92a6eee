package com.cysadex.login.expiration;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Days left and expiry from the server's password change date, aged flag and the class of service's max age. */
@RunWith(DeviceRunner.class)
public class PasswordExpirationHelperTest {
    @Test
    public void countsDaysLeftAndExpiry() {
        PasswordExpirationDateHelper dates = new PasswordExpirationDateHelper();
        PasswordExpirationHelper helper = new PasswordExpirationHelper(RuntimeEnvironment.getApplication());

        // Without a max age from the class of service, passwords never expire.
        helper.compare(dates.format(dates.addDays(new Date(), -400)), false);
        assertEquals(Integer.MAX_VALUE, helper.getPasswordDaysLeft());
        assertFalse(helper.hasPasswordExpired());

        helper.compare(90);
        assertEquals(-310, helper.getPasswordDaysLeft());
        assertTrue(helper.hasPasswordExpired());

        helper.compare(dates.format(dates.addDays(new Date(), -86)), false);
        assertEquals(4, helper.getPasswordDaysLeft());
        assertFalse(helper.hasPasswordExpired());

        // The server's aged flag expires the password whatever the dates say.
        helper.compare(dates.format(dates.addDays(new Date(), -86)), true);
        assertTrue(helper.hasPasswordExpired());
    }
}
