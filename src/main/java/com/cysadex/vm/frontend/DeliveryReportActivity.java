/*
 * Shows a delivery report for one message: it fetches the message's recipients, groups their
 * display names by an integer status, and fills six text views, one per status, hiding any status
 * that has no names. setUpUi runs when the service connection finds the details cursor and again
 * each time that cursor is updated. Each visible line is HTML produced by applying a string
 * resource pattern to a status colour, a numbers colour and the comma-joined names. When the only
 * statuses present are 1 and/or 4, the title switches to the receipt title.
 */
package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * This class displays the delivery report screen. This shows the Delivery Status of the
 * message selected - i.e. whether the message was delivered, read, deleted or failed to be
 * delivered.
 */
public class DeliveryReportActivity extends AbstractDetailsActivity
{
  private static final Logger log = new Logger(DeliveryReportActivity.class);

  /**
   * The four colours are resolved once in onCreate; the status colour and mNumbersColour become
   * the first two format arguments in formatStatusText.
   */
  private int mSuccessColour;
  private int mFailureColour;
  private int mNumbersColour;
  private int mNeutralColour;
  private Toolbar toolbar;

  // Field indexes
  private int mColumnStatus;

  @Override
  int getContentViewResId()
  {
    return R.layout.delivery_report;
  }

  @Override
  int getDetailsTypeResId()
  {
    return R.string.delivery_report_activity_title;
  }

  @Override
  protected void onServiceConnectedCursorFound(Cursor cursor)
  {
    setUpUi(cursor);
  }

  @Override
  void onUpdateCursorUpdated()
  {
    setUpUi(mCursor);
  }

  /**
   * Find the index of the columns of interest in the cursor. We are interested in the
   * status of the message.
   */
  private void findRecipientColumns(Cursor c)
  {
    if (c != null)
    {
      // getColumnIndex returns -1 when the column is missing, and that index is then used for
      // every row in setUpUi.
      mColumnStatus = c.getColumnIndex("status");
    }
  }

  /**
   * Given the cursor of the message, puts details of the recipients in the boxes.
   */
  private void setUpUi(Cursor cursor)
  {
    // Maps each status value to the names that have that status, joined with ", ".
    Map<Integer, String> namesByStatus = new HashMap<Integer, String>();

    // Reads the message id from the current row of the details cursor, so that cursor must already
    // be positioned on the message.
    Cursor recipientCursor =
       messageListInterface.getReportRecipients(cursor.getLong(DBUtils.MC_COL_ID));

    try
    {
      findRecipientColumns(recipientCursor);
      ContactNameLookup contactNameLookup = new ContactNameLookup(this);

      // A freshly returned cursor starts before the first row, so moveToNext visits every
      // recipient.
      while (recipientCursor.moveToNext())
      {
        log.v("Examining next cursor row ");

        String name = contactNameLookup.getContactForMsg(recipientCursor);
        int status = recipientCursor.getInt(mColumnStatus);

        // Example: two recipients with status 2, "first" then "second", leave the single entry 2
        // -> "first, second".
        if (namesByStatus.containsKey(status))
        {
          String oldNames = namesByStatus.get(status);
          String newNames = oldNames + ", " + name;
          namesByStatus.put(status, newNames);
        }
        else
        {
          namesByStatus.put(status, name);
        }
        log.v("In cursor, name: ", name, ", status: ", status);
      }
    }
    finally
    {
      // The recipient cursor is closed even if the name lookup or a column read throws.
      CloseableUtils.safeClose(recipientCursor);
    }

    // Now the Map has been populated, we know who all of the message recipients are and which
    // status they have. Now put these names into their corresponding text views.
    TextView deliverySuccessText = (TextView) findViewById(R.id.delivery_report_success);
    String deliverySuccessIntro = getString(R.string.delivery_report_success);
    String deliverySuccessNames = namesByStatus.get(2);
    log.d("formatting text, names: ", deliverySuccessNames, ", status key: ", 2);
    formatStatusText(deliverySuccessIntro,
                     deliverySuccessNames,
                     mSuccessColour,
                     deliverySuccessText);
    boolean deliverySuccess = (deliverySuccessNames != null);

    TextView deliveryFailureText = (TextView) findViewById(R.id.delivery_report_failure);
    String deliveryFailureIntro = getString(R.string.delivery_report_failure);
    String deliveryFailureNames = namesByStatus.get(3);
    log.d("formatting text, names: ", deliveryFailureNames, ", status key: ", 3);
    formatStatusText(deliveryFailureIntro,
                     deliveryFailureNames,
                     mFailureColour,
                     deliveryFailureText);
    // The flags accumulate down the page: each later flag includes the earlier ones, so by the
    // unknown section deliveryUnknown is true whenever any of statuses 2, 3, 0, 5 or 6 has names,
    // while deletedSuccess is true when status 4 or 1 has names.
    boolean deliveryFailure = ((deliveryFailureNames != null) || deliverySuccess);

    TextView readSuccessText = (TextView) findViewById(R.id.delivery_report_read);
    String readSuccessIntro = getString(R.string.delivery_report_read);
    String readSuccessNames = namesByStatus.get(4);
    log.d("formatting text, names: ", readSuccessNames, ", status key: ", 4);
    formatStatusText(readSuccessIntro,
                     readSuccessNames,
                     mSuccessColour,
                     readSuccessText);
    boolean readSuccess = (readSuccessNames != null);

    TextView deletedSuccessText = (TextView) findViewById(R.id.delivery_report_deleted);
    String deletedSuccessIntro = getString(R.string.delivery_report_deleted);
    String deletedSuccessNames = namesByStatus.get(1);
    log.d("formatting text, names: ", deletedSuccessNames, ", status key: ", 1);
    formatStatusText(deletedSuccessIntro,
                     deletedSuccessNames,
                     mFailureColour,
                     deletedSuccessText);
    // Deleted recipients use the failure colour, just like failed deliveries.
    boolean deletedSuccess = (readSuccess || deletedSuccessNames != null);

    TextView deliveryDelayedText = (TextView) findViewById(R.id.delivery_report_delayed);
    String deliveryDelayedIntro = getString(R.string.delivery_report_delayed);
    String deliveryDelayedNames = namesByStatus.get(0);
    log.d("formatting text, names: ", deliveryDelayedNames, ", status key: ", 0);
    formatStatusText(deliveryDelayedIntro,
                     deliveryDelayedNames,
                     mNeutralColour,
                     deliveryDelayedText);
    boolean deliveryDelayed = (deliveryFailure || deliveryDelayedNames != null);

    TextView deliveryRelayedText = (TextView) findViewById(R.id.delivery_report_relayed);
    String deliveryRelayedIntro = getString(R.string.delivery_report_relayed);
    String deliveryRelayedNames = namesByStatus.get(5);
    log.d("formatting text, names: ", deliveryRelayedNames, ", status key: ", 5);
    formatStatusText(deliveryRelayedIntro,
                     deliveryRelayedNames,
                     mNeutralColour,
                     deliveryRelayedText);
    boolean deliveryRelayed = (deliveryDelayed || deliveryRelayedNames != null);

    TextView deliveryUnknownText = (TextView) findViewById(R.id.delivery_report_unknown);
    String deliveryUnknownIntro = getString(R.string.delivery_report_unknown);
    String deliveryUnknownNames = namesByStatus.get(6);
    log.d("formatting text, names: ", deliveryUnknownNames, ", status key: ", 6);
    formatStatusText(deliveryUnknownIntro,
                     deliveryUnknownNames,
                     mNeutralColour,
                     deliveryUnknownText);
    boolean deliveryUnknown = (deliveryRelayed || deliveryUnknownNames != null);

    // Set the title - if the message is being read, or there has only ever been a message
    // receipt, say so.
    boolean messageReceipt = (deletedSuccess && !deliveryUnknown);
    // Example: if only status 4 has names, deletedSuccess is true and deliveryUnknown is false, so
    // the receipt title is used; adding a single status-2 recipient brings back the default title,
    // and statuses outside 0 to 6 never affect it.
    if (messageReceipt)
    {
      log.d("Message receipts only - change title");
      toolbar.setTitle(R.string.delivery_report_activity_title_receipt);

      TextView type = (TextView) findViewById(R.id.details_type);
      // The layout may not contain a details_type view, so the text is set only when the view is
      // found.
      if (type != null)
      {
        type.setText(R.string.delivery_report_activity_title_receipt);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Specific initialisation for a DeliveryReportActivity instance
    mSuccessColour = ContextCompat.getColor(this, R.color.report_text_success);
    mFailureColour = ContextCompat.getColor(this, R.color.report_text_failure);
    mNumbersColour = ContextCompat.getColor(this, R.color.report_text_numbers);
    mNeutralColour = ContextCompat.getColor(this, R.color.report_text_neutral);

    toolbar = (Toolbar) findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);
    // The action bar exists only after setSupportActionBar, so this call has to come after it.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Set the default title
    toolbar.setTitle(R.string.delivery_report_activity_title);
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    // respond to the action bar's Up/Home button
    finish();
    // Up simply finishes this activity and returns to whichever screen opened it.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The delivery report activity doesn't have any menu options
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The delivery report activity doesn't have any menu options
    return true;
  }

  /**
   * Formats the text for a given field. colourPrefix is the colour used for the status text.
   */
  private void formatStatusText(
    String Intro, String Names, int colourPrefix, TextView textView)
  {
    String output;

    if (Names == null)
    {
      // GONE also removes the view's space, so statuses with no recipients leave no gap.
      textView.setVisibility(View.GONE);
    }
    else
    {
      // MessageFormat fills {0} with the status colour, {1} with the numbers colour and {2} with
      // the names; each colour is its decimal int inside single quotes, for example "'-65536'",
      // and since arguments are not parsed as patterns the quotes appear in the output as written.
      output = MessageFormat.format(
        Intro, "\'" + colourPrefix + "\'", "\'" + mNumbersColour + "\'", Names);
      log.v("Giving text to item ", output);

      textView.setText(HtmlCompat.fromHtml(output));
      textView.setVisibility(View.VISIBLE);
    }
  }
}
