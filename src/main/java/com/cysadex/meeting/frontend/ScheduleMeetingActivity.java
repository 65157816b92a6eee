/*
 * Lets a signed-in user schedule a new meeting or edit an existing one through a form of settings
 * cells. onCreate only builds the layout and toolbar. Once the background service binds,
 * onServiceConnected picks the meeting to show (saved instance state first, then the launching
 * intent's extra, then stored defaults) and initCells fills every cell from it. Dialog callbacks
 * for text, time zone, date, time and audio write back into the cells, the two Calendars and
 * mAudioOption, which getMeetingToSchedule reads to rebuild the meeting for saving or sending.
 * onScheduleClicked validates the form, stores some options as future defaults and sends a
 * schedule or edit request, whose onSuccess or onFailure callback ends the flow.
 */
package com.cysadex.meeting.frontend;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.frontend.EditTextDialogFragment;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.common.frontend.MaxProgressDialog;
import com.cysadex.common.frontend.TimeZoneDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.meeting.ScheduledMeetingImpl;
import com.cysadex.meeting.ScheduledMeetingInterface;
import com.cysadex.meeting.ScheduledMeetingInterface.AudioOption;
import com.cysadex.network.NetworkRepository;
import com.cysadex.settings.frontend.CheckboxSettingsView;
import com.cysadex.settings.frontend.SettingsView;
import com.cysadex.util.Strings;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.koin.java.KoinJavaComponent;

/**
 * The activity for scheduling and editing meetings
 */
public class ScheduleMeetingActivity extends LoggedInActivity
                                     implements EditTextDialogFragment.EditTextDialogCallback,
                                                TimeZoneDialogFragment.TimeZoneDialogCallback,
                                                MeetingInterface.ScheduleMeetingCallback
{
    private static final Logger log = new Logger(ScheduleMeetingActivity.class);

    /**
     * Created in onServiceConnected from the bound service; onSuccess uses it to show the chooser
     * for the saved meeting.
     */
    private MeetingHelper meetingHelper;

    /**
     * Both come from the bound service and stay null until onServiceConnected runs;
     * onScheduleClicked checks meetingInterface for null before sending anything.
     */
    private MeetingInterface meetingInterface;
    private AccountManagementInterface accountInterface;

    /**
     * Kept because the saved meeting is read in onServiceConnected, which runs after onCreate has
     * returned.
     */
    private Bundle mSavedInstanceState;

    private SettingsView mTopicCell;
    /**
     * Held so onTextSelected can tell which dialog delivered text by comparing against the
     * fragment's dialog.
     */
    private EditTextDialogFragment mTopicDialog;

    private SettingsView mStartTimeCell;
    private SettingsView mEndTimeCell;
    /**
     * Hold the chosen instants; each carries the meeting's time zone, and the start calendar's
     * zone is the one written into the rebuilt meeting.
     */
    private Calendar mStartTimeCalendar;
    private Calendar mEndTimeCalendar;

    private SettingsView mTimeZoneCell;

    private CheckboxSettingsView mRecurringCell;

    private SettingsView mAudioOptionCell;
    /**
     * Current audio choice; the audio cell shows its label and getMeetingToSchedule copies it into
     * the meeting.
     */
    private AudioOption mAudioOption;

    private CheckboxSettingsView mHostVideoCell;
    /**
     * A checked box means video is on, the inverse of the meeting's video-off flags.
     */
    private CheckboxSettingsView mParticipantVideoCell;

    private CheckboxSettingsView mJoinBeforeHostCell;
    private CheckboxSettingsView mPasswordCell;
    private CheckboxSettingsView mUsePersonalMeetingIdCell;

    private EditTextDialogFragment mPasswordDialog;

    private Button mScheduleButton;

    private Toolbar toolbar;

    /**
     * Added to the hour in getEndTimeDefault, so the default end falls one hour after the default
     * start.
     */
    public static final int DEFAULT_MEETING_DURATION = 1; // hours

    // The id of meeting being edited, or null if scheduling a meeting
    private String mExistingMeetingId;

    /**
     * Copied from the meeting being shown and passed back unchanged whenever the meeting is
     * rebuilt.
     */
    private String mOriginalMeetingID;

    // Maximum number of characters allowed in a meeting password or topic
    private static final int MAX_PASSWORD_CHARS = 10;
    private static final int MAX_TOPIC_CHARS = 200;

    /**
     * Created once here; shown when a request is sent and dismissed by onSuccess or onFailure.
     */
    private MaxProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_schedule_meeting);

        // The cells are not filled here; the saved meeting is applied later, when the service
        // connects.
        mSavedInstanceState = icicle;
        toolbar = findViewById(R.id.schedule_meeting_toolbar);
        mProgressDialog = MaxProgressDialog.create();
        setupToolbar();
    }

    private void setupToolbar()
    {
        setSupportActionBar(toolbar);
        // Prevent default title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.schedule_meeting_activity_title);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        // The close icon behaves like the back key, leaving without sending anything.
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);
        // The binder is cast to LocalBinderInterface; any other binder type throws
        // ClassCastException here.
        LocalBinderInterface lbi = (LocalBinderInterface) service;
        meetingInterface = lbi.getMeetingInterface();
        accountInterface = lbi.getAccountInterface();
        meetingHelper = new MeetingHelper(this, lbi);

        Intent intent = getIntent();

        ScheduledMeetingInterface meeting = null;
        // Saved instance state wins over the intent extra, so edits made before a configuration
        // change survive; defaults apply only when neither holds a meeting.
        if (mSavedInstanceState != null &&
            mSavedInstanceState.containsKey("meeting"))
        {
            // The settings we want to use were saved from a previous
            // instance of the activity
            meeting = mSavedInstanceState.getParcelable("meeting");
        }
        else if (intent != null && intent.hasExtra("meeting"))
        {
            // The settings we want to use were given to us from another activity
            meeting = intent.getParcelableExtra("meeting");
        }
        else
        {
            // We don't have any meeting information passed to us, so just use
            // whatever defaults we can come up with
            boolean recurring = false;
            boolean scheduledByPmi = false;
            // A null id and original number mark a new meeting, which labels the button Schedule
            // and later routes to scheduleMeeting; the password starts null.
            meeting = new ScheduledMeetingImpl(null,null,
                                               getTopicDefault(),
                                               getStartTimeDefault(),
                                               getEndTimeDefault(),
                                               isJoinBeforeHostDefault(),
                                               null,
                                               isHostVideoOffDefault(),
                                               isParticipantVideoOffDefault(),
                                               TimeZone.getDefault().getID(),
                                               getAudioOptionDefault(),
                                               recurring,
                                               scheduledByPmi);
        }

        // A null id keeps the activity in new-meeting mode; a non-null id routes onScheduleClicked
        // to editScheduledMeeting and tells onSuccess the meeting was edited.
        mExistingMeetingId = meeting.getId();
        mOriginalMeetingID = meeting.getOriginalMeetingNumber();

        initCells(meeting);
    }

    private String getTopicDefault()
    {
        // The default topic is a format string filled with the account's display name and the
        // branded meeting name.
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        return getString(R.string.schedule_meeting_topic_default,
                         accountInterface.getDisplayName(),
                         brandingUtils.getMeetingName());
    }

    private long getStartTimeDefault()
    {
        Calendar calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.MINUTE);
        // Example: at 10:07, 7 - 7 + 15 gives 10:15; at 10:30 the result is 10:45, so an exact
        // quarter still moves on; at 10:52, 52 - 7 + 15 gives 60.
        minutes -= minutes%15; // round down to the quarter hour
        minutes += 15; // then move on to the next quarter hour

        // A minute of 60 is accepted because Calendar is lenient by default and carries it into
        // the next hour, so 10:52 becomes 11:00.
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0); // zero out the seconds

        return calendar.getTimeInMillis();
    }

    private long getEndTimeDefault()
    {
        // The end time is the start time, plus a default delta
        Calendar calendar = Calendar.getInstance();
        // Repeats the start-time rounding, then adds DEFAULT_MEETING_DURATION to the hour.
        // Example: at 10:52 the hour becomes 11 and the minute 60, giving 12:00, one hour after
        // the 11:00 default start; hour 23 plus 1 rolls into the next day.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        minutes -= minutes%15; // round down to the quarter hour
        minutes += 15; // then move on to the next quarter hour

        calendar.set(Calendar.HOUR_OF_DAY, hour+DEFAULT_MEETING_DURATION);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0); // zero out the seconds

        return calendar.getTimeInMillis();
    }

    private boolean isJoinBeforeHostDefault()
    {
        // Reads the option saved by onScheduleClicked; true applies when nothing has been saved
        // yet.
        return Constants.getBoolean(
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.JoinBeforeHost",
            true);
    }

    private boolean isHostVideoOffDefault()
    {
        // Same stored-option scheme as JoinBeforeHost; the stored flag means video off, while the
        // checkbox shows video on.
        return Constants.getBoolean(
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.HostVideoOff",
            true);
    }

    private boolean isParticipantVideoOffDefault()
    {
        return Constants.getBoolean(
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.ParticipantVideoOff",
            true);
    }

    private ScheduledMeetingInterface.AudioOption getAudioOptionDefault()
    {
        // The stored value is an enum ordinal written by onScheduleClicked; BOTH's ordinal applies
        // when nothing is stored.
        int audioOptionDefaultInt = Constants.getInt(
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.AudioOption",
            AudioOption.BOTH.ordinal());

        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here, so the
        // stored value depends on the enum order staying fixed.
        return ScheduledMeetingInterface.AudioOption.values()[audioOptionDefaultInt];
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Returns null before the service connects and the cells are set; then nothing is saved,
        // and the next instance falls back to the intent or to defaults.
        ScheduledMeetingInterface meeting = getMeetingToSchedule();
        if (meeting != null)
        {
            outState.putParcelable("meeting", meeting);
        }
    }

    private ScheduledMeetingInterface getMeetingToSchedule()
    {
        ScheduledMeetingInterface meeting = null;
        // Cells are only assigned in initCells after the service connects, so this guards calls
        // that arrive earlier, such as a state save.
        if ((mTopicCell != null) &&
            (mStartTimeCalendar != null) &&
            (mEndTimeCalendar != null) &&
            (mJoinBeforeHostCell != null) &&
            (mPasswordCell != null) &&
            (mHostVideoCell != null) &&
            (mParticipantVideoCell != null) &&
            (mUsePersonalMeetingIdCell != null))
        {
            // The video flags are inverted back from the video-on checkboxes, and the zone is read
            // from the start calendar alone, which onTimeZoneSelected keeps in step with the end
            // calendar.
            meeting = new ScheduledMeetingImpl(mExistingMeetingId,
                                               mOriginalMeetingID,
                                               mTopicCell.getValue(),
                                               mStartTimeCalendar.getTimeInMillis(),
                                               mEndTimeCalendar.getTimeInMillis(),
                                               mJoinBeforeHostCell.isChecked(),
                                               mPasswordCell.getValue(),
                                               !mHostVideoCell.isChecked(),
                                               !mParticipantVideoCell.isChecked(),
                                               mStartTimeCalendar.getTimeZone().getID(),
                                               mAudioOption,
                                               mRecurringCell.isChecked(),
                                               mUsePersonalMeetingIdCell.isChecked());
        }

        return meeting;
    }

    private void initCells(ScheduledMeetingInterface meetingToModify)
    {
        mScheduleButton = findViewById(R.id.schedule_button);
        // A meeting without an id gets the Schedule label; one with an id gets Update.
        mScheduleButton.setText(
            (meetingToModify.getId() == null) ?
                R.string.schedule_meeting_button_schedule :
                R.string.schedule_meeting_button_update
        );

        // initTimeCells creates the start, end and zone cells before initRecurringCell attaches a
        // listener that enables or disables them.
        initTopicCell(meetingToModify);
        initTimeCells(meetingToModify);
        initRecurringCell(meetingToModify);
        initCheckboxes(meetingToModify);
        initAudioOptionsCell(meetingToModify);
        initPasswordCell(meetingToModify);

        // Enabled even when the loaded topic is blank; the blank check happens only when the topic
        // dialog returns text.
        mScheduleButton.setEnabled(true);
    }

    /** Initialize the topic cell */
    private void initTopicCell(ScheduledMeetingInterface meetingToModify)
    {
        mTopicCell = findViewById(R.id.topic_cell);
        mTopicCell.setValue(meetingToModify.getTopic());
        // Each click creates a new dialog seeded with the current topic and replaces mTopicDialog,
        // so onTextSelected matches only the latest one.
        mTopicCell.setOnClickListener((v) ->
        {
            // Length is capped at MAX_TOPIC_CHARS, and null is passed where the password dialog
            // passes a character pattern.
            mTopicDialog = EditTextDialogFragment.newInstance(getString(R.string.schedule_meeting_topic),
                                                              mTopicCell.getValue(),
                                                              InputType.TYPE_CLASS_TEXT |
                                                              InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                                                              MAX_TOPIC_CHARS,
                                                              null);
            mTopicDialog.show(getSupportFragmentManager(), null);
        });
    }

    @Override
    public void onTextSelected(DialogInterface dialog, String newText)
    {
        // Both dialogs share this callback; the sender is found by comparing against each
        // fragment's current dialog, and text from any other dialog is ignored.
        if (mPasswordDialog != null && dialog.equals(mPasswordDialog.getDialog()))
        {
            setPassword(newText);
        }
        else if (mTopicDialog != null && dialog.equals(mTopicDialog.getDialog()))
        {
            // Example: "" or "   " matches \s* and disables the button, while " a " enables it;
            // the cell takes the new value either way.
            mScheduleButton.setEnabled(!Strings.isEmpty(newText) && !Pattern.matches("\\s*", newText));
            mTopicCell.setValue(newText);
        }
    }

    /** Initialize both the start and end time cells */
    private void initTimeCells(ScheduledMeetingInterface meetingToModify)
    {
        // The zone cell is created first because setTimeCellsEnabled, called at the end, also
        // touches it.
        initTimeZoneCell(meetingToModify);

        // Get the start time and the time zone
        mStartTimeCalendar = Calendar.getInstance();
        // setTimeZone keeps the instant and changes only how fields such as hour and day are read,
        // so pickers and labels show the meeting zone's local time.
        mStartTimeCalendar.setTimeInMillis(meetingToModify.getStartTime());
        mStartTimeCalendar.setTimeZone(TimeZone.getTimeZone(meetingToModify.getTimeZoneId()));

        mStartTimeCell = findViewById(R.id.start_time_cell);
        initTimeCell(mStartTimeCell, mStartTimeCalendar);

        // Get the end time
        mEndTimeCalendar = Calendar.getInstance();
        mEndTimeCalendar.setTimeInMillis(meetingToModify.getEndTime());
        mEndTimeCalendar.setTimeZone(TimeZone.getTimeZone(meetingToModify.getTimeZoneId()));

        mEndTimeCell = findViewById(R.id.end_time_cell);
        initTimeCell(mEndTimeCell, mEndTimeCalendar);

        // If this meeting is recurring, we will not allow the start
        // time, end time, or time zone to be changed
        setTimeCellsEnabled(!meetingToModify.isRecurring());
    }

    /** Are the start time, end time, and time zone settings editable? */
    private void setTimeCellsEnabled(boolean enabled)
    {
        mStartTimeCell.setEnabledness(true, enabled);
        mEndTimeCell.setEnabledness(true, enabled);
        mTimeZoneCell.setEnabledness(true, enabled);
    }

    /** Initialize the start or end time cell */
    private void initTimeCell(SettingsView timeCell, final Calendar calendar)
    {
        // One listener shape serves both cells; the captured calendar decides which of the two the
        // pickers edit.
        timeCell.setValue(getFormattedDateString(calendar));
        timeCell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker();
            }

            private void showDatePicker()
            {
                // The date picker opens on the calendar's current date and, once a date is chosen,
                // opens the time picker; only the time picker's result changes the calendar, so
                // cancelling either one leaves the time untouched.
                new DatePickerDialog(ScheduleMeetingActivity.this,
                                new DatePickerDialog.OnDateSetListener()
                                // Only handle the first onDateSet call, in case
                                // it is delivered more than once
                            {
                                    private boolean mOnDateSetAlreadyCalled;

                                    @Override
                                    public void onDateSet(DatePicker view,
                                                          int year,
                                                          int monthOfYear,
                                                          int dayOfMonth)
                                    {
                                        if (!mOnDateSetAlreadyCalled)
                                        {
                                            mOnDateSetAlreadyCalled = true;
                                            showTimePicker(year,
                                                           monthOfYear,
                                                           dayOfMonth);
                                        }
                                    }
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH))

                // and finally, actually show the date picker
                .show();
            }

            private void showTimePicker(final int year,
                                        final int month,
                                        final int day)
            {
                // The final true asks for a 24-hour picker, opened on the calendar's current hour
                // and minute.
                new TimePickerDialog(ScheduleMeetingActivity.this,
                                new TimePickerDialog.OnTimeSetListener()
                                {
                                    private boolean mOnTimeSetAlreadyCalled;

                                    @Override
                                    public void onTimeSet(TimePicker view, int hour, int minute)
                                    {
                                        // Same one-shot guard as the date listener, kept per
                                        // dialog instance.
                                        if (!mOnTimeSetAlreadyCalled)
                                        {
                                            mOnTimeSetAlreadyCalled = true;
                                            updateCalendar(calendar,
                                                           year, month, day,
                                                           hour, minute);
                                        }
                                    }
                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                true)

                // and finally, actually show the time picker
                .show();
            }

            private void updateCalendar(Calendar calendar,
                                        int year, int month, int day,
                                        int hour, int minute)
            {
                // When we change the start time or end time, we do this
                // work to keep the other value going with it. For example,
                // we move the end time if the start time moves up.

                // However, making changes may cause the end time to
                // go before the start time, or the start time to go
                // after the end time.

                // We want to avoid start times going after end times, because
                // that's just no good.

                // End times before start times are okay because they will be
                // moved right when the start time is set.

                long durationMillis = mEndTimeCalendar.getTimeInMillis()
                                       - mStartTimeCalendar.getTimeInMillis();

                // The duration was taken before this change, so it reflects the old start and end;
                // fields are set in the calendar's own zone, and seconds keep their previous
                // value.
                calendar.set(year, month, day, hour, minute);

                // Example: start 10:00, end 11:00, so the duration is 1 h. Setting start to 14:00
                // moves end to 15:00. Setting end to 09:00 leaves start after end, so start
                // becomes 08:00. Setting end to 10:30 moves nothing and leaves a 30-minute
                // meeting.
                if (calendar == mStartTimeCalendar)
                {
                    mEndTimeCalendar.setTimeInMillis(mStartTimeCalendar.getTimeInMillis()
                                                     + durationMillis);
                }
                else if (mStartTimeCalendar.after(mEndTimeCalendar))
                {
                    // The moved start keeps the old duration ahead of the new end.
                    mStartTimeCalendar.setTimeInMillis(mEndTimeCalendar.getTimeInMillis()
                                                       - durationMillis);
                }

                // Both cells are redrawn because either calendar may have moved.
                updateTimeCells();
            }

        });
    }

    /** Update the start and end time cells */
    private void updateTimeCells()
    {
        mStartTimeCell.setValue(getFormattedDateString(mStartTimeCalendar));
        mEndTimeCell.setValue(getFormattedDateString(mEndTimeCalendar));
    }

    /** Given a calendar value, get the formatted date string for it */
    private String getFormattedDateString(Calendar calendar)
    {
        // Formats in the calendar's own zone, so the text matches the meeting's zone rather than
        // the device's.
        return TimeUtils.formatDateTime(this,
                                        calendar.getTimeZone(),
                                        calendar.getTimeInMillis(),
                                        false);
    }

    /** Initialize the settings cell for selecting a time zone */
    private void initTimeZoneCell(ScheduledMeetingInterface meetingToModify)
    {
        mTimeZoneCell = findViewById(R.id.time_zone_cell);
        // Shows the zone id string exactly as stored in the meeting.
        mTimeZoneCell.setValue(meetingToModify.getTimeZoneId());
        // The dialog opens on the start calendar's zone, the one saved with the meeting.
        mTimeZoneCell.setOnClickListener((v) ->
            TimeZoneDialogFragment.newInstance(getString(R.string.schedule_meeting_time_zone),
                                               mStartTimeCalendar.getTimeZone())
                                  .show(getSupportFragmentManager(), null));
    }

    @Override
    public void onTimeZoneSelected(DialogInterface dialog, TimeZone timeZone)
    {
        // Both calendars are rolled together, so getMeetingToSchedule, which reads only the start
        // calendar's zone, describes both times in one zone.
        mTimeZoneCell.setValue(timeZone.getID());
        TimeUtils.rollCalendarTimeZone(mStartTimeCalendar, timeZone);
        TimeUtils.rollCalendarTimeZone(mEndTimeCalendar, timeZone);
        updateTimeCells();
    }

    /** Initialize the recurring event cell */
    private void initRecurringCell(ScheduledMeetingInterface meeting)
    {
        mRecurringCell = findViewById(R.id.recurring_cell);
        mRecurringCell.setChecked(meeting.isRecurring());
        // Turning recurring on disables the start, end and zone cells; their current values are
        // still sent with the meeting.
        mRecurringCell.setOnClickListener((v) ->
                                        // Don't let times be set when in recurring meeting mode
                                        setTimeCellsEnabled(!mRecurringCell.isChecked()));
    }

    /** Enable checkboxes not using special functions from the SettingsView */
    private void initCheckboxes(ScheduledMeetingInterface meeting)
    {
        // Initialize the checkboxes, and set them to their existing values
        mHostVideoCell = findViewById(R.id.host_video_cell);
        mParticipantVideoCell = findViewById(R.id.participants_video_cell);
        mJoinBeforeHostCell = findViewById(R.id.join_before_host_cell);
        mUsePersonalMeetingIdCell = findViewById(R.id.use_pmid_cell);

        // Set the checkbox values according to the meeting we received
        mHostVideoCell.setChecked(!meeting.isHostVideoOff());
        mParticipantVideoCell.setChecked(!meeting.isParticipantVideoOff());
        mJoinBeforeHostCell.setChecked(meeting.joinBeforeHost());
        mUsePersonalMeetingIdCell.setChecked(meeting.usePersonalMeetingId());
    }


    private void initAudioOptionsCell(ScheduledMeetingInterface meeting)
    {
        mAudioOptionCell = findViewById(R.id.audio_option);
        // setAudioOption stores the option in mAudioOption as well as showing its label;
        // showAudioOptionDialog uses that field's ordinal as the checked row.
        setAudioOption(meeting.getAudioOption());
        mAudioOptionCell.setOnClickListener((v) -> showAudioOptionDialog());
    }

    private void showAudioOptionDialog()
    {
        // Labels are built in enum order, so a row index equals the option's ordinal and maps back
        // through values()[which].
        String[] options = new String[AudioOption.values().length];
        for (int i = 0; i < options.length; i++)
        {
            options[i] = getString(AudioOption.values()[i].getResourceId());
        }

        // Picking a row applies it at once and closes the dialog; Cancel leaves the option as it
        // was.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogRadioButtons))
                       .setTitle(getString(R.string.schedule_meeting_audio_options))
                       .setNegativeButton(R.string.global_Cancel,
                                          (dialog, which) -> dialog.dismiss())
                       .setSingleChoiceItems(options, mAudioOption.ordinal(), (dialog, which) ->
                                             {
                                                setAudioOption(AudioOption.values()[which]);
                                                dialog.dismiss();
                                             })
                       .show();
    }

    private void setAudioOption(AudioOption option)
    {
        this.mAudioOption = option;
        mAudioOptionCell.setValue(getString(option.getResourceId()));
    }

    /** Initialize the password cell */
    private void initPasswordCell(ScheduledMeetingInterface meeting)
    {
        mPasswordCell = findViewById(R.id.password_cell);
        setPassword(meeting.getPassword());
        mPasswordCell.setAutoChecking(false);
        // When the cell reads checked, the password dialog opens; otherwise the password is
        // cleared, and setPassword unchecks the box.
        mPasswordCell.setCheckboxClickListener((v) ->
        {
            if (mPasswordCell.isChecked())
            {
                showPasswordDialog();
            }
            else
            {
                setPassword("");
            }
        });

        // A click on the cell itself also opens the dialog, seeded with the current password, so
        // an existing password can be changed.
        mPasswordCell.setOnClickListener((v) -> showPasswordDialog());
    }

    private void showPasswordDialog()
    {
        // Length is capped at MAX_PASSWORD_CHARS; the last argument is a character-class pattern
        // of letters, digits and * - _ @, where the topic dialog passes null.
        mPasswordDialog = EditTextDialogFragment.newInstance(getString(R.string.schedule_meeting_password),
                                                             mPasswordCell.getValue(),
                                                             InputType.TYPE_CLASS_TEXT,
                                                             MAX_PASSWORD_CHARS,
                                                             "[a-zA-Z0-9*\\-_@]");
        // The passwordDialog gets its own dismiss listener, in case the user dismisses by clicking outside the dialog box
        mPasswordDialog.setDismissListener((dialogInterface) ->
                                              {
                                                  // If the dialog closes with the value still empty,
                                                  // the checkbox is cleared, so a checked box with no
                                                  // password is undone.
                                                  if (mPasswordCell.getValue().isEmpty())
                                                  {
                                                      mPasswordCell.setChecked(false);
                                                  }
                                              });
        mPasswordDialog.setCancelable(true);
        mPasswordDialog.show(getSupportFragmentManager(), null);
    }

    private void setPassword(String password)
    {
        mPasswordCell.setValue(password);
        // The checkbox mirrors whether a password is set: any non-empty value checks it, and ""
        // unchecks it.
        if (!Strings.isEmpty(password))
        {
            mPasswordCell.setChecked(true);
        }
        else
        {
            mPasswordCell.setChecked(false);
        }
        // invalidate requests a redraw so the new value and check state show.
        mPasswordCell.invalidate();

    }

    public void onScheduleClicked(View v)
    {
        // Past start dates are refused only for one-off meetings; TimeUtils.isBeforeToday is given
        // the start calendar's zone, so the day is judged in the meeting's zone.
        if (!mRecurringCell.isChecked() &&
            TimeUtils.isBeforeToday(mStartTimeCalendar.getTimeInMillis(),
                                    mStartTimeCalendar.getTimeZone()))
        {
            log.user("Warn can't schedule non-recurring meeting in the past");
            MeetingError.START_DATE_IN_THE_PAST.displayToast(this);
        }
        else if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
        {
            // Reached only with a bound service and a network connection; otherwise the last
            // branch shows a toast.
            showProgressDialog();

            // Turn off the schedule button, so it can't be clicked
            // repeatedly while the request is in progress
            v.setEnabled(false);

            // Now actually schedule the meeting
            ScheduledMeetingInterface meeting = getMeetingToSchedule();

            // Save the current options, to be the defaults for next time
            Constants.putBoolean(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.HostVideoOff",
                meeting.isHostVideoOff());

            // These saved values are read by the is...Default and getAudioOptionDefault methods
            // when a fresh meeting is started; topic, password, recurring and personal meeting id
            // choices are not saved.
            Constants.putBoolean(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.ParticipantVideoOff",
                meeting.isParticipantVideoOff());

            // Stored as an ordinal, so the default lookup depends on AudioOption keeping its
            // order.
            Constants.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.AudioOption",
                             meeting.getAudioOption().ordinal());


            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.JoinBeforeHost",
                                 meeting.joinBeforeHost());

            if (meeting.getId() == null)
            {
                // There is no id, so this is new meeting to be scheduled
                log.user("Clicked Schedule Meeting");
                AnalyticsAgent.logEvent("User Scheduled Meeting");
                // The activity passes itself as the callback, so the result arrives in onSuccess
                // or onFailure.
                meetingInterface.scheduleMeeting(meeting, this);
            }
            else
            {
                // There is an id, so an existing meeting is being rescheduled
                log.user("Clicked Update Meeting");
                AnalyticsAgent.logEvent("User Edited Scheduled Meeting");
                meetingInterface.editScheduledMeeting(meeting, this);
            }
        }
        else
        {
            // The same toast appears whether the service is missing or the network is down, and
            // the button stays enabled.
            MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(this);
        }
    }

    @Override
    public void onSuccess(ScheduledMeetingInterface scheduledMeeting)
    {
        hideProgressDialog();
        // The second argument is true only for a new meeting; the activity closes right after
        // handing the result to the chooser.
        meetingHelper.showChooser(scheduledMeeting, mExistingMeetingId == null);
        finish();
    }

    @Override
    public void onFailure(MeetingError error)
    {
        log.i("Failed to schedule/edit meeting: ", error);
        hideProgressDialog();
        // The toast and button reset run on the UI thread; re-enabling undoes the disable done
        // when the request was sent, so the user can retry.
        runOnUiThread(() ->
        {
            error.displayToast(this);
            mScheduleButton.setEnabled(true);
        });
    }

    public void showProgressDialog()
    {
        mProgressDialog.show(getSupportFragmentManager(), "");
    }

    public void hideProgressDialog()
    {
        mProgressDialog.dismiss();
    }
}
