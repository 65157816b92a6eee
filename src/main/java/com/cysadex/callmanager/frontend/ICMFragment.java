/*
 * Shows the profiles of the shared SimpleICM from ICMHolder as a single-choice list and lets the
 * user switch the active one. setupScreen fills mProfiles, sorted by name then id, and checks the
 * active profile's row; list positions index straight into mProfiles. A tap sets the new active
 * profile and asks callManagerInterface to send it. If the action is blocked or the network status
 * reports an error for this mailbox, the old row is checked again instead. A receiver live between
 * onResume and onPause redraws on CALL_MANAGER_CHANGED.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.callmanager.ICMHolder;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.callmanager.SimpleICM.NotSimpleICMProfile;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.NetworkStatusIntent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sets up various aspects of UI, and detects user selections, passing changes to the
 * {@link com.cysadex.callmanager.SimpleICM} instance.
 * <p/>
 * See R.Layout.icm_fragment.xml for the representation of the UI
 */
public class ICMFragment extends XCMFragment implements android.widget.AdapterView.OnItemClickListener {

  private static final Logger log = new Logger(ICMFragment.class);

  private MaxLocalBroadcastReceiver icmDataUpdateReceiver;

  private ListView mListView;
  private ICMAdapter mAdapter;
  /**
   * Starts empty so nothing is indexed before the first setupScreen; afterwards it is kept in the
   * same order the adapter shows.
   */
  private SimpleICM.NotSimpleICMProfile mProfiles[] = new SimpleICM.NotSimpleICMProfile[]{};
  private View mView;

  @BindView(R.id.icm_toolbar) public Toolbar icmToolbar;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.icm_fragment, container, false);
    ButterKnife.bind(this, mView);
    setupToolbar();
    return mView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mListView = (ListView) view.findViewById(android.R.id.list);
    mListView.setEmptyView(view.findViewById(android.R.id.empty));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter is created here, after onViewCreated found the list, so onResume can fill it.
    mListView.setOnItemClickListener(this);

    // Set up the listview
    mAdapter = new ICMAdapter(getActivity());
    mListView.setAdapter(mAdapter);
  }

  @Override
  public void onPause() {
    if (icmDataUpdateReceiver != null) {
      icmDataUpdateReceiver.unregister();
      icmDataUpdateReceiver = null;
    }
    super.onPause();
  }

  private void setupScreen(boolean scroll) {
    final SimpleICM simpleICM = ICMHolder.simpleICM;

    // With no SimpleICM yet, the list is left as it was.
    if (simpleICM == null) {
      return;
    }

    mProfiles = simpleICM.getProfiles();
    // Ties on name fall back to id, so duplicate names keep a fixed order between refreshes.
    Arrays.sort(mProfiles, new Comparator<NotSimpleICMProfile>() {
      @Override
      public int compare(NotSimpleICMProfile o1, NotSimpleICMProfile o2) {
        // Sort by ID within name in case two settings have the same name.
        int result = o1.getName().compareTo(o2.getName());
        return result == 0 ? o1.getId().compareTo(o2.getId()) : result;
      }
    });
    int activeIndex = getActiveIndex(simpleICM);

    mAdapter.setArray(mProfiles);
    // Checks the active row in the new order; scrolling is requested only on resume, so a server
    // update does not move the list.
    mListView.setItemChecked(activeIndex, true);
    if (scroll) {
      mListView.smoothScrollToPosition(activeIndex);
    }
    log.i("set checked to ", activeIndex, " checked now ", mListView.getCheckedItemPosition());
  }

  /**
   * Returns the active profile's position in mProfiles, falling back to 0 when it is not in the
   * list. For example, with sorted names Away, Home, Work and Work active, the result is 2.
   */
  private int getActiveIndex(final SimpleICM simpleICM) {
    NotSimpleICMProfile selectedProfile = simpleICM.getActiveProfile();

    int activeIndex = 0;
    int i = 0;
    for (NotSimpleICMProfile profile : mProfiles) {
      if (profile.equals(selectedProfile)) {
        activeIndex = i;
        break;
      }
      ++i;
    }
    return activeIndex;
  }

  @Override
  public void onResume() {
    super.onResume();
    icmDataUpdateReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED") {
      @Override
      public void onReceive(Context context, Intent intent) {
        setupScreen(false);
      }
    };
    icmDataUpdateReceiver.register();

    setupScreen(true);
  }

  @Override
  public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
    // Indexes mProfiles by the list's checked position rather than the tapped position argument.
    int itemPosition = mListView.getCheckedItemPosition();

    NotSimpleICMProfile newProfile = mProfiles[itemPosition];
    log.user("Selected ", newProfile);

    SimpleICM data = ICMHolder.simpleICM;
    if (data == null) {
      log.e("no simple ICM instance");
      return;
    }

    // An update is blocked when CanComplete refuses it. It is also blocked when the action is
    // allowed but the network status for this mailbox is triggered; then an error toast is shown.
    boolean allowUpdate = true;

    if (CanComplete.easAction(R.string.error_toast_preamble_update)) {
      if (NetworkStatusIntent.get().triggered(mMailboxId) != null) {
        allowUpdate = false;
        new ToastDisplayer(getActivity()).showToast(R.string.error_toast_preamble_update, R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG);
      }
    }
    else {
      allowUpdate = false;
    }

    // Update if configured and action possible
    if (allowUpdate) {
      // Changes the shared SimpleICM before sending; without a callManagerInterface the change
      // stays local.
      data.setActiveProfile(newProfile);
      if (callManagerInterface != null) {
        log.i("Kick ICM");
        callManagerInterface.sendICM();
      }
      AnalyticsAgent.logEvent("ICM change");
    }
    else {
      log.i("action not possible - revert UI");
      // Reselect the old item
      mListView.setItemChecked(getActiveIndex(data), true);
    }
  }

  /**
   * Adapter that inflates its own rows, so no layout resource is given to the superclass.
   */
  static class ICMAdapter extends ArrayAdapter<SimpleICM.NotSimpleICMProfile> {
    ICMAdapter(Context context) {
      super(context, -1);
      setNotifyOnChange(false);
    }

    /**
     * Notification is switched off again because ArrayAdapter.notifyDataSetChanged turns it back
     * on. This way clear and each add do not redraw separately; a single notify runs at the end.
     */
    public void setArray(SimpleICM.NotSimpleICMProfile[] items) {
      setNotifyOnChange(false);
      clear();
      for (NotSimpleICMProfile item : items) {
        add(item);
      }
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View view;
      // Recycled rows already carry the background, so it is set only on fresh inflation.
      if (convertView != null) {
        view = convertView;
      }
      else {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setBackgroundResource(R.drawable.voicemailbgnd_read);
      }

      final NotSimpleICMProfile item = getItem(position);
      ((TextView)view.findViewById(android.R.id.text1)).setText(item.getName());

      return view;
    }
  }

  //for analytics
  @Override
  protected String getAnalyticsTabName() {
    return TabEnum.ICM.toString();
  }

  /**
   * The host activity must be an AppCompatActivity; the back arrow forwards to its back handling.
   */
  private void setupToolbar() {
    AppCompatActivity parent = (AppCompatActivity) getActivity();
    parent.setSupportActionBar(icmToolbar);
    icmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
    icmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    icmToolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
  }
}
