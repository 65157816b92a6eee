/*
 * Loads the accounts that hold contacts on a background thread and keeps the last delivered list.
 * When loading starts again, it hands back the cached list at once instead of querying again.
 * deliverResult stores each result before passing it on, and onStartLoading chooses between cached
 * delivery and forceLoad. onReset stops loading and drops the cache, so the next start queries
 * afresh.
 */
package com.cysadex.contacts.frontend;

import android.accounts.Account;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * A loader that caches the accounts with contacts. Loaders survive activity state changes, including
 * orientation changes, so we avoid re-querying the accounts database unnecessarily.
 */
public class ContactsAccountsLoader extends AsyncTaskLoader<ArrayList<Account>> {
    private static final Logger log = new Logger(ContactsAccountsLoader.class);
    private final ContactsAccountsHelper contactsAccountsHelper;
    private ArrayList<Account> cachedResult;

    public ContactsAccountsLoader(Context context) {
        super(context);
        contactsAccountsHelper = new ContactsAccountsHelper(context);
    }

    @Override
    public ArrayList<Account> loadInBackground() {
        // Runs on the loader's background thread.
        return contactsAccountsHelper.getAccountsWithContacts();
    }

    @Override
    public void deliverResult(ArrayList<Account> accounts) {
        // Caching here, before delivery, is what lets onStartLoading skip the query next time.
        cachedResult = accounts;
        super.deliverResult(accounts);
    }

    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            log.d("onStartLoading deliver cached result");
            deliverResult(cachedResult);
        } else {
            log.d("onStartLoading forceLoad");
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        // Dropping the cache after stopping makes the next onStartLoading call forceLoad.
        cachedResult = null;
    }
}
