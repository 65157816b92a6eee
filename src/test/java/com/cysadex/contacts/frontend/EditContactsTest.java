package com.cysadex.contacts.frontend;

import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A contact's details; add, edit and delete, from its details and its edit screen (up to CommPortal); link and unlink. */
public class EditContactsTest extends ContactsJobTestBase {
    @Test
    public void detailsAddEditDeleteLinkUnlink() {
        ShadowLog.stream = System.out;
        mainScreen();
        waitForName("Dan Diver", true);

        // Details, then an edit: a work number added, which reaches the server.
        tapRow(row("Dan Diver"));
        screen(ContactDetailsActivity.class);
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("2425550177"), 10000));
        click(R.id.contact_details_edit_button);
        screen(ContactEditActivity.class);
        type(R.id.contact_edit_number_2, "242 555 0178");
        click(R.id.contact_edit_save);
        screen(ContactDetailsActivity.class);
        assertTrue(Device.visibleText(), Device.waitFor(() -> Device.visibleText().contains("242 555 0178"), 10000));
        assertTrue(Device.waitFor(() -> serverContact("Dan").toString().contains("2425550178"), 20000));
        Device.front().onBackPressed();

        // A new contact, its number typed key by key: first without a name (refused), then named.
        screen(MainActivity.class);
        click(R.id.activityMainFab);
        screen(ContactEditActivity.class);
        Device.tap(Device.find(view(R.id.contact_edit_number_1), EditText.class));
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("2425550188".toCharArray())) {
            Device.front().getWindow().getDecorView().dispatchKeyEvent(key);
        }
        click(R.id.contact_edit_save);
        assertEquals(Device.app().getString(R.string.contacts_edit_error_name), ShadowToast.getTextOfLatestToast());
        type(R.id.contact_edit_given_name, "Erin");
        type(R.id.contact_edit_family_name, "Eastwood");
        click(R.id.contact_edit_save);
        screen(MainActivity.class);
        waitForName("Erin Eastwood", true);
        assertTrue(Device.waitFor(() -> serverContact("Erin") != null, 20000));

        // Dan linked with Carol Conch's business-group entry: one contact in the list.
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
        waitForName("Dan Diver", true);

        // Unlinked again from his details.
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

        // The clinic deleted from its edit screen: Erin alone is left on the server.
        waitForSynced("Nassau Clinic");
        tapRow(row("Nassau Clinic"));
        screen(ContactDetailsActivity.class);
        click(R.id.contact_details_edit_button);
        screen(ContactEditActivity.class);
        menu(R.id.contact_edit_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        waitForName("Nassau Clinic", false);
        assertTrue(Device.waitFor(() -> serverContacts().length() == 1, 20000));
    }
}
