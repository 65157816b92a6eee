package com.cysadex.contacts.frontend;

import android.content.DialogInterface;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J25: unlink a linked contact; delete a contact from its details and from its edit screen (up to CommPortal). */
public class DeleteContactsTest extends ContactsJobTestBase {
    @Test
    public void unlinkAndDelete() {
        mainScreen();
        waitForSynced("Dan Diver");

        // Dan linked with Carol Conch's business-group entry, then unlinked again from his details.
        tapRow(row("Dan Diver"));
        screen(ContactDetailsActivity.class);
        menu(R.id.contact_details_link_contact);
        screen(LinkContactActivity.class);
        waitForName("Carol Conch", true);
        tapRow(row("Carol Conch"));
        screen(ContactDetailsActivity.class);
        Device.front().onBackPressed();
        screen(MainActivity.class);
        waitForName("Carol Conch", false);
        tapRow(row("Dan Diver"));
        screen(ContactDetailsActivity.class);
        menu(R.id.contact_details_unlink_contact);
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        waitForName("Carol Conch", true);

        // Dan deleted from his details: gone from the list and from the server.
        tapRow(row("Dan Diver"));
        screen(ContactDetailsActivity.class);
        menu(R.id.contact_details_delete_contact);
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        waitForName("Dan Diver", false);
        assertTrue(Device.waitFor(() -> serverContact("Dan") == null, 20000));

        // The clinic deleted from its edit screen.
        waitForSynced("Nassau Clinic");
        tapRow(row("Nassau Clinic"));
        screen(ContactDetailsActivity.class);
        click(R.id.contact_details_edit_button);
        screen(ContactEditActivity.class);
        menu(R.id.contact_edit_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        waitForName("Nassau Clinic", false);
        assertTrue(Device.waitFor(() -> serverContacts().length() == 0, 20000));
    }
}
