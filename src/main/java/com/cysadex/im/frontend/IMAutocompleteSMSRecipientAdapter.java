/*
 * Feeds phone-contact rows to an SMS recipient autocomplete list. runQueryOnBackgroundThread
 * queries the Contacts provider's phone data rows on a background thread. bindView fills a row's
 * views from that cursor, and getRecipientForPosition turns the chosen row into an IMRecipient.
 * Both read columns through the COL_ constants, so those indices must match the order of
 * PROJECTION. One PhoneNumbers helper, taken from Koin, formats numbers for display and is passed
 * on when a recipient is built.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.Arrays;

import org.koin.java.KoinJavaComponent;

public class IMAutocompleteSMSRecipientAdapter extends IMAutocompleteBaseRecipientAdapter
{
  private static final Logger log = new Logger(IMAutocompleteSMSRecipientAdapter.class);

  /**
   * Positions within PROJECTION: _ID is 0, NUMBER is 1, DISPLAY_NAME is 2, TYPE is 3 and LABEL is
   * 4; reordering either side breaks every cursor read here.
   */
  static final int COL_ID = 0;
  static final int COL_NUMBER = 1;
  static final int COL_NAME = 2;
  static final int COL_TYPE = 3;
  static final int COL_LABEL = 4;

  private static final String[] PROJECTION =
  {
      Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL
  };

  /**
   * Tells whether contacts from some accounts must be hidden, and supplies the contact ids that
   * may still be shown.
   */
  private final ContactsAccountsHelper contactsAccountsHelper;
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  public IMAutocompleteSMSRecipientAdapter(Context context)
  {
    super(context, R.color.text_integrated_chat_sms_number);
    this.contactsAccountsHelper = new ContactsAccountsHelper(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    String name = cursor.getString(COL_NAME);
    String number = cursor.getString(COL_NUMBER);
    String rawType = cursor.getString(COL_LABEL);

    // getTypeLabel uses the LABEL column text only for a custom type; for a standard type it
    // returns the built-in label for that type code.
    CharSequence phoneType = Phone.getTypeLabel(context.getResources(), cursor.getInt(COL_TYPE), rawType);
    // The call_number_format string combines the type label with the display-formatted number,
    // giving the text used for either the main or the secondary line below.
    String formatted = context.getString(R.string.call_number_format, phoneType.toString(), phoneNumbers.formatNumberToDisplay(number));

    // The row view must already carry a Holder as its tag; bindView only reuses it and never
    // creates one.
    Holder holder = (Holder) view.getTag();
    TextView big = holder.mBig;
    TextView small = holder.mSmall;
    TextView initials = holder.mInitials;

    holder.mType.setVisibility(View.VISIBLE);

    // With no display name, the type-and-number text becomes the main line, the small line is
    // cleared and "#" stands in for initials.
    if (Strings.isEmpty(name))
    {
      big.setText(formatted);
      small.setText("");
      initials.setText("#");
    }
    else
    {
      big.setText(name);
      initials.setText(Utils.initialsFromName(name));
      small.setText(formatted);
    }
  }

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence filter)
  {
    Uri baseUri;

    // Ignore numbers starting with '#'.
    String selection = " (data1 NOT LIKE '#%') ";
    String[] selectionArgs = null;

    if (contactsAccountsHelper.needsFiltering())
    {
      log.i("Some accounts are forbidden");
      // The returned text is placed directly inside IN ( ), so it must already be a
      // comma-separated id list such as 12,34.
      String ids = contactsAccountsHelper.getContactIdsToDisplay();

      selection += " AND contact_id IN (" + ids + ")";
    }

    if (filter != null)
    {
      // The filter text is matched against the number, the normalized number and the
      // display name.
      baseUri = Phone.CONTENT_URI;
      selection += " AND ((data1 LIKE ? ) OR (data4 LIKE ? ) OR (display_name LIKE ? ) )";
      // For filter "ann" this gives "%ann%", which matches anywhere in the value; the same string
      // fills all three placeholders.
      String wrapped = "%" + filter.toString() + "%";
      selectionArgs = new String[] { wrapped, wrapped, wrapped };

      log.d("Querying for ", Arrays.toString(PROJECTION),
            " from ", baseUri,
            " with ", selection,
            " and arguments ", Arrays.toString(selectionArgs));
    }
    else
    {
      // With no filter text, the filter URI is used without a filter segment appended, and the
      // selection holds only the '#' and account conditions.
      baseUri = Phone.CONTENT_FILTER_URI;
    }

    long before = SystemClock.elapsedRealtime();

    // Sorting on UPPER(display_name) orders names without regard to case.
    Cursor cursor = ManagedCursor.query(context.getContentResolver(),
                                        baseUri,
                                        PROJECTION,
                                        selection,
                                        selectionArgs,
                                        "UPPER(" + Phone.DISPLAY_NAME + ") ASC");

    // A null cursor is logged as 0 results; the elapsed time is in milliseconds from
    // elapsedRealtime.
    log.i("Returning ", (cursor != null) ? cursor.getCount() : 0, " results found in ", (SystemClock.elapsedRealtime() - before));
    return cursor;
  }

  @Override
  public IMRecipient getRecipientForPosition(int position)
  {
    // For a cursor-backed adapter, getItem returns the cursor moved to this position, so the
    // column reads below refer to that row.
    Cursor cursor = (Cursor)getItem(position);
    IMRecipient recipient = IMRecipient.fromSms(cursor.getString(IMAutocompleteSMSRecipientAdapter.COL_NAME),
                                                cursor.getString(IMAutocompleteSMSRecipientAdapter.COL_NUMBER),
                                                phoneNumbers);
    log.i("User selected: ", recipient);

    // Convert local SMS recipient to national format
    if (recipient.isLocalSmsNumber())
    {
      recipient = recipient.getNationalSmsRecipient();
    }

    return recipient;
  }
}
