/*
 * Lets the user edit the ECM call manager settings and keeps the server copy in step. Rows inside
 * the view report edits as USER_CHANGED_CALL_MANAGER local broadcasts. handleUserChangedICM writes
 * each edit to the mailbox preferences and redraws. validateAndSendtoServer then sends the edit
 * through callManagerInterface, asks for a forwarding number, or writes back mLastGoodData.
 * CALL_MANAGER_CHANGED broadcasts refresh that snapshot and the UI. The receiver lives only from
 * onResume to onPause, after onActivityCreated has set prefs and toaster.
 */
package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

/**
 * Fragment used to represent an editable view of the ECM ICM
 */
public class ECMFragment extends XCMFragment {

  private static final Logger log = new Logger(ECMFragment.class);

  private MaxMultiLocalBroadcastReceiver ecmDataUpdateReceiver;

  private ToastDisplayer toaster;
  private CallManagerStateSelector callManagerStateSelector;
  private ECMForwardNoAnswerView mForwardNoAnswerView;
  private View mView;
  private SharedPreferences prefs;
  /**
   * Snapshot of the settings as last sent or received from the server; revertToLastGoodData writes
   * it back when an edit cannot be sent.
   */
  private SimpleICM mLastGoodData;
  @BindView(R.id.ecm_toolbar) public Toolbar ecmToolbar;

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    super.onServiceConnected(name, service);
    // Loaded from storage only when no snapshot exists yet, so a reconnect keeps the snapshot
    // taken after the last send or server change.
    if (mLastGoodData == null) {
      log.d("Getting data from shared preferences");
      mLastGoodData = ECMDataStorage.retrieve(parent);
    }
    updateUI();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.ecm, container, false);
    ButterKnife.bind(this, mView);
    setupToolbar();
    findViews(mView);
    callManagerStateSelector = (CallManagerStateSelector) mView.findViewById(R.id.call_manager_state_selector);
    mForwardNoAnswerView = (ECMForwardNoAnswerView) mView.findViewById(R.id.ecm_forward_no_answer);
    return mView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // handleUserChangedICM edits these preferences and validation uses the toaster, both only
    // after onResume registers the receiver.
    prefs = ECMDataStorage.preferencesForMailbox(parent);
    toaster = new ToastDisplayer(parent);
  }

  /**
   * Copies whichever of the three extras the intent carries into the preferences, so one broadcast
   * may change the profile, the forwarding number and the no-answer flag together; absent extras
   * leave stored values untouched.
   */
  private void handleUserChangedICM(Intent intent) {
    Bundle b = intent.getExtras();
    SharedPreferences.Editor editor = prefs.edit();
    if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerProfileName")) {
      editor.putString(getString(R.string.ecm_key_profile),
          b.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerProfileName"));
    }


    if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerForwardingNumber")) {
      String number = b.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerForwardingNumber");
      log.d("Unformatted forwarding number is ", number);
      // Stored in the form sent to the server, not as the user typed it.
      String formatted = phoneNumbers.formatNumberToSendToCommPortal(number);
      log.i("Forwarding number reformatted to ", formatted);
      editor.putString(getString(R.string.ecm_key_forward), formatted);
    }


    if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EcmForwardNoAnswer")) {
      editor.putBoolean(getString(R.string.ecm_key_forwardOnNoAnswer),
          b.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EcmForwardNoAnswer"));
    }
    // The change is flagged with the values, under the storage's lock, so a server re-read either
    // finishes first or sees the flag and leaves them.
    editor.putBoolean(getString(R.string.ecm_key_clientChange), true);
    synchronized (ECMDataStorage.class) {
      editor.apply();
    }

    // The UI is redrawn from storage before validation, so the user sees the edit even if it is
    // then reverted.
    updateUI();
    validateAndSendtoServer(intent);
  }

  /**
   * If CanComplete refuses the action the edit is reverted. If the stored profile needs a
   * forwarding number and none is stored, the UserChangedForward extra decides what happens.
   * Otherwise the data is sent and becomes the new snapshot.
   */
  private void validateAndSendtoServer(Intent intent) {
    if (CanComplete.easAction(R.string.error_toast_preamble_update)) {
      SimpleICM data = ECMDataStorage.retrieve(parent);
      if (isForwardingNumberRequired(data) && Strings.isEmpty(data.mForward)) {
        log.i("Forwarding number required but not given");

        // Extra present and true: the number just given left the stored one empty, so a toast
        // explains this and the dialog opens again, keeping the change outstanding.
        if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward") &&
            intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward", true)) {
          log.i("User has changed forward number to bad value");

          // Forwarding type doesn't have forwarding number
          toaster.showToast(R.string.ecm_must_have_forward, Toast.LENGTH_LONG);
          launchForwardingNumberDialog();
          changeOutstanding = true;
        }
        else if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward") &&
            !intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward", false)) {
          // Extra present and false: the dialog was cancelled, so the edit is dropped and the
          // snapshot restored.
          log.i("User pressed cancel with no valid forward number");
          revertToLastGoodData();
          changeOutstanding = false;
        }
        else {
          // No extra, as with a profile click: choosing FORWARD with no stored number lands here
          // and opens the dialog.
          log.i("Show dialog - invalid configuration");
          changeOutstanding = true;
          launchForwardingNumberDialog();
        }
      }
      else {
        log.i("Sending valid ECM data to server");
        ECMDataStorage.logData(parent);
        callManagerInterface.sendICM();
        changeOutstanding = false;
        mLastGoodData = ECMDataStorage.retrieve(parent);
      }
    }
    else {
      log.i("Unable to send ECM data to server - reverting");
      revertToLastGoodData();
    }
  }

  /**
   * Writes the snapshot back to storage and redraws, so the rows show the last sent or received
   * state instead of the rejected edit.
   */
  private void revertToLastGoodData() {
    log.i("Reverting to last good data");
    ECMDataStorage.notifyClientChangeSent(parent);
    ECMDataStorage.update(parent, mLastGoodData);
    updateUI();
  }

  /**
   * Server data becomes the new good state, replacing any earlier snapshot.
   */
  private void handleServerChangedICM() {
    log.d("ICM changed on server action");
    mLastGoodData = ECMDataStorage.retrieve(parent);
    updateUI();
  }

  @Override
  public void onPause() {
    if (ecmDataUpdateReceiver != null) {
      try {
        ecmDataUpdateReceiver.unregister();
        ecmDataUpdateReceiver = null;
      }
      catch (IllegalArgumentException e) {
        log.e("Couldn't unregister receiver as not registered", e);
      }
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new receiver each time pairs with the unregister in onPause, so broadcasts are handled
    // only while resumed.
    ecmDataUpdateReceiver = new ECMUpdateReceiver();
    ecmDataUpdateReceiver.register();
    ECMDataStorage.logData(parent);
    updateUI();
  }

  /**
   * True for FORWARD, and for DEFAULT only when forward-on-no-answer is on. For example, DEFAULT
   * with the flag off needs no number, and any other profile never does.
   */
  private boolean isForwardingNumberRequired(SimpleICM data) {
    SimpleICM.SimpleICMProfile profile = data.mProfile;
    boolean isDefault = SimpleICM.SimpleICMProfile.DEFAULT.equals(profile);
    boolean isForward = SimpleICM.SimpleICMProfile.FORWARD.equals(profile);
    return (isDefault && data.mForwardOnNoAnswer) || isForward;
  }

  private void updateUI() {
    // Skipped until both the account interface and the inflated selector exist; onServiceConnected
    // and onResume each call this, so whichever comes last draws the screen.
    if (accountInterface == null || callManagerStateSelector == null) {
      return;
    }

    SimpleICM data = ECMDataStorage.retrieve(parent);

    callManagerStateSelector.setCorrectSelection(data.mProfile);
    // The number row is usable only when the profile needs a number, and the no-answer row only
    // under DEFAULT.
    forwardingNumberView.setEnabled(isForwardingNumberRequired(data));
    displayForwardingNumber(data.mForward);

    mForwardNoAnswerView.setChecked(data.mForwardOnNoAnswer);
    mForwardNoAnswerView.setEnabled(SimpleICM.SimpleICMProfile.DEFAULT.equals(data.mProfile));
  }

  @Override
  protected String getCurrentForwardingNumber() {
    // Read from storage rather than the snapshot, so it includes unsent edits.
    SimpleICM data = ECMDataStorage.retrieve(parent);
    return data.mForward;
  }

  /**
   * One receiver for both actions: server changes refresh the snapshot, while user changes go
   * through validation.
   */
  private class ECMUpdateReceiver extends MaxMultiLocalBroadcastReceiver {
    @Override
    protected IntentFilter getIntentFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED");
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER");
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED".equals(action)) {
        log.d("ICM changed on server action");
        handleServerChangedICM();
      }
      else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER".equals(action)) {
        log.d("ICM changed by user action");
        handleUserChangedICM(intent);
      }
    }
  }

  // For analytics
  @Override
  protected String getAnalyticsTabName() {
    return TabEnum.ECM.toString();
  }

  private void setupToolbar() {
    // The host activity must be an AppCompatActivity or this cast throws.
    AppCompatActivity parent = (AppCompatActivity) getActivity();
    parent.setSupportActionBar(ecmToolbar);
    ecmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
    ecmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    ecmToolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
  }
}
