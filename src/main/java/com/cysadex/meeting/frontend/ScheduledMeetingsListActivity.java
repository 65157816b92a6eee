/*
 * Shows the user's scheduled meetings as a scrolling list that can be refreshed, and offers
 * invite, edit, delete and start actions on each one. The meetings come in through the "scheduled
 * meetings" extra or saved state, and once the engine service connects they are fetched again from
 * the meeting interface. getListItems turns the meeting list into date headers followed by their
 * meetings, and the adapter binds that flat list to two row layouts. A long or short press on a
 * meeting row opens a context menu. The view that was pressed is stored so the selected menu
 * action can get its meeting back from the row's view-holder tag.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.meeting.ScheduledMeetingInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class ScheduledMeetingsListActivity extends LoggedInActivity {

  private static final Logger log = new Logger(ScheduledMeetingsListActivity.class);

  private Toolbar toolbar;
  private RecyclerView recyclerView;
  private TextView emptyView;
  private ScheduledMeetingsAdapter mAdapter;
  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Source list for the items on screen and the list written to saved state; getListItems sorts it
   * in place, and each successful refresh replaces it.
   */
  private ArrayList<ScheduledMeetingInterface> mMeetings;

  /**
   * Null until onServiceConnected runs, so refresh and the menu actions check it before using it.
   */
  private MeetingInterface meetingInterface;
  /**
   * Row whose context menu is open; onCreateContextMenu sets it before onContextItemSelected reads
   * it.
   */
  private View clickedView;
  private MeetingHelper meetingHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_recycler);

    // Saved state wins over the intent, so a recreated activity shows the last list it had rather
    // than the one it was launched with. The caller must supply the extra, or creation fails.
    if ((savedInstanceState != null) && savedInstanceState.containsKey("scheduled meetings")) {
      mMeetings = savedInstanceState.getParcelableArrayList("scheduled meetings");
    } else if (getIntent().hasExtra("scheduled meetings")) {
      mMeetings = getIntent().getParcelableArrayListExtra("scheduled meetings");
    } else {
      throw new IllegalArgumentException("Scheduled meetings extra not included");
    }

    emptyView = (TextView) findViewById(R.id.empty_view);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    mAdapter = new ScheduledMeetingsAdapter();
    mAdapter.setItems(getListItems(mMeetings));
    recyclerView.setAdapter(mAdapter);

    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    // The swipe gesture reloads from the service, but only once it is connected; otherwise refresh
    // just stops the spinner.
    swipeRefreshLayout.setOnRefreshListener(() -> refresh());

    toolbar = (Toolbar) findViewById(R.id.activity_upcoming_meetings_toolbar);
    setupToolbar();
  }

  private void setupToolbar() {
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle(R.string.scheduled_meetings_activity_title);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(view -> onBackPressed());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("scheduled meetings", mMeetings);
  }

  /**
   * A list row is either a date header or a meeting; the Type ordinal is used directly as the
   * RecyclerView view type.
   */
  private static abstract class Item {
    enum Type {DATE, MEETING}
    abstract Type getType();
  }

  @SuppressWarnings("unused")
  private class DateHeaderItem extends Item {
    /**
     * Marker start time for the single header placed above all recurring meetings; getDateString
     * shows a fixed label for it instead of a date.
     */
    private static final long RECURRING = -1L;
    private final long mStartTime;

    private DateHeaderItem(long startTime) {
      mStartTime = startTime;
    }

    @Override
    Type getType() {
      return Type.DATE;
    }

    private String getDateString() {
      if (RECURRING == mStartTime) {
        return getString(R.string.scheduled_meetings_date_recurring);
      }
      return TimeUtils.formatDateOnly(ScheduledMeetingsListActivity.this,
          TimeZone.getDefault(), mStartTime);
    }
  }

  @SuppressWarnings("unused")
  private class MeetingListItem extends Item {
    private final ScheduledMeetingInterface mMeeting;

    private MeetingListItem(ScheduledMeetingInterface meeting) {
      mMeeting = meeting;
    }

    @Override
    Type getType() {
      return Type.MEETING;
    }

    private ScheduledMeetingInterface getMeeting() {
      return mMeeting;
    }
  }

  /**
   * Sorts the given list in place by start time, then buckets non-recurring meetings by local
   * calendar day. Example: two meetings at 9:00 and 14:00 on day A, one on day B and one recurring
   * give [header A, 9:00, 14:00, header B, B meeting, recurring header, recurring meeting].
   */
  private List<Item> getListItems(List<ScheduledMeetingInterface> meetings) {
    Collections.sort(meetings, new Comparator<ScheduledMeetingInterface>() {
      @Override
      public int compare(ScheduledMeetingInterface smi, ScheduledMeetingInterface smi1) {
        return Long.compare(smi.getStartTime(), smi1.getStartTime());
      }
    });
    TreeMap<Long, List<ScheduledMeetingInterface>> dateGroupedMeetings = new TreeMap<>();
    List<ScheduledMeetingInterface> recurringMeetings = new ArrayList<>();

    for (ScheduledMeetingInterface smi : meetings) {
      if (!smi.isRecurring()) {
        // Truncating to local midnight in the default time zone makes every meeting on the same
        // day share one map key.
        Calendar meetingAsCalendar = Calendar.getInstance();
        meetingAsCalendar.setTimeInMillis(smi.getStartTime());
        meetingAsCalendar.set(Calendar.HOUR_OF_DAY, 0);
        meetingAsCalendar.set(Calendar.MINUTE, 0);
        meetingAsCalendar.set(Calendar.SECOND, 0);
        meetingAsCalendar.set(Calendar.MILLISECOND, 0);

        long dateInMillis = meetingAsCalendar.getTimeInMillis();
        List<ScheduledMeetingInterface> meetingsOfDate = dateGroupedMeetings.get(dateInMillis);
        if (meetingsOfDate == null) {
          meetingsOfDate = new ArrayList<>();
          dateGroupedMeetings.put(dateInMillis, meetingsOfDate);
        }
        meetingsOfDate.add(smi);
      } else {
        recurringMeetings.add(smi);
      }
    }

    List<Item> items = new ArrayList<>();

    // TreeMap keys iterate in ascending order, so days appear chronologically, and within a day
    // the earlier sort keeps meetings ordered by start time.
    for (long dateInMillis : dateGroupedMeetings.keySet()) {
      items.add(new DateHeaderItem(dateInMillis));
      for (ScheduledMeetingInterface smi : dateGroupedMeetings.get(dateInMillis)) {
        items.add(new MeetingListItem(smi));
      }
    }

    // Recurring meetings always go last under one header, and that header is left out when there
    // are none.
    if (!recurringMeetings.isEmpty()) {
      items.add(new DateHeaderItem(DateHeaderItem.RECURRING));

      for (ScheduledMeetingInterface smi : recurringMeetings) {
        items.add(new MeetingListItem(smi));
      }
    }

    return items;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    super.onServiceConnected(name, binder);
    LocalBinderInterface localBinderInterface = (LocalBinderInterface) binder;
    meetingInterface = localBinderInterface.getMeetingInterface();
    meetingHelper = new MeetingHelper(this, localBinderInterface);
    refresh();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    refresh();
  }

  /**
   * Shows the spinner while the service fetches meetings. On success it rebuilds the items, and on
   * failure it keeps the current list and only stops the spinner.
   */
  private void refresh() {
    log.i("Refreshing list of scheduled meetings");
    if (meetingInterface != null) {
      swipeRefreshLayout.setRefreshing(true);
      meetingInterface.getScheduledMeetings(new MeetingInterface.ScheduledMeetingsCallback() {
        @Override
        public void onSuccess(ArrayList<ScheduledMeetingInterface> meetings) {
          // Keeping the new list here means a later onSaveInstanceState stores what is on screen.
          mMeetings = meetings;
          mAdapter.setItems(getListItems(mMeetings));
          swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(MeetingError meetingError) {
          log.i("Failed to refresh meetings list: ", meetingError);
          runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
        }
      });
    } else {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  private class ScheduledMeetingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Item> mItems = Collections.emptyList();

    /**
     * Swaps in a whole new item list and shows the empty-state text instead of the list when it
     * has no items.
     */
    private void setItems(List<Item> items) {
      mItems = items;
      notifyDataSetChanged();
      if (!mItems.isEmpty()) {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
      } else {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemViewType(int position) {
      return mItems.get(position).getType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder = null;
      // Turns the view type back into an Item.Type through its ordinal, so this lookup must match
      // getItemViewType.
      switch (Item.Type.values()[viewType]) {
        case DATE:
          View headerView = getLayoutInflater()
              .inflate(R.layout.scheduled_meetings_date_header, parent, false);
          holder = new DateHeaderViewHolder(headerView);
          // The holder is stored as the view's tag so the context-menu callbacks can recover the
          // meeting from the pressed view.
          headerView.setTag(holder);
          break;
        case MEETING:
          View view = getLayoutInflater()
              .inflate(R.layout.scheduled_meetings_list_item, parent, false);
          holder = new ScheduledMeetingViewHolder(view);
          view.setTag(holder);
          ScheduledMeetingsListActivity.this.registerForContextMenu(view);
          // Meeting rows open the same context menu on a plain tap as on a long press; date
          // headers get no menu.
          FrontendUtils.registerForContextMenuOnShortClick(view);
          break;
        default:
          break;
      }
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      switch (Item.Type.values()[getItemViewType(position)]) {
        case DATE:
          String dateString = ((DateHeaderItem) mItems.get(position)).getDateString();
          DateHeaderViewHolder dateHolder = (DateHeaderViewHolder) viewHolder;
          dateHolder.setDateString(dateString);
          // The very first header has no row above it, so its divider is hidden.
          if (position == 0) {
            dateHolder.mDivider.setVisibility(View.GONE);
          }
          break;
        case MEETING:
          ((ScheduledMeetingViewHolder) viewHolder)
              .setMeeting((MeetingListItem) mItems.get(position));
          break;
        default:
          break;
      }
    }

    @Override public int getItemCount() {
      return mItems.size();
    }
  }

  private class ScheduledMeetingViewHolder extends RecyclerView.ViewHolder {
    private final TextView mMeetingTopicField;
    private final TextView mMeetingIdField;
    private final TextView mMeetingStartTimeField;
    private final TextView mMeetingEndTimeField;
    private final Button mStartButton;
    private final RelativeLayout mStartEndTimeContainer;
    private final ImageView mRecurringIcon;
    private ScheduledMeetingInterface mMeeting;

    private ScheduledMeetingViewHolder(View view) {
      super(view);
      mMeetingTopicField = (TextView) view.findViewById(R.id.meeting_topic);
      mMeetingIdField = (TextView) view.findViewById(R.id.meeting_id);
      mMeetingStartTimeField = (TextView) view.findViewById(R.id.start_time);
      mMeetingEndTimeField = (TextView) view.findViewById(R.id.end_time);
      mStartButton = (Button) view.findViewById(R.id.start_button);
      mStartEndTimeContainer = (RelativeLayout) view.findViewById(R.id.start_end_time_container);
      mRecurringIcon = (ImageView) view.findViewById(R.id.recurring_meeting_icon);
    }

    private ScheduledMeetingInterface getMeeting() {
      return mMeeting;
    }

    /**
     * Binds one meeting. Recurring meetings hide the start/end time block and show the recurring
     * icon, and their times are still formatted but not visible.
     */
    private void setMeeting(MeetingListItem meetingItem) {
      mMeeting = meetingItem.getMeeting();
      mMeetingTopicField.setText(mMeeting.getTopic());
      String meetingIdString = getString(R.string.scheduled_meetings_id,
          MeetingUtils.formatMeetingId(mMeeting.getId()));
      mMeetingIdField.setText(meetingIdString);

      boolean isRecurring = mMeeting.isRecurring();

      mStartEndTimeContainer.setVisibility(isRecurring ? View.GONE : View.VISIBLE);
      mRecurringIcon.setVisibility(isRecurring ? View.VISIBLE : View.GONE);

      mMeetingStartTimeField
          .setText(TimeUtils.formatTimeOnly(ScheduledMeetingsListActivity.this,
              TimeZone.getDefault(), mMeeting.getStartTime()));
      mMeetingEndTimeField
          .setText(TimeUtils.formatTimeOnly(ScheduledMeetingsListActivity.this,
              TimeZone.getDefault(), mMeeting.getEndTime()));

      // A start button appears for recurring meetings or ones starting today in the default time
      // zone; future one-off meetings can only be started from the context menu.
      boolean shouldShowStartButton = isRecurring ||
          TimeUtils.isToday(mMeeting.getStartTime(), TimeZone.getDefault());
      mStartButton.setVisibility(shouldShowStartButton ? View.VISIBLE : View.GONE);

      mStartButton.setOnClickListener(view ->
          joinMeetingClicked(mMeeting.getId()));
    }
  }

  private class DateHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView mDate;
    private final View mDivider;

    private DateHeaderViewHolder(View view) {
      super(view);
      mDate = (TextView) view.findViewById(R.id.date_string);
      mDivider = view.findViewById(R.id.schedule_meeting_header_horizontal_divider);
    }

    private void setDateString(String string) {
      mDate.setText(string);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    clickedView = view;
    getMenuInflater().inflate(R.menu.scheduled_meeting_context_menu, menu);
    // The menu title is the topic of the meeting in the pressed row, read through the holder
    // stored as its tag.
    menu.setHeaderTitle(((ScheduledMeetingViewHolder) clickedView.getTag()).getMeeting().getTopic());
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    ScheduledMeetingInterface meeting = ((ScheduledMeetingViewHolder) clickedView.getTag())
        .getMeeting();
    String meetingId = meeting.getId();
    // Meetings that use the personal meeting ID are cancelled by their original meeting number.
    String conferenceId = meeting.usePersonalMeetingId() ?
        meeting.getOriginalMeetingNumber() :
        meetingId;

    // Invite and start use the meeting ID, and delete uses the conference ID worked out above.
    // Edit hands the whole meeting to ScheduleMeetingActivity. Every selection is reported as
    // handled.
    switch(item.getItemId()) {
      case R.id.invite:
        inviteClicked(meetingId);
        break;
      case R.id.edit:
        startActivity(new Intent(this, ScheduleMeetingActivity.class)
            .putExtra("meeting", meeting));
        break;
      case R.id.delete:
        cancelMeetingClicked(conferenceId);
        break;
      case R.id.start:
        joinMeetingClicked(meetingId);
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * The helper exists only after the service connects; before that a generic error toast is shown.
   */
  private void joinMeetingClicked(String meetingId) {
    if (meetingHelper != null) {
      meetingHelper.joinScheduledMeeting(meetingId);
    } else {
      MeetingError.UNKNOWN.displayToast(this);
    }
  }

  /**
   * Fetches the meeting by ID from the service, not the held object, and shows an error toast if
   * the service is missing or does not know the ID.
   */
  private void inviteClicked(String meetingId) {
    ScheduledMeetingInterface meeting = (meetingInterface != null) ?
        meetingInterface.getScheduledMeeting(meetingId) : null;

    if (meeting != null) {
      meetingHelper.showChooser(meeting, false);
    } else {
      MeetingError.UNKNOWN.displayToast(this);
    }
  }

  /**
   * The analytics event is logged before checking for the service, so it is recorded even when the
   * cancel cannot be sent. A successful cancel reloads the list, and the reload stops the spinner.
   */
  private void cancelMeetingClicked(String conferenceId) {
    AnalyticsAgent.logEvent("User Deleted Scheduled Meeting");
    if (meetingInterface != null) {
      swipeRefreshLayout.setRefreshing(true);
      meetingInterface.cancelScheduledMeeting(conferenceId,
          new MeetingInterface.CancelScheduledMeetingCallback() {
            @Override
            public void onSuccess() {
              refresh();
            }

            @Override
            public void onFailure(MeetingError meetingError) {
              log.i("Failed to cancel meeting: ", meetingError);
              // Both UI updates are posted to the main thread, and the toast shows the specific
              // error returned.
              runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(false);
                meetingError.displayToast(ScheduledMeetingsListActivity.this);
              });
            }
          });
    } else {
      MeetingError.UNKNOWN.displayToast(this);
    }
  }
}
