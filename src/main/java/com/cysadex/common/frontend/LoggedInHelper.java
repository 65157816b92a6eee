package com.cysadex.common.frontend;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginHelper;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.io.IOException;

import org.koin.java.KoinJavaComponent;

/*
 * Shared support for logged in activities that include the following features:
 *
 * - listening to the NOTIF_BROADCAST intent
 * - handling the PIN/Password intent
 */

public class LoggedInHelper
{
  private static final Logger log = new Logger(LoggedInHelper.class);

  /**
   * Inner rather than static so that it can call checkNotification with the helper's mailbox ID.
   */
  public class NotificationReceiver extends MaxLocalBroadcastReceiver
  {
    private final Activity mActivity;
    private final AccountManagementInterface accountInterface;

    public NotificationReceiver(Activity activity, AccountManagementInterface accountInterface)
    {
      // The content of the broadcast is ignored; any broadcast with this action triggers a full
      // recheck of the sticky notifications.
      super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST");

      mActivity = activity;
      this.accountInterface = accountInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      log.d("Notification?");
      checkNotification(mActivity, accountInterface);
    }
  }

  private final long mMailboxId;

  // Listens for intents about errors (eg. password required, app out of date)
  // that are displayed when logged in.
  private NotificationReceiver notificationReceiver;

  // Set to true to indicate that onDestroy has been called, so that no further
  // notification handling is set up
  private boolean destroyed;

  private final Context context;

  public LoggedInHelper(Context context)
  {
    // The mailbox is fixed when the helper is built, and every check and fragment argument uses
    // this value.
    mMailboxId = MailboxId.get();
    this.context = context;
  }

  /**
   * Do any setup that should happen when the service gets connected.
   */
  public void onServiceConnected(Activity activity, AccountManagementInterface accountInterface)
  {
    // Without this guard, a connection arriving after onDestroy would register a receiver that is
    // never unregistered.
    if (destroyed) return;
    
    // We may get multiple notification receivers set up in some circumstances, so limit
    // ourselves to one.
    if (notificationReceiver == null)
    {
      notificationReceiver = new NotificationReceiver(activity, accountInterface);
      notificationReceiver.register();

      // Check once straight away, so that notifications raised before the receiver existed are not
      // missed.
      checkNotification(activity, accountInterface);
    }
  }

  /**
   * Do any clean up that should happen when this activity stops.
   */
  public void onDestroy()
  {
    destroyed = true;

    if (notificationReceiver != null)
    {
      notificationReceiver.unregister();
      notificationReceiver = null;
    }
  }
  
  /**
   * Check if there are any notifications (eg about forced password change
   * required) that we should be showing to the user, and handle them
   * if so.
   */
  private void checkNotification(Activity activity,
                                 AccountManagementInterface accountInterface)
  {
    log.d("showNotification");

    // Nothing is shown on an activity that is already finishing, since no dialog or login flow
    // could run on it.
    if (activity.isFinishing())
    {
      log.d("Activity finishing");
      return;
    }

    // Check whether a password is required
    MailboxSticky.Entry passwordRequired = PasswordIntent.get().triggered(mMailboxId);

    if (passwordRequired != null )
    {
      log.d("Mailbox ", mMailboxId, " requires a PIN/password");
      log.i("Logging user out");

      // Only the VoWiFi-only branding clears the stored password; other clients keep it.
      if (KoinJavaComponent.get(BrandingUtils.class).isVoWiFiOnlyClient())
      {
        // Clear the stored password so that if the user exits the app without
        // logging back in we will ask for the password again.
        PasswordIntent.get().clear(context, mMailboxId);
      }

      // The password case takes priority; returning here means the out-of-date check waits for a
      // later pass.
      AccountNeedsPasswordException toHandle =
          new AccountNeedsPasswordException(passwordRequired);
      toHandle.handle(activity);
      return;
    }

    log.v("Looking for any general errors");

    // The cast relies on ErrorsIntent returning an ErrorsMailbox entry for this mailbox.
    ErrorsIntent.ErrorsMailbox errorMailbox = (ErrorsIntent.ErrorsMailbox)ErrorsIntent.get().triggered(mMailboxId);

    if (errorMailbox != null)
    {
      // Notification for a general error.
      if (errorMailbox.isAppOutOfDate())
      {
        log.e("App is out of date");
        handleApplicationOutOfDate(activity, accountInterface);
        return;
      }
    }
  }

  /**
   * Handle situation where we determine that the app is out of date.
   */
  private void handleApplicationOutOfDate(final Activity activity,
                                          final AccountManagementInterface accountInterface)
  {
    log.d("handleApplicationOutOfDate");

    // Once the account has been added again, launch the current mailbox.
    AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>()
    {
      @Override
      public void run(AccountManagerFuture<Bundle> result)
      {
        try
        {
          log.d("Waiting for result from AccountManager...");
          // The callback runs only after the future completes, so this returns or throws without
          // waiting. A cancel, authenticator failure or I/O error is only logged, and no mailbox
          // is launched.
          result.getResult();
          log.d("AccountManager has returned!");


          // Get the current mailbox (config might have changed after the addAccount step).
          if (accountInterface != null)
          {
            ContentValues values = accountInterface.getCurrentMailbox();

            if (values != null)
            {
              long mailboxId = values.getAsLong("_id");
              // Uses the helper's context, because the activity is finished straight after
              // addAccount is started.
              StartLoginHelper.launchMailboxOrTutorials(context, mailboxId, accountInterface, null, null, null);
            }
          }
        }
          catch (OperationCanceledException oce)
          {
            log.i("User cancelled login, exiting");
          }
          catch (AuthenticatorException ae)
          {
            log.i("Failed to login, exiting");
          }
          catch (IOException ie)
          {
            log.i("IOException, exiting");
          }
      }
    };

    // Restart the AndroidAccount when the user clicks okay.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(R.string.ERROR_UPGRADE_REQUIRED);
    builder.setTitle(R.string.notification_error_title);
    builder.setIcon(R.drawable.alert_dialog_icon);
    // Not cancelable, so the only way on is OK, which restarts login.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.global_OK,
                              (dialog, whichButton) ->
      {
        log.user("Acknowledged that they need to upgrade the app");


        // Log in again from the screen.
        AccountManager manager = AccountManager.get(context);
        // Passing the activity lets AccountManager launch the authenticator screen itself. With a
        // null handler the callback runs on the main thread.
        manager.addAccount(Constants.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE, null, null, activity, callback, null);

        // End this activity.
        activity.finish();
      });
    builder.show();
  }

  // Adds mailboxId to a fragment argument bundle. Call after instantiating a fragment, passing
  // the new fragment to this method to allow the helper to include the mailbox ID in the
  // argument bundle before the fragment is returned. This allows the fragment to reference the
  // corresponding mailbox ID when calling MailboxId.get(getArguments()).
  public Fragment setFragmentMailboxId(Fragment fragment)
  {
    Bundle args = new Bundle();
    args.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mMailboxId);
    // Any arguments already set on the fragment are replaced, not merged.
    fragment.setArguments(args);
    return fragment;
  }
}
