/*
 * Checks MeetingUtils on fixed inputs: which intents yield a meeting ID and which yield null, and
 * how a string of digits is split into dash-separated groups. Each case builds a plain Intent and
 * compares the result directly.
 */
package com.cysadex.meeting;

import android.content.Intent;
import android.net.Uri;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The meeting links the app takes (join by link) and the way it shows meeting IDs. */
@RunWith(DeviceRunner.class)
public class MeetingUtilsTest {
    private static String idOf(String action, String link) {
        // A null link gives an intent with no data at all, which must give null rather than fail.
        return MeetingUtils.getMeetingIdFromIntent(new Intent(action, link == null ? null : Uri.parse(link)));
    }

    @Test
    public void meetingIdFromLink() {
        // Accepted shapes: a /j/ path ending in digits, or a join path with a confno query
        // parameter, over http, https or the cblmeeting scheme.
        assertEquals("1234567890", idOf(Intent.ACTION_VIEW, "https://localhost/j/1234567890"));
        assertEquals("987654321", idOf(Intent.ACTION_VIEW, "http://localhost/join?confno=987654321"));
        // The confno parameter wins over the path
        assertEquals("987654321", idOf(Intent.ACTION_VIEW, "https://localhost/j/1234567890?confno=987654321"));
        assertEquals("555000111", idOf(Intent.ACTION_VIEW, "cblmeeting://localhost/j/555000111"));
        assertTrue(MeetingUtils.hasValidMeetingIdFromIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/j/1234567890"))));

        // Not a meeting link
        assertNull(idOf(Intent.ACTION_VIEW, "https://localhost/j/1234567890/extra"));
        // Dashes make the ID not all digits, so the link is refused rather than having them
        // stripped.
        assertNull(idOf(Intent.ACTION_VIEW, "https://localhost/j/123-456-7890"));
        assertNull(idOf(Intent.ACTION_VIEW, "https://localhost/x/1234567890"));
        assertNull(idOf(Intent.ACTION_VIEW, "ftp://localhost/j/1234567890"));
        assertNull(idOf(Intent.ACTION_VIEW, "mailto:bob@example.com"));
        // Only ACTION_VIEW counts; the same link under ACTION_DIAL gives null.
        assertNull(idOf(Intent.ACTION_DIAL, "https://localhost/j/1234567890"));
        assertNull(idOf(Intent.ACTION_VIEW, null));
        assertFalse(MeetingUtils.hasValidMeetingIdFromIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/j/abc"))));
    }

    @Test
    public void meetingIdShownInGroups() {
        // Nine and ten digits both group as 3-3-rest; eleven switch to 3-4-4, so 12345678901
        // becomes 123-4567-8901.
        assertEquals("123-456-789", MeetingUtils.formatMeetingId("123456789"));
        assertEquals("123-456-7890", MeetingUtils.formatMeetingId("1234567890"));
        assertEquals("123-4567-8901", MeetingUtils.formatMeetingId("12345678901"));
    }
}
