package com.cysadex.contacts;

import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;

/** J28: contacts added on CommPortal elsewhere (another device, the web) come down to the contacts tab. */
public class ContactSyncTest extends ContactsJobTestBase {
    @Test
    public void serverContactsComeDown() {
        mainScreen();
        waitForName("Dan Diver", true);

        CommPortalServer.current().subscriber("2425550100").addContact("Fred", "Flint", "2425550166");
        CommPortalServer.current().subscriber("2425550100").addContact("Gina", "Grey", "2425550167");
        waitForName("Fred Flint", true);
        waitForName("Gina Grey", true);
        waitForName("Dan Diver", true);
    }
}
