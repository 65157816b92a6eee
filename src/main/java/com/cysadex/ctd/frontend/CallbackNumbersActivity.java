package com.cysadex.ctd.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.frontend.LoggedInListActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.ctd.MyPhones;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * Directly launched activity giving a list of the user's phones to select from (if they want
 * to change one).
 */
public class CallbackNumbersActivity extends LoggedInListActivity {

    private static final Logger log = new Logger(CallbackNumbersActivity.class);

    private CallbackNumbersAdapter mAdapter;
    private ArrayList<MyPhone> mMyPhonesArray;

    private boolean mIsAddPhone;

    private AlertDialog mMyPhoneEditDialog;

    // Widgets for the phone numbers contained in the add/edit dialog
    private EditText mNameEntryBox;
    private EditText mNumberEntryBox;

    @BindView(R.id.my_phones_toolbar)
    Toolbar myPhonesToolbar;

    protected MyPhonesConfig mMyPhonesConfig;

    /**
     * Marks an add rather than an edit. Real positions start at 0, and position 0 is always the
     * account phone, so -1 cannot clash with a list index.
     */
    private static final int ADD_POSITION = -1;

    private String directoryNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_phones_activity);
        ButterKnife.bind(this);

        setupToolbar();

        // This is non-null only when the activity is recreated after a configuration change. It
        // carries the object returned by onRetainCustomNonConfigurationInstance.
        Object config = getLastCustomNonConfigurationInstance();
        if (config == null) {
            // Configuration not retained - new activity
            log.d("My phones activity is starting up");
            // Fresh state has position 0, no prefilled text and no menu showing.
            mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);

            // Check whether we have been triggered to show the Add dialog - this is ignored if
            // our activity has been recreated.
            mIsAddPhone = getIntent().getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AddMyPhone", false);
        } else {
            log.d("My phones activity is restarting after orientation change");
            mMyPhonesConfig = (MyPhonesConfig) config;
        }
        ((TextView) findViewById(R.id.my_phones_intro)).setText(
                getString(R.string.my_phones_activity_intro, getString(R.string.BRAND_NAME)));
        registerForContextMenu(getListView());
    }

    private void setupToolbar() {
        setSupportActionBar(myPhonesToolbar);
        myPhonesToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myPhonesToolbar.setTitle(R.string.callback_numbers_activity_title);
        myPhonesToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Extract the original my phone values from the database.
     */
    private String getValuesFromDB() {
        log.d("getValuesFromDB");
        String sourceNumbersString = "";
        ContentValues accountDetails = accountInterface.getMailboxData();
        if (accountDetails != null) {
            sourceNumbersString = accountDetails.getAsString("ctd_source_numbers");
            log.i("got source numbers: ", sourceNumbersString);
        }
        return sourceNumbersString;
    }

    //
    // Methods overriding LoggedInListActivity
    //

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Get the directory number from the SipStore, if it exists.
        super.onServiceConnected(className, service);
        // The SipStore username takes priority. The mailbox "number" is used only when the
        // SipStore has none.
        SipStore sipStore = KoinJavaComponent.get(SipStore.class);
        String directoryNumberFromSipStore = sipStore.getCPUsername();

        if (directoryNumberFromSipStore != null) {
            log.i("Use number stored in the SipStore");
            directoryNumber = directoryNumberFromSipStore;
        } else if (accountInterface != null) {
            ContentValues mailboxData = accountInterface.getMailboxData();

            if (mailboxData != null) {
                log.i("Use number from the mailbox table");
                directoryNumber = mailboxData.getAsString("number");
            }
        }

        // Create the array adapter using the activity
        mMyPhonesArray = MyPhones.getPhonesArray(this, getValuesFromDB(), directoryNumber);
        // The list is built here rather than in onCreate because it needs the account data and
        // directoryNumber, which are available only once the service connects.
        mAdapter = new CallbackNumbersAdapter(this, R.layout.my_phones_row, mMyPhonesArray);
        setListAdapter(mAdapter);

        // The retained config says the per-phone menu was open when the activity was torn down.
        // Its saved position and name are reused to show it again.
        if (mMyPhonesConfig.mShowingDialog) {
            log.d("Re-display long-press menu");
            // For some reason the context menu was open at the time of rotating.  Bring it up
            // again.
            mAdapter.showContextMenu(mMyPhonesConfig);
        } else if (mIsAddPhone) {
            log.d("Activity started with the purpose of adding a phone");
            // Null name and number make onPrepareDialog clear both boxes. Position -1 leaves the
            // number box editable.
            mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
            // Add dialog
            showDialog(12);
        }
    }

    /**
     * When activity is destroyed for a configuration change,
     * hold on to references to all the lists that we have.
     * This will be passed on to the new activity when loading after rotation
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        log.d("Configuration retained: dialog position: ", mMyPhonesConfig.mDialogNumberPosition);

        String name = "";
        String number = "";
        // For an edit position, the saved name and number are the stored values of that list item,
        // not the text in the dialog boxes. For an add, both are empty strings.
        if (mMyPhonesConfig.mDialogNumberPosition != ADD_POSITION) {
            if (mAdapter != null) {
                log.d("retrieving and storing edited name number of myphone");

                name = mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition).getName();
                number = mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition).getNumber();
            } else {
                log.d("No adapter available");
            }
        } else {
            log.d("storing name and number of myphone as empty");
        }

        // A new config object is handed to the next instance. If there is no adapter, name and
        // number stay empty.
        return new MyPhonesConfig(mMyPhonesConfig.mDialogNumberPosition, name, number, mMyPhonesConfig.mShowingDialog);
    }

    //
    // Menu creation
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.d("Creating menu bar");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_phones_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem addItem = menu.findItem(R.id.my_phones_add);

        // At most 5 phones are offered. Before the service connects the list is null and Add stays
        // visible.
        if ((mMyPhonesArray != null) && (mMyPhonesArray.size() >= 5)) {
            log.d("Max my phones configured, hiding add menu option");
            addItem.setVisible(false);
        } else {
            log.d("Showing add menu option");
            addItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Note that the menu option prepared in onPrepareOptionsMenu, so we *cannot* be adding a
        // phone when the maximum number are already configured here.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.my_phones_add) {
                log.user("Selected add from menu");
                // Resetting to the add position and null text makes the shared dialog open blank
                // and in add mode.
                mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
                // Add dialog
                showDialog(12);
                handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //
    // Dialog handling
    //

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        log.d("onPrepareDialog");
        super.onPrepareDialog(dialogId, dialog);

        EditText nameEntryBox = (EditText) dialog.findViewById(R.id.my_phones_name_entry_box);
        EditText numberEntryBox = (EditText) dialog.findViewById(R.id.my_phones_number_entry_box);

        mMyPhoneEditDialog = (AlertDialog) dialog;
        mNameEntryBox = nameEntryBox;
        mNumberEntryBox = numberEntryBox;

        // setText also fires the text watcher added in buildMyPhonesDialog. The OK button's state
        // therefore follows the prefilled values, and it is disabled for a blank add.
        nameEntryBox.setText(mMyPhonesConfig.mDialogName);
        numberEntryBox.setText(mMyPhonesConfig.mDialogNumber);

        // Only allow editing numbers for phones that aren't the account phone
        if (mMyPhonesConfig.mDialogNumberPosition == 0) {
            log.d("disable number edit for account phone");
            numberEntryBox.setEnabled(false);
            numberEntryBox.setFocusable(false);
            numberEntryBox.setFocusableInTouchMode(false);
        } else {
            log.d("enable number edit");
            numberEntryBox.setEnabled(true);
            numberEntryBox.setFocusable(true);
            numberEntryBox.setFocusableInTouchMode(true);
        }

        nameEntryBox.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        log.d("onCreateDialog");
        switch (id) {
        // These ids must match the showDialog(12) and showDialog(13) calls here and in
        // CallbackNumbersAdapter.
        case 12: // Add dialog
            return buildMyPhonesDialog(true);
        case 13: // Edit dialog
            return buildMyPhonesDialog(false);
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Create the add/edit My Phone dialog
     */
    private Dialog buildMyPhonesDialog(boolean isAdd) {
        log.d("buildMyPhonesDialog");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.my_phones_number_dialog, null);

        String eventName;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isAdd) {
            log.d("set add title");
            builder.setTitle(getString(R.string.my_phones_dialog_add_title));
            eventName = "MyPhones add";
        } else {
            log.d("set edit title");
            builder.setTitle(getString(R.string.my_phones_dialog_edit_title));
            eventName = "MyPhones edit";
        }
        builder.setView(layout);

        // These fields point at the boxes of the most recently built or prepared dialog.
        // setOKButtonEnabledness reads them.
        mNameEntryBox = (EditText) layout.findViewById(R.id.my_phones_name_entry_box);
        mNumberEntryBox = (EditText) layout.findViewById(R.id.my_phones_number_entry_box);

        // Use a non-stylised typeface.
        mNameEntryBox.setTypeface(Typeface.DEFAULT);
        mNumberEntryBox.setTypeface(Typeface.DEFAULT);

        final String lambdaEventName = eventName;
        builder.setPositiveButton(R.string.global_OK, (dialog, which) -> {
                    log.user("OK'd edited number");

                    // Extract the values the user entered.
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    // The values are read from the dialog that was clicked, not from the
                    // mNameEntryBox or mNumberEntryBox fields.
                    EditText nameEntryBox = (EditText) alertDialog.findViewById(R.id.my_phones_name_entry_box);
                    String name = nameEntryBox.getText().toString();
                    EditText numberEntryBox = (EditText) alertDialog.findViewById(R.id.my_phones_number_entry_box);
                    String number = numberEntryBox.getText().toString();

                    // We'll now have no pending dialog...
                    mMyPhonesConfig.mShowingDialog = false;

                    // ...store the phone object...
                    MyPhone myPhone = new MyPhone(name, number);

                    // ...and finally call to update the UI and my_phones.
                    if ((mMyPhonesConfig.mDialogNumberPosition > 0) || (!"".equals(name))) {
                        log.d("update phone at position ", mMyPhonesConfig.mDialogNumberPosition);

                        // updateMyPhones also replaces mMyPhonesConfig with a fresh default
                        // config.
                        updateMyPhones(myPhone, mMyPhonesConfig.mDialogNumberPosition);
                    }
                    AnalyticsAgent.logEvent(lambdaEventName, "Action completed", "Completed");
                });
        builder.setNegativeButton(R.string.global_Cancel,
                (dialog, which) -> {
                    log.user("Cancelled my phone number edit");
                    // Both the Cancel button and back-dismiss clear the flag, so a later rotation
                    // does not re-show anything.
                    mMyPhonesConfig.mShowingDialog = false;
                    AnalyticsAgent.logEvent(lambdaEventName, "Action completed", "Cancelled");
                });

        builder.setOnCancelListener(dialog -> {
                    log.user("Cancelled add/edit MyPhone");
                    // We'll now have no pending dialog.
                    mMyPhonesConfig.mShowingDialog = false;
                    AnalyticsAgent.logEvent(lambdaEventName,
                          "Action completed",
                          "Cancelled");
                });

        mMyPhoneEditDialog = builder.create();

        TextWatcher textListener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used - required implementation for TextWatcher
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text has been edited, so it's time to enable or disable the OK button.
                log.v("text is now: ", s);
                // This runs on every change to either box, keeping the OK button in step with
                // both.
                setOKButtonEnabledness();
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Not used - required implementation for TextWatcher
            }
        };

        mNameEntryBox.addTextChangedListener(textListener);
        mNumberEntryBox.addTextChangedListener(textListener);

        return mMyPhoneEditDialog;
    }

    /**
     * Work out whether the OK button on the dialog should be enabled or not, by checking if either
     * the name or number entry box is blank.
     */
    private void setOKButtonEnabledness() {
        log.d("setOKButtonEnabledness");
        Button okField = mMyPhoneEditDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Only truly empty text disables OK. Whitespace counts as filled in.
        if (!("".equals(mNameEntryBox.getText().toString())) &&
            !("".equals(mNumberEntryBox.getText().toString()))) {
            log.d("enable OK button");
            okField.setEnabled(true);
        } else {
            log.d("disable OK button");
            okField.setEnabled(false);
        }

    }

    /**
     * After my_phones number dialog entry, update the relevant my phone.
     *
     * @param phone      MyPhone that we intend to update.
     * @param phoneIndex The index of the MyPhone that is updated.
     */
    protected void updateMyPhones(MyPhone phone, int phoneIndex) {
        // A null phone means delete. Position 0 and out-of-range positions are never removed, but
        // the list is still persisted and the UI refreshed.
        log.d("updateMyPhones at position ", phoneIndex);

        boolean delete = false;
        if (phone == null) {
            log.d("delete or don't create phone");
            // indicate that we need to update the always-ask option later
            delete = true;
            // Pressed cancel or deleted the number.
            // If we edited the number in order to delete it then delete.
            if ((phoneIndex > 0) && (phoneIndex < mMyPhonesArray.size())) {
                log.d("delete phone at position ", phoneIndex);
                // remove(int) removes by index, not by object.
                mMyPhonesArray.remove(phoneIndex);
            }
            // and if we didn't press edit (e.g. we went from "empty contacts number
            // -> " cancel" then don't create the contact.
        } else {
            // Adding or editing
            if (phoneIndex == ADD_POSITION) {
                log.d("add phone at end");
                // Adding - add at end
                mMyPhonesArray.add(phone);
            } else {
                log.d("edit phone at position ", phoneIndex);
                // Editing - add in same place
                mMyPhonesArray.remove(phoneIndex);

                // The account phone keeps its name edit, but its number is always reset to
                // directoryNumber.
                if (phoneIndex == 0) {
                    log.d("ensure account phone number unchanged");
                    phone = new MyPhone(phone.getName(), directoryNumber);
                }
                mMyPhonesArray.add(phoneIndex, phone);
            }
        }

        // Persist any changes.
        String newPhones = MyPhones.extractToString(mMyPhonesArray);
        // The whole list is written back as a single string under "ctd_source_numbers", replacing
        // the old value.
        ContentValues tempValues = new ContentValues(1);
        log.d("source numbers string: ", newPhones);
        tempValues.put("ctd_source_numbers", newPhones);
        accountInterface.updateMailbox(tempValues);

        ContentValues accountDetails = accountInterface.getMailboxData();
        Integer alwaysAsk = accountDetails.getAsInteger("ctd_call_from");

        // ctd_call_from is compared as a 1-based position, with 0 meaning always ask. For example,
        // deleting index 2 while it holds 3 resets it to 0.
        if (delete && (alwaysAsk != null) && (alwaysAsk == (phoneIndex + 1))) {
            // Since we can't keep the position after deleting, set it to not select anything.
            log.d("change call from to always ask");
            ContentValues values = new ContentValues(1);
            values.put("ctd_call_from", 0);
            accountInterface.updateMailbox(values);
        } else if (delete && (alwaysAsk != null) && (phoneIndex > 0) && (alwaysAsk > (phoneIndex + 1))) {
            log.d("shift call from down by one");
            ContentValues values = new ContentValues(1);
            values.put("ctd_call_from", alwaysAsk - 1);
            accountInterface.updateMailbox(values);
        }

        // Persisting alone leaves cached account data stale until this call.
        accountInterface.reconcileCaches();

        // Update the UI
        if (mAdapter != null) {
            // The adapter wraps mMyPhonesArray itself, so the list changes above only need a
            // refresh.
            mAdapter.notifyDataSetChanged();
        }
        // Selection dialog thinks that we are showing a dialog, clear it.
        mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);
        // Re-runs onPrepareOptionsMenu so the Add item hides or reappears against the limit of 5.
        invalidateOptionsMenu();
    }

    /**
     * Class to store the activity configuration in when the orientation is changed.
     */
    static class MyPhonesConfig {
        public int mDialogNumberPosition;
        public String mDialogName;
        public String mDialogNumber;
        public boolean mShowingDialog;

        /**
         * The argument order here differs from the constructor: position comes third here but
         * first there.
         */
        public void setConfig(String name, String number, int position, boolean showingDialog) {
            mDialogName = name;
            mDialogNumber = number;
            mDialogNumberPosition = position;
            mShowingDialog = showingDialog;
        }

        private MyPhonesConfig(int position, String name, String number, boolean showingDialog) {
            mDialogNumberPosition = position;
            mDialogName = name;
            mDialogNumber = number;
            mShowingDialog = showingDialog;

        }
    }

}
