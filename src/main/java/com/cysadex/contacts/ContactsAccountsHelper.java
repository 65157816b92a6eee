package com.cysadex.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for dealing with the accounts that provide contacts for our People
 * app - it's responsible for persistently storing the preferences related to
 * which accounts we show contacts for, and providing other components with
 * ways to query those preferences.
 */
public class ContactsAccountsHelper {
    /**
     * Each stored entry is the account name, a tab, then the account type. For example, name "A"
     * and type "T" give "A\tT". A name or type that contains a tab would not split back correctly.
     */
    private final static String ACCOUNT_NAME_AND_TYPE_SEPARATOR = "\t";

    private static final Logger log = new Logger(ContactsAccountsHelper.class);

    private final Context context;
    private final AccountManager accountManager;
    
    public ContactsAccountsHelper(Context ctx) {
        context = ctx; 
        accountManager = AccountManager.get(context);
    }

    /*
     * Updates whether or not the app should display contacts for the given account
     */
    public void storeAccountCanShowContacts(Account account, boolean display) {
        String preferenceValueForAccount = getPreferenceValueFromAccount(account);
        // Every reader and writer uses this same preference key. An absent value defaults to "",
        // which means no account is hidden.
        String rawHiddenContactsAccounts = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HideContactsAccounts", "");
        String newHiddenContactsAccounts = "";
        // Passing true removes the account from the hidden list; passing false adds it.
        if (display) {
                log.i("Removing ", preferenceValueForAccount, " from list of accounts for which we do not display contacts");
                newHiddenContactsAccounts = 
                        Strings.removeItemFromSeparatedString(preferenceValueForAccount, rawHiddenContactsAccounts);
        } else {
            log.i("Adding ", preferenceValueForAccount, " to list of accounts for which we do not display contacts");   
            newHiddenContactsAccounts = 
                    Strings.addItemToSeparatedString(preferenceValueForAccount, rawHiddenContactsAccounts); 
        }
        
        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HideContactsAccounts", newHiddenContactsAccounts);  
    }
    
    /*
     * Returns the value to store in the shared preferences or return from the preferences for a given account
     */
    private String getPreferenceValueFromAccount(Account account) {
        return account.name + ACCOUNT_NAME_AND_TYPE_SEPARATOR + account.type; 
    }
   
    /**
     * This list is built from the live device accounts rather than from storage, so an account
     * added since the last save counts as displayed. isHiddenAccount re-reads the preference once
     * for every account.
     */
    private String[] getDisplayedContactsAccountsValues() {
        String rawDisplayedContactsAccounts = "";
        
        Account[] accounts = 
                accountManager.getAccounts(); 
        for (Account account : accounts) {
            
            String preferenceValueForAccount = getPreferenceValueFromAccount(account);
            if (!isHiddenAccount(account)) {
                rawDisplayedContactsAccounts = 
                        Strings.addItemToSeparatedString(
                                preferenceValueForAccount,
                                rawDisplayedContactsAccounts);  
            }   
        }
        
        return Strings.convertSeparatedStringToArray(rawDisplayedContactsAccounts);
    }
    
    private String[] getHiddenContactsAccountsValues() {
        // We store the accounts for which we should not display contacts in shared preferences
        String rawHiddenContactsAccounts = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HideContactsAccounts", ""); 
        
        // Convert to a String[]
        String [] hiddenContactsAccountsOrig = Strings.convertSeparatedStringToArray(rawHiddenContactsAccounts);
        
        List<String> hiddenContactsAccounts = 
                new ArrayList<String>(hiddenContactsAccountsOrig.length);
        for (String hiddenContactsAccountOrig : hiddenContactsAccountsOrig) {
            hiddenContactsAccounts.add(hiddenContactsAccountOrig);
        }
        
        return hiddenContactsAccounts.toArray(
                new String[hiddenContactsAccounts.size()]);
    }
    
    /*
     * Returns whether or not this account is a 'hidden account'.  If it is a
     * hidden account, we will not show any contacts from it in the list. 
     */
    public boolean isHiddenAccount(Account account) {
        String[] hiddenContactsAccounts = getHiddenContactsAccountsValues();
        
        for (String hiddenContactsAccount : hiddenContactsAccounts) {
            // The match is exact and case-sensitive on the combined name-and-type string.
            if (hiddenContactsAccount.equals(getPreferenceValueFromAccount(account))) {
                return true;            
            }
        }
        
        return false; 
    }
    
    /*
     * Returns whether or not we need to filter the contacts that we return - we
     * do this if we have been asked not to show contacts that have no account,
     * or if any accounts are hidden.
     */
    public boolean needsFiltering() {
        // This is true when contacts without an account are turned off, or when at least one
        // account is hidden.
        return !displayContactsWithoutAccount() || getHiddenContactsAccountsValues().length > 0;
    }
    
    /*
     * Removes from persistent storage all the hidden accounts which no longer
     * exist on this device
     */
    private void removeNonExistentHiddenAccounts() {
        // This rewrites the stored list, keeping only entries whose name and type still match a
        // device account, in their stored order.
        String[] hiddenAccountsValues = getHiddenContactsAccountsValues();
        String validHiddenAccounts = "";
        
        for (String hiddenAccountValue : hiddenAccountsValues) {
            boolean hiddenAccountExists = false;
            // The account list is fetched again for every hidden entry, so N entries and M
            // accounts cost up to N × M comparisons.
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                // Every stored entry must contain the tab with a non-empty type after it.
                // String.split drops trailing empty parts, so index 1 would not exist and this
                // would throw ArrayIndexOutOfBoundsException.
                if (account.name.equals(getAccountNameFromValue(hiddenAccountValue)) && 
                    account.type.equals(getAccountTypeFromValue(hiddenAccountValue))) {
                    hiddenAccountExists = true; 
                    break;
                }
            }
            
            if (hiddenAccountExists) {
                validHiddenAccounts = Strings.addItemToSeparatedString(hiddenAccountValue, validHiddenAccounts); 
            }
        }
        
        // We store the accounts for which we should not display contacts in shared preferences
        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HideContactsAccounts", validHiddenAccounts);
    }

    /**
     * Checks if the max account is set to display contacts.
     * @param username   username of the account.
     * @return true if the single account is set to display contacts.
     */
    public boolean areMaxContactsDisplayed(String username) {
        // account is null when the user has no account of Constants.ACCOUNT_TYPE. No account
        // cannot be hidden, so that yields true.
        Account account = getMaxAccountForUser(username);
        boolean isMaxContactsDisplayed = account == null || !isHiddenAccount(account);
        return isMaxContactsDisplayed;
    }

    /**
     * Returns the single account that is associated with the user
     * with the given username.
     * @param username
     * @return the single account or null if it could not be found
     */
    private Account getMaxAccountForUser(String username) {
        Account account = null;

        Account[] accounts = accountManager.getAccounts();
        for(Account testAccount : accounts) {
            // The first matching account wins.
            if(isMaxAccount(testAccount, username)){
               account = testAccount;
               break;
            }
        }

        return account;
    }

    /**
     * Checks if any single account is set to display contacts.
     * @return true if at least one single account is set to display contacts.
     */
    public boolean areAnyMaxAccountContactsDisplayed() {
        boolean anyAccountContactsDisplayed = false;
        for(Account account : accountManager.getAccounts()) {
            // Only accounts of our own type count. Hidden accounts of other types do not affect
            // the result.
            if (account.type.equals(Constants.ACCOUNT_TYPE) &&
                    !isHiddenAccount(account)) {
                anyAccountContactsDisplayed = true;
                break;
            }
        }
        return anyAccountContactsDisplayed;
    }

    /**
     * Returns true if the given account is a single account with the given username.
     * @param account
     * @param username
     * @return true if the account matches.
     */
    private boolean isMaxAccount(Account account, String username) {
        boolean isMaxAccount = false;
        if(account.name.equals(username)) {
            if(account.type.equals(Constants.ACCOUNT_TYPE)){
                isMaxAccount = true;
            }
        }
        return isMaxAccount;
    }

    public boolean displayContactsWithoutAccount() {
        // This defaults to true, so contacts without an account are shown until the setting is
        // turned off.
        return Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DisplayContactsWithoutAccount", true);
    }
    
    public void storeDisplayContactsWithoutAccount(boolean toDisplay) {
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DisplayContactsWithoutAccount", toDisplay);
    }
    
    private String getAccountNameFromValue(String value) {
        return value.split(ACCOUNT_NAME_AND_TYPE_SEPARATOR)[0];
    }
    
    private String getAccountTypeFromValue(String value) {
        return value.split(ACCOUNT_NAME_AND_TYPE_SEPARATOR)[1];
    }
    
    /**
     * Returns a comma-separated list of the IDs of the contacts that
     * should be displayed, or null if we don't have contact permissions.
     */
    public String getContactIdsToDisplay() {
        // Null means no contact permission, while an empty string means permission was granted but
        // there is nothing to show. Callers must tell these two apart.
        if (!new PermissionsHelper(context, null).haveContactPermissions()) {
            return null;
        }

        StringBuilder contactIdList = new StringBuilder();
        
        // We clean up the list of hidden contacts accounts before we use it
        removeNonExistentHiddenAccounts();
        
        // If we have been asked not to show contacts with no account, and there are no displayed accounts,
        // we can shortcut the operation
        boolean displayContactsWithoutAccount = displayContactsWithoutAccount();
        // When contacts without an account are turned off and no account is displayed, no query
        // runs and the result is "".
        if (displayContactsWithoutAccount || getDisplayedContactsAccountsValues().length != 0) {
            // The query to get the contacts should be as follows:
            // Either
            // SELECT contact_id from raw_contacts WHERE 
            // NOT (account_name = [Hidden Account 1 Name] and account_type = [Hidden Account 1 Type]) AND 
            // NOT (account_name = [Hidden Account 2 Name] and account_type = [Hidden Account 2 Type]) ...
            // OR
            // SELECT contact_id from raw_contacts WHERE 
            // (account_name = [Displayed Account 1 Name] and account_type = [Displayed Account 1 Type]) OR 
            // (account_name = [Displayed Account 2 Name] and account_type = [Displayed Account 2 Type]) ...
            StringBuilder where = new StringBuilder(); 
            String [] accountNamesAndTypes = null;
            
            if (displayContactsWithoutAccount) {
                // This reads the list that was just cleaned by removeNonExistentHiddenAccounts, so
                // entries for removed accounts add no NOT clauses.
                accountNamesAndTypes = getHiddenContactsAccountsValues();
            } else {
                // With the setting off, the OR of account matches also leaves out raw contacts
                // that have no account.
                accountNamesAndTypes = getDisplayedContactsAccountsValues();
            }
           
            // Use the separator suitable for the required query
            final String separator = displayContactsWithoutAccount ? " AND " : " OR ";
            
            // Each account adds two arguments, name then type, in the same order as the two
            // placeholders its clause adds.
            final List<String> args = 
                new ArrayList<String>(accountNamesAndTypes.length * 2);
            // With the setting on and nothing hidden, where stays empty and the query returns
            // every raw contact. With the setting off, the check above guarantees at least one
            // displayed account.
            if (accountNamesAndTypes.length > 0) { 
                    for (String accountNameAndType : accountNamesAndTypes) {
                    
                    if (where.length() > 0) {
                        where.append(separator);
                    }
                    
                    // Add the 'NOT' to the query if we're trying to exclude
                    final String not = displayContactsWithoutAccount ? "NOT " : "";
                    
                    where.append(not);
                    where.append("(");
                    where.append(RawContacts.ACCOUNT_NAME);
                    where.append(" IS ? AND ");
                    where.append(RawContacts.ACCOUNT_TYPE);
                    where.append(" IS ?)");
                    args.add(getAccountNameFromValue(accountNameAndType));
                    args.add(getAccountTypeFromValue(accountNameAndType));
                }
            }
            
            // The query returns one row per raw contact, so a contact made of several raw contacts
            // repeats its ID, for example "3,3,7".
            Cursor contactsCursor = ManagedCursor.query(context.getContentResolver(), 
                    RawContacts.CONTENT_URI,
                    new String[] {RawContacts.CONTACT_ID}, 
                    where.toString(),
                    args.toArray(new String[args.size()]),
                    RawContacts.CONTACT_ID + " ASC");
            
            try {
                if (contactsCursor != null && contactsCursor.moveToFirst()) {
                    log.i("Got some contacts that we should display");
                    do {
                        String id = contactsCursor.getString(0); 

                        // Add the id onto the list, along with a separator if 
                        // it is not the last id
                        contactIdList.append(id); 
                        // A comma is added only between IDs, so three rows give "3,5,9" with no
                        // trailing comma.
                        if (!contactsCursor.isLast()) {
                            contactIdList.append(","); 
                        }
                    } while (contactsCursor.moveToNext());
                }
            } finally {
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }
        }

        return contactIdList.toString();
    }

    private interface NoAccountQuery {
        /**
         * A limit of 1 is enough because the code only checks whether any row exists.
         */
        Uri URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "1")
                .build();
        String[] PROJECTION = { RawContacts._ID };
    }

    /**
     * @return all the accounts which provide contacts, plus a pseudo-account
     * if there are contacts without an account
     */
    public ArrayList<Account> getAccountsWithContacts() {
       
        final Account[] accounts = accountManager.getAccounts();

        // We must check each account to see if it provides contacts.
        ArrayList<Account> out = new ArrayList<Account>();
        for (Account account: accounts) {
            if (isAccountProvidingContact(account)) {
                out.add(account);
            }
        }

        // The pseudo-account is appended after the real accounts, so when present it is always
        // last.
        if (isNoAccountContacts(accounts)) {
            // The contacts without account pseudo-account has a display name
            // and the package name as its type
            out.add(
                    new Account(
                        context.getString(R.string.contacts_without_an_account),
                        context.getPackageName()));
        }

        return out;
    }

    /**
     * Checks whether contacts are available for this account by checking
     * whether contacts were returned from a query with its name and type.
     */
    private boolean isAccountProvidingContact(Account account) {
        boolean accountCanProvideContacts = false;

        // Accounts of our own type skip the query entirely.
        if (account.type.equals(Constants.ACCOUNT_TYPE)) {
            // Our own accounts are always treated as providing contacts.
            accountCanProvideContacts = true;
        } else {
            String projection[] = new String[] {
                    RawContacts._ID
            };

            String selection = RawContacts.ACCOUNT_NAME + "=? AND " +
                    RawContacts.ACCOUNT_TYPE + "=?";
            String[] selectionArgs = new String[] {
                    account.name, account.type
            };

            Cursor contactsCursor = ManagedCursor.query(context.getContentResolver(), 
                    getAccountUri(),
                    projection,
                    selection,
                    selectionArgs,
                    null);
            try {
                accountCanProvideContacts = (contactsCursor != null &&
                        contactsCursor.moveToFirst());
            } finally{
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }
        }

        return accountCanProvideContacts;
    }

    private Uri getAccountUri() {
        return RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "1")
                .build();
    }

    /**
     * Returns whether there are any contacts whose account type is not that
     * of any of the given accounts
     */
    private boolean isNoAccountContacts(Account[] accounts) {
        // Our virtual "Contacts without an account" pseudo-account must only
        // appear if there are any contacts without an account, so check if the
        // real accounts exclude all local contacts
        String[] selectionArgs = new String[accounts.length];

        // The selection is built as account_type IS NULL OR account_type not in (?,?,...) with
        // one placeholder per account.
        StringBuilder selection = new StringBuilder();
        selection.append(RawContacts.ACCOUNT_TYPE + " IS NULL OR ");
        selection.append(RawContacts.ACCOUNT_TYPE);
        selection.append(" not in (");
        // The i-th placeholder is bound to the i-th account's type. Two accounts of types "A" and
        // "B" give "not in (?,?)" with args ["A", "B"]. Accounts that share a type add duplicate
        // arguments, which does not change the result.
        for (int i = 0; i < accounts.length; i++) {
            if (i != 0) {
                selection.append(",");
            }
            selection.append("?");
            selectionArgs[i] = accounts[i].type;
        }
        selection.append(")");

        Cursor contactsCursor = ManagedCursor.query(context.getContentResolver(),
                NoAccountQuery.URI,
                NoAccountQuery.PROJECTION,
                selection.toString(),
                selectionArgs,
                null);
        boolean accountCanProvideContact = false;
        try {
            accountCanProvideContact = (contactsCursor != null && contactsCursor.moveToFirst());
        } finally{
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }

        return accountCanProvideContact;
    }
}
