package com.cysadex.call;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which incoming calls the Alert-Info header makes the app take or turn away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertInfoParserTest {
    private static AlertInfoParser parsed(boolean primary, String... headers) {
        AlertInfoParser parser = new AlertInfoParser(null, primary);
        for (String header : headers) {
            parser.parse(header);
        }
        return parser;
    }

    @Test
    public void primaryTakesOrdinaryCallsAndSecondaryTakesSecondaryInvites() {
        assertFalse(parsed(true).shouldRejectCall());
        assertFalse(parsed(true, "info=alert-internal").shouldRejectCall());
        assertTrue(parsed(true, "info=X-MSW-secondary-invite").shouldRejectCall());
        assertTrue(parsed(false).shouldRejectCall());
        assertFalse(parsed(false, " info = X-MSW-secondary-invite ").shouldRejectCall());
    }

    @Test
    public void onlyTheFirstInfoEntryCountsAndABadEntryIsSkipped() {
        // Entries before the first "info" are passed over; after it nothing more is read.
        assertTrue(parsed(true, "urn=x, info=X-MSW-secondary-invite").shouldRejectCall());
        assertFalse(parsed(true, "info=alert-internal, info=X-MSW-secondary-invite").shouldRejectCall());
        // An entry without '=' stops the parse: nothing is set and the call is treated as ordinary.
        AlertInfoParser bad = parsed(true, "garbage, info=X-MSW-secondary-invite");
        assertFalse(bad.shouldRejectCall());
        assertFalse(bad.isAutoAnswer());
    }
}
