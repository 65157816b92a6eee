/*
 * Shows a settings screen that lists contact accounts, each row with an icon, app label, account
 * name and a checkbox that controls whether that account's contacts are displayed, plus one
 * checkbox that limits display to contacts with numbers. onCreate starts an account loader,
 * onLoadFinished copies the result into mAccountsList, and onAccountsLoaded sorts it and rebuilds
 * the rows inside mContentView. The numbers checkbox is set up in onServiceConnected because it
 * reads and writes mailbox data through accountInterface. Every checkbox change stores the new
 * value and then sends a local broadcast with the display-options-changed action so receivers can
 * refresh.
 */
package com.cysadex.contacts.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.TextAndCheckboxView;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.common.DBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment to specify which contact accounts should be visible in the Contacts app
 */
public class ContactsSettingsFragment extends LoggedInFragment implements LoaderManager.LoaderCallbacks<ArrayList<Account>>
{
    private static final Logger log = new Logger(ContactsSettingsFragment.class);

    // Accounts to be listed
    private ArrayList<Account> mAccountsList = new ArrayList<Account>();
    /**
     * Root of the inflated layout; the account rows, spinner and numbers checkbox are all looked
     * up through it, and the numbers setup does nothing while it is null.
     */
    private View mContentView;

    /**
     * Created in onCreate from the host activity and used both to read each row's initial display
     * state and to store every account checkbox change.
     */
    private ContactsAccountsHelper contactsAccountsHelper;
    /**
     * Queried for authenticator types each time a row label or icon is built and on every
     * comparison while sorting.
     */
    private AccountManager accountManager;
    /**
     * Icon edge length in dp, converted to pixels for the current screen by ViewUtils.dpToPx
     * before scaling.
     */
    private static final int IMPORT_APP_CONTACTS_IMAGE_DIMEN = 40;

    /*---------------------------------------------------------------------
     *------------------------ Fragment life-cycle ------------------------
     *---------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        contactsAccountsHelper = new ContactsAccountsHelper(parent);
        accountManager = AccountManager.get(parent);
        // Loader id 0 is the only loader here, and this fragment receives its callbacks;
        // initLoader reuses an existing loader with this id instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, as onCreateView requires, and kept for later view lookups.
        mContentView = inflater.inflate(R.layout.contacts_settings, container, false);
        return mContentView;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        super.onServiceConnected(name, service);
        // The numbers setting can be initialised only after this point, once the service
        // connection gives access to mailbox data.
        initializeOnlyShowContactsWithNumbers();
    }

    private void initializeOnlyShowContactsWithNumbers()
    {
        // Both the account interface and the inflated view are needed; if either is missing, the
        // setting is left unset and no click listener is attached.
        if ((accountInterface != null) && (mContentView != null)) {
            log.i("Initialize the only show contacts with numbers setting");
            TextAndCheckboxView show_contacts_with_numbers = (TextAndCheckboxView)mContentView.findViewById(R.id.only_show_contacts_with_numbers);
            // Initial state comes from the mailbox's only_show_contacts_with_numbers value and
            // defaults to unchecked when it is absent.
            show_contacts_with_numbers.setChecked(DBUtils.getValBool(accountInterface.getMailboxData(),
                                                                     "only_show_contacts_with_numbers",
                                                                     false));
            show_contacts_with_numbers.setVisibility(View.VISIBLE);
            // Clicks land on the wider clickable area and the checkbox is toggled by hand, so the
            // value that is stored is the state after the toggle.
            show_contacts_with_numbers.findViewById(R.id.checkbox_clickable_area).
                setOnClickListener((clickedView) -> {
                   CheckBox checkbox = clickedView.findViewById(androidx.appcompat.R.id.checkbox);
                   checkbox.toggle();
                   boolean show_contacts_with_numbers_is_checked = checkbox.isChecked();
                   log.user("Changed only show contacts with numbers (via checkbox) to ",
                            checkbox.isChecked());
                   // Update the DB so our settings persist
                   setOnlyShowContactsWithNumbers(show_contacts_with_numbers_is_checked);
                   // Now broadcast an intent to tell the Contacts app the setting has changed
                   Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_DISPLAY_OPTIONS_CHANGED");
                   // A local broadcast reaches only receivers registered in this app's process.
                   LocalBroadcastManager.getInstance(parent).sendBroadcast(intent);
                   AnalyticsAgent.logEvent("Setting changed",
                                           "Setting changed",
                                           "Contacts display with numbers");
                }
                );
        }
    }

    private void setOnlyShowContactsWithNumbers(boolean flag) {
        ContentValues initialFlag = new ContentValues(1);
        // Stored as 1 for checked and 0 for unchecked in a single-entry ContentValues handed to
        // updateMailbox.
        initialFlag.put("only_show_contacts_with_numbers", flag ? 1 : 0);
        accountInterface.updateMailbox(initialFlag);
    }

    // Return the account name to use for contacts that are not associated with an account.
    private String getOtherAccountName()
    {
        return getString(R.string.contacts_without_an_account);
    }

    // Return the account type to use for contacts that are not associated with an account.
    private String getOtherAccountType()
    {
        // Combined with the localised name from getOtherAccountName to form the name and type pair
        // that isOtherAccount matches.
        return parent.getPackageName();
    }

    // Returns true if the specified account is the "Other" (i.e. all not associated with an account) account
    private boolean isOtherAccount(Account account)
    {
        // Name and type must both match, so an account with the same display name but a different
        // type is treated as a real account.
        return (getOtherAccountName().equals(account.name) &&
                getOtherAccountType().equals(account.type));
    }

    // Get icon to display for authenticator
    private Drawable getIconForAccount(Account account, AccountManager accountManager)
    {
        // Firstly we check if it's our account type
        Drawable icon = null;
        // This app's own account type uses the bundled contacts icon and skips the authenticator
        // search.
        if (account.type.equals(Constants.ACCOUNT_TYPE))
        {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_contacts);
        }
        if (icon == null) { // Didn't found it yet, let's go through the authenticators.
            // The first authenticator whose type matches is used; if none matches, or the package
            // manager returns no drawable, icon stays null.
            AuthenticatorDescription[] types = accountManager.getAuthenticatorTypes();

            for (AuthenticatorDescription type : types)
            {
                if (type.type.equals(account.type))
                {
                    // Found it - get it's icon
                    icon = parent.getPackageManager().getDrawable(type.packageName, type.iconId, null);
                    break;
                }
            }
        }
        // At this point, if we have icon - retrieve a scalled drawable according to the screen density
        // Otherwise - just load the default one.
        int bitmap_size = ViewUtils.dpToPx(getContext(), IMPORT_APP_CONTACTS_IMAGE_DIMEN);
        // A null bitmap means no usable icon was found, so the generic account image is loaded
        // instead and every row still gets an icon.
        Bitmap icon_bitmap = ViewUtils.getBitmapFromDrawable(icon);
        if (icon_bitmap == null)
        {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.account_other);
            icon_bitmap = ViewUtils.getBitmapFromDrawable(icon);
        }
        // Rescaled to a bitmap_size square with filtering, whatever the source's aspect ratio.
        icon = new BitmapDrawable(getResources(),
                                  Bitmap.createScaledBitmap(icon_bitmap,
                                                            bitmap_size,
                                                            bitmap_size,
                                                            true));
        return icon;
    }

    // Get the label for the app associated with this account type
    private String getAppLabelForAccount(Account account, AccountManager accountManager)
    {
        // Default label, kept when no authenticator type matches (for example for the no-account
        // entry) or when the package has no text for labelId.
        String label = getString(R.string.other_contacts);

        AuthenticatorDescription[] types = accountManager.getAuthenticatorTypes();

        for (AuthenticatorDescription type : types)
        {
            if (type.type.equals(account.type))
            {
                // Found it - get it's label
                CharSequence label_seq = parent.getPackageManager().getText(type.packageName, type.labelId, null);
                if (label_seq != null)
                {
                    label = label_seq.toString();
                }
                // Stops at the first matching type even if its label was null, which keeps the
                // default label.
                break;
            }
        }

        return label;
    }

    /**
     * Callback when the accounts loader returns and populate the appropriate content
     */
    private void onAccountsLoaded()
    {
        View spinner = mContentView.findViewById(R.id.contacts_settings_spinner);
        View contents = mContentView.findViewById(R.id.contacts_settings_content);
        if (mAccountsList == null)
        {
            // Loading should be in progress
            log.i("No accounts loaded - show loading spinner");
            spinner.setVisibility(View.VISIBLE);
            contents.setVisibility(View.GONE);
        }
        else
        {
            log.i("Account loaded - show content");
            // Sort the list
            Collections.sort(mAccountsList, new AccountComparator());
            LinearLayout accounts_list = (LinearLayout)mContentView.findViewById(R.id.accounts_list);

            // Rows are rebuilt from scratch on each load, so a reload replaces the list rather
            // than appending duplicates.
            accounts_list.removeAllViews();
            // Populate with accounts list
            for (int i = 0; i < mAccountsList.size(); ++i)
            {
                Account account = mAccountsList.get(i);
                // Each row gets its label and its icon from separate calls, and each call queries
                // the authenticator types again.
                TextAndCheckboxView view = new TextAndCheckboxView(parent,
                                                                   getAppLabelForAccount(account, accountManager),
                                                                   getNumberLabelForAccount(account),
                                                                   getIconForAccount(account,
                                                                                     accountManager),
                                                                   false);
                // Determine whether all contacts from the account is displayed
                boolean is_displayed = (isOtherAccount(account) ?
                            contactsAccountsHelper.displayContactsWithoutAccount() :
                            !contactsAccountsHelper.isHiddenAccount(account));
                // The no-account entry reflects the stored without-account flag, while a real
                // account is checked unless the helper lists it as hidden.
                view.setChecked(is_displayed);

                // Each listener captures its own row's account, and the toggle happens before the
                // read, so the value stored is the new state.
                view.setOnClickListener((rowView) -> {
                    CheckBox checkbox = rowView.findViewById(androidx.appcompat.R.id.checkbox);
                    checkbox.toggle();
                    boolean is_checked = checkbox.isChecked();
                    if (isOtherAccount(account))
                    {
                        log.user("Selected to ",
                                 (is_checked ? "" : "not "),
                                 "display contacts that aren't associated with any account");
                        // The no-account entry stores its flag separately from per-account
                        // settings.
                        contactsAccountsHelper.storeDisplayContactsWithoutAccount(is_checked);
                    }
                    else
                    {
                        log.user("Selected to ",
                                 (is_checked ? "" : "not "),
                                 "display contacts for account type ", account.type, ",",
                                 " name ", account.name);
                        contactsAccountsHelper.storeAccountCanShowContacts(account, is_checked);
                    }

                    // Now broadcast an intent to tell the Contacts app the setting has changed
                    Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_DISPLAY_OPTIONS_CHANGED");
                    // Same action as the numbers setting, so receivers handle both kinds of change
                    // the same way.
                    LocalBroadcastManager.getInstance(parent).sendBroadcast(intent);
                });


                accounts_list.addView(view);
            }
            // The spinner is swapped for the content only after every row has been added.
            spinner.setVisibility(View.GONE);
            contents.setVisibility(View.VISIBLE);
        }
    }

    private String getNumberLabelForAccount(Account account)
    {
        String accountName = account.name;

        // When the NoPhoneService flag is on, an account of this app's own type whose name is not
        // a valid email address shows an empty second line; other account types and email-shaped
        // names keep their name.
        if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService", false) &&
                account.type.equals(Constants.ACCOUNT_TYPE) &&
                !EmailAddressUtils.isValidEmailAddress(accountName))
        {
            accountName = "";
        }

        return accountName;
    }

    // Comparator for accounts.  Sorts by app label (i.e. account manager name),
    // displaying this app's accounts above other accounts.
    private class AccountComparator implements Comparator<Account>
    {
        public int compare(Account account1, Account account2)
        {
            // Labels are recomputed on each comparison rather than cached, so a sort looks up
            // authenticator types twice per compare.
            String app_label_1 = getAppLabelForAccount(account1, accountManager);
            String app_label_2 = getAppLabelForAccount(account2, accountManager);
            // The package name is compared against the authenticator labels, so an account sorts
            // first only when its label text equals the package name string.
            String my_app_label = parent.getPackageName();

            // This app's package name comes first
            if (my_app_label.equals(app_label_1))
            {
                return -1;
            }
            else if (my_app_label.equals(app_label_2))
            {
                return 1;
            }

            // "Other" comes last
            if (isOtherAccount(account1))
            {
                // Checked after the package-name rule, so an account whose label matches the
                // package name still sorts ahead of the no-account entry.
                return 1;
            }
            else if (isOtherAccount(account2))
            {
                return -1;
            }

            // Sort on label, ignoring case.
            return app_label_1.compareToIgnoreCase(app_label_2);
        }
    }

    /*---------------------------------------------------------------------
     *--------------------------- Accounts loader -------------------------
     *---------------------------------------------------------------------*/

    // LoaderManager.LoaderCallbacks implementation
    @Override
    public Loader<ArrayList<Account>> onCreateLoader(int id, Bundle bundle)
    {
        log.i("onCreateLoader ", id);
        // The accounts are fetched by ContactsAccountsLoader for the host activity; the id is only
        // logged.
        return new ContactsAccountsLoader(parent);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Account>> loader, ArrayList<Account> accounts)
    {
        log.i("onLoadFinished ", loader.getId(), " size ", accounts.size());
        // Copied into a new list so that the sort in onAccountsLoaded does not reorder the
        // loader's own list.
        mAccountsList = new ArrayList<Account>(accounts);
        onAccountsLoaded();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Account>> loader)
    {
        // Nothing is released on reset; mAccountsList and the rows keep the last loaded accounts.
        log.i("onLoaderReset ", loader.getId());
    }
}
