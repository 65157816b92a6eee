package com.cysadex.contacts.frontend;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMAutocompleteSMSRecipientAdapter;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The contacts tab's "contacts to display": the app account (under the app's name) hidden, then shown again. */
public class ContactsSettingsTest extends ContactsJobTestBase {
    @Test
    public void hideAndShowAccount() {
        mainScreen();
        waitForName("Dan Diver", true);

        tapAccount("2425550100");
        waitForName("Dan Diver", false);
        waitForName("Carol Conch", false);
        assertTrue(shownNames().toString(), shownNames().isEmpty());
        // Suggestions offer none of its numbers, with no text typed yet too.
        try (Cursor suggestions = new IMAutocompleteSMSRecipientAdapter(Device.app()).runQueryOnBackgroundThread(null)) {
            assertEquals(0, suggestions.getCount());
        }
        assertNull(new PhoneNumberAutoCompleteAdapter(Device.app()).runQueryOnBackgroundThread(null));
        // A line with no account on the phone has no hidden contacts either.
        assertTrue(new ContactsAccountsHelper(Device.app()).areMaxContactsDisplayed("2425550199"));
        // "No contacts" shows below the favourites header, clear of it.
        assertTrue(Device.waitFor(() -> view(R.id.no_contacts_text).isShown(), 10000));
        assertTrue(view(R.id.no_contacts_text).getTop() >= ((ListView) view(R.id.contactList)).getChildAt(0).getBottom());
        // A search with no match empties the list; closed, the header shows its empty text again.
        assertTrue(Device.visibleText().contains("No favourites yet"));
        click(R.id.toolbarSearch);
        type(R.id.contactsSearchEditText, "mar");
        click(R.id.contactsSearchBack);
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("No favourites yet"), 10000));

        tapAccount("2425550100");
        waitForName("Dan Diver", true);
        waitForName("Carol Conch", true);

        // A contact kept on the phone in no account stays listed with the app account hidden.
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        raw.putNull(RawContacts.ACCOUNT_TYPE);
        long id = ContentUris.parseId(Device.app().getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, "Lena");
        name.put(StructuredName.FAMILY_NAME, "Local");
        Device.app().getContentResolver().insert(Data.CONTENT_URI, name);
        waitForName("Lena Local", true);
        tapAccount("2425550100");
        waitForName("Dan Diver", false);
        assertTrue(shownNames().toString(), shownNames().contains("Lena Local"));
    }

    /** From the contacts tab's menu: the settings screen, the row of an account tapped, and back. */
    private static void tapAccount(String name) {
        menu(R.id.contact_settings);
        screen(ContactsSettingsActivity.class);
        ViewGroup accounts = view(R.id.accounts_list);
        assertTrue(Device.waitFor(() -> row(accounts, name) != null, 10000));
        assertNotNull(withText(row(accounts, name), Device.front().getString(R.string.app_name)));
        Device.tap(row(accounts, name));
        Device.front().onBackPressed();
        screen(MainActivity.class);
    }

    private static View row(ViewGroup accounts, String name) {
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (withText(accounts.getChildAt(i), name) != null) {
                return accounts.getChildAt(i);
            }
        }
        return null;
    }
}
