/*
 * Binds rows of a message list to four row layouts, picked by the cursor's type column: voicemail
 * and videomail, delivery report, fax and reminder. Each row carries a Tag view holder, and only
 * one row at a time has its dropdown expanded; the adapter tracks it by cursor position. Voicemail
 * playback runs through VoicemailPlayer instances, and the one most recently asked to play is kept
 * in the current* fields. The fragment's lifecycle callbacks use those fields to pause, save and
 * restore playback, and the proximity callbacks keep a screen turned off by the sensor from
 * stopping it. Faxes are downloaded on demand and handed to an external PDF viewer, and videomails
 * can be downloaded and forwarded.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Constants;
import com.cysadex.common.FileProvider;
import com.cysadex.common.MailboxId;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ChatHelper;
import com.cysadex.contacts.ChatHelper.StartChatListener;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.frontend.ChooseNumberDialog;
import com.cysadex.contacts.frontend.ChooseNumberDialog.ChooseNumberCallback;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.audio.VoicemailPlaybackListener;
import com.cysadex.vm.audio.VoicemailPlayer;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.ContactNameLookup.ContactInfo;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.SttUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;
import com.cysadex.vm.interfaces.DownloadProgressListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

import static org.koin.core.parameter.DefinitionParametersKt.parametersOf;
import static org.koin.java.KoinJavaComponent.get;

/**
 * Serves as both the list adapter and the receiver of the fragment's start/stop callbacks and of
 * proximity lock changes, so playback state kept here survives list rebinds and activity pauses.
 */
public class MessageCursorAdapter extends CursorAdapter
                                  implements AbstractMessageListFragment.VoicemailLifecycleCallback,
                                             CustomProximityInterface
{
    private static final Logger log = new Logger(MessageCursorAdapter.class);

    /**
     * Needed as a FragmentActivity rather than a plain Context: it builds dialogs and popup menus,
     * starts activities, posts to the UI thread from download callbacks and sets the activity's
     * volume control stream.
     */
    final FragmentActivity context;
    private final Resources mResources;
    /**
     * Shared by the speaker toggle, which changes the global speakerphone flag, and by audio focus
     * requests made when playback starts and stops.
     */
    private final AudioManager audioManager;

    private final AccountManagementInterface accountInterface;
    /**
     * Receives the user actions from rows: delete, restore, mark heard or unheard, and the
     * progress dialog and chat trigger used while starting a chat.
     */
    final AbstractMessageListFragment mFragment;
    private final MessagesHelper messagesHelper;
    /**
     * These helpers are resolved from the Koin container once, when the adapter is created.
     */
    final PhoneNumbers phoneNumbers = KoinJavaComponent.<PhoneNumbers>get(PhoneNumbers.class);
    private final ContactDisplayUtils contactDisplayUtils = get(ContactDisplayUtils.class);
    private final ContactNumberUtils contactNumberUtils = get(ContactNumberUtils.class);
    private final ContactUtils contactUtils = get(ContactUtils.class);
    /**
     * True for the deleted-items list. It picks folder 2 instead of 1 in getFolder and sets the
     * DeletedStatus analytics value.
     */
    private final boolean mIsDeleted;
    private final NumberContactImageLoader contactImageLoader;

    private final ContactNameLookup recipContactNameLookup;
    private final CallHelper callHelper;
    private final SMSHelper smsHelper;
    private final ChatHelper chatHelper;
    private final ContactsHelper contactsHelper;
    private final MeetingHelper meetingHelper;
    /**
     * One listener instance is shared by every report row. It finds the message through the id tag
     * that bindView puts on each row view.
     */
    private final View.OnClickListener delReportClickListener;
    private final TimeUtils timeUtils;

    /**
     * Null whenever the proximity wake lock is not held; enableProximityWakeLock and
     * disableProximityWakeLock use the null check to avoid acquiring twice or releasing a lock
     * that is not held.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private final ProximitySensorHelper proximitySensorHelper;
    /**
     * Set through respectCustomProximityLock while the proximity sensor has the screen off, so
     * that onStop can tell a sensor-driven stop from a real one.
     */
    private boolean screenOffByProximity;
    /**
     * Set when onStop was skipped because of the proximity sensor. The next onStart then only
     * clears it and returns, because playback was never paused.
     */
    private boolean stopCalledByProximity;

    // Keeps track of whether the user is dragging the seek bar.
    private boolean userIsDraggingProgressBar;

    /**
     * Stays null until setMessageList is called. Report binding, fax download, video forwarding
     * and every new VoicemailPlayer use it, so it must be set before rows of those kinds are bound
     * or clicked.
     */
    private MessageListInterface messageListInterface;
    private final ToastDisplayer toaster;

    // This stores the position of the element in the list which currently has a dropdown open.
    private int positionOfItemWithDropdown = -1;
    /**
     * Shared by all rows. While an expand or collapse animation runs, binding leaves container and
     * play button visibility alone so the animation is not cut short. positionOfItemWithDropdown
     * starts at -1, which equals ListView.INVALID_POSITION, meaning no row is expanded.
     */
    private boolean animationInProgress;
    /**
     * Registered with every focus request and abandon call. On permanent or transient loss,
     * playback is paused and the volume stream, focus and proximity lock are released. Other
     * changes leave playback as it is.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = i ->
    {
        // Focus lost, so stop this player and close proximity wakelock.
        if (i == AudioManager.AUDIOFOCUS_LOSS ||
            i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        {
            stopCurrentVoicemail();
            releaseAudioContextAndDisableProximityWakelock();
        }
    };

    /**
     * A single listener instance is passed to every expand and collapse, so animationInProgress
     * reflects whichever animation started or ended last.
     */
    private final ViewUtils.ExpandAnimationListener expandAnimationListener = new ViewUtils.ExpandAnimationListener()
    {
        @Override
        public void onAnimationStart()
        {
            animationInProgress = true;
        }

        @Override
        public void onAnimationEnd()
        {
            animationInProgress = false;
        }
    };

    /**
     * The expanded row's container and play button are kept so a click on another row can collapse
     * them. Binding refreshes them because recycled row views can hold them.
     */
    private View expandedItem;
    private View playButtonInExpandedItem;
    /**
     * Only the voicemail toggle sets this. Collapsing it back to one line happens right away,
     * without waiting for the animation.
     */
    private TextView expandedTranscription;

    /**
     * These fields describe the player last seen playing. They are written only by
     * updateProgressUi while its player is asked to play, and read by the lifecycle callbacks and
     * stopCurrentVoicemail. A new play listener reuses currentVoicemailPlayer when its message id
     * matches currentMessageId.
     */
    private VoicemailPlayer currentVoicemailPlayer;
    /**
     * A copy of the player's state taken in onStop. restorePlayerState consumes it once and sets
     * it back to null.
     */
    private VoicemailPlayer.PlayerState playerState;
    private VoicemailPlaybackListener currentVoicemailListener;
    private Tag currentTag;
    private int currentDuration;
    private MessageBody currentMessageBody;
    private long currentMessageId;

    /**
     * Only one videomail download runs at a time. Starting another forward cancels the one kept
     * here first.
     */
    private DownloadFilesTask downloadTask;

    /**
     * The view holder stored as each row view's tag. findViewById returns null for ids the
     * inflated layout does not contain, so the row type decides which fields can be used.
     */
    static class Tag
    {
        private LinearLayout expandableContainer;
        private SeekBar seekBar;
        private TextView durationLabel;
        private TextView nameLabel;
        private TextView numberLabel;
        private TextView typeOrNumberLabel;
        private TextView timeLabel;
        private ImageView playButton;
        private Button startVideomail;
        private ImageView detailsButtonPausePlay;
        private ImageView speakerButton;
        private TextView messageLabel;
        private ImageView urgentPrivateIcon;
        private ImageView privateIcon;
        private ImageView urgentIcon;
        private ImageView videoIcon;
        private TextView reportLabel;
        private TextView reminderLabel;
        private TextView dateLabel;
        private CircleImageView contactPhoto;
        private TextView contactInitials;
        private ImageView presenceIndicator;
        private TextView pagesLabel;
        private ProgressBar downloadingProgress;
        private View dropdownChatButton;
        private View dropdownCallButton;
        private View dropdownMeetingButton;
        private View dropdownViewButton;
        private TextView dropdownChatText;
        private ImageView dropdownChatImage;
        private View dropdownMoreButton;
        private View faxExpandableContainer;
        public Button faxOpenButton;

        /**
         * The cursor position at the last bind. The toggle listeners compare it with
         * positionOfItemWithDropdown.
         */
        public int position;
    }

    /**
     * Builds the helpers and listeners the rows use. The cursor and the message list interface are
     * supplied later.
     */
    public MessageCursorAdapter(FragmentActivity context,
                                AccountManagementInterface accountInterface,
                                ContactsHelper contactsHelper,
                                @Nullable MeetingHelper meetingHelper,
                                NumberContactImageLoader contactImageLoader,
                                boolean isDeleted,
                                final AbstractMessageListFragment fragment)
    {
        // Starts with no cursor; rows appear once one is supplied via changeCursor or swapCursor.
        // Flags 0 register no content observer, so the owner must supply new cursors when the data
        // changes.
        super(context, null, 0);
        this.context = context;
        mResources = context.getResources();
        this.accountInterface = accountInterface;
        this.contactsHelper = contactsHelper;
        this.meetingHelper = meetingHelper;
        this.mFragment = fragment;
        this.mIsDeleted = isDeleted;
        // Report rows open DeliveryReportActivity, and the deleted-list flag is passed along as an
        // extra.
        this.delReportClickListener = new ViewClickListener(DeliveryReportActivity.class, mIsDeleted);
        this.timeUtils = new TimeUtils(context);

        // Koin builds these helpers with the activity as the definition parameter.
        callHelper = get(CallHelper.class, null, () -> parametersOf(context));
        smsHelper = get(SMSHelper.class, null, () -> parametersOf(context));
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Restore the user's speaker setting (off by default).
        audioManager.setSpeakerphoneOn(Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SpeakerOn", false));
        // The helper receives this adapter as its CustomProximityInterface, which is how
        // respectCustomProximityLock gets called.
        proximitySensorHelper = new ProximitySensorHelper(context, this, true);

        recipContactNameLookup = new ContactNameLookup(context);
        this.contactImageLoader = contactImageLoader;
        messagesHelper = new MessagesHelper(context);
        chatHelper = new ChatHelper(context, contactDisplayUtils);

        toaster = new ToastDisplayer(context);
    }

    /**
     * Must run before any row that uses the message list interface is bound or clicked.
     */
    public void setMessageList(MessageListInterface msgListInterface)
    {
        messageListInterface = msgListInterface;
    }

    /**
     * Sends each row to the setup method for its type. Types outside 0 to 4 are not bound.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // When not logged in nothing is bound, so a recycled row view keeps whatever it last
        // showed.
        if (!MailboxId.loggedIn()) {
            return;
        }

        int type = cursor.getInt(DBUtils.MC_COL_TYPE);
        // Every row view gets its message id as a tag. The report click listener reads it, and the
        // setup methods copy it onto play buttons.
        view.setTag(R.id.tag_message_id, cursor.getLong(DBUtils.MC_COL_ID));

        // Types: 0 voicemail, 1 report, 2 fax, 3 reminder, 4 videomail
        if ((type == 0) || (type == 4))
        {
            setupPlayableMessageView(view, cursor);
        }
        else if (type == 2)
        {
            setupFaxView(view, cursor);
        }
        else if (type == 1)
        {
            setupReportView(view, cursor);
        }
        else if (type == 3)
        {
            setupReminderView(view, cursor);
        }
    }

    /**
     * Inflates the layout for the row type and caches the child views in a Tag. The later lookups
     * run for every type and return null for ids the layout lacks.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A bare placeholder that is returned only when the type is not 0 to 4. In that case every
        // holder field stays null.
        View view = new View(context);
        int type = cursor.getInt(DBUtils.MC_COL_TYPE);
        Tag holder = new Tag();

        // Types: 0 voicemail, 1 report, 2 fax, 3 reminder, 4 videomail
        if ((type == 0) || (type == 4))
        {
            // Voicemail and videomail share one layout. The setup code shows or hides the video
            // icon and the start-videomail button.
            view = inflater.inflate(R.layout.voicemail, null);
        }
        else if (type == 2)
        {
            view = inflater.inflate(R.layout.fax, null);
            holder.pagesLabel = (TextView)view.findViewById(R.id.pages_label);
            holder.numberLabel = (TextView)view.findViewById(R.id.number_label);
        }
        else if (type == 1)
        {
            view = inflater.inflate(R.layout.report, null);
            holder.reportLabel = (TextView)view.findViewById(R.id.delivery_report_text);
        }
        else if (type == 3)
        {
            view = inflater.inflate(R.layout.reminder, null);
            holder.dateLabel = (TextView)view.findViewById(R.id.date_label);
            holder.reminderLabel = (TextView)view.findViewById(R.id.reminder_label);
        }

        // These lookups are shared by all layouts. For example, a report layout probably yields
        // null for the seek bar, and its setup code never touches it.
        holder.playButton = (ImageView)view.findViewById(R.id.playbutton);
        holder.speakerButton = (ImageView)view.findViewById(R.id.details_button_speaker);
        holder.seekBar = (SeekBar)view.findViewById(R.id.details_seekbar);
        holder.durationLabel = (TextView)view.findViewById(R.id.details_progress_maximum);

        holder.nameLabel = (TextView)view.findViewById(R.id.name_label);
        holder.timeLabel = (TextView)view.findViewById(R.id.time_label);
        holder.typeOrNumberLabel = (TextView)view.findViewById(R.id.type_or_number_label);

        holder.expandableContainer =
            (LinearLayout)view.findViewById(R.id.voicemail_expandable_container);
        holder.startVideomail = (Button)view.findViewById(R.id.start_videomail);
        holder.detailsButtonPausePlay =
            (ImageView)view.findViewById(R.id.details_button_pause_play);

        holder.messageLabel = (TextView)view.findViewById(R.id.message_label);
        holder.urgentPrivateIcon = (ImageView)view.findViewById(R.id.private_urgent_icon_img);
        holder.privateIcon = (ImageView)view.findViewById(R.id.private_icon_img);
        holder.urgentIcon = (ImageView)view.findViewById(R.id.urgent_icon_img);
        holder.videoIcon = (ImageView)view.findViewById(R.id.video_icon_img);

        holder.contactPhoto = (CircleImageView)view.findViewById(R.id.faxes_contact_picture);
        holder.contactInitials = (TextView)view.findViewById(R.id.faxes_item_initials);
        holder.presenceIndicator = (ImageView)view.findViewById(R.id.faxes_presence_indicator);
        holder.downloadingProgress = (ProgressBar)view.findViewById(R.id.downloading_progress);

        holder.dropdownCallButton = view.findViewById(R.id.call_log_dropdown_call_button);
        holder.dropdownMeetingButton = view.findViewById(R.id.call_log_dropdown_meeting_button);
        holder.dropdownChatButton = view.findViewById(R.id.call_log_dropdown_chat_button);
        holder.dropdownChatText = (TextView)view.findViewById(R.id.call_log_dropdown_chat_text);
        holder.dropdownChatImage = (ImageView)view.findViewById(R.id.call_log_dropdown_chat_image);
        holder.dropdownMoreButton = view.findViewById(R.id.voicemail_dropdown_more_button);
        holder.dropdownViewButton = view.findViewById(R.id.call_log_dropdown_view_button);
        holder.faxExpandableContainer = view.findViewById(R.id.fax_expandable_container);
        holder.faxOpenButton = (Button)view.findViewById(R.id.fax_open_button);

        // The holder is attached to the row view, and the toggle listeners get it back with getTag
        // on the clicked view.
        view.setTag(holder);

        return view;
    }

    /**
     * Five recycling pools, one for each type code 0 to 4. newView can then assume a recycled view
     * matches its type.
     */
    @Override
    public int getViewTypeCount()
    {
        return 5;
    }

    /**
     * The type column value is used directly as the view type. It must stay within 0 to 4, or the
     * list's recycler fails on the out-of-range type.
     */
    @Override
    public int getItemViewType(int position)
    {
        Cursor cursor = (Cursor)getItem(position);
        return cursor.getInt(DBUtils.MC_COL_TYPE);
    }

    /**
     * Runs only when a player has been created. It stops that player and tears down the proximity
     * helper.
     */
    public void onDestroy()
    {
        if (currentVoicemailPlayer != null)
        {
            // Stop the player and remove the callback
            currentVoicemailPlayer.stop();

            // Tear down the proximity sensor helper
            proximitySensorHelper.destroy();

        }
    }

    /**
     * A stop caused by the proximity sensor turning the screen off is ignored, so playback
     * continues with the phone at the ear. The flag tells the matching onStart to skip its
     * restore.
     */
    @Override
    public void onStop()
    {
        if (screenOffByProximity)
        {
            stopCalledByProximity = true;
            return;
        }

        if (currentVoicemailPlayer != null)
        {
            // Pause the player. Release future callbacks as we are not showing anything.
            playerState = currentVoicemailPlayer.getStateCopy();
            // The state copy is taken before pausing, so it still records whether the message was
            // asked to play.
            currentVoicemailPlayer.pause();
            // Gives up audio focus and the proximity wake lock while nothing is shown.
            releaseAudioContextAndDisableProximityWakelock();
            // Detached so player callbacks do not update row views while the activity is stopped.
            // restorePlayerState hands the listener back.
            currentVoicemailPlayer.disconnectListener();

            currentTag.playButton.setImageResource(R.drawable.pause_button);
            currentTag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
        }
    }

    /**
     * Reverses onStop. It hands the saved state back to the player, refreshes the last playing
     * row, and asks the message list to prioritise downloading that message.
     */
    @Override
    public void onStart()
    {
        if (stopCalledByProximity)
        {
            stopCalledByProximity = false;
            return;
        }

        // Does nothing unless onStop saved a state and a player exists.
        restorePlayerState();

        // Update UI immediately on resume
        updateProgressUi(currentTag, currentVoicemailPlayer, currentDuration, currentMessageBody,
                         currentMessageId, currentVoicemailListener);

        // Called with false here, whereas a fax open calls it with true.
        if (messageListInterface != null)
        {
            log.d("Setting the priority message for download");
            messageListInterface.setPriorityMessageForDownload(currentMessageId, false);
        }
    }

    /**
     * Called through CustomProximityInterface when the sensor's screen-off lock turns on or off.
     */
    @Override
    public void respectCustomProximityLock(boolean on)
    {
        screenOffByProximity = on;
    }

    /**
     * Call the onStart stuff but on silent speaker
     */
    public void onStartSilent()
    {
        // Turn the speaker off and remember the setting.
        audioManager.setSpeakerphoneOn(false);
        // The same preference key the constructor reads, so the speaker stays off for later
        // adapters too.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SpeakerOn", false);
        // Rebinding makes every visible speaker button show the off state (alpha 0.2).
        notifyDataSetChanged();

        // Then resumes exactly as onStart does, including its proximity-skip check.
        onStart();
    }

    /**
     * Hands the saved state back once, together with the listener that was disconnected in onStop.
     */
    private void restorePlayerState()
    {
        log.d("restorePlayerState");

        // If a user was playing the voicemail prior to the activity being paused, resume the
        // VoicemailPlayer, and set the play/pause buttons to reflect that.
        if (playerState != null && currentVoicemailPlayer != null)
        {
            // Clears the asked-to-play flag in the saved copy, so the restored state is not marked
            // as playing.
            playerState.mAskedToPlay = false;
            currentVoicemailPlayer.restoreState(playerState, currentVoicemailListener);
            playerState = null;
        }
    }

    /**
     * Fills a voicemail or videomail row and wires its dropdown buttons, more menu, expand toggle,
     * play and speaker controls. Every listener captures this bind's values, so rebinding a
     * recycled row replaces them all.
     */
    private void setupPlayableMessageView(View view, final Cursor cursor)
    {
        final Tag holder = (Tag)view.getTag();

        // The adapter's cursor must be an AugmentedCursor whose default augment pairs contact info
        // with the message body. Any other cursor makes this cast throw.
        Pair<ContactInfo, MessageBody> augment =
            ((AugmentedCursor<Pair<ContactInfo, MessageBody>>)cursor).getDefaultAugment();
        // A contact lookup URI for the caller's number. It is used only to check whether chat
        // auto-populate is allowed.
        final Uri uri = contactNumberUtils.uriFromNumber(augment.first.number);

        long date = cursor.getLong(DBUtils.MC_COL_DATE);
        // The list format is shown while the row is collapsed and the detail format while it is
        // expanded. The toggle switches between the two.
        final String timeStringRecent = timeUtils.getDateFromLongForList(date);
        String timeStringFull = timeUtils.getDateFromLongForDetails(date);

        final MessageBody messageBody = augment.second;
        // The id is read by column name here, while bindView reads it by the fixed column index.
        final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        int duration = cursor.getInt(DBUtils.MC_COL_DURATION);
        // Only status 1 shows the stored text. Any other status shows a description of the status
        // built by SttUtils.
        final int transcriptionStatus =
            cursor.getInt(DBUtils.MC_COL_TRANSCRIPTION_STATUS);
        // Status 1 means the transcription succeeded
        String text = (transcriptionStatus == 1) ?
                      cursor.getString(DBUtils.MC_COL_TEXT) :
                      SttUtils.convertStatusToString(context, transcriptionStatus);

        // Convenience flags for the message state
        final boolean readFlag = cursor.getInt(DBUtils.MC_COL_READ) == 1;
        // Any value other than 1 is treated as 0, so later checks only need to compare with 0 or
        // 1.
        final int urgent = (cursor.getInt(DBUtils.MC_COL_URGENT) == 1) ? 1 : 0;
        final int privateMessage =
            (cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1)
            ? 1
            : 0;
        // Type 4 is videomail, as in bindView's type codes.
        final boolean isVideoMessage = cursor.getInt(DBUtils.MC_COL_TYPE) == 4;

        // Collected now so the forward actions can log them later without reading the cursor
        // again.
        final AnalyticsParams params = AnalyticsUtils.getParamsForMessage(cursor);

        // Populate holder
        if (readFlag)
        {
            // A read message shows its name plainly, in the primary text colour and without the
            // unread icon.
            holder.nameLabel.setText(augment.first.name);
            holder.nameLabel.setTextColor(
                ContextCompat.getColor(context, R.color.TEXT_COLOR_PRIMARY));
            holder.nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else
        {
            // An unread message gets the unread icon, the brand colour and a bold name.
            holder.nameLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_message_icon,
                                                                     0,
                                                                     0,
                                                                     0);
            holder.nameLabel.setTextColor(ContextCompat.getColor(context, R.color.BRAND_ICON_TINT));
            holder.nameLabel.setText(HtmlCompat.fromHtml("<b>" + augment.first.name + "</b>"));
        }

        // Decides both the title of the first more-menu item and whether the meeting button is
        // offered.
        final boolean haveContact = augment.first.haveContact;
        // A new popup menu is built on every click, so the visibility rules below use the values
        // captured at this bind.
        holder.dropdownMoreButton.setOnClickListener(v ->
        {
            PopupMenu moreButtonMenu = new PopupMenu(context, holder.dropdownMoreButton);
            moreButtonMenu.getMenuInflater().inflate(R.menu.voicemail_more_popup_menu,
                                                     moreButtonMenu.getMenu());

            // Items are addressed by index, so these rules depend on the item order in the
            // voicemail more-popup menu resource.
            moreButtonMenu.getMenu()
                          .getItem(2)
                          .setVisible(mFragment instanceof InboxListFragment);
            moreButtonMenu.getMenu()
                          .getItem(3)
                          .setVisible(mFragment instanceof DeletedItemsListFragment);

            // Don't allow forwarding private messages
            moreButtonMenu.getMenu().getItem(4).setVisible(privateMessage == 0);

            // Item 0 is either view contact or add contact. Both share one id, and the click
            // handler branches on haveContact again.
            MenuItem contactMenuItem = moreButtonMenu.getMenu().getItem(0);

            if (haveContact)
            {
                contactMenuItem.setTitle(R.string.voicemail_more_view_contact_label);
            }
            else
            {
                contactMenuItem.setTitle(R.string.voicemail_more_add_contact_label);
            }

            // Returning true marks an item as handled. Unknown ids return false.
            moreButtonMenu.setOnMenuItemClickListener(item ->
            {
                switch (item.getItemId())
                {
                    case R.id.voicemail_more_delete_message:
                        // The fragment performs the delete, and the list refreshes through its
                        // cursor.
                        mFragment.userDeleteMsg(messageId);
                        return true;

                    case R.id.voicemail_more_forward_message:
                        log.d("handleForwardPressed");
                        // Videomail forwarding needs the video file on local storage as well as
                        // the audio file, so it takes a separate path that may download first.
                        if (isVideoMessage)
                        {
                            showForwardDialogForVideoVM(messageId,
                                                        messageBody,
                                                        text,
                                                        timeStringRecent,
                                                        augment.first.name,
                                                        params);
                        }
                        else
                        {
                            showForwardDialogForVM(messageBody, text, timeStringRecent, augment.first.name, params);
                        }
                        return true;

                    case R.id.voicemail_more_mark_unheard:
                        // After marking unheard, performClick runs the toggle listener set below.
                        // It collapses the row if its position holds the open dropdown, and
                        // expands it otherwise, which also marks it heard.
                        mFragment.markAsUnheard(messageId);
                        // Click the list item itself to toggle its dropdown.
                        view.performClick();
                        return true;

                    case R.id.voicemail_more_view_contact:
                        if (haveContact)
                        {
                            onViewContactClick(augment.first);
                        }
                        else
                        {
                            onAddContactClick(augment);
                        }
                        return true;

                    case R.id.voicemail_more_restore_message:
                        // Only offered when the fragment is a DeletedItemsListFragment.
                        mFragment.restoreMessage(messageId);
                        return true;

                    default:
                        return false;
                }
            });

            moreButtonMenu.show();
        });

        // Stores the holder on the button for use with getTag.
        holder.dropdownMoreButton.setTag(holder);

        // Display contact presence
        LocalizedPresence presence = augment.first.presence;
        // With no presence, the indicator is made INVISIBLE rather than GONE, so the row keeps its
        // layout space.
        if (presence != null)
        {
            holder.presenceIndicator.setVisibility(View.VISIBLE);
            holder.presenceIndicator.setImageLevel(presence.level);
        }
        else
        {
            holder.presenceIndicator.setVisibility(View.INVISIBLE);
        }

        // Update the buttons in the dropdown.
        boolean numberIsIMCapable = (presence == null) ? false : presence.isImCapable();
        // The SMS helper is looked up from Koin on every bind, with the activity as parameter.
        SMSHelper mSMSHelper = get(SMSHelper.class, null, () -> parametersOf(context));
        // The chat button is made visible first, and the last branch hides it again. Example:
        // integrated SMS enabled but not signed in, IM-capable number. The first branch fails
        // (enabled), the second shows SMS if the number allows SMS, and the rest do not match, so
        // otherwise the button is hidden.
        holder.dropdownChatButton.setVisibility(View.VISIBLE);

        // Update the chat/sms button if required.
        if (!IMHelper.isIntegratedSmsEnabled() && numberIsIMCapable)
        {
            // integrated sms is disabled, but IM enabled, display chat button
            holder.dropdownChatText.setText(R.string.call_history_item_chat);
            holder.dropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.dropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn() &&
                 mSMSHelper.shouldEnableSmsButtonForNumber((augment.first.number)))
        {
            // if integrated sms is disabled, display sms button
            // this button should display if it is a clickable phone number even if it is IM capable
            holder.dropdownChatText.setText(R.string.call_history_item_sms);
            holder.dropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.dropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(augment.first));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn() && numberIsIMCapable)
        {
            // integrated sms is enabled, and IM enabled, display chat button
            holder.dropdownChatText.setText(R.string.call_history_item_chat);
            holder.dropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.dropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn() && !numberIsIMCapable)
        {
            // integrated sms is enabled but IM disabled for this contact.
            holder.dropdownChatText.setText(R.string.call_history_item_sms);
            holder.dropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.dropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(augment.first));
            holder.dropdownChatButton.setTag(holder);
        }
        else
        {
            // Hide the button in the dropdown.
            holder.dropdownChatButton.setOnClickListener(null);
            holder.dropdownChatButton.setVisibility(View.GONE);
        }

        // Overrides the branches above with the chat label and listener when auto-populate is
        // allowed. Visibility is not changed, so a button hidden by the last branch stays hidden.
        if (chatHelper.isAutoPopulateAllowedForContact(uri))
        {
            holder.dropdownChatText.setText(R.string.call_history_item_chat);
            holder.dropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.dropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
        }

        // Update the meeting button if required.
        if (meetingHelper != null && meetingHelper.areMeetingAndIMAllowed() && haveContact)
        {
            // Offered only when a meeting helper exists, meetings and IM are allowed, and the
            // caller is a known contact. The tag is set in both branches.
            holder.dropdownMeetingButton.setOnClickListener(meetingButtonListener(augment.first));
            holder.dropdownMeetingButton.setVisibility(View.VISIBLE);
            holder.dropdownMeetingButton.setTag(holder);
        }
        else
        {
            holder.dropdownMeetingButton.setVisibility(View.GONE);
            holder.dropdownMeetingButton.setTag(holder);
        }

        // Calling needs no capability check, so this listener is always attached.
        holder.dropdownCallButton.setOnClickListener(callButtonListener(augment.first));

        // Display additional details for this message
        if (!augment.first.numberUsedForName)
        {
            // The number plus its type in brackets. For example, number "12345" with type "Mobile"
            // shows "12345(Mobile)". When the name already is the number, the line is hidden.
            String typeOrNumber = augment.first.number;
            if (augment.first.type != null)
            {
                typeOrNumber += ("(" + augment.first.type + ")");
            }

            holder.typeOrNumberLabel.setText(typeOrNumber);
            holder.typeOrNumberLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.typeOrNumberLabel.setText("");
            holder.typeOrNumberLabel.setVisibility(View.GONE);
        }

        // Populate the avatar
        holder.contactInitials.setText(Utils.initialsFromName(augment.first.name));
        // The play button is GONE only while the row is expanded, so on a recycled view its
        // visibility picks the matching time format. The position check below may override it.
        if (ViewUtils.isVisible(holder.playButton))
        {
            holder.timeLabel.setText(timeStringRecent);
        }
        else
        {
            holder.timeLabel.setText(timeStringFull);
        }
        // An empty number is passed as null, so the loader still receives a call for every row.
        if (!Strings.isEmpty(augment.first.number))
        {
            contactImageLoader.setContactImage(augment.first.number, holder.contactPhoto);
        }
        else
        {
            contactImageLoader.setContactImage(null, holder.contactPhoto);
        }

        // Shows, styles or hides the transcription line according to its status.
        setTranscript(holder, text, transcriptionStatus);

        // If the message was flagged as both urgent and private, we show a different icon in the
        // list. In the details view we show the two separate icons.
        if (privateMessage == 1 &&
            urgent == 1)
        {
            // Both flags show one combined icon instead of the two separate ones.
            holder.urgentPrivateIcon.setVisibility(View.VISIBLE);
            holder.privateIcon.setVisibility(View.GONE);
            holder.urgentIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.urgentPrivateIcon.setVisibility(View.GONE);
            holder.privateIcon.setVisibility(privateMessage != 0 ? View.VISIBLE : View.GONE);
            holder.urgentIcon.setVisibility(urgent != 0 ? View.VISIBLE : View.GONE);
        }

        // Make the red dot visible for video messages only
        holder.videoIcon.setVisibility((isVideoMessage) ? View.VISIBLE : View.GONE);

        // Copies the row's message id onto the play button and marks it as a play press.
        holder.playButton.setTag(R.id.tag_message_id, view.getTag(R.id.tag_message_id));
        holder.playButton.setTag(R.id.tag_play_pressed_id, true);

        // Use the cursor position to determine whether this is the item with an open dropdown.
        // If it is, ensure the dropdown is visible and has its animation in the correct state.
        holder.position = getCursor().getPosition();
        // The open dropdown is tracked by cursor position, not by view, because views are
        // recycled. Example: row 3 expanded, scrolled away and rebound into another view; that
        // view is made expanded here unless an animation is still running. The expanded references
        // are updated in either case.
        if (holder.position == positionOfItemWithDropdown)
        {
            if (!animationInProgress)
            {
                holder.expandableContainer.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
                holder.timeLabel.setText(timeStringFull);
            }
            expandedItem = holder.expandableContainer;
            playButtonInExpandedItem = holder.playButton;
        }
        else if (!animationInProgress)
        {
            holder.expandableContainer.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.timeLabel.setText(timeStringRecent);
        }

        // Toggles this row's dropdown. If it is already the expanded row it collapses and the
        // tracked position resets. Otherwise any other expanded row collapses first, then this one
        // expands and is marked heard.
        final View.OnClickListener toggleExpandableContainer = v ->
        {
            Tag holder1 = (Tag)v.getTag();

            // The holder comes from the clicked view's tag, so this listener must be called with
            // the row view. The play button handler below passes it.
            if ((holder1.position) == positionOfItemWithDropdown)
            {
                // Close the current expandable view and reset the id
                if (ViewUtils.isVisible(holder1.expandableContainer))
                {
                    ViewUtils.collapse(holder1.expandableContainer, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.VISIBLE);

                    // Don't wait for animation to complete to restrain the number of lines.
                    holder1.messageLabel.setMaxLines(1);
                    holder.timeLabel.setText(timeStringRecent);
                }

                // Set our position to the default.
                positionOfItemWithDropdown = ListView.INVALID_POSITION;
                // These are cleared so a later toggle does not try to collapse a container that is
                // already closed.
                expandedItem = null;
                expandedTranscription = null;
                playButtonInExpandedItem = null;
            }
            else
            {
                // Close the currently open expandable view but don't reset the id
                if (expandedItem != null && ViewUtils.isVisible(expandedItem))
                {
                    // Collapses the previous row through the saved references, because that row's
                    // own listener is not involved.
                    ViewUtils.collapse(expandedItem, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    playButtonInExpandedItem.setVisibility(View.VISIBLE);

                    if (expandedTranscription != null)
                    {
                        // Don't wait for animation to complete to restrain the number of lines.
                        expandedTranscription.setMaxLines(1);
                    }
                }

                // Ensure the new expandable view is not already open
                if (!ViewUtils.isVisible(holder1.expandableContainer))
                {
                    // Expanding counts as listening, so the message is marked heard right away
                    // even without playback.
                    ViewUtils.expand(holder1.expandableContainer, expandAnimationListener);
                    mFragment.markAsHeard(messageId);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.GONE);
                    // Recording the new position lets rebinding and later toggles recognise this
                    // row as the expanded one.
                    positionOfItemWithDropdown = holder1.position;
                    playButtonInExpandedItem = holder1.playButton;
                    expandedItem = holder1.expandableContainer;

                    // Don't wait for animation to complete to allow the number of lines.
                    holder1.messageLabel.setMaxLines(Integer.MAX_VALUE);
                    // Kept so the next toggle can shrink this transcription back to one line.
                    expandedTranscription = holder1.messageLabel;
                    holder.timeLabel.setText(timeStringFull);
                }
            }
        };

        // A click anywhere on the row toggles its dropdown.
        view.setOnClickListener(toggleExpandableContainer);

        // Set up seek bar and duration.
        holder.seekBar.setMax(10000);
        // The seek bar maximum is 10000, so percentages from 0 to 100 are stored multiplied by
        // 100, keeping two decimals. The same play listener serves the list button and the details
        // button.
        final View.OnClickListener onPlayClickListener =
            playButtonClickListener(holder, messageBody, duration, messageId);

        holder.detailsButtonPausePlay.setOnClickListener(onPlayClickListener);

        // The list play button is visible only while the row is collapsed, so the toggle here
        // expands the row before playback starts.
        holder.playButton.setOnClickListener(target ->
        {
            // On clicking the voicemail, expand the voicemail entry and hit play
            toggleExpandableContainer.onClick(view);
            onPlayClickListener.onClick(target);
        });

        // Recording the holder as currentTag makes later playback state code refer to this row's
        // controls.
        holder.speakerButton.setOnClickListener((target) ->
        {
            // Set up the last-used tag in order to allow the onStart to configure the speaker
            // button.
            currentTag = holder;
            onSpeakerButtonClicked((ImageView)target);
        });

        // Binding brings every speaker button into line with the global speakerphone state.
        updateSpeakerButton(holder.speakerButton);

        if (isVideoMessage)
        {
            // Add a button to the details view to start the videomail.
            holder.startVideomail.setVisibility(View.VISIBLE);
            holder.startVideomail.setOnClickListener(v ->
            {
                // Opens the video viewer and logs the click with the row's read state.
                launchVideoViewer(messageId);
                logShowVideomailClicked(readFlag);
            });
        }
        else
        {
            holder.startVideomail.setVisibility(View.GONE);
        }
    }

    /**
     * Example: status 1 with text shows it upright. Another non-zero status with a status
     * description shows it in italics. Status 0 or null text hides the line.
     */
    private void setTranscript(Tag holder, String text, int transcriptionStatus)
    {
        // Status 0: not started or pending, 1: succeeded
        if ((text != null) && (transcriptionStatus != 0))
        {
            holder.messageLabel.setVisibility(View.VISIBLE);
            int style = (transcriptionStatus == 1) ?
                          Typeface.NORMAL : Typeface.ITALIC;
            holder.messageLabel.setTypeface(null, style);
            holder.messageLabel.setText(text);

            // Runs after setText so links are detected in the new text.
            ViewUtils.addLinksToTextView(context, holder.messageLabel);
        }
        else
        {
            holder.messageLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the audio file alone with type code 0, or does nothing but the toast from getVMUris
     * when the body is not fully downloaded.
     */
    private void showForwardDialogForVM(MessageBody body,
                                        String text,
                                        String fromCallerDescription,
                                        String fromCallerNumber,
                                        AnalyticsParams params)
    {
        // Null when the body is missing or incomplete, in which case getVMUris has already shown
        // the wait toast.
        Uri fileUris = getVMUris(body);
        if (fileUris != null)
        {
            messagesHelper.createForwardMenu(new Uri[]{fileUris},
                                             text,
                                             0,
                                             fromCallerDescription,
                                             fromCallerNumber,
                                             params);
        }
    }

    /**
     * Forwards a videomail as its video file plus its audio file with type code 4. When the video
     * is not on local storage, it downloads it first and opens the forward menu only after a
     * successful download.
     */
    private void showForwardDialogForVideoVM(final long messageId,
                                             final MessageBody messageBody,
                                             final String text,
                                             final String fromCallerDescription,
                                             final String fromCallerNumber,
                                             final AnalyticsParams params)
    {
        log.d("showForwardDialogForVideoVM");

        // The video is cached under a path derived only from the message id, so an earlier
        // download is reused.
        File videoFile = determineLocalFile(messageId);
        final Uri videoFileLocalUri = Uri.fromFile(videoFile);

        if (!videoFile.exists())
        {
            log.d("local file doesn't already exist");
            // The message body URI for this adapter's folder is the download source.
            Uri inputUri = messageListInterface.getMessageBodyUri(getFolder(), messageId);

            // Only one download is kept. An unfinished earlier one is cancelled before the new one
            // starts.
            if (downloadTask != null)
            {
                downloadTask.cancel(true);
            }

            // On success the forward menu is built after the download. A failure does nothing
            // more.
            downloadTask = new DownloadFilesTask(new FileDownloadListener()
            {
                @Override
                public void onDownloadComplete(boolean success)
                {
                    if (success)
                    {
                        Uri vmUri = getVMUris(messageBody);
                        if (vmUri != null)
                        {
                            Uri[] fileUris = new Uri[]{videoFileLocalUri, vmUri};
                            // The video comes first and the audio second in the forwarded list.
                            messagesHelper.createForwardMenu(fileUris,
                                                             text,
                                                             4,
                                                             fromCallerDescription,
                                                             fromCallerNumber,
                                                             params);
                        }
                    }
                }
            });

            // The user is told to wait, because the forward menu appears only when the download
            // finishes.
            toaster.showToast(R.string.wait_for_message_to_download, Toast.LENGTH_LONG);
            downloadTask.execute(inputUri, videoFileLocalUri);
        }
        else
        {
            // The video is already present, so the forward menu opens right away if the audio body
            // is complete.
            Uri audioUris = getVMUris(messageBody);
            if (audioUris != null)
            {
                Uri[] fileUris = new Uri[]{videoFileLocalUri, audioUris};
                messagesHelper.createForwardMenu(fileUris,
                                                 text,
                                                 4,
                                                 fromCallerDescription,
                                                 fromCallerNumber,
                                                 params);
            }
        }
    }

    /**
     * Returns a URI for the message body's file only when the body is complete. Otherwise it shows
     * the wait toast and returns null, so callers do nothing more.
     */
    private Uri getVMUris(MessageBody body)
    {
        log.d("getMessageUri");
        Uri fileUri;

        if ((body != null) && body.isComplete())
        {
            log.d("get message file path");
            // The File is converted to a file URI string and then parsed into an Android Uri.
            String messageFilePath = body.getFile().toURI().toString();
            log.v("Returning message path ", messageFilePath);
            fileUri = Uri.parse(messageFilePath);
        }
        else
        {
            toaster.showToast(R.string.wait_for_message_to_download, Toast.LENGTH_SHORT);
            fileUri = null;
        }
        return fileUri;
    }

    /**
     * Example: message 42 maps to the file 42.mp4 in a "video" folder inside the external cache
     * directory. The path is built but not checked or created here.
     */
    private File determineLocalFile(long messageId)
    {
        log.d("determineLocalFile");
        CacheUtils cacheUtils = new CacheUtils(context);
        File appDir = cacheUtils.getExternalCacheDir(context);
        File vmDir = new File(appDir, "video");
        File vmFile = new File(vmDir, messageId + ".mp4");
        return vmFile;
    }

    /**
     * Logs a videomail play with fixed Type "Voicemail" and the deleted and read statuses.
     */
    private void logShowVideomailClicked(boolean readFlag)
    {
        AnalyticsParams params = new AnalyticsParams();
        String deleted = (mIsDeleted) ? "Deleted" : "Normal";
        String read = (readFlag) ? "Read" : "Unread";

        params.put("Type", "Voicemail");
        params.put("DeletedStatus", deleted);
        params.put("ReadStatus", read);

        AnalyticsAgent.logEvent("VM play video", params);
    }

    /**
     * Opens the contact details for the caller's number. It does nothing when no lookup URI is
     * found, and lets an AccountException handle itself.
     */
    private void onViewContactClick(ContactInfo contactInfo)
    {
        Uri uri = contactNumberUtils.uriFromNumber(contactInfo.number);
        if (uri == null)
        {
            return;
        }
        try
        {
            contactsHelper.startContactDetailsActivity(context, uri, accountInterface);
        }
        catch (AccountException e)
        {
            // The exception handles its own reporting, using the activity.
            e.handle(context);
        }
    }

    /**
     * Offers to add the message's number to the contacts.
     */
    private void onAddContactClick(
        Pair<ContactInfo, MessageBody> contactInfo)
    {
        // Hands the number to the add-contact flow. Account errors are handled the same way as in
        // onViewContactClick.
        try
        {
            contactsHelper.handleAddToContactPressed(context,
                                                     contactInfo.first.number,
                                                     0,
                                                     null,
                                                     accountInterface);
        }
        catch (AccountException e)
        {
            e.handle(context);
        }
    }

    /**
     * Builds an SMS click listener. It resolves the contact first so a number chooser can be
     * shown, and falls back to the raw number when no contact exists.
     */
    private OnClickListener smsButtonListenerWithNumberChooser(final ContactInfo contactInfo)
    {
        return v ->
        {
            try
            {
                Uri lookupUri = contactNumberUtils.uriFromNumber(contactInfo.number);
                // Throws ContactNotFoundException when the lookup finds no contact, which leads to
                // the catch below.
                long contactId = contactUtils.contactIdFromLookUpUriAndCheckExists(lookupUri);

                // The chosen number is sent with the resolved contact id. The phone id from the
                // chooser is not used.
                ChooseNumberCallback callback = (primaryNumber, phoneId) ->
                    smsHelper.sendSms(contactId, primaryNumber);

                // Show a select number dialog if required.
                ChooseNumberDialog.maybeShowDialog(context, lookupUri, callback, true);
            }
            catch (ContactNotFoundException e)
            {
                // The contact id 0 below marks a number without a contact.
                log.e("Contact not found for number: " + contactInfo.number);

                // Show sms Intent with number that we cannot associate with a contact.
                smsHelper.sendSms(0L, contactInfo.number);
            }
        };
    }

    /**
     * Builds a chat click listener. The chat helper reports progress through the callbacks below:
     * the progress dialog is shown, then either the fragment's start-chat trigger is enabled or
     * the dialog is hidden, or a conversation opens straight away.
     */
    private OnClickListener integratedChatButtonListener(final ContactInfo contactInfo)
    {
        return view ->
        {
            Uri lookupUri = contactNumberUtils.uriFromNumber(contactInfo.number);
            String name = contactInfo.name;

            chatHelper.startChat(lookupUri, name, new StartChatListener()
            {
                @Override
                public void beforeChatAddressGenerate()
                {
                    // Shown before the chat address is generated. The failure callback hides it
                    // again.
                    mFragment.showProgressDialog();
                }

                @Override
                public void onChatAddressGenerateSucceeded(String chatAddress)
                {
                    // The contact id is taken from the generated address, and the fragment starts
                    // the chat when its trigger fires.
                    long contactId = IMRecipient.fromJid(null, chatAddress).getContactId();
                    mFragment.enableStartChatTrigger(chatAddress, contactId);
                }

                @Override
                public void onChatAddressGenerateFailed(String chatAddress)
                {
                    mFragment.hideProgressDialog();
                }

                @Override
                public void onChatAddressRetrieved(String chatAddress)
                {
                    // A non-null address gives an IM conversation. Null means SMS only, and the
                    // conversation id is then derived from the recipient's number.
                    ArrayList<IMRecipient> sessionRecipientList = new ArrayList<>();
                    if (chatAddress != null)
                    {
                        // IM only.
                        sessionRecipientList.add(IMRecipient.fromJid(null, chatAddress));
                    }
                    else
                    {
                        // SMS only.
                        sessionRecipientList.add(IMRecipient.fromSms(null, contactInfo.number, phoneNumbers));
                        chatAddress = IMHelper.conversationIdForSmsNumber(sessionRecipientList.get(0).getNumber());
                    }

                    long contactId = sessionRecipientList.get(0).getContactId();

                    // A contact id of 0 means no contact matched, so the conversation opens
                    // without one.
                    if (contactId != 0)
                    {
                        IMConversationHelper.showWithContact(context, contactId, null, null);

                    }
                    else
                    {
                        IMConversationHelper.showNoContact(context, sessionRecipientList, chatAddress);
                    }
                }
            });
        };
    }

    /**
     * Sends a meeting invite with the contact's name and chat address. It rechecks the helper for
     * null because the helper is optional.
     */
    private OnClickListener meetingButtonListener(final ContactInfo contactInfo)
    {
        return view ->
        {
            if (meetingHelper != null)
            {
                meetingHelper.createMeetingInvite(contactInfo.name, contactInfo.chatAddress, "Contact");
            }
        };
    }

    /**
     * Builds a call click listener for the contact's number.
     */
    private OnClickListener callButtonListener(final ContactInfo contactInfo)
    {
        return view ->
        {
            // Lookup the phone number to get any associated validatedPhoneNumber stored in the
            // Contacts Manager.
            Uri lookupUri = contactNumberUtils.uriFromNumber(contactInfo.number);

            // This branch only offers the number chooser, whose callback calls the chosen number.
            // The direct call after it runs in every case, with the contact's number as both
            // arguments.
            if (lookupUri != null)
            {
                ChooseNumberCallback callback = (primaryNumber, phoneId) ->
                    callHelper.startCall(primaryNumber,
                                         phoneId,
                                         TabEnum.CONTACTS.name(),
                                         true);

                // Show a select number dialog if required - either part or all of the call will
                // be made in the callback based on which number the user chooses.
                ChooseNumberDialog.maybeShowDialog(context, lookupUri, callback, true);
            }

            // Call the number from the ContactInfo directly.
            callHelper.startCall(contactInfo.number, contactInfo.number, TabEnum.CONTACTS.name(),
                                 true);
        };
    }

    /**
     * Click listener for the play/pause buttons.
     *
     * The same listener is used by the play button in the list and the pause/play button in the
     * details view.
     *
     * @param holder View holder for this list item's view
     * @param messageBody MessageBody file associated with this item
     * @param duration Duration of the voicemail in seconds
     * @param messageId Message ID associated with this item
     * @return OnClickListener
     */
    private OnClickListener playButtonClickListener(final Tag holder,
                                                    final MessageBody messageBody,
                                                    final int duration,
                                                    final long messageId)
    {
        // The handler and player are created once per listener, that is once per bind, and every
        // click of this row's play buttons shares them.
        return new OnClickListener()
        {
            // Created on the thread that binds rows, so the player's callbacks posted through it
            // run on that thread.
            final Handler handler = new Handler();
            // Chosen when the listener is built, so a row rebound while its message plays keeps
            // the same player.
            final VoicemailPlayer voicemailPlayer = getVoicemailPlayer();

            @Nullable
            private VoicemailPlayer getVoicemailPlayer()
            {
                // Stays null when the message body is null, and onClick then shows the wait toast.
                VoicemailPlayer result = null;

                if (messageBody != null)
                {
                    // Reuse keeps the position and the asked-to-play state when the playing row is
                    // rebound.
                    if (messageId == currentMessageId)
                    {
                        // Reuse the player of the message that is currently being played.
                        result = currentVoicemailPlayer;
                    }
                    else
                    {
                        // new player needed
                        result = new VoicemailPlayer(messageBody,
                                                     messageListInterface,
                                                     new VoicemailPlaybackListener()
                        {
                            @Override
                            public void onPlaybackFailed()
                            {
                                // Only show a toast, don't do anything else
                                toaster.showToast(R.string.details_playback_failed,
                                                  Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onStateUpdated()
                            {
                                // Refers to the outer voicemailPlayer field, which is assigned
                                // after this constructor call returns and before any callback can
                                // use it. The listener passes itself so it can be recorded as
                                // current.
                                updateProgressUi(holder,
                                                 voicemailPlayer,
                                                 duration,
                                                 messageBody,
                                                 messageId,
                                                 this);
                            }

                            @Override
                            public void onSeekRequiresDownload()
                            {
                                toaster.showToast(R.string.details_seek_requires_download,
                                                  Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onPlaybackComplete()
                            {
                                // At the end of playback the volume stream, audio focus and
                                // proximity lock are given back.
                                releaseAudioContextAndDisableProximityWakelock();
                            }
                        }, handler);
                    }
                }

                return result;
            }

            @Override
            public void onClick(View v)
            {
                // Handles a play or pause press. It pauses if the player is already asked to play,
                // and otherwise pauses any other player before starting this one.
                if (voicemailPlayer == null)
                {
                    // Download failed or still in progress.
                    toaster.showToast(R.string.wait_for_message_to_download, Toast.LENGTH_SHORT);
                }
                else if (voicemailPlayer.isAskedToPlay())
                {
                    // Pause the current voicemail.
                    voicemailPlayer.pause();
                    // Pausing releases focus and the proximity lock right away.
                    releaseAudioContextAndDisableProximityWakelock();
                }
                else
                {
                    // Stop everything else from playing, then play this one
                    stopCurrentVoicemail();
                    // The current player was paused just before, so only one message plays. Focus
                    // and the proximity lock are taken only after play is requested.
                    voicemailPlayer.play();
                    acquireAudioContextAndEnableProximityWakeLock();
                }
                // Refreshes the row. If the player is now asked to play, updateProgressUi also
                // records it as the current player.
                updateProgressUi(holder,
                                 voicemailPlayer,
                                 duration,
                                 messageBody,
                                 messageId,
                                 currentVoicemailListener);
            }
        };
    }

    /**
     * Pauses the player recorded as current, but only if it is asked to play. A player that is
     * already paused is left as it is.
     */
    private void stopCurrentVoicemail()
    {
        if (currentVoicemailPlayer != null)
        {
            if (currentVoicemailPlayer.isAskedToPlay())
            {
                currentVoicemailPlayer.pause();
                currentTag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
                currentTag.playButton.setImageResource(R.drawable.pause_button);
            }
        }
    }

    /**
     * The parameters share the names of the current* fields on purpose: the method works on the
     * row passed in, and copies them into the fields only while that player is asked to play.
     */
    private void updateProgressUi(Tag currentTag,
                                  VoicemailPlayer currentVoicemailPlayer,
                                  int currentDuration,
                                  MessageBody currentMessageBody,
                                  long currentMessageId,
                                  VoicemailPlaybackListener currentVoicemailListener)
    {
        // Returns early before anything has played, for example when onStart runs with empty
        // current* fields, so a null currentTag is never touched.
        if (currentMessageBody == null || currentVoicemailPlayer == null)
        {
            return;
        }

        // Re-attached on every update so the seek bar always drives the player currently shown in
        // the row.
        setUpSeekBarListener(currentTag.seekBar, currentVoicemailPlayer);

        // Secondary progress shows how much of the message has been written.
        float percentageForGauge = currentMessageBody.getPercentageWritten();
        // getPercentageWritten is a 0 to 100 value, so 37.5 percent written becomes secondary
        // progress 3750 of the 10000 maximum.
        currentTag.seekBar.setSecondaryProgress((int)(percentageForGauge * 100));

        // Update the currently shown text
        String progressText;
        // The text is picked in order: download progress, full duration, paused position,
        // buffering, then playing position.
        if (!currentVoicemailPlayer.isAskedToPlay())
        {
            // Update the duration display to show the total duration or the download status
            float downloadPercentage = currentMessageBody.getPercentageWritten();
            // Example: not asked to play and 42.7 percent written shows the downloading text with
            // 42. Exactly 0 or 100 moves on to the duration or position checks.
            if (downloadPercentage > 0 &&
                downloadPercentage < 100)
            {
                // In-progress download.
                progressText =
                    context.getString(R.string.details_downloading, (int)downloadPercentage);
            }
            else if (currentVoicemailPlayer.getProgressPercentage() == 0.0f)
            {
                // If the player has just been stopped, show the duration.
                progressText = timeUtils.formatSecondsAsProgress(currentDuration);
            }
            else
            {
                // If the player has only been paused, show the position
                progressText = getFormattedProgress(currentVoicemailPlayer,
                                                    currentTag.seekBar,
                                                    currentDuration);
            }
        }
        else if (currentVoicemailPlayer.isBuffering())
        {
            // Buffering/downloading.
            int percentageDownloaded = (int)currentVoicemailPlayer.getPercentageDownloaded();
            // Buffering while asked to play shows the player's own downloaded percentage,
            // truncated to an integer.
            progressText = context.getString(R.string.details_buffering, percentageDownloaded);
        }
        else
        {
            // While playing, this shows the position capped at the duration, or the dragged
            // position while the user is scrubbing.
            progressText = getFormattedProgress(currentVoicemailPlayer,
                                                currentTag.seekBar,
                                                currentDuration);
        }

        // Update the play/pause button
        if (currentVoicemailPlayer.isAskedToPlay())
        {
            // Only a player that is asked to play becomes current. A paused row does not replace
            // the recorded one.
            this.currentVoicemailPlayer = currentVoicemailPlayer;
            this.currentVoicemailListener = currentVoicemailListener;
            this.currentTag = currentTag;
            this.currentDuration = currentDuration;
            this.currentMessageBody = currentMessageBody;
            this.currentMessageId = currentMessageId;

            currentTag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
            currentTag.playButton.setImageResource(R.drawable.pause_button);
        }
        else
        {
            // Not asked to play, so both buttons show the play image.
            currentTag.detailsButtonPausePlay.setImageResource(R.drawable.play_button);
            currentTag.playButton.setImageResource(R.drawable.play_button);
        }

        // Don't move the seek bar while the user is dragging it.
        if (!userIsDraggingProgressBar)
        {
            // Example: progress 25.5 percent sets the bar to 2550. Skipped during a drag so the
            // thumb stays under the user's finger.
            float progressPercent = currentVoicemailPlayer.getProgressPercentage();
            currentTag.seekBar.setProgress((int)(progressPercent * 100));
        }

        // Set last, after the text was chosen above.
        currentTag.durationLabel.setText(progressText);
    }

    /**
     * Replaces the row's seek bar listener. The dragging flag it sets is shared by all rows.
     */
    private void setUpSeekBarListener(SeekBar seekBar, VoicemailPlayer voicemailPlayer)
    {
        // Seek the player when the user releases the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // While true, updateProgressUi leaves the bar alone and getFormattedProgress shows
                // the dragged position.
                userIsDraggingProgressBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Cleared before seeking, so the next update moves the bar from the player again.
                userIsDraggingProgressBar = false;
                if (voicemailPlayer != null)
                {
                    // Integer division turns bar units back into a whole percent. For example,
                    // 5099 becomes 50, and the player seeks to 50 percent.
                    int percent = seekBar.getProgress() / 100;
                    voicemailPlayer.seekToPercent(percent);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Deliberately unused.
            }
        });
    }

    /**
     * Flips the global speakerphone flag, redraws the button, stores the new value under the same
     * preference key the constructor reads, and logs it.
     */
    private void onSpeakerButtonClicked(ImageView button)
    {
        // toggle the current state of the speaker
        boolean currentSpeakerState = audioManager.isSpeakerphoneOn();
        // The inverse of the value read just before, so each press alternates on and off.
        audioManager.setSpeakerphoneOn(!currentSpeakerState);
        updateSpeakerButton(button);
        // Stored so a newly built adapter starts with the same speaker choice.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SpeakerOn", !currentSpeakerState);
        AnalyticsAgent.logEvent("VM toggle speaker",
                                "SpeakerStatus",
                                !currentSpeakerState ? "On" : "Off");
    }

    /**
     * Used to get the formatted progress string.  Accounts for the fact that
     * the user may be trying to change the position of the audio prompt.
     *
     * @param voicemailPlayer Player to relevant message's voicemailPlayer
     * @param seekBar SeekBar used to allow the user to scrub the play position
     * @param duration Upper bound of duration
     * @return position formatted as string, bounded by duration
     */
    private String getFormattedProgress(VoicemailPlayer voicemailPlayer,
                                        SeekBar seekBar,
                                        int duration)
    {
        // Example: dragging the bar to 5000 passes 50 percent to percentageToSeconds. Without a
        // drag the player's own position is used. The cast drops any fraction of a second.
        int convertedResult = (int)(userIsDraggingProgressBar ?
                        voicemailPlayer.percentageToSeconds(seekBar.getProgress() / 100) :
                        voicemailPlayer.getProgressSeconds());
        // The shown time never goes beyond the stored duration. With a duration of 30 seconds, a
        // reported 31 shows as 30.
        int timeToDisplay = (convertedResult > duration) ? duration : convertedResult;
        return timeUtils.formatSecondsAsProgress(timeToDisplay);
    }

    /**
     * Launches the video viewer
     *
     * @param messageId - id of the message to view
     */
    private void launchVideoViewer(final long messageId)
    {
        // Launch the video viewer
        Intent intent = new Intent(context, VideoViewerActivity.class);
        // The viewer gets the folder number from getFolder and the message id.
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Folder", getFolder());
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MessageId", messageId);
        context.startActivity(intent);
    }

    /**
     * Folder 2 for the deleted-items list and 1 for the inbox. It is used for video body URIs and
     * for the video viewer.
     */
    protected int getFolder()
    {
        // 2: deleted items, 1: inbox
        if (mIsDeleted)
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Update the UI of the speaker button
     *
     * @param button - image to update
     */
    private void updateSpeakerButton(ImageView button)
    {
        // Nothing to update without a button.
        if (button == null) return;

        // Alpha 1.0 marks the speaker as on and 0.2 as off.
        if (audioManager.isSpeakerphoneOn())
        {
            // fully opaque
            button.setAlpha(1.0f);
        }
        else
        {
            // mostly transparent
            button.setAlpha(0.2f);
        }
    }

    /**
     * Fills a fax row and wires the open/download buttons, dropdown buttons and expand toggle. The
     * chat and meeting rules match the voicemail row, and faxes use their own expandable
     * container.
     */
    private void setupFaxView(View view, final Cursor cursor)
    {
        final Tag holder = (Tag)view.getTag();

        // Like voicemail rows, fax rows need the cursor to be an AugmentedCursor with a contact
        // and body pair.
        AugmentedCursor<Pair<ContactNameLookup.ContactInfo, MessageBody>> augmentedCursor =
            (AugmentedCursor<Pair<ContactNameLookup.ContactInfo, MessageBody>>)cursor;
        Pair<ContactInfo, MessageBody> augment = augmentedCursor.getDefaultAugment();
        ContactInfo contactInfo = augment.first;
        final LocalizedPresence presence = contactInfo.presence;

        final long date = cursor.getLong(DBUtils.MC_COL_DATE);
        final String timeStringRecent = timeUtils.getDateFromLongForList(date);
        final String timeStringFull = timeUtils.getDateFromLongForDetails(date);

        // The page count is used as both the plural quantity and the format argument below.
        final int pages = cursor.getInt(DBUtils.MC_COL_PAGES);
        // Convenience flags for the message state
        final boolean readFlag = cursor.getInt(DBUtils.MC_COL_READ) == 1;
        final int urgent = cursor.getInt(DBUtils.MC_COL_URGENT) ==
                           1 ? 1 : 0;
        final int privateMessage =
            cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1 ? 1 : 0;
        final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Populate holder
        if (readFlag)
        {
            holder.nameLabel.setText(contactInfo.name);
            holder.nameLabel.setTextColor(ContextCompat.getColor(context,
                                                                 R.color.TEXT_COLOR_PRIMARY));
            holder.nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else
        {
            holder.nameLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_message_icon,
                                                                     0,
                                                                     0,
                                                                     0);
            holder.nameLabel.setTextColor(ContextCompat.getColor(context, R.color.BRAND_ICON_TINT));
            holder.nameLabel.setText(HtmlCompat.fromHtml("<b>" + contactInfo.name + "</b>"));
        }

        // Blank when the name shown is already the number, so the number is not shown twice.
        holder.numberLabel.setText((contactInfo.numberUsedForName) ? "" : contactInfo.number);

        // The play button's visibility tells whether this recycled row is expanded, which picks
        // the time format. The position check further down may override it.
        if (ViewUtils.isVisible(holder.playButton))
        {
            holder.timeLabel.setText(timeStringRecent);
        }
        else
        {
            holder.timeLabel.setText(timeStringFull);
        }
        // Populate the avatar
        holder.contactInitials.setText(Utils.initialsFromName(contactInfo.name));
        // An empty number is passed to the loader as null.
        contactImageLoader.setContactImage(Strings.isEmpty(contactInfo.number) ? null : contactInfo.number, holder.contactPhoto);

        // Display contact presence
        if (presence != null)
        {
            // Only the level is set. The indicator's visibility is left as the layout or an
            // earlier bind left it.
            holder.presenceIndicator.setImageLevel(presence.level);
        }

        // Example: pages 1 uses the singular form of the fax length plural, and pages 3 uses the
        // plural form with 3 filled in.
        String pagesText = mResources.getQuantityString(R.plurals.fax_message_length,
                                                        pages,
                                                        pages);
        holder.pagesLabel.setText(pagesText);

        // If the message was flagged as both urgent and private, we show a different icon in the
        // list. In the details view we show the two separate icons.
        if (privateMessage == 1 && urgent == 1)
        {
            holder.urgentPrivateIcon.setVisibility(View.VISIBLE);
            holder.privateIcon.setVisibility(View.GONE);
            holder.urgentIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.urgentPrivateIcon.setVisibility(View.GONE);
            holder.privateIcon.setVisibility(privateMessage != 0 ? View.VISIBLE : View.GONE);
            holder.urgentIcon.setVisibility(urgent != 0 ? View.VISIBLE : View.GONE);
        }

        // The same play tags as on voicemail rows.
        holder.playButton.setTag(R.id.tag_message_id, view.getTag(R.id.tag_message_id));
        holder.playButton.setTag(R.id.tag_play_pressed_id, true);

        // On clicking the flag, open the fax.
        final View.OnClickListener downloadPfdListener = v ->
        {
            // downloadFax starts a download if needed. showFaxOrError then opens the file, or asks
            // for the download again when there is no URI or the fax is incomplete.
            Fax fax = downloadFax(messageId, holder.downloadingProgress, holder.playButton, readFlag);
            // Opens right away when the fax is cached. Otherwise the download listener opens it
            // when the download completes.
            showFaxOrError(fax,
                           holder.downloadingProgress,
                           holder.playButton,
                           messageId,
                           false,
                           readFlag);
        };
        // The row's play button and the open button in the dropdown share the same open/download
        // listener.
        holder.playButton.setOnClickListener(downloadPfdListener);

        // Uses the same call listener as voicemail rows.
        holder.dropdownCallButton.setOnClickListener(callButtonListener(contactInfo));

        // Update the chat/sms button if required.
        boolean isContactImCapable = ((presence != null) && presence.isImCapable());
        // The chat/SMS rules are the same four branches as on voicemail rows, without the
        // auto-populate override.
        SMSHelper mSMSHelper = get(SMSHelper.class, null, () -> parametersOf(context));
        holder.dropdownChatButton.setVisibility(View.VISIBLE);

        // Like the voicemail row, the button shows chat or SMS, or is hidden when neither applies.
        if (!IMHelper.isIntegratedSmsEnabled() && isContactImCapable)
        {
            // integrated sms is disabled, but IM enabled, display chat button
            holder.dropdownChatText.setText(R.string.call_history_item_chat);
            holder.dropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.dropdownChatButton.setOnClickListener(integratedChatButtonListener(contactInfo));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn() &&
                 mSMSHelper.shouldEnableSmsButtonForNumber((contactInfo.number)))
        {
            // if integrated sms is disabled, display sms button
            // this button should display if it is a clickable phone number even if it is IM capable
            holder.dropdownChatText.setText(R.string.call_history_item_sms);
            holder.dropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.dropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(contactInfo));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn() && isContactImCapable)
        {
            // integrated sms is enabled, and IM enabled, display chat button
            holder.dropdownChatText.setText(R.string.call_history_item_chat);
            holder.dropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.dropdownChatButton.setOnClickListener(integratedChatButtonListener(contactInfo));
            holder.dropdownChatButton.setTag(holder);
        }
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn() && !isContactImCapable)
        {
            // integrated sms is enabled but IM disabled for this contact.
            holder.dropdownChatText.setText(R.string.call_history_item_sms);
            holder.dropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.dropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(contactInfo));
            holder.dropdownChatButton.setTag(holder);
        }
        else
        {
            // Hide the button in the dropdown.
            holder.dropdownChatButton.setOnClickListener(null);
            holder.dropdownChatButton.setVisibility(View.GONE);
        }

        // Update the meeting button if required.
        if (meetingHelper != null && meetingHelper.areMeetingAndIMAllowed() && contactInfo.haveContact)
        {
            holder.dropdownMeetingButton.setOnClickListener(meetingButtonListener(contactInfo));
            holder.dropdownMeetingButton.setVisibility(View.VISIBLE);
            holder.dropdownMeetingButton.setTag(holder);
        }
        else
        {
            holder.dropdownMeetingButton.setVisibility(View.GONE);
            holder.dropdownMeetingButton.setTag(holder);
        }

        // Unlike voicemail rows, fax rows have a view-contact button in the dropdown that opens
        // contact details directly.
        holder.dropdownViewButton.setOnClickListener(v -> onViewContactClick(contactInfo));

        // Button for clicking in row that isn't 'play'
        holder.faxOpenButton.setOnClickListener(downloadPfdListener);

        // The same toggle rules as on voicemail rows, using the fax container. There is no
        // transcription to shrink or grow.
        final View.OnClickListener toggleExpandableContainer = v ->
        {
            Tag holder1 = (Tag)v.getTag();

            if ((holder1.position) == positionOfItemWithDropdown)
            {
                // Close the current expandable view and reset the id
                if (ViewUtils.isVisible(holder1.faxExpandableContainer))
                {
                    ViewUtils.collapse(holder1.faxExpandableContainer, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.VISIBLE);
                    holder.timeLabel.setText(timeStringRecent);
                }

                // Set our position to the default.
                positionOfItemWithDropdown = ListView.INVALID_POSITION;
                expandedItem = null;
                playButtonInExpandedItem = null;
            }
            else
            {
                // Close the currently open expandable view but don't reset the id
                if (expandedItem != null && ViewUtils.isVisible(expandedItem))
                {
                    ViewUtils.collapse(expandedItem, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    playButtonInExpandedItem.setVisibility(View.VISIBLE);
                }

                // Ensure the new expandable view is not already open
                if (!ViewUtils.isVisible(holder1.faxExpandableContainer))
                {
                    ViewUtils.expand(holder1.faxExpandableContainer, expandAnimationListener);
                    // Expanding a fax row marks it heard, as on voicemail rows.
                    mFragment.markAsHeard(messageId);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.GONE);
                    positionOfItemWithDropdown = holder1.position;
                    playButtonInExpandedItem = holder1.playButton;
                    expandedItem = holder1.faxExpandableContainer;
                    holder.timeLabel.setText(timeStringFull);
                }
            }
        };

        // The cursor position is recorded for the toggle and the expanded-row check below.
        holder.position = getCursor().getPosition();

        // Restores the expanded state for the tracked position, leaving visibility alone while an
        // animation runs.
        if (holder.position == positionOfItemWithDropdown)
        {
            if (!animationInProgress)
            {
                holder.faxExpandableContainer.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
                holder.timeLabel.setText(timeStringFull);
            }
            expandedItem = holder.faxExpandableContainer;
            playButtonInExpandedItem = holder.playButton;
        }
        else if (!animationInProgress)
        {
            holder.faxExpandableContainer.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.timeLabel.setText(timeStringRecent);
        }

        // On clicking the row, toggle its dropdown.
        view.setOnClickListener(toggleExpandableContainer);
    }

    /**
     * Fills a delivery report row from the message's recipient cursor. A single recipient shows
     * its name and a status in colour, and several recipients show a summary line.
     */
    private void setupReportView(View view, Cursor cursor)
    {
        Tag holder = (Tag)view.getTag();
        final boolean readFlag =
            cursor.getInt(DBUtils.MC_COL_READ) == 1;
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Opened here and closed in the finally block on every path.
        Cursor report = messageListInterface.getReportRecipients(messageId);

        try {

            // Positions the cursor on the first recipient, which the single-recipient branch
            // reads.
            report.moveToFirst();
            int count = report.getCount();
            String dateString = timeUtils.getDateFromLongForList(cursor.getLong(DBUtils.MC_COL_DATE));

            Spanned contactName;
            // Only a report with exactly one recipient shows its name and status. Any other count
            // uses the multiple-recipients text.
            if (count == 1)
            {
                String name = recipContactNameLookup.getContactForMsg(report);
                String result;
                int color;
                // Success colour for statuses 2 and 4, failure colour for 1 and 3, and the numbers
                // colour for 0, 5 and unknown values.
                int status = report.getInt(report.getColumnIndex("status"));
                // Status 0: delayed, 1: deleted, 2: delivered, 3: not delivered, 4: read, 5: relayed
                if (status == 0)
                {
                    result = getString(R.string.list_report_delayed);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_numbers);
                }
                else if (status == 1)
                {
                    result = getString(R.string.list_report_deleted);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_failure);
                }
                else if (status == 2)
                {
                    result = getString(R.string.list_report_delivered);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_success);
                }
                else if (status == 3)
                {
                    result = getString(R.string.list_report_nondelivered);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_failure);
                }
                else if (status == 4)
                {
                    result = getString(R.string.list_report_read);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_success);
                }
                else if (status == 5)
                {
                    result = getString(R.string.list_report_relayed);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_numbers);
                }
                else
                {
                    result = getString(R.string.list_report_unknown);
                    color = ContextCompat.getColor(context,
                                                   R.color.report_text_numbers);
                }
                // Trailing spaces are added to the status text before it is used as the
                // MessageFormat pattern.
                String repText = result + "   ";

                // Colours are passed as quoted integer strings. Placeholders 0, 1 and 2 in the
                // status text get the neutral colour, the recipient name and the status colour.
                String neutralColor = "'" + ContextCompat.getColor(context,
                                                                   R.color.report_text_neutral) + "'";
                String numColor = "'" + color + "'";
                Object[] repVals = {neutralColor, name, numColor};
                // The formatted text is parsed as HTML below, so any colour markup in the string
                // resources takes effect.
                String reportText = MessageFormat.format(repText, repVals);

                log.d("Text String set to ", reportText);
                contactName = HtmlCompat.fromHtml(reportText);
            }
            else
            {
                // The multiple-recipients text gets the numbers colour as its only argument.
                String multipleText = getString(R.string.list_report_multiple);
                int repColor = ContextCompat.getColor(context,
                                                      R.color.report_text_numbers);
                contactName = HtmlCompat.fromHtml(MessageFormat.format(multipleText, repColor));
            }

            // Report rows show the date in the list format.
            holder.timeLabel.setText(dateString);

            if (readFlag)
            {
                // Read styling: primary colour and no unread icon. Unread styling adds the icon
                // and the brand colour.
                holder.reportLabel.setText(contactName);
                holder.reportLabel.setTextColor(ContextCompat.getColor(context,
                                                                       R.color.TEXT_COLOR_PRIMARY));
                holder.reportLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            else
            {
                holder.reportLabel.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.unread_message_icon,
                    0,
                    0,
                    0);
                holder.reportLabel.setTextColor(
                    ContextCompat.getColor(context, R.color.BRAND_ICON_TINT));
                holder.reportLabel.setText(HtmlCompat.fromHtml("<b>" + contactName + "</b>"));
            }

            // The whole row opens DeliveryReportActivity through the shared listener, which reads
            // the message id tag set in bindView.
            view.setOnClickListener(delReportClickListener);
        }
        finally
        {
            // Closes the recipient cursor even if filling the row threw.
            CloseableUtils.safeClose(report);
        }
    }

    /**
     * Fills a reminder row. It has a fixed label, expand toggle, play and speaker controls like a
     * voicemail row, but no contact, transcription or dropdown actions.
     */
    private void setupReminderView(View view, Cursor cursor)
    {
        Tag holder = (Tag)view.getTag();
        long date = cursor.getLong(DBUtils.MC_COL_DATE);
        // Reminders use the notification date format rather than the list or detail formats.
        String dateString = timeUtils.getDateFromLongForNotification(date);
        final boolean readFlag =
            cursor.getInt(DBUtils.MC_COL_READ) == 1;
        final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        Pair<ContactInfo, MessageBody> augment =
            ((AugmentedCursor<Pair<ContactInfo, MessageBody>>)cursor).getDefaultAugment();
        MessageBody messageBody = augment.second;
        int duration = cursor.getInt(DBUtils.MC_COL_DURATION);

        if (readFlag)
        {
            holder.reminderLabel.setText(getString(R.string.reminder_label));
            holder.reminderLabel.setTextColor(ContextCompat.getColor(context,
                                                                     R.color.TEXT_COLOR_PRIMARY));
            holder.reminderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else
        {
            // Unread reminders are shown in bold italics with the unread icon.
            holder.reminderLabel.setText(HtmlCompat.fromHtml("<i><b>"
                                                             + getString(R.string.reminder_label)
                                                             + "</b></i>"));
            holder.reminderLabel.setTextColor(
                ContextCompat.getColor(context, R.color.BRAND_ICON_TINT));
            holder.reminderLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.unread_message_icon,
                0,
                0,
                0);
        }
        holder.dateLabel.setText(dateString);
        // The initials come from the label's current text, which for unread rows is the styled
        // version.
        holder.contactInitials.setText(Utils.initialsFromName(holder.reminderLabel.getText()
                                                                                  .toString()));
        holder.playButton.setTag(R.id.tag_message_id, view.getTag(R.id.tag_message_id));
        holder.playButton.setTag(R.id.tag_play_pressed_id, true);

        // The same toggle rules as on voicemail rows, but the time label and transcription are
        // left alone.
        final View.OnClickListener toggleExpandableContainer = v ->
        {
            Tag holder1 = (Tag)v.getTag();

            if ((holder1.position) == positionOfItemWithDropdown)
            {
                // Close the current expandable view and reset the id
                if (ViewUtils.isVisible(holder1.expandableContainer))
                {
                    ViewUtils.collapse(holder1.expandableContainer, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.VISIBLE);
                }

                // Set our position to the default.
                positionOfItemWithDropdown = ListView.INVALID_POSITION;
                expandedItem = null;
                playButtonInExpandedItem = null;
            }
            else
            {
                // Close the currently open expandable view but don't reset the id
                if (expandedItem != null && ViewUtils.isVisible(expandedItem))
                {
                    ViewUtils.collapse(expandedItem, expandAnimationListener);
                    // We don't have to wait for the animation to be over to set this.
                    playButtonInExpandedItem.setVisibility(View.VISIBLE);
                }

                // Ensure the new expandable view is not already open
                if (!ViewUtils.isVisible(holder1.expandableContainer))
                {
                    ViewUtils.expand(holder1.expandableContainer, expandAnimationListener);
                    mFragment.markAsHeard(messageId);
                    // We don't have to wait for the animation to be over to set this.
                    holder1.playButton.setVisibility(View.GONE);
                    positionOfItemWithDropdown = holder1.position;
                    playButtonInExpandedItem = holder1.playButton;
                    expandedItem = holder1.expandableContainer;
                }
            }
        };

        // The cursor position is recorded for the toggle and the expanded-row check below.
        holder.position = getCursor().getPosition();

        if (holder.position == positionOfItemWithDropdown)
        {
            if (!animationInProgress)
            {
                holder.expandableContainer.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
            }
            expandedItem = holder.expandableContainer;
            playButtonInExpandedItem = holder.playButton;
        }
        else if (!animationInProgress)
        {
            holder.expandableContainer.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(toggleExpandableContainer);

        // Set up the voicemail playing/downloading.
        holder.seekBar.setMax(10000);

        // The reminder's body plays through the same listener as voicemail, so it shares the
        // single current player and the focus handling.
        final View.OnClickListener onPlayClickListener =
            playButtonClickListener(holder, messageBody, duration, messageId);
        holder.detailsButtonPausePlay.setOnClickListener(onPlayClickListener);

        // The play button is visible only while the row is collapsed, so the toggle expands it
        // before playback starts.
        holder.playButton.setOnClickListener(v ->
        {
            // On clicking the play button, expand the voicemail entry and hit play
            toggleExpandableContainer.onClick(view);
            onPlayClickListener.onClick(v);
        });

        holder.speakerButton.setOnClickListener(v ->
        {
            // Set up the last-used tag in order to allow the onStart to configure the
            // speaker button.
            currentTag = holder;
            onSpeakerButtonClicked((ImageView)v);
        });

        updateSpeakerButton(holder.speakerButton);

        // Reminders never offer the videomail button, even on a recycled view where it was
        // visible.
        holder.startVideomail.setVisibility(View.GONE);
    }

    /**
     * Reads the read flag for a list position, moving the adapter's cursor to that position.
     */
    public boolean isRead(int position)
    {
        Cursor cursor = (Cursor)getItem(position);
        boolean readFlag = cursor.getInt(DBUtils.MC_COL_READ) == 1;
        return readFlag;
    }

    /**
     * Utility function for retrieving a string from the resources
     */
    private String getString(int id)
    {
        return context.getString(id);
    }

    /**
     * Receives fax download progress. Each callback switches to the UI thread before touching the
     * row's spinner and button, and a completed download opens the fax at once.
     */
    protected final class DownloadListener implements DownloadProgressListener
    {
        private final ProgressBar downloadingProgress;
        private final ImageView playButton;
        private final long messageId;
        private final boolean read;

        DownloadListener(ProgressBar downloadingProgress,
                         ImageView playButton,
                         long messageId,
                         boolean read)
        {
            this.downloadingProgress = downloadingProgress;
            this.playButton = playButton;
            this.messageId = messageId;
            this.read = read;
        }

        @Override
        public void onDownloadComplete()
        {
            // Posted to the UI thread because the download callbacks touch views.
            context.runOnUiThread(() ->
            {
                // The download has completed successfully,
                // so hide the spinner and show the 'view' button
                downloadingProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // Open the fax in the viewer
                Fax fax = messageListInterface.getFax(messageId);
                // Fetches the fax again after the download and passes justDownloaded true, so
                // analytics records it as not cached.
                showFaxOrError(fax, downloadingProgress, playButton, messageId, true, read);
            });
        }

        @Override
        public void onDownloadFailed()
        {
            context.runOnUiThread(() ->
            {
                toaster.showToast(R.string.fax_details_download_error, Toast.LENGTH_SHORT);
                // The download failed so hide the spinner and re-show
                // the initial 'download' button
                downloadingProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public boolean onDownloadProgress(final long numDownloadedBytes,
                                          final long numTotalBytes)
        {
            // Every progress report shows the spinner and hides the button (INVISIBLE, so the
            // layout does not shift).
            context.runOnUiThread(() ->
            {
                // Set the progress bar visible and hide the
                // button for the duration of the download
                downloadingProgress.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
            });
            // Always returns false, whatever the byte counts are.
            return false;
        }
    }

    /**
     * Trigger the download.  The result is processed in the DownloadListener above.
     */
    private Fax downloadFax(final long messageId,
                            final ProgressBar downloadingProgress,
                            final ImageView playButton,
                            final boolean read)
    {
        // Gets the fax record for the message, attaches a download listener if it is not complete,
        // and always raises its download priority.
        Fax fax = messageListInterface.getFax(messageId);
        fax.checkFileAsExpected();
        // A complete fax gets no listener and opens directly through showFaxOrError.
        if (!fax.isComplete())
        {
            // The fax isn't fully cached yet, so listen for download progress
            fax.setDownloadProgressListener(
                new DownloadListener(downloadingProgress, playButton, messageId, read));
            // If the download can't go ahead, hide the downloading spinner and
            // show the 'download' button again
            if (!CanComplete.easAction(R.string.error_toast_preamble_download))
            {
                // When CanComplete.easAction returns false, the spinner is hidden and the button
                // shown again.
                downloadingProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Passed true here, unlike the false used by onStart.
        messageListInterface.setPriorityMessageForDownload(messageId, true);
        return fax;
    }

    /**
     * Show the fax in the viewer. Or show an error dialog if cannot be shown.
     * @param fax - Fax object which has the file and messageID set
     * @param downloadingProgress - progress spinner to hide on error
     * @param playButton - download button to show on error
     * @param messageId - id of the fax message that has been downloaded
     * @param justDownloaded - true if the fax has just been downloaded
     * @param read - true if fax is marked as read
     */
    private void showFaxOrError(Fax fax,
                                ProgressBar downloadingProgress,
                                ImageView playButton,
                                long messageId,
                                boolean justDownloaded,
                                boolean read)
    {
        // Opens a complete fax as a PDF through ACTION_VIEW, or starts a download when the file
        // URI or the fax is not ready. A missing PDF viewer leads to an explanatory dialog.
        try
        {
            // A null URI or an incomplete fax starts a download. Any other result goes to the
            // viewer.
            Uri path =
                FileProvider.getUriForFile(context, fax.getFile());
            // Either a null URI or an incomplete fax sends the flow to a download instead of the
            // viewer.
            if (path == null ||
                !fax.isComplete())
            {
                // Start the download process if it can go ahead.
                // The result is handled by the DownloadListener
                if (CanComplete.easAction(R.string.error_toast_preamble_download))
                {
                    // downloadFax never calls back into this method, so the open happens later
                    // through DownloadListener and this path does not loop.
                    downloadFax(messageId, downloadingProgress, playButton, read);
                }
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                // Read permission on the content URI is granted to the receiving viewer.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If message caching isn't allowed, mark the message as in use.
                try
                {
                    // When the account does not allow message caching, the message is marked in
                    // use before it opens. Account errors are only logged, and the viewer still
                    // opens.
                    if (!accountInterface.isMessageCachingAllowed())
                    {
                        messageListInterface.markMessageInUse(fax.getMessageId());
                    }
                }
                catch (AccountException e)
                {
                    log.w("Account error: " + e);
                }
                // Logged before the activity starts, so the event is recorded even if no viewer is
                // found.
                logPfdShowing(justDownloaded, read);
                downloadingProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // Throws ActivityNotFoundException when no app handles PDF files, which the catch
                // below handles.
                context.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException e)
        {
            // Resets the row controls and logs the missing viewer before the dialog opens.
            downloadingProgress.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            AnalyticsAgent.logEvent("VM no fax viewer");
            // Inform user that there isn't a PDF viewer on their machine
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.fax_details_no_pdf_title));
            builder.setMessage(getString(R.string.fax_details_no_pdf_text));
            builder.setPositiveButton(getString(R.string.global_OK), null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Logs a fax view with Type "Voicemail", the deleted and read statuses, and whether the file
     * was already cached.
     */
    private void logPfdShowing(boolean justDownloaded, boolean readFlag)
    {
        // Log an analytics event
        AnalyticsParams params = new AnalyticsParams();
        String deleted = (mIsDeleted) ? "Deleted" : "Normal";
        String read = (readFlag) ? "Read" : "Unread";

        params.put("Type", "Voicemail");
        params.put("DeletedStatus", deleted);
        params.put("ReadStatus", read);
        // Example: opening from the cache gives Cached true, and opening right after a download
        // gives false.
        params.put("Cached", !justDownloaded);

        AnalyticsAgent.logEvent("VM view fax", params);
    }

    /**
     * Helper method for clearing audio context. Also disables the proximity sensor.
     */
    private void releaseAudioContextAndDisableProximityWakelock()
    {
        // Lets the volume keys control the default stream again.
        context.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        audioManager.abandonAudioFocus(afChangeListener);
        disableProximityWakeLock();
    }

    /**
     * Helper method for acquiring audio context. Also enable the proximity sensor.
     */
    private void acquireAudioContextAndEnableProximityWakeLock()
    {
        // While playing, the volume keys control the voice call stream, the same stream the focus
        // request names.
        context.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Permanent gain is requested on the voice call stream. afChangeListener then pauses
        // playback if another app takes focus.
        audioManager.requestAudioFocus(afChangeListener,
                                       // Use the voice call stream.
                                       AudioManager.STREAM_VOICE_CALL,
                                       // Request focus.
                                       AudioManager.AUDIOFOCUS_GAIN);
        enableProximityWakeLock();
    }

    private void enableProximityWakeLock()
    {
        // Playback can start many times while the lock is held. The null check keeps it acquired
        // once.
        if (null != proximityWakeLock)
        {
            return;
        }

        // The power manager comes from the application context. The wake lock turns the screen off
        // while the proximity sensor is covered.
        PowerManager pm =
            (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        proximityWakeLock =
            pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "accession:voicemail");
        // Acquired without a timeout, so it is held until disableProximityWakeLock releases it.
        proximityWakeLock.acquire();
        proximitySensorHelper.acquireProximityLock();
    }

    private void disableProximityWakeLock()
    {
        if (null != proximityWakeLock)
        {
            // Release and nulling go together, so a later enable builds a fresh lock.
            proximityWakeLock.release();
            proximityWakeLock = null;
            proximitySensorHelper.releaseProximityLock();
        }
    }

    /**
     * View click listener to handle clicks on the activities
     */
    private final class ViewClickListener implements View.OnClickListener
    {
        /**
         * The activity to launch for a clicked row, plus the deleted-list flag passed as an extra.
         */
        private final Class<? extends Activity> mClass;
        private final boolean mIsDeleted;

        public ViewClickListener(final Class<? extends Activity> cls, final boolean isDeleted)
        {
            mClass = cls;
            mIsDeleted = isDeleted;
        }

        @Override
        public void onClick(View v)
        {
            // Every bound row has this tag set by bindView.
            long id = (Long)v.getTag(R.id.tag_message_id);
            log.user("Open message from list: ", id);

            // Launch the delivery report activity
            Intent intent = new Intent(context, mClass);

            // Opening the report counts as seeing the message, so it is marked heard before the
            // activity starts.
            mFragment.markAsHeard(id);

            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MessageId", id);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsTrash", mIsDeleted);

            boolean playPressed = false;
            // A missing play-pressed tag counts as false.
            Boolean playPressObject = (Boolean)v.getTag(R.id.tag_play_pressed_id);
            if (playPressObject != null)
            {
                playPressed = playPressObject.booleanValue();
                log.user("Pressed play button: ", playPressed);
            }

            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PlayPressed", playPressed);

            // Starts the activity with the message id, the trash flag and the play-pressed flag.
            context.startActivity(intent);
        }
    }
}
