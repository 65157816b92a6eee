package com.cysadex.pps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;

/**
 * This is the list of all error responses that we could get during PPS fetch.
 *
 * Each enum value has:
 *  - A string resource, to display as an Android notification
 *  - A handler which says whether the error can be ignored by the caller
 *
 */
public enum PPSErrorResponses {
	/**
	 * Malformed argument(s) in request.
	 */
	BadCos(R.string.ERROR_NOT_CONFIGURED)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, BadCOS");
			// This is only a permanent error in the CP provisioning scenario.
			Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage", getString(context));
			return true;
		}
	},

	/**
	 * An internal error occurred in the provisioning server.
	 */
	InternalError(R.string.ERROR_SERVER_ERROR)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, InternalError");
			return false;
		}
	},

	/**
	 * Username not provided in the request.
	 */
	MissingUsername(R.string.ERROR_NO_USERNAME)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, MissingUsername");
			return AuthFailed.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * The required parameter "Encrypted" (password/PAT) was missing.
	 */
	MissingParameter(R.string.ERROR_NO_PASSWORD)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, MissingParameter");
			// This is only a permanent error in the CP provisioning scenario.
			// In the SIP provisioning scenario, we can drop through to use other
			// ways of determining the network settings.
			return true;
		}
	},

	/**
	 * Error encountered reading from Directory Server in the provisioning server.
	 */
	FailedGet(R.string.ERROR_SERVER_ERROR)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, FailedGet");
			return InternalError.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * An essential configuration item was not in the provisioning server.
	 */
	MissingConfigItem(R.string.ERROR_SERVER_ERROR)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, MissingConfigItem");
			return InternalError.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * The user's access to the provisioning server is currently blocked, since they
	 * have made too many failed authentications to it recently.
	 */
	RetryExceeded(R.string.ERROR_RETRY_LIMIT_EXCEEDED)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, RetryExceeded");
			return AuthFailed.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * The provisioning server is unable to authorise the subscriber's login
	 * attempt right now (because the authentication servers aren't online).
	 */
	SubscriberBlocked(R.string.ERROR_ACCOUNT_BLOCKED)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, SubscriberBlocked");
			return AuthFailed.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * The password/PAT is invalid for the username supplied in the request.
	 */
	AuthFailed(R.string.ERROR_BAD_CREDENTIALS)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			// If the PPS server tells us the username or password is invalid, we must
			// clear the password so that the correct user can enter a new password
			log.i("handleInternal, AuthFailed");
			String accountType = Constants.ACCOUNT_TYPE;
			Account account = new Account(newCpUsername, accountType);
			final AccountManager accountManager = AccountManager.get(context);
			final String oldAuthToken = accountManager.peekAuthToken(account, accountType);
			accountManager.invalidateAuthToken(accountType, oldAuthToken);
			PasswordIntent.get().send(context, mailboxId, newCpUsername, false);
			return true;
		}
	},

	/**
	 * The 'SubscriberType' for the user is not one of the allow-listed supported
	 * subscriber types for this client.
	 */
	BadSubscriberType(R.string.ERROR_NOT_CONFIGURED)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, BadSubscriberType");
			return BadCos.handleInternal(context, mailboxId, newCpUsername);
		}
	},

	/**
	 * The version of the client installed on this device is out of date
	 */
	ClientOutOfDate(R.string.notification_body_upgrade)
	{
		public boolean handleInternal(Context context,
		                              long mailboxId,
		                              String newCpUsername)
		{
			log.i("handleInternal, ClientOutOfDate");
			ErrorsIntent.get().raiseOutOfDateError(context, mailboxId, newCpUsername);
			return true;
		}
	};

	/**
	 * Construct a new error code.
	 * @param res
	 *     Resource ID (R.string.*) of a string for displaying in
	 *     on-screen notifications, error dialogs etc.
	 */
	PPSErrorResponses(int res)
	{
		errorStringRes = res;
	}

	/**
	 * Handle the error internally. If this returns true, it indicates that the error can be ignored
	 * by the caller
	 */
	public abstract boolean handleInternal(Context context,
	                                       long mailboxId,
	                                       String newCpUsername);

	/**
	 * @return
	 *    A string resource for the error, suitable for displaying on
	 *    screen.  This is a convenience method around the @res passed
	 *    to the enum at construction time.
	 */
	public String getString(Context context)
	{
		return context.getString(errorStringRes);
	}

	private static final Logger log = new Logger(PPSErrorResponses.class);

	private final int errorStringRes;
}
