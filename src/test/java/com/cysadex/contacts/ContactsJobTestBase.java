package com.cysadex.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.JobTestBase;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts jobs' way in (Alice's main screen, on its Contacts tab) and their reading of it. */
public abstract class ContactsJobTestBase extends JobTestBase {
    /** Alice logs in; past the tutorial and the password-expiry reminder to the main screen. */
    protected static MainActivity mainScreen() {
        Activity first = login("2425550100", "alice2024");
        if (first instanceof TutorialActivity) {
            click(R.id.tutorialCloseButton);
        }
        MainActivity main = screen(MainActivity.class);
        // Alice's password is 85 days old: the reminder comes up once; "Later".
        Device.waitFor(() -> dialog() != null, 5000);
        if (dialog() != null) {
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        Device.tap(withText(view(R.id.bottomNavigation), "Contacts"));
        return main;
    }

    /** The first view showing a text within a view, or null. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog showing, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog showing. */
    protected static void answer(int which) {
        Dialog dialog = dialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        Device.tap(button);
    }

    /** The names the contacts list shows, in order. */
    protected static List<String> shownNames() {
        ListAdapter adapter = ((ListView) view(R.id.contactList)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ContactsListData item = (ContactsListData) adapter.getItem(i);
            if (item.getType() != ContactsListData.Type.FAVOURITES) {
                names.add(item.getDisplayName());
            }
        }
        return names;
    }

    /** Waits until the contacts list shows (or no longer shows) a name. */
    protected static void waitForName(String name, boolean shown) {
        assertTrue((shown ? "never shown: " : "still shown: ") + name + " in " + shownNames(),
                Device.waitFor(() -> shownNames().contains(name) == shown, 30000));
    }

    /** Waits until the list's row for a name is the contact the server knows (its raw contact has the server's id). */
    protected static void waitForSynced(String name) {
        assertTrue("never synced: " + name, Device.waitFor(() -> {
            ListAdapter adapter = ((ListView) view(R.id.contactList)).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                ContactsListData item = (ContactsListData) adapter.getItem(i);
                if (name.equals(item.getDisplayName())) {
                    try (Cursor raw = Device.app().getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[] {RawContacts.SOURCE_ID}, RawContacts.CONTACT_ID + "=? AND "
                                    + RawContacts.DELETED + "=0", new String[] {String.valueOf(item.getId())}, null)) {
                        return raw.moveToFirst() && raw.getString(0) != null;
                    }
                }
            }
            return false;
        }, 30000));
    }

    /**
     * Taps a row of a list: a list answers the tap once the pressed state has shown, so the
     * (paused) clock moves on by that long.
     */
    protected static void tapRow(View row) {
        Device.tap(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 100));
        Device.settle();
    }

    /** Picks an item of the front screen's toolbar menu, as from its overflow. */
    protected static void menu(int id) {
        Toolbar toolbar = Device.find(Device.front().getWindow().getDecorView(), Toolbar.class);
        assertTrue("menu item not shown: " + Device.app().getResources().getResourceName(id), Device.waitFor(() -> {
            MenuItem item = toolbar.getMenu().findItem(id);
            return item != null && item.isVisible() && item.isEnabled();
        }, 5000));
        toolbar.getMenu().performIdentifierAction(id, 0);
        Device.settle();
    }

    /** Alice's contacts as the CommPortal stand-in keeps them. */
    protected static JSONArray serverContacts() {
        try {
            return new JSONArray(CommPortalServer.current().subscriber("2425550100").contactsJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Alice's contact on the server whose given name is this, or null. */
    protected static JSONObject serverContact(String givenName) {
        JSONArray contacts = serverContacts();
        for (int i = 0; i < contacts.length(); i++) {
            if (givenName.equals(contacts.optJSONObject(i).optString("GivenName"))) {
                return contacts.optJSONObject(i);
            }
        }
        return null;
    }

    /** The row of the contacts list showing a name, scrolled into sight. */
    protected static View row(String name) {
        ListView list = view(R.id.contactList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactsListData) list.getAdapter().getItem(i)).getDisplayName())) {
                list.setSelection(i);
                Device.settle();
                for (int c = 0; c < list.getChildCount(); c++) {
                    View row = list.getChildAt(c);
                    TextView text = row.findViewById(R.id.contact_name_text);
                    if (text != null && name.contentEquals(text.getText())) {
                        return row;
                    }
                }
            }
        }
        throw new AssertionError("no row for " + name + " in " + shownNames());
    }
}
