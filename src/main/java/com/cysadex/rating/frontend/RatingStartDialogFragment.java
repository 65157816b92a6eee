package com.cysadex.rating.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.rating.RatingNotificationGenerator;

/**
 * Dialog that asks the user to rate the app. Yes opens RatingActivity, Never Again records a stop
 * request, and No only closes the dialog.
 */
public class RatingStartDialogFragment extends DialogFragment {

  /**
   * This is static, so every instance uses the activity from the latest newInstance call or
   * onCreateDialog, which sets it to the host activity so a recreated dialog builds on its own.
   */
  private static Activity mActivity;
  private static final Logger log = new Logger(RatingStartDialogFragment.class);

  public static RatingStartDialogFragment newInstance(Activity activity) {
    RatingStartDialogFragment fragment = new RatingStartDialogFragment();
    mActivity = activity;

    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mActivity = getActivity();
    //Start off by cancelling the starting notification, as that's the notification that leads to this dialog
    NotificationManagerCompat.from(mActivity).cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID);
    //build the AlertDialog
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

    //Sets all the different buttons and their intents
    builder.setMessage(getString(R.string.rating_dialog_title));
    builder.setPositiveButton(R.string.rating_dialog_positive_button, (dialog, id) -> {
      log.d("Yes pressed on dialog");
      Intent takeMeToActivityIntent = new Intent(mActivity.getApplicationContext(), RatingActivity.class);
      dismiss();
      startActivity(takeMeToActivityIntent);
    });
    builder.setNeutralButton(R.string.rating_dialog_neutral_button, (dialog, id) -> {
      log.d("Never Again pressed on dialog");

      Intent stopRequestIntent = new Intent(mActivity.getApplicationContext(), AppService.class);
      // The binding goes through the application context so it does not depend on the dialog
      // staying open; the connection unbinds from that same context.
      mActivity.getApplicationContext().bindService(stopRequestIntent, stopRequestConnection, Context.BIND_AUTO_CREATE);

      dismiss();
    });
    // Nothing is needed here, because the dialog closes itself after any button press.
    builder.setNegativeButton(R.string.rating_dialog_negative_button, (dialog, id) -> {
      log.d("No pressed on dialog");
    });


    // Create the AlertDialog object and return it
    return builder.create();
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    log.d("Dialog cancelled");

    super.onCancel(dialogInterface);
  }

  private final ServiceConnection stopRequestConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      LocalBinderInterface localBinderInterface = (LocalBinderInterface)binder;
      localBinderInterface.getNotificationChecker().setStopRequest();

      // The rating icon is refreshed only when the stored activity is MainActivity.
      if (mActivity instanceof MainActivity) {
        ((MainActivity) mActivity).setRatingIconVisibility();
      }

      mActivity.getApplicationContext().unbindService(stopRequestConnection);
    }

    public void onServiceDisconnected(ComponentName className) {
      // Ignore
    }
  };

}
