package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.BCMData;
import com.cysadex.engine.KickData;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.exceptions.AccountException;

/**
 * The 'BCM' tab.
 * <p>
 * This displays a UI containing the options that allow a user to set their
 * Feature Data (i.e. cycle through the available options for their Call
 * Manager, and optionally allow priority callers too).
 */
public class BCMFragment extends XCMFragment
{
  private static final Logger log = new Logger(BCMFragment.class);

  private View mView;
  @BindView(R.id.bcm_toolbar) public Toolbar bcmToolbar;

  /** Receiver for changes to call manager data */
  private MaxMultiLocalBroadcastReceiver dataUpdateReceiver;

  /**
   * The constant names are the profile names that CallManagerStatusRow broadcasts;
   * handleUserAction maps them back with valueOf. Renaming a constant breaks the mapping.
   */
  public enum BCMRadioButton
  {
    DEFAULT,
    DND,
    RING_ACCOUNT,
    RING_TOGETHER,
    RING_ORDER,
    RING_FORWARD
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.bcm, container, false);
    ButterKnife.bind(this, mView);
    setupToolbar();
    findViews(mView);
    return mView;
  }

  @Override
  public boolean onBackPressed()
  {
    // Are we on the root fragment?
    FragmentManager fragmentManager = getFragmentManager();

    // "Root" means either no fragment manager or an empty back stack. Returning false then leaves
    // the back action to the container.
    boolean onRootFragment = fragmentManager == null || fragmentManager.getBackStackEntryCount() <= 0;
    if (onRootFragment)
    {
      log.user("Leaving back action to container");
    }
    else
    {
      log.user("Popping from back stack");
      // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so any detail depth returns
      // to this screen.
      getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    return !onRootFragment;
  }

  protected void handleUserAction(Intent intent)
  {
    Bundle b = intent.getExtras();
    if (b.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserChangedForward", false))
    {
      // Update the forwarding number
      String forwardingNumber = b.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerForwardingNumber");
      String formattedForwardingNumber = phoneNumbers.formatNumberToSendToCommPortal(forwardingNumber);
      log.i("Forwarding number ", forwardingNumber, " reformatted to ", formattedForwardingNumber);
      // Null profile and null priority leave those settings unchanged; only the number is sent.
      sendBCM(null, null, formattedForwardingNumber);
    }
    else
    {
      // This action is the user changing their profile.
      // Update the selected radio button.
      String profileName = b.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerProfileName");
      if (profileName != null)
      {
        // The profile name must exactly match a BCMRadioButton constant. If it does not, valueOf
        // throws IllegalArgumentException.
        changeRadioButton(BCMRadioButton.valueOf(profileName));
      }
    }
  }

  /**
   * Change which radio button is marked as selected, if this is allowed.
   *
   * @param button which {@code BCMRadioButton} to mark as selected
   */
  private void changeRadioButton(final BCMRadioButton button)
  {
    // If easAction returns false, nothing is reselected and no BCM is sent.
    if (CanComplete.easAction(R.string.error_toast_preamble_update))
    {
      // Mark the correct status button as selected
      CallManagerStatusRow statusDefaultRow = (CallManagerStatusRow) mView.findViewById(R.id.ring_account_phone_text);
      CallManagerStatusRow statusRowTogether = (CallManagerStatusRow) mView.findViewById(R.id.ring_all_phones_together_text);
      CallManagerStatusRow statusRowInOrder = (CallManagerStatusRow) mView.findViewById(R.id.ring_all_phones_in_order_text);
      CallManagerStatusRow statusRowForward = (CallManagerStatusRow) mView.findViewById(R.id.forward_to_another_number);
      CallManagerStatusRowNotTinted availableSelector = (CallManagerStatusRowNotTinted) mView.findViewById(R.id.bcm_available_selector);
      CallManagerStatusRowNotTinted busySelector = (CallManagerStatusRowNotTinted) mView.findViewById(R.id.bcm_dnd_selector);

      // DEFAULT and DND only change the availability pair; the routing rows are left as they are.
      if (button == BCMRadioButton.DEFAULT || button == BCMRadioButton.DND)
      {
        // Select correct DND-ish option
        availableSelector.setSelected(button == BCMRadioButton.DEFAULT);
        busySelector.setSelected(button == BCMRadioButton.DND);

        boolean isBusy = button == BCMRadioButton.DND;
        View dndView = mView.findViewById(R.id.bcm_dnd_container);
        dndView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
      }
      else
      {
        // Select correct UCF/FMFM option
        statusDefaultRow.setSelected(button == BCMRadioButton.RING_ACCOUNT);
        statusRowTogether.setSelected(button == BCMRadioButton.RING_TOGETHER);
        statusRowInOrder.setSelected(button == BCMRadioButton.RING_ORDER);
        statusRowForward.setSelected(button == BCMRadioButton.RING_FORWARD);
      }

      // This is sent after the rows have been redrawn. The callback only logs, so if the send
      // fails the new selection stays on screen until updateUI next runs.
      sendBCM(button, null, null);
    }
  }

  /**
   * Send changes to the user's BCM setup to the Core.
   *
   * @param bcm the {@code BCMRadioButton} describing the new routing profile, if requested
   * @param priority whether all calls from allowed callers should ring through, if requested
   * @param number the forwarding number, if the user has changed it
   */
  private void sendBCM(final BCMRadioButton bcm, Boolean priority, String number)
  {
    KickData.KickCallback callback = new KickData.KickCallback()
    {
      @Override
      public void onSuccess()
      {
        log.d("BCM sent");
      }

      @Override
      public void onFailure(String error)
      {
        log.w("BCM send gave error ", error);
      }
    };

    callManagerInterface.sendBCM(bcm, priority, number, callback);
  }

  /**
   * Transition to the details screen.
   *
   * @param fragment the appropriate {@code Fragment} to push onto the backstack
   */
  private void showDetailFragment(Fragment fragment)
  {
    // Pass the mailbox ID in to the detail fragment.
    Bundle bundle = new Bundle();
    // The detail fragment reads the mailbox ID under this key.
    bundle.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mMailboxId);
    fragment.setArguments(bundle);

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // This replaces the whole activity content rather than a container inside this fragment.
    // addToBackStack lets onBackPressed pop it.
    fragmentTransaction.replace(android.R.id.content, fragment, "detail");
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  @Override public void onPause()
  {
    if (dataUpdateReceiver != null)
    {
      dataUpdateReceiver.unregister();
      // Set to null so that a further onPause does nothing.
      dataUpdateReceiver = null;
    }

    super.onPause();
  }

  /**
   * Updates the UI by fetching the data from the Core
   */
  private void updateUI()
  {
    // accountInterface is null until the service connects. onServiceConnected calls this again,
    // covering a resume that happens before connection.
    if (accountInterface != null)
    {
      try
      {
        updateUI(accountInterface.getBCMData());
      }
      catch (AccountException e)
      {
        // User logged out
        return;
      }
    }
  }

  @Override public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);

    updateUI();
  }

  /**
   * Change the UI according to the current {@code BCMData} object. This may either be because the UI
   * is starting up, or because data has changed.
   *
   * @param data the {@code BCMData} that represents the current state of the user's UCF, FMFM and DND
   */
  private void updateUI(BCMData data)
  {
    log.i("Reshowing UI");

    // If BCM is not subscribed, the views stay as inflated.
    if (data.isBCMSubscribed())
    {
      boolean dndSubscribed = data.isDNDSubscribed();
      boolean fmfmSubscribed = data.isFMFMSubscribed();
      boolean ucfSubscribed = data.isUCFSubscribed();

      boolean dndEnabled = data.isDNDEnabled();

      // - Set the selected profile
      mView.findViewById(R.id.bcm_available_selector).setSelected(!dndEnabled);
      View busySelector = mView.findViewById(R.id.bcm_dnd_selector);
      busySelector.setSelected(dndEnabled);
      busySelector.setVisibility(dndSubscribed ? View.VISIBLE : View.GONE);

      // - Adjust UI for DND
      boolean showDnd = (dndEnabled && data.isSCASubscribed());
      mView.findViewById(R.id.bcm_dnd_container).setVisibility(showDnd ? View.VISIBLE : View.GONE);

      // - Adjust UI for priority callers
      boolean priorityCallersAllowed = data.allowPriorityCallers();
      CheckBox checkbox = (CheckBox)mView.findViewById(R.id.bcm_allow_priority_callers_checkbox);
      checkbox.setChecked(priorityCallersAllowed);

      TextView priorityCallers = (TextView)mView.findViewById(R.id.bcm_priority_callers_list_title);
      ViewUtils.changeVisualAppearance(priorityCallersAllowed, priorityCallers, null, null);

      // The user only interacts with the UCF/FMFM options when not in DND
      boolean showUI = (data.allowPriorityCallers() || !dndEnabled);

      // - Adjust UI for UCF
      boolean noForwardingNumber = Strings.isEmpty(data.getForwardingNumber());

      // When showUI is false the routing rows are not touched, so their selection and visibility
      // stay as last drawn.
      if (showUI)
      {
        mView.findViewById(R.id.ring_account_phone_text).setSelected(data.isRingAccountPhone());

        View ringTogether = mView.findViewById(R.id.ring_all_phones_together_text);
        ringTogether.setSelected(data.isRingAllPhonesTogether());
        ringTogether.setVisibility(fmfmSubscribed ? View.VISIBLE : View.GONE);

        View ringInOrder = mView.findViewById(R.id.ring_all_phones_in_order_text);
        ringInOrder.setSelected(data.isRingAllPhonesInOrder());
        ringInOrder.setVisibility(fmfmSubscribed ? View.VISIBLE : View.GONE);

        View forwardElsewhere = mView.findViewById(R.id.forward_to_another_number);
        forwardElsewhere.setSelected(data.isForwardToAnotherNumber());
        forwardElsewhere.setVisibility(ucfSubscribed ? View.VISIBLE : View.GONE);

        // Disable the 'Forward to another number' option if the user hasn't set a forwarding number
        forwardElsewhere.setEnabled(!noForwardingNumber);
      }

      // - Set the forwarding numberView to the correct visibility
      forwardingNumberView.setVisibility((ucfSubscribed && showUI) ? View.VISIBLE : View.GONE);

      // - Display new forwarding number
      displayForwardingNumber(data.getForwardingNumber());

      // - Adjust Phones to Ring list
      View phonesToRingList = mView.findViewById(R.id.bcm_phones_to_ring_list);
      TextView phonesToRingListTitle = (TextView) mView.findViewById(R.id.bcm_phones_to_ring_list_title);
      // The phones-to-ring list is enabled only for the two multi-phone profiles.
      boolean isRingingMorePhones = data.isRingAllPhonesInOrder() || data.isRingAllPhonesTogether();

      phonesToRingList.setEnabled(isRingingMorePhones);
      phonesToRingListTitle.setTextColor(isRingingMorePhones ? Color.BLACK : Color.GRAY);
    }
  }

  @Override
  protected String getCurrentForwardingNumber()
  {
    // Returns the empty string if the user has logged out.
    String number = "";
    try
    {
      number = accountInterface.getBCMData().getForwardingNumber();
    }
    catch (AccountException e)
    {
      // User has logged out
    }
    return number;
  }

  @Override public void onResume()
  {
    super.onResume();

    // Setup receiver
    dataUpdateReceiver = new MaxMultiLocalBroadcastReceiver()
    {
      @Override protected IntentFilter getIntentFilter()
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED");
        filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER");
        filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.FORWARDING_NUMBER_REJECTED");
        return filter;
      }

      @Override public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED"))
        {
          // The UCF and/or FMFM data changed
          updateUI();
        }
        else if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER"))
        {
          handleUserAction(intent);
        }
        else if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.FORWARDING_NUMBER_REJECTED"))
        {
          ToastDisplayer toaster = new ToastDisplayer(context);
          toaster.showToast(R.string.call_manager_forwarding_number_rejected,
                            Toast.LENGTH_LONG);
        }
      }
    };
    dataUpdateReceiver.register();

    // Refreshes to pick up changes broadcast while the receiver was unregistered.
    updateUI();
  }

  @Override public void onStart()
  {
    super.onStart();

    // The listener is only attached when the layout contains the priority-callers row.
    View allowPriorityCallersView = mView.findViewById(R.id.bcm_allow_priority_callers);
    if (allowPriorityCallersView != null)
    {
      CheckBox checkbox = (CheckBox)allowPriorityCallersView.findViewById(R.id.bcm_allow_priority_callers_checkbox);
      checkbox.setOnCheckedChangeListener((buttonView, isChecked) ->
      {
        try
        {
          boolean currentPriorityCallersState = accountInterface.getBCMData().allowPriorityCallers();
          // Only sends when the new state differs from the Core's data. The setChecked in
          // updateUI(BCMData) also fires this listener, and a refresh must not send the same value
          // back as a change.
          if (currentPriorityCallersState != isChecked)
          {
            log.user(isChecked ? "Allowing priority callers" : "Not allowing priority callers");
            AnalyticsAgent.logEvent("BCM change allow priority callers",
                                    "Priority callers",
                                    (isChecked ? "Allow priority callers" : "No priority callers"));
            sendBCM(null, isChecked, null);
          }
        }
        catch (AccountException e)
        {
          // User logged out
        }
      });
    }

    // - Set up click listeners to handle transition to detail fragments
    mView.findViewById(R.id.bcm_priority_callers_list).setOnClickListener(v ->
    {
      log.user("Show priority list");
      showDetailFragment(new PriorityCallerListFragment());
    });

    mView.findViewById(R.id.bcm_phones_to_ring_list).setOnClickListener(v ->
    {
      log.user("Show phone numbers list");
      showDetailFragment(new CallManagerInfoFragment());
    });
  }

  @Override protected String getAnalyticsTabName()
  {
    return TabEnum.BCM.toString();
  }

  private void setupToolbar()
  {
    ((AppCompatActivity)getActivity()).setSupportActionBar(bcmToolbar);
    bcmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
    bcmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    bcmToolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
  }
}
