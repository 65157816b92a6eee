package com.cysadex.contacts.frontend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.ContactsProvider;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides an adapter for the phone number autocomplete field from the contacts list:
 * - It queries Android contacts and large BG contacts, merges them, and displays them in a
 *   ListView
 * - It is also responsible for deciding what to insert in the edit box text when an option is
 *   clicked
 *
 */
public class PhoneNumberAutoCompleteAdapter extends CursorAdapter
{
    private static final Logger log = new Logger(PhoneNumberAutoCompleteAdapter.class);

    private final ContentResolver contentResolver;
    private final ContactsAccountsHelper contactsAccountsHelper;

    private static final String[] ANDROID_CONTACTS_PROJECTION = {
            Phone._ID,
            Phone.NUMBER,
            Phone.DISPLAY_NAME,
            Phone.TYPE
    };

    /**
     * Columns must stay in the same order as ANDROID_CONTACTS_PROJECTION. COL_NUMBER and COL_NAME
     * then index both cursors identically, including inside the MergeCursor. The type column is a
     * constant string literal aliased as "type", so every row of this cursor reports
     * TYPE_LARGE_BG_CONTACT.
     */
    private static final String[] LARGE_BG_CONTACTS_PROJECTION = {
            "_id",
            "directory_number",
            "name",
            "'" + PhoneNumberAutoCompleteAdapter.TYPE_LARGE_BG_CONTACT + "'" + " AS type"
    };

    /**
     * These are column positions shared by both projections. Reordering either projection breaks
     * bindView, getNameAtPosition, getNumberAtPosition and convertToString.
     */
    private static final int COL_NUMBER = 1;
    private static final int COL_NAME = 2;
    private static final String TYPE_LARGE_BG_CONTACT = "LARGE_BG_CONTACT";

    public PhoneNumberAutoCompleteAdapter(Context context)
    {
        // The adapter starts with no cursor; filtering supplies one. Flags 0 means the adapter
        // registers no content observer of its own on the cursor.
        super(context, null,  0);
        contentResolver = context.getContentResolver();
        contactsAccountsHelper = new ContactsAccountsHelper(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(R.layout.two_line_dropdown_list_item,
                                                                                  parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        //--------------------------------------------------------------------------------------
        // Setting initials
        TextView contactInitials = (TextView) view.findViewById(R.id.dropdown_list_contact_initials);
        contactInitials.setText(Utils.initialsFromName(cursor.getString(COL_NAME)));

        //--------------------------------------------------------------------------------------
        // Setting main text and subtext
        // Main text is name, subtext is phone number
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        text1.setText(cursor.getString(COL_NAME));
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        text2.setText(cursor.getString(COL_NUMBER));
    }

    /**
     * Queries both native contacts and large BG contacts and merges them
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        Cursor contactsCursor;
        Cursor largeBGContactsCursor;
        Cursor returnCursor = null;

        // Both sources are queried on every filter pass, even when one of them returns nothing.
        contactsCursor = queryAndroidContacts(constraint);
        largeBGContactsCursor = queryLargeBGContacts(constraint);
        // Only return non-empty cursors; if neither has results, return null.
        if (contactsCursor != null &&
            contactsCursor.getCount() > 0 &&
            largeBGContactsCursor != null &&
            largeBGContactsCursor.getCount() > 0)
        {
             // Android contacts come first, then large BG contacts. Each part is sorted by name
             // only within its own query, so the combined list is not sorted across the two. When
             // both are empty or null, the method returns null.
             returnCursor = new MergeCursor(new Cursor[] { contactsCursor,
                                                           largeBGContactsCursor });
        }
        else if (contactsCursor != null && contactsCursor.getCount() > 0)
        {
            returnCursor = contactsCursor;
        }
        else if (largeBGContactsCursor != null && largeBGContactsCursor.getCount() > 0)
        {
            returnCursor = largeBGContactsCursor;
        }
        return returnCursor;
    }

    /**
     * Queries the large BG contacts provider.
     * @param constraint The current value of the autocomplete edit text box.
     *                   This parameter can be null, which corresponds to time of initial
     *                   opening of the PopupWindow.
     * @return Cursor pointing to the result of the query.
     */
    private Cursor queryLargeBGContacts(CharSequence constraint)
    {
        //----------------------------------------------------------------------------------
        // Query parameters
        Uri QUERY_URI = ContactsProvider.BG_CONTACTS_URI;

        //--------------------------------------------------------------------------------------
        // Selection
        String selection = null;
        String[] selection_arguments = null;

        if (constraint != null)
        {
            //----------------------------------------------------------------------------------
            // Split the query into words.
            //
            ArrayList<String> capturedGroups = new ArrayList<String>();
            // The split is on single whitespace characters, so runs of spaces or a leading space
            // yield empty words. An empty word becomes "%%" and matches every row. An empty
            // constraint gives one empty word and so matches everything.
            String[] words = constraint.toString().split("\\s");
            selection = "";

            // Build the parts of the filter
            for (String word : words)
            {
                // The first clause gets no leading AND. All clauses are ANDed, so every word must
                // match somewhere. For example, "jo 555" requires name or number to contain "jo"
                // and also to contain "555".
                if (!selection.isEmpty())
                {
                    // Now there's a filter before, so add an AND
                    selection += " AND ";
                }

                // Each word must match either the name or the directory number
                selection += "((name LIKE ? ) OR (directory_number LIKE ? ))";
                // Two arguments per word, one for each ? in the clause, in the same order. "jo
                // 555" therefore gives four arguments: "%jo%", "%jo%", "%555%", "%555%".
                capturedGroups.add("%" + word + "%");
                capturedGroups.add("%" + word + "%");
            }

            selection_arguments = new String[capturedGroups.size()];
            capturedGroups.toArray(selection_arguments);
        }
        log.d("Querying large BG contacts for ",
              Arrays.toString(LARGE_BG_CONTACTS_PROJECTION),
              " from ",
              QUERY_URI,
              " with ",
              selection,
              " and arguments ",
              Arrays.toString(selection_arguments));
        //----------------------------------------------------------------------------------
        // Order
        String sort_by = "name ASC";
        //----------------------------------------------------------------------------------
        // Querying
        long startTime = SystemClock.elapsedRealtime();
        // With a null constraint, selection and arguments are both null, so all large BG contacts
        // are returned.
        Cursor returnCursor = ManagedCursor.query(contentResolver,
                                                  QUERY_URI,
                                                  LARGE_BG_CONTACTS_PROJECTION,
                                                  selection,
                                                  selection_arguments,
                                                  sort_by);
        // A null cursor is logged as 0 results.
        log.i("Returning ",
               returnCursor != null ? returnCursor.getCount() : 0,
               " large BG lines found in ",
               SystemClock.elapsedRealtime() - startTime);

        return returnCursor;
    }

    /**
     * Queries the Android Contacts provider
     * @param constraint The current value of the autocomplete edit text box.
     *                   This parameter can be null, which corresponds to time of initial
     *                   opening of the PopupWindow.
     * @return Cursor pointing to the result of the query.
     */
    private Cursor queryAndroidContacts(CharSequence constraint)
    {
        //----------------------------------------------------------------------------------
        // Query parameters
        Uri QUERY_URI;

        // Only match phone numbers which don't start with '#'.
        String selection = " (data1 NOT LIKE '#%') ";
        String[] selection_arguments = null;

        // The contact-id list is concatenated into the SQL text rather than bound as an
        // argument.
        if (contactsAccountsHelper.needsFiltering())
        {
            // If there are forbidden accounts then add a filter to
            // match only contact ids that the activity is allowed to show.
            log.i("Some accounts are forbidden");
            String contactIdFilter = " IN (" +
                                     contactsAccountsHelper.getContactIdsToDisplay() +
                                     ")";
            selection += " AND " + Phone.CONTACT_ID + contactIdFilter;
        }

        // Unlike the large BG query, the whole constraint is used as one pattern and is not split
        // into words. "jo 555" only matches where that exact text appears.
        if (constraint != null)
        {
            // Search the phone data using the selection
            QUERY_URI = Phone.CONTENT_URI;

            // Also matches against numbers on the data4 column
            String filterStart = selection + " AND (" +
                                 "(" + Phone.NUMBER + " LIKE ? ) OR (" +
                                       Phone.NORMALIZED_NUMBER + " LIKE ? ) OR (" +
                                       Phone.DISPLAY_NAME + " LIKE ? ) )";

            selection = filterStart;

            // One argument per ? in filterStart, in the order NUMBER, NORMALIZED_NUMBER,
            // DISPLAY_NAME, all with the same %constraint% pattern.
            selection_arguments = new String[3];
            selection_arguments[0] = "%" + constraint.toString() + "%";
            selection_arguments[1] = selection_arguments[0];
            selection_arguments[2] = selection_arguments[1];
            log.d("Querying Android contacts for ",
                  Arrays.toString(ANDROID_CONTACTS_PROJECTION),
                  " from ",
                  QUERY_URI,
                  " with ",
                  selection,
                  " and arguments ",
                  Arrays.toString(selection_arguments));
        }
        else
        {
            //
            // Return all, with a filter
            //
            QUERY_URI = Phone.CONTENT_FILTER_URI;
        }

        // Order by uppercase display names
        String sort_by = "UPPER(" + Phone.DISPLAY_NAME + ") ASC";

        // Elapsed realtime is used only to log how long the query took.
        long startTime = SystemClock.elapsedRealtime();
        Cursor returnCursor = ManagedCursor.query(contentResolver,
                                                  QUERY_URI,
                                                  ANDROID_CONTACTS_PROJECTION,
                                                  selection,
                                                  selection_arguments,
                                                  sort_by);
        log.i("Returning ",
              returnCursor != null ? returnCursor.getCount() : 0,
              " contacts found in ",
              SystemClock.elapsedRealtime() - startTime);

        return returnCursor;
    }

    /**
     * getItem returns the adapter's cursor moved to pos, or null when the adapter has no valid
     * cursor.
     */
    public String getNameAtPosition(int pos)
    {
        Cursor selected = (Cursor) getItem(pos);
        if (selected != null)
        {
            return selected.getString(COL_NAME);
        }
        else
        {
            return null;
        }
    }

    public String getNumberAtPosition(int pos)
    {
        Cursor selected = (Cursor) getItem(pos);
        if (selected != null)
        {
            return selected.getString(COL_NUMBER);
        }
        else
        {
            return null;
        }
    }


    // Called by the auto-complete field to determine what text to insert into the box when an
    // item is clicked.  We currently insert just the number.
    @Override
    public CharSequence convertToString(Cursor cursor)
    {
        // Only the number is inserted into the edit box, not the name.
        return cursor.getString(COL_NUMBER);
    }
}
