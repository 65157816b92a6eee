package com.cysadex.callmanager.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.frontend.ChooseContactNumberActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.CallManagerInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.koin.java.KoinJavaComponent;

/**
 * The fragment that displays call manager and BCM data from the engine.
 */
public abstract class XCMFragment extends LoggedInFragment // NO_UCD (use default)
{
  private static final Logger log = new Logger(XCMFragment.class);

  /*
   * Data fields
   */

  protected CallManagerInterface callManagerInterface;

  protected final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  private boolean fetchRequired;

  protected boolean changeOutstanding;

  protected String mMailboxNumber;

  /*
   * View widgets
   */

  protected CallManagerForwardingNumberView forwardingNumberView;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    // Keep this fragment retained across config change so that it doesn't need reloading.
    setRetainInstance(true);

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    super.onServiceConnected(componentName, binder);
    // The binder is expected to be a LocalBinderInterface.
    callManagerInterface = ((LocalBinderInterface) binder).getCallManagerInterface();
    ContentValues mailboxData = accountInterface.getMailboxData();
    if (mailboxData != null)
    {
      // If mailbox data is unavailable, mMailboxNumber keeps its previous value, which may be
      // null.
      mMailboxNumber = mailboxData.getAsString("number");
    }
    else
    {
      log.w("Unable to get mailbox data");
    }

    // A fetch requested before the service was bound runs now.
    if (fetchRequired)
    {
      fetchCallManager();
    }
  }

  @Override
  public void onResume()
  {
    // The user may have visited an unrelated option and come back to Call Manager.
    // Note that we need to retrieve the data in onResume as the user will expect to see
    // current settings whenever they visit the Call Manager tab.
    // Do not do a fetchCallmanager if a change is outstanding, which would overwrite the
    // displayed data with old data.  If this is the case, the new data will be fetched
    // when the settings change is complete.
    if (!changeOutstanding)
    {
      fetchCallManager();
    }
    super.onResume();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    // With the interface cleared, later fetches are deferred until the next connect.
    callManagerInterface = null;
    super.onServiceDisconnected(name);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retval;

    // A null accountInterface means the fragment is not bound yet. The item is still consumed so
    // that nothing else handles it.
    if (accountInterface != null)
    {
      if (item.getItemId() == R.id.call_manager_refresh)
      {
        log.user("Refresh from menu");

        if (CanComplete.easAction(R.string.error_toast_preamble_update))
        {
          // Settings are refreshed before the call manager fetch.
          accountInterface.refreshSettings(true);
          fetchCallManager();
          AnalyticsAgent.logEvent("Tab refreshed",
                                  "Tab",
                                  getAnalyticsTabName());
        }

        retval = true;
      }
      else
      {
        retval = super.onOptionsItemSelected(item);
      }
    }
    else
    {
      log.d("User action before bound to service");
      retval = true;
    }

    return retval;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    log.d("Creating menu bar");

    // Clearing first avoids duplicate items if the menu already holds entries.
    menu.clear();

    inflater.inflate(R.menu.call_manager_menu, menu);
  }

  protected void launchForwardingNumberDialog()
  {
    if (CanComplete.easAction(R.string.error_toast_preamble_update))
    {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.addToBackStack(null);

      String forwardTo = getCurrentForwardingNumber();
      ContactNumberChooserDialogFragment newFragment =
        ContactNumberChooserDialogFragment.newInstance(forwardTo);

      newFragment.setTargetFragment(XCMFragment.this, 0);
      newFragment.show(ft, "ContactNumberChooserDialogFragment");
    }
  }

  /**
   * An empty number is always redisplayed. Any other number is redisplayed only when it differs
   * from the one last shown.
   */
  protected void displayForwardingNumber(String forwardingNumber)
  {
    // No point (re)setting the text for fields displaying a number unless the number has changed.
    if (Strings.isEmpty(forwardingNumber) ||
        (!forwardingNumber.equals(forwardingNumberView.forwardingNumber)))
    {
      log.i("Forwarding number has changed - redisplay");

      // Display a potential invalid number now in order to feel more responsive,
      // then look up the possible contact name on a background thread,
      // and then display that instead (see below)
      forwardingNumberView.setSummary(phoneNumbers.formatNumberToDisplay(forwardingNumber));

      // The formatted number is shown at once. The contact name lookup may be slow, so it replaces
      // the summary later.
      new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... strings)
        {
          return KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(strings[0]);
        }

        @Override
        protected void onPostExecute(String contactName)
        {
          // If the parent activity has finished then its layout will no longer exist. No point
          // setting the summary if this is the case.
          if (!parent.isFinishing())
          {
            forwardingNumberView.setSummary(contactName);
          }
        }
      }.execute(forwardingNumber);

      // This is recorded immediately, before the lookup finishes, so a repeat call with the same
      // number does nothing.
      forwardingNumberView.forwardingNumber = forwardingNumber;
    }
  }

  protected void findViews(View view)
  {
    forwardingNumberView = (CallManagerForwardingNumberView)view.findViewById(R.id.call_manager_forwarding_number);
    if (forwardingNumberView != null)
    {
      forwardingNumberView.setOnClickListener(v -> launchForwardingNumberDialog());
    }
  }

  /**
   * Retrieve the call manager data.
   */
  protected void fetchCallManager()
  {
    // At startup there is an issue in that onResume is called before we are attached
    // to the service.  Therefore, we don't force a fetch if we haven't attached yet -
    // we just take note that we need to do so (see the call to it in onServiceConnected).
    if (callManagerInterface != null)
    {
      callManagerInterface.fetchCallManager();
      fetchRequired = false;
    }
    else
    {
      fetchRequired = true;
    }
  }

  /**
   * The default is null, which opens the dialog with an empty box and OK disabled.
   */
  protected String getCurrentForwardingNumber()
  {
    return null;
  }

  /**
   * Used as the value of the "Tab refreshed" analytics event.
   */
  protected abstract String getAnalyticsTabName();

  /*
   * Fragment to ask the user what number to forward their calls to.
   */
  public static class ContactNumberChooserDialogFragment extends MaxDialogFragment
  {
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    private static final String FORWARDING_NUMBER = "forwarding_number";

    private static final String TAG = "ContactNumberChooserDialogFragment";

    private EditText mNumberEntryBox;

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    static final int REQUEST_FORWARD_NUMBER = 0;

    public static ContactNumberChooserDialogFragment
    newInstance(String forwardTo)
    {
      ContactNumberChooserDialogFragment f = new ContactNumberChooserDialogFragment();

      Bundle args = new Bundle();
      args.putString(FORWARDING_NUMBER, forwardTo);
      f.setArguments(args);

      return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      View editNumberView =
        ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.call_manager_forward_dialog, null);

      mNumberEntryBox =
        (EditText)editNumberView.findViewById(R.id.call_manager_forward_edit_text);
      ImageButton contactsButton =
        (ImageButton)editNumberView.findViewById(R.id.call_manager_forward_button);

      // Started from the dialog fragment so that the picked number comes back to its own
      // onActivityResult.
      contactsButton.setOnClickListener(view ->
      {
        log.user("Clicked contact button");
        startActivityForResult(
            new Intent(getActivity(), ChooseContactNumberActivity.class),
            REQUEST_FORWARD_NUMBER);
      });

      mNumberEntryBox.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // Enable or disable OK button depending on whether the phone number box contains
          // anything.
          log.d("Text has changed: ", s);
          ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!Strings.isEmpty(s));
        }
      });

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

      alertDialogBuilder.setView(editNumberView)
        .setTitle(R.string.call_manager_forward_dialog_title)
        .setPositiveButton(R.string.global_OK, (dialog, id) ->
        {
          String forwardNumber = mNumberEntryBox.getText().toString();
          log.user("Clicked OK on forwarding dialog with forwarding number ", forwardNumber);
          // OK broadcasts the typed number with UserChangedForward set to true. Cancel sends the
          // same action with false and no number. The OK button is disabled while the box is
          // empty.
          Intent forwardChangeIntent =
                          new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER").
                                  putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerForwardingNumber", forwardNumber).
                                  putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward", true);

          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(forwardChangeIntent);

          AnalyticsAgent.logEvent("Call Manager change forwarding number",
              "Action completed",
              "Completed");

          dialog.dismiss();
        })
        .setNegativeButton(R.string.global_Cancel, (dialog, id) ->
        {
          log.user("Clicked to cancel forward dialog");
          Intent forwardChangeIntent =
                          new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER").
                                  putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward", false);
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(forwardChangeIntent);

          AnalyticsAgent.logEvent("Call Manager change forwarding number",
              "Action completed",
              "Cancelled");

          dialog.dismiss();
        });

      AlertDialog alertDialog = alertDialogBuilder.create();

      // Turn off the ability to close the dialog by touching elsewhere on the screen
      alertDialog.setCanceledOnTouchOutside(false);

      // Dialog buttons exist only once the dialog is shown, so OK is enabled or disabled here
      // rather than in onCreateDialog.
      alertDialog.setOnShowListener(dialog ->
      {
        String forwardNumber = null;
        if (getActivity() == null)
        {
          log.w("no activity to show contact number chooser dialog");
          return;
        }

        // Saved state holds the box text exactly as the user left it. Only the initial argument is
        // reformatted for editing.
        if (savedInstanceState != null)
        {
          log.d("Forwarding number saved");
          forwardNumber = savedInstanceState.getString(FORWARDING_NUMBER);
        }
        else
        {
          log.d("No saved forwarding number");
          Bundle args = getArguments();
          String initialForwardingNumber = args.getString(FORWARDING_NUMBER);
          if (initialForwardingNumber != null)
          {
            forwardNumber = phoneNumbers.formatNumberToEdit(initialForwardingNumber);
          }
        }
        // If there is text, setText fires afterTextChanged, which enables OK.
        if (Strings.isEmpty(forwardNumber))
        {
          log.d("No forwarding number - disabling OK button");
          ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        else
        {
          log.d("Prepopulate forwarding number box with ", forwardNumber);
          mNumberEntryBox.setText(forwardNumber);
        }
      });

      return alertDialog;
    } // onCreateDialog

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (requestCode == REQUEST_FORWARD_NUMBER)
      {
        if (resultCode == Activity.RESULT_OK)
        {
          log.i("User picked a contact");
          // Setting the text also enables OK through the text watcher when the number is
          // non-empty.
          String number = data.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumber");
          mNumberEntryBox.setText(number);
        }
        else
        {
          log.i("User did not choose a contact");
        }
      }
      else
      {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
       // Saving the current box text means a recreated dialog shows what the user typed, not the
       // original number.
       savedInstanceState.putString(FORWARDING_NUMBER, mNumberEntryBox.getText().toString());
       super.onSaveInstanceState(savedInstanceState);
    }
  }
}
