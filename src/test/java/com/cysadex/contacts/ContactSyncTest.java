package com.cysadex.contacts;

import com.cysadex.contacts.frontend.ContactDetailsActivity;
import com.cysadex.contacts.frontend.ContactEditActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Contacts added on CommPortal elsewhere (another device, the web) come down to the contacts
 * tab; one changed on the phone goes back up with its fields where they were.
 */
public class ContactSyncTest extends ContactsJobTestBase {
    @Test
    public void contactsSyncBothWays() {
        mainScreen();
        waitForName("Dan Diver", true);

        CommPortalServer.current().subscriber("2425550100").addContact("Fred", "Flint", "2425550166");
        CommPortalServer.current().subscriber("2425550100").addContact("Gina", "Grey", "2425550167",
                "Email2", "gina@grey.example");
        waitForName("Fred Flint", true);
        waitForName("Gina Grey", true);
        waitForName("Dan Diver", true);

        // Gina gets a work number on the phone; her email stays her second one on the server.
        waitForSynced("Gina Grey");
        tapRow(row("Gina Grey"));
        screen(ContactDetailsActivity.class);
        click(R.id.contact_details_edit_button);
        screen(ContactEditActivity.class);
        type(R.id.contact_edit_number_2, "2425550168");
        click(R.id.contact_edit_save);
        screen(ContactDetailsActivity.class);
        assertTrue(Device.waitFor(() -> serverContact("Gina").toString().contains("2425550168"), 20000));
        JSONObject gina = serverContact("Gina");
        assertEquals("gina@grey.example", gina.optString("Email2"));
        assertEquals("", gina.optString("Email1"));
    }
}
