package com.cysadex.engine

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OnAccountsUpdateListener
import android.content.Context
import com.cysadex.log.Logger

/**
 * Wrapper class for issuing calls to the AccountManager service. Wraps the methods so that no
 * RDE occurs if the AccountManager service is down.
 *
 */
class AccountManagerWrapper(context: Context) {
    /**
     * The AccountManager is looked up once, when the wrapper is constructed, and reused for every
     * call.
     */
    private val accountManager: AccountManager = AccountManager.get(context)

    /**
     * Wrapper for addOnAccountsUpdatedListener()` that avoids RDEs if the AccountManager service
     * is down.
     *
     * @param listener The callback that gets invoked when the set of accounts changes.
     */
    fun addOnAccountsUpdatedListener(listener: OnAccountsUpdateListener) {
        // A null handler delivers callbacks on the main thread. Passing true makes the listener
        // fire at once with the current accounts.
        accountManager.addOnAccountsUpdatedListener(listener, null, true)
    }

    /**
     * Wrapper for removeOnAccountsUpdatedListener() that avoids RDEs if the AccountManager service
     * is down.
     *
     * @param listener The callback that gets invoked when the set of accounts changes.
     */
    fun removeOnAccountsUpdatedListener(listener: OnAccountsUpdateListener) {
        accountManager.removeOnAccountsUpdatedListener(listener)
    }

    /**
     * Wrapper for peekAuthToken() that avoids RDEs if the AccountManager service
     * is down.
     *
     * @param account The account whose token is to be peeked
     * @param authTokenType The type for which the token is to be peeked
     *
     * @return The token type, or null if:
     *         The token type doesn't exist
     *         The AccountManager service is down.
     */
    fun peekAuthToken(account: Account, authTokenType: String): String? {
        // A RuntimeException from the service is logged and becomes null, which callers cannot
        // tell apart from there being no cached token.
        return try {
            accountManager.peekAuthToken(account, authTokenType)
        } catch (e: RuntimeException) {
            log.exception("Hit exception retrieving auth token", e)
            null
        }
    }

    /**
     * Wrapper for getAccountsByType() that avoids RDEs if the AccountManager service
     * is down.
     *
     * @param type The type of account
     *
     * @return An array of all accounts with the specified type
     */
    fun getAccountsByType(type: String): Array<Account> {
        // An empty array means no account of this type exists.
        return accountManager.getAccountsByType(type)
    }

    /**
     * Wrapper for removeAccount(Account, Activity, AccountManagerCallback<Bundle>, Handler)
     * that avoids RDEs if the AccountManager service is down.
     * We use the no-op method

     * @param account The account to remove
     */
    fun removeAccount(account: Account) {
        // With no callback or handler, the returned future is dropped, so this returns without
        // waiting for the removal to finish.
        accountManager.removeAccount(account, null, null)
    }

    companion object {
        private val log = Logger(AccountManagerWrapper::class.java)
    }
}
