/*
 * Drives the contacts tab through Robolectric to mark two contacts as favourites from their
 * details screen, rename one, and unmark it. After each step it checks the names in the favourites
 * strip. toggleFavourite makes the trip from the list to the details screen and back. favourites()
 * reads the strip straight from the list's adapter, and waitForFavourites polls it until it equals
 * the expected list.
 */
package com.cysadex.contacts.frontend;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.contacts.FavouritesAdapter;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Contacts made favourites from their details, shown (and renamed) in the contacts tab's strip, and removed. */
public class FavouriteContactsTest extends ContactsJobTestBase {
    @Test
    public void addAndRemoveFavourites() {
        mainScreen();
        waitForName("Carol Conch", true);
        // The strip starts empty, so each later expected list holds only what this test toggled.
        assertTrue(favourites().isEmpty());

        toggleFavourite("Dan Diver");
        toggleFavourite("Carol Conch");
        waitForFavourites(Arrays.asList("Carol Conch", "Dan Diver"));

        // A favourite (with no chat address) renamed: the strip follows.
        tapRow(row("Dan Diver"));
        screen(ContactDetailsActivity.class);
        click(R.id.contact_details_edit_button);
        screen(ContactEditActivity.class);
        type(R.id.contact_edit_given_name, "Daniel");
        click(R.id.contact_edit_save);
        screen(ContactDetailsActivity.class);
        Device.front().onBackPressed();
        screen(MainActivity.class);
        // The strip shows display names, so a changed given name must reach it as the new full
        // name.
        waitForFavourites(Arrays.asList("Carol Conch", "Daniel Diver"));
        waitForName("Daniel Diver", true);

        toggleFavourite("Daniel Diver");
        waitForFavourites(Collections.singletonList("Carol Conch"));
    }

    /** From the contacts list: the contact's details, its favourite button, and back. */
    private static void toggleFavourite(String name) {
        tapRow(row(name));
        screen(ContactDetailsActivity.class);
        // The condition is never true, so this call can only end at its 500 ms limit, giving the
        // details screen that long before its menu is used.
        Device.waitFor(() -> false, 500);
        menu(R.id.contact_details_favourite);
        Device.front().onBackPressed();
        screen(MainActivity.class);
    }

    private static void waitForFavourites(List<String> names) {
        // The expected names must be given in sorted order, because favourites() sorts the strip's
        // names before the comparison.
        assertTrue("favourites: " + favourites(), Device.waitFor(() -> favourites().equals(names), 10000));
    }

    /** The names in the contacts tab's favourites strip, sorted. */
    private static List<String> favourites() {
        ListAdapter adapter = ((ListView) view(R.id.contactList)).getAdapter();
        // The list view may hand back a wrapper around the adapter it was given, so the real
        // adapter is unwrapped before the cast below.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        FavouritesAdapter strip = ((ContactsListDataArrayAdapter) adapter).getFavouritesAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getItemCount(); i++) {
            names.add(strip.getContactListData(i).getDisplayName());
        }
        // Sorting makes the check independent of the strip's own display order.
        Collections.sort(names);
        return names;
    }
}
