package com.cysadex.contacts;

import com.cysadex.log.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** How the contact sync pairs a contact made on the phone with the copy the server sends back. */
public class ContactCorrelatorTest {
    @BeforeClass
    public static void logs() {
        Logger.Companion.initializeForUnitTest();
    }

    @Test
    public void newContactsAreHeldOnceAndMatchedByContent() {
        ContactCorrelator correlator = new ContactCorrelator();
        CPContact fred = contact(null, "Fred", "2425550166", 1L);
        assertTrue(correlator.tryAddNewContact(fred));
        // The same new contact again is not held twice; one the server knows (with a UID) never is.
        assertFalse(correlator.tryAddNewContact(contact("", "Fred", "2425550166", 2L)));
        assertFalse(correlator.tryAddNewContact(contact("c-1", "Gina", "2425550167", 3L)));

        // The server's copy, with its UID and the number with a prefix, is the held one.
        assertSame(fred, correlator.findMatchingContact(contact("c-9", "Fred", "+12425550166", null)));
        assertNull(correlator.findMatchingContact(contact("c-9", "Fred", "2425550199", null)));
        assertNull(correlator.findMatchingContact(contact("c-9", "Frederick", "2425550166", null)));

        correlator.removeContact(fred);
        assertNull(correlator.findMatchingContact(contact("c-9", "Fred", "2425550166", null)));
    }

    private static CPContact contact(String uid, String given, String cellPhone, Long rawContactId) {
        return new CPContact(uid, given, "Flint", null, null, null, null, null, cellPhone, null, null,
                null, null, null, null, null, rawContactId, null, null);
    }
}
