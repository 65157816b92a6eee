/*
 * Calls LoginUtils.isValidNumber with the test application's context, and
 * EmailAddressUtils.isValidEmailAddress, on phone numbers of different lengths and on email
 * addresses with and without a domain.
 */
package com.cysadex.login;

import android.content.Context;

import com.cysadex.common.EmailAddressUtils;
import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the login screen takes as a phone number (the brand's lengths, dashes ignored) or an email address. */
@RunWith(DeviceRunner.class)
public class LoginUtilsTest {
    @Test
    public void acceptsBrandLengthsAndEmailAddresses() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(LoginUtils.isValidNumber(context, "2425550100"));
        // Ten and eleven digits both pass. The dashed form also passes because its dashes are
        // dropped before counting, which leaves ten digits.
        assertTrue(LoginUtils.isValidNumber(context, "12425550100"));
        assertTrue(LoginUtils.isValidNumber(context, "242-555-0100"));
        // Five digits and twelve digits are both outside the allowed lengths.
        assertFalse(LoginUtils.isValidNumber(context, "24255"));
        assertFalse(LoginUtils.isValidNumber(context, "124255501000"));
        // Spaces count toward the length.
        assertFalse(LoginUtils.isValidNumber(context, "242 555 0100"));
        // The message gives the same two lengths that the cases above accept.
        assertEquals("10 or 11", LoginUtils.getWrongPhoneNumberLengthMsg(context));

        assertTrue(EmailAddressUtils.isValidEmailAddress("alice@cablebahamas.example"));
        assertFalse(EmailAddressUtils.isValidEmailAddress("alice@"));
        // Plain digits contain no "@", so they are not taken as an email address. Null and empty
        // input return false and do not throw.
        assertFalse(EmailAddressUtils.isValidEmailAddress("2425550100"));
        assertFalse(EmailAddressUtils.isValidEmailAddress(""));
        assertFalse(EmailAddressUtils.isValidEmailAddress(null));
    }
}
