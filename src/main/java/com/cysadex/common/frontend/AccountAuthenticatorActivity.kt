package com.cysadex.common.frontend

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 *
 * Base activity for account authenticator flows.
 * The activity will call back via [AccountAuthenticatorResponse.onResult] when a result has been
 * set, or via [AccountAuthenticatorResponse.onError] when it finishes without one.
 * After the account is added call setAccountAuthenticatorResult() to pass data
 * between this Activity and the Authenticator.
 * The intent used to call this activity is expected to carry
 * AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE.
 */
abstract class AccountAuthenticatorActivity : AppCompatActivity() {

    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    private var resultBundle: Bundle? = null

    /**
     * Set this before finish(). If no bundle has been set, finish() reports cancellation instead
     * of a result.
     */
    fun setAccountAuthenticatorResult(result: Bundle) {
        resultBundle = result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /*
    	 * Retrieve the authenticator response passed by the caller.
    	 */
        accountAuthenticatorResponse = this.intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)

        if (this.accountAuthenticatorResponse != null) {
            // Tells the caller the request is still in progress while this activity is shown.
            this.accountAuthenticatorResponse?.onRequestContinued()
        }
    }

    override fun finish() {
        /*
    	 * Send the data back the authenticator.
    	 */
        val ar = this.accountAuthenticatorResponse
        if (ar != null) {
            val result = this.resultBundle
            if (result != null) {
                ar.onResult(result)
            } else {
                // A missing result bundle is reported as a user cancellation.
                ar.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            }
            // Cleared so that a second finish() call cannot answer the same response twice.
            this.accountAuthenticatorResponse = null
        }
        super.finish()
    }

}
