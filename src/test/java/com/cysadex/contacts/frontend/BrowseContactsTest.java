package com.cysadex.contacts.frontend;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/** J24: Alice's contacts tab lists her CommPortal contacts and her business group, and searches them. */
public class BrowseContactsTest extends ContactsJobTestBase {
    @Test
    public void browseAndSearch() {
        ShadowLog.stream = System.out;
        mainScreen();
        // CommPortal contacts (one known only by its organization) and the business group's lines.
        waitForName("Nassau Clinic", true);
        assertTrue(shownNames().containsAll(Arrays.asList("Bob Baker", "Carol Conch", "Dan Diver")));

        click(R.id.toolbarSearch);
        type(R.id.contactsSearchEditText, "nas");
        assertTrue(shownNames().toString(),
                Device.waitFor(() -> shownNames().equals(Collections.singletonList("Nassau Clinic")), 10000));
        type(R.id.contactsSearchEditText, "xq");
        assertTrue(shownNames().toString(), Device.waitFor(() -> shownNames().isEmpty(), 10000));
        assertTrue(Device.visibleText().contains("No contacts"));
    }
}
