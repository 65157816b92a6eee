package com.cysadex.call;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsTrail;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallQualityActivity;
import com.cysadex.call.frontend.PostDialDialogActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.InteractivityUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.TimeUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pps.SipStore;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.util.CloseableUtils;

import java.io.InputStream;
import java.util.HashSet;

import org.koin.java.KoinJavaComponent;

/**
 * Tracks the state of a single SIP call, from creation until it is
 * disconnected and written to the call list.
 */
public class TrackedCall {

  // Delays to use when sending digits
  private static final int DTMF_PER_DIGIT_DELAY = 200; // milliseconds
  private static final int DTMF_PAUSE_DELAY = 3000; // milliseconds

  /**
   * Events gathered over the life of the call. Being a set, repeating an event has no extra
   * effect. At disconnect it is read to choose any call quality problem to report.
   */
  private final HashSet<CallEvent> mCallEvents = new HashSet<>();

  public HoldStatus getHoldStatus() {
  return mHoldStatus;
}

  /**
   * Associated ToneGenerator object.  This is used to play notification
   * tones to the user.
   */
  private final ToneGenerator mToneGenerator;

  /**
   * Optional additional identity URI for this call
   */
  private String mExtraIdentityUri;

  /**
   * Android Context
   */
  private final EngineContextInterface context;

  /** Logger to use for our debug logging */
  private final Logger log;

  /** PJSIP interface containing the methods we can call */
  private final PJSUA pjusa;

  /** The Call Manager is responsible for managing all of the active calls */
  private final CallManagerInterface mCallManager;

  /** Allows us to manage the list of ongoing meetings */
  private final MeetingProcessor meetingProcessor;

  /** These are the contact details that can be updated by our background contact lookup thread, so we
   * must synchronize on this object before accessing them */
  private final Object mContactDetailsLock = new Object();
  private long mContactId; // Will be -1 if we're not sure this call is in our
                           // phone's contact list.
  private String mRemoteName;// The display name of the remote party.

  private final Handler mHandler;

  private final InteractivityUtils mInteractivityUtils;

  /**
   * The start time for the call for accounting purposes
   */
  private long mStartTime;

  /** The number of our own mailbox */
  private final String mMailboxNumber;

  /** The ID of our own mailbox */
  private final long mMailboxId;

  /**
   * The call connect time. Used to calculate the duration of the call from
   * elapsedRealtime.
   */
  private long mConnectTime = -1;

  /**
   * Indicates whether the call ever reached the connected state
   */
  private boolean mHasConnected;

  /**
   * The source of the call (i.e. incoming or outgoing, and what kind of
   * incoming).  This is set when the call transitions to the disconnected
   * state, because it isn't valid until then, and used to determine how to
   * write the call out to the call list. The possible values (applicable to
   * the call list) are
   * - {@CallLog.Calls#INCOMING_TYPE},
   * - {@CallLog.Calls#OUTGOING_TYPE}, and
   * - {@CallLog.Calls#MISSED_TYPE}
   */
  private int mType;

  /**
   * Indicates whether this call was rejected locally
   */
  private boolean mLocalReject;

  /** Whether we have recently received media in the incoming direction on this call */
  private boolean mMediaIncoming;

  /**
   * Stores the digits to be dialled when (if) we connect
   **/
  private PostDial mPostDial;

  private AudioRouteManager audioRouteManager;

  /** Last audio route, saved so that it can be restored when call returns from cell hold */
  private AudioRouteManager.AudioRoute mLastAudioRoute;

  /**
   * Local ID of call to use to query PJSIP.
   */
  private final int mCallId;

  /**
   * SIP Call-Id to use in external signalling.
   */
  private final String mSipCallId;

  /**
   * The URI used for the call which we are tracking
   */
  private final SIPURIParser mSipUriParser;

  /**
   * The remote number which we are tracking
   */
  private final String mRemoteNumber;

  /**
   * The call state stored from the previous callback
   */
  private int mCallState;

  /**
   * Whether the call is incoming
   */
  private final boolean mIncoming;

  /**
   * Whether the call went missed
   */
  private boolean mMissedCall;

  /** The stats timer takes care of periodically fetching stats, and has the latest ones */
  private StatsTimer mStatsTimer;

  /** Last time that we had a network outage */
  private long mLastNetworkOutage;

  /**
   * Whether this call is expected to have audio
   */
  private boolean mHasAudio = true;

  /**
   * The call that this call is merged with, or {@code null} if there isn't one.
   */
  private TrackedCall mMergedCall;

  /**
   * Whether we've already played an error tone for this call
   */
  boolean mHavePlayedErrorTone;

  /**
   * Whether we notified the user that this call had an error
   */
  private boolean mErrorNoted;

  /**
   * Whether this call is being uplifted to a meeting
   */
  private boolean mUpliftedToMeeting;

  /**
   * Whether this call is local holding
   */
  private boolean mIsHeld;

  /**
   * Requested hold status of this call, e.g.
   * - HoldStatus.ACTIVE: unheld
   * - HoldStatus.ACTIVE_THREE_WAY: merged with another call
   * - HoldStatus.HELD_CELL: held by cell manager
   */
  private HoldStatus mHoldStatus;

  /**
   * Whether the other end has sent us video (irrespective of whether we
   * have accepted it).
   */
  private int mRemoteVideo;

  /**
   * Whether we are currently sending video on this call.
   */
  private boolean mIsLocalVideo;

  /**
   * Whether this is an incoming call waiting behind another call
   */
  private boolean mIsWaiting;

  /**
   * Whether this outgoing call is ringing unanswered (last status in the 18x range).
   */
  private boolean mOutgoingUnanswered;

  /** Last time this call came out of hold */
  private long mLastUnheldTime;

  /**
   * Used only to reach the notification checker once the call connects. Nothing is kept from the
   * binder, so onServiceDisconnected has nothing to undo.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cast assumes the binder returned by AppService implements LocalBinderInterface.
      NotificationChecker notificationChecker = ((LocalBinderInterface) binder).getNotificationChecker();
      notificationChecker.notifyOfUse(NotificationChecker.UseLocation.TRACKED_CALL);
      context.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) { }
  };

  private final AnalyticsTrail mAnalyticsTrail = new AnalyticsTrail();

  /**
   * Indicates whether this is an emergency call
   */
  private boolean mIsEmergencyCall;

  /**
   * Indicates whether this is an emergency call that will provide GPS location
   * if known
   */
  private boolean mIsGeolocationCall;

  public TrackedCall(EngineContextInterface context, Handler handler, ToneGenerator
      toneGenerator, int callId, String remoteUri, boolean incoming, String sipCallId) {
    // Tagging the logger with the call ID keeps log lines from concurrent calls apart.
    log = new Logger(TrackedCall.class, String.valueOf(callId));

    log.d("new TrackedCall for ", callId);

    this.context = context;
    mHandler = handler;
    mToneGenerator = toneGenerator;
    mCallManager = context.getCallManager();
    meetingProcessor = context.getMeetingProcessor();
    mInteractivityUtils = new InteractivityUtils(context);

    pjusa = context.getPJSUA();
    mCallId = callId;
    mSipCallId = sipCallId;

    mSipUriParser = new SIPURIParser(context, remoteUri);
    mRemoteNumber = mSipUriParser.getNumber();
    mIncoming = incoming;
    mHoldStatus = HoldStatus.ACTIVE;

    // Wall-clock time taken at construction, not at connect. It becomes the call list timestamp.
    // Duration is measured separately from mConnectTime.
    mStartTime = System.currentTimeMillis();
    SipStore sipStore = KoinJavaComponent.get(SipStore.class);
    mMailboxNumber = sipStore.getCPUsername();
    mMailboxId = MailboxId.get();

    audioRouteManager = AudioRouteManager.getInstance(context);

    // Runs last because it reads mSipUriParser, mRemoteNumber, mHandler and the mailbox fields,
    // all set above. It may start a background thread before the constructor returns.
    lookupContactInfo();
  }

  public TrackedCall(EngineContextInterface context, Handler handler, ToneGenerator toneGenerator, int callId,
      String remoteUri, boolean incoming, String sipCallId, boolean isEmergencyCall, boolean isGeolocationCall) {
    // The chained constructor has already started the contact lookup before the emergency flags
    // below are set.
    this(context, handler, toneGenerator, callId, remoteUri, incoming, sipCallId);
    mIsEmergencyCall = isEmergencyCall;
    mIsGeolocationCall = isGeolocationCall;
  }

  public TrackedCall(EngineContextInterface context, Handler handler, ToneGenerator toneGenerator, int callId,
      String remoteUri, boolean incoming, String sipCallId, String callIdentityUri) {
    this(context, handler, toneGenerator, callId, remoteUri, incoming, sipCallId);
    mExtraIdentityUri = callIdentityUri;
  }

  public void setDelayedDigits(String digits) {
    // Null or empty digits leave any existing mPostDial untouched.
    if (digits != null && digits.length() != 0) {
      mPostDial = new PostDial(digits);
    }
  }

  /**
   * Called from both the constructing thread and the lookup thread. If the call is already marked
   * missed, the missed call notification is sent again carrying the updated name.
   */
  private void updateContactDetails(long contactId, String remoteName) {
    synchronized (mContactDetailsLock) {
      mContactId = contactId;
      mRemoteName = remoteName;
      if (mMissedCall) {
        MissedCallIntent.get().send(context, mMailboxId, mMailboxNumber, mSipCallId,
            getRemoteName(), mStartTime, true);
      }
    }
    // The notification refresh is posted to the handler thread, outside the lock.
    final boolean suppressFullScreen = isIncoming() && !mInteractivityUtils.okToDisplayFullScreenNotification();
    // Refresh the call notifications now that the contact details have changed.
    mHandler.post(() -> mCallManager.updateCallNotifications(suppressFullScreen, mCallId, false));
  }

  private void lookupContactInfo() {
    log.d("lookupContactInfo");

    // Temporarily set the name to be the display name on the SIP URI anyway.
    updateContactDetails(-1, mSipUriParser.getDisplayName());

    if ((mRemoteNumber == null) || mRemoteNumber.length() == 0) {
      log.d("No remote number ", mRemoteNumber);
      return;
    }

    // Look up the contact on a background thread.
    Thread lookupThread = new Thread("TrackedCall-" + mCallId + " ContactLookup") {
      @Override
      public void run() {
        // Look up the remote number in the phone's contacts
        Uri lookupUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mRemoteNumber));
        // The try-with-resources block closes the cursor, and a null cursor is allowed.
        try (Cursor cursor = ManagedCursor.query(context.getContentResolver(),
            lookupUri,
            new String[] { "_id", "display_name" })) {

          if (cursor != null && cursor.moveToFirst()) {
            log.d("Found matching contact");
            updateContactDetails(cursor.getLong(0), cursor.getString(1));
          }
        }
      }
    };

    lookupThread.start();

  }

  private ContentValues toContentValues() {
    log.d("toContentValues");

    // The initial capacity matches the seven columns put below.
    ContentValues cv = new ContentValues(7);

    // The mailbox ID for the call.
    cv.put("mailbox_id", mMailboxId);

    // The number for the call.  Allowed to be null.
    cv.put("dn_dial", mRemoteNumber);

    // The name of the remote party.
    cv.put("cp_name", mRemoteName);

    // The recorded time of the call, as a UTC timestamp.
    cv.put("datetime", mStartTime);

    // The call duration, in milliseconds.
    cv.put("duration", getDurationMs());

    // Incoming, outgoing or missed, as set in updateType.
    cv.put("type", mType);

    // Whether this call appears in the server log.
    cv.put("is_server", 0);

    return cv;
  }

  @Override
  public String toString() {
    return toString(true);
  }

  /**
   * Merged calls refer to each other, so only the outer call prints its partner in full. The
   * partner is printed with recurse false and shows this call by SIP Call-Id only. For A merged
   * with B, A's string embeds B's string, and B's string shows A's Call-Id.
   */
  private String toString(boolean recurse) {
    String mergedCallId = null;
    if (mMergedCall != null) {
      mergedCallId = recurse? mMergedCall.toString(false): mMergedCall.mSipCallId;
    }
    return "<TrackedCall@" + this.hashCode() + "[" +
        "HoldStatus:" + mHoldStatus + "," +
        "SipCallId:" + mSipCallId + "," +
        "MergedCall:" + mergedCallId + "," +
        "UpliftedToMeeting:" + mUpliftedToMeeting + "," +
        "Incoming:" + mIncoming + "," +
        "HasConnected:" + mHasConnected + "," +
        "ConnectTime:" + mConnectTime + "," +
        "Type:" + mType + "," +
        "LocalReject:" + mLocalReject + "," +
        "Id:" + mCallId + "," +
        "Waiting:" + mIsWaiting + "," +
        "EmergencyCall:" + mIsEmergencyCall + "," +
        "GeolocationCall:" + mIsGeolocationCall + "]>;";

  }

  /**
   * This is zero until connected, then grows live from elapsedRealtime. Each caller therefore gets
   * the duration up to that moment. For example, connecting at 10000 ms and reading at 70000 ms
   * gives 60000.
   */
  public long getDurationMs() {
    long duration = 0;
    if (mHasConnected) {
      duration = SystemClock.elapsedRealtime() - mConnectTime;
    }
    log.d("Call duration (ms): " + duration);
    return duration;
  }

  public long getStartTime() {
    return mStartTime;
  }

  public boolean isWaiting() {
    return mIsWaiting;
  }

  public void answer() {
    pjusa.answerCall(mCallId, null);
  }

  public void attendedCallTransfer(TrackedCall bTrackedCall) {
    pjusa.attendedCallTransfer(mCallId, bTrackedCall.getCallId());
  }

  public void merge(TrackedCall that) {
    log.i("Merging call: ", this, " with ", that);

    // Only a status of 0 links the two calls and marks both three-way. Any other status leaves
    // both calls unchanged.
    int rspStatus = pjusa.mergeCalls(mCallId, that.getCallId());
    if (rspStatus == 0) {
      // Bi-directional connection and status for these two calls.
      this.setHeld(HoldStatus.ACTIVE_THREE_WAY);
      that.setHeld(HoldStatus.ACTIVE_THREE_WAY);
      this.mMergedCall = that;
      that.mMergedCall = this;
    }

  }

  /**
   * Unmerge this call from the call it is merged with, if any.
   */
  public void unmerge() {
    log.i("Unmerging call: ", this);

    // Clears the link on both sides and returns both calls to ACTIVE. unmergeCall below is passed
    // only this call's ID.
    if (mMergedCall != null) {
      this.setHeld(HoldStatus.ACTIVE);
      mMergedCall.setHeld(HoldStatus.ACTIVE);

      // break the bi-directional connection.
      mMergedCall.mMergedCall = null;
    }
    // unmergeCall is issued even when no call is merged.
    mMergedCall = null;
    pjusa.unmergeCall(mCallId);
  }

  public void setMute(boolean enabled) {
    // Both legs of a merge get the same mute state.
    if (mMergedCall != null) {
      pjusa.setMute(mMergedCall.getCallId(), enabled);
    }
    pjusa.setMute(mCallId, enabled);
  }

  public void hangup() {
    log.i("hangup: ", this);

    // Captured before unmerge(), which clears mMergedCall, so that the partner can be hung up as
    // well.
    TrackedCall mergedCall = this.mMergedCall;
    if (mergedCall != null) {
      unmerge();
    }

    pjusa.hangupCall(mCallId);

    if (mergedCall != null) {
      pjusa.hangupCall(mergedCall.getCallId());
    }
  }

  public void reject() {
    // Set before rejecting so that a later onDisconnect treats the call as locally rejected and
    // sends no missed call notification.
    mLocalReject = true;
    pjusa.rejectCallNotBusy(mCallId);
  }

  /**
   * Are we transferring this call
   */
  boolean isTransferring() {
    return pjusa.isTransferringCall(mCallId);
  }

  public void setWaiting(boolean isWaiting) {
    // Only an incoming call that is still unanswered can be waiting. Otherwise this always stores
    // false.
    mIsWaiting = isWaiting && mIncoming && isUnanswered();
  }

  /**
   * Returns true only when this update ended the call, after onDisconnect has run. Connect
   * handling runs only on the transition into state 5. A repeated state-5 callback does not reset
   * the timer or log analytics again.
   */
  public boolean setCallState(int callState, int callStatus, int remoteVideo,
      Bundle callStats, boolean isOnlyCall) {

    // Update the remote video state
    mRemoteVideo = remoteVideo;

    // State 5 is confirmed (connected)
    if ((callState == 5) && (mCallState != 5)) {
      // Call has transitioned to connected - start the connect timer
      log.d("Call state confirmed - start connect timer");
      // Remember the connect time in elapsedRealtime to measure the duration
      // using something that doesn't get reset for daylight savings time/timezone changes.
      mConnectTime = SystemClock.elapsedRealtime();
      mHasConnected = true;
      // Bind to the app service so that it can record this use with the notification checker.
      context.bindService(new Intent(context, AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
      // Must be created before connectedCallAnalytics, which reads its audio stats.
      mStatsTimer = new StatsTimer(context, mHandler, this);
      connectedCallAnalytics();
      mCallManager.onCallConnected();
    }

    mCallState = callState;
    log.i("LastStatus ", callStatus);
    // Recomputed on every callback. An outgoing call at 180 or 183 gives true, and one at 200
    // gives false. Incoming calls are always false.
    mOutgoingUnanswered = callStatus >= 180 && callStatus <= 189 && !isIncoming();

    // States 6 and 100 mean the call has ended
    if (callState == 6 || callState == 100) {
      onDisconnect(callStatus, callStats, isOnlyCall);
      return true;
    }

    return false;
  }

  /**
   * Acts on the next post-dial action: prompts the user, pauses, or sends
   * the next digits.
   */
  public void processPostDial() {
    if (mPostDial == null) {
      // Nothing to do here.
      return;
    }

    // PAUSE and DIAL re-enter here through mDigitsRunnable after a delay. WAIT hands the remaining
    // digits to a dialog and posts nothing, so the chain stops until something calls
    // processPostDial again.
    switch (mPostDial.getNextAction()) {
    case WAIT:
      log.d("processPostDial Wait");
      context.startActivity(new Intent(context,
                                       PostDialDialogActivity.class)
                            .putExtra("dial string", mPostDial.getRemaining())
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID",
                                      mCallId)
                            .putExtra("mailbox_id", mMailboxId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      break;

    case PAUSE:
      log.d("processPostDial Pause");
      mHandler.postDelayed(mDigitsRunnable, DTMF_PAUSE_DELAY);
      break;

    case DIAL:
      // Extract the next digit(s)
      String digits = mPostDial.getAndResetNextDtmf();

      // send them
      log.d("processPostDial Dial ", digits);
      pjusa.sendDTMF(mCallId, digits);

      // and wait before dialing more
      mHandler.postDelayed(mDigitsRunnable, digits.length()*DTMF_PER_DIGIT_DELAY);
      break;

    default:
      log.d("processPostDial end");
      break;
    }
  }

  /**
   * Starts any post-dial processing once the call's media is active.
   */
  public void onMediaState(int callMediaStatus) {
    // Both low bits must be set. A status of 3 or 7 counts as active, while 1 or 2 does not.
    boolean mediaActive = ((callMediaStatus & 0x03) == 0x03);

    // Refresh the held state
    isHeld();

    // The isStarted check keeps later media updates from restarting the post-dial sequence.
    if (mediaActive && mPostDial != null && !mPostDial.isStarted()) {
      processPostDial();
    }

  }

  private void connectedCallAnalytics() {
    AnalyticsParams params = AnalyticsUtils.getNetworkParamsWrapped(context);
    AnalyticsUtils.addCodecInfo(params, mStatsTimer.getCallAudioStats());

    if (mIncoming) {
      if (mRemoteNumber != null) {
        params.put("Calling DN", mRemoteNumber);
      }
      params.put("Called DN", mMailboxNumber);
    } else {
      if (mRemoteNumber != null) {
        params.put("Called DN", mRemoteNumber);
      }
      params.put("Calling DN", mMailboxNumber);
    }

    params.put("cid", mSipCallId);

    AnalyticsAgent.logServiceUserEvent("Call connected", params, mAnalyticsTrail);
  }

  private void endOfCallAnalytics(Bundle callInfo) {
    AnalyticsParams call_params;

    // Need the duration and call stats for most fields, doesn't make sense to log without them.
    // Also skip calls that never connected.
    int duration_ms = (int) getDurationMs();
    if (callInfo == null || duration_ms == 0 || !mHasConnected) {
      log.i("Not logging any end of call analytics");
      return;
    }

    call_params = AnalyticsUtils.getNetworkParamsWrapped(context);

    // mType is 1 or 2 from updateType; any other value reports "missed".
    String call_dir = "missed";
    if (mType == 1) {
      call_dir = "in";
    } else if (mType == 2) {
      call_dir = "out";
    }

    call_params = call_params.add("dir", call_dir);

    if (!mHasAudio) {
      call_params.add("ml", 1);
    }
    AnalyticsUtils.addCallStatsParams(call_params,
                      (CallMediaStats) callInfo.getParcelable(
                          "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATS"),
                      duration_ms);

    log.i("Make the end of call analytic");

    AnalyticsAgent.logServiceUserEvent("Call ended", call_params, mAnalyticsTrail);
  }

  private void onDisconnect(int callStatus, Bundle callStats, boolean isOnlyCall) {
    log.i("Call state disconnected - last status: ", callStatus, " is only call ", isOnlyCall,
        " for tracked call ", this);

    // Reset the merged calls, if present.
    TrackedCall mergedCall = mMergedCall;
    if (mergedCall != null) {
      mergedCall.unmerge();
      mMergedCall = null;
    }

    // Paired with onCallConnected, so only calls that connected are reported.
    if (mHasConnected) {
      mCallManager.onCallDisconnected();
    }

    // Recalculates type, taking into account whether the call was completed elsewhere.
    boolean completedElsewhere = (callStats != null &&
        callStats.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EXTRA_CALL_COMPLETED_ELSEWHERE", false));
    // Must run before the tone choice, the missed call handling and writeToCallList, all of which
    // read mType.
    updateType(completedElsewhere);

    // No tone for missed calls or calls completed elsewhere. It is also suppressed below for
    // waiting or uplifted calls.
    boolean toneExists = mToneGenerator != null &&
        mType != 3 && !completedElsewhere;

    // If the call is uplifted to MCM or is waiting for the user to
    // answer, then we don't play the disconnection tone, as we don't
    // want they user to keep hearing it
    if (isWaiting()) {
      toneExists = false;
    } else if (mUpliftedToMeeting) {
      toneExists = false;
    }

    // Play the correct sound to indicate that the call has ended.
    if (toneExists) {
      mToneGenerator.startTone(pickATone(callStatus));
    }

    // Notify users of the failed call
    if (isFailed(callStatus) && mSipCallId != null) {
      // The entry is the shortened Call-Id, a space, and the status, such as "<id> 486".
      String entry = RecentUsage.shortenCallId(mSipCallId) + " " + callStatus;
      RecentUsage.FAILED_CALLS.add(entry);

      // Only outgoing calls that never connected log "Call failed". Other failures are recorded
      // only in FAILED_CALLS.
      if (!mIncoming && !mHasConnected) {
        // Outgoing call has failed
        log.i("Making call failed analytic");

        AnalyticsParams params = AnalyticsUtils.getNetworkParamsWrapped(context);

        params.put("cid", mSipCallId);
        params.put("err", "SIP");
        params.put("sip", callStatus);
        params.put("dir", "out");

        AnalyticsAgent.logEvent("Call failed", params);
      }
    }

    // Disconnect the stats timer, if it has not been already
    if (mStatsTimer != null) {
      mHandler.removeCallbacks(mStatsTimer);
      mStatsTimer = null;
    }

    // Clear any pending dtmf actions
    if (mDigitsRunnable != null) {
      mHandler.removeCallbacks(mDigitsRunnable);
    }

    // Send a missed call notification, or offer a call quality report, if appropriate.
    boolean isInMeeting = false;
    if (meetingProcessor != null) {
      isInMeeting = meetingProcessor.isInMeeting();
    }


    if (mType == 3) {
      log.i("Missed call - send notification localReject=", mLocalReject);
      if (!mLocalReject) {
       // mMissedCall is set under the lock, so a contact lookup that finishes later resends the
       // notification with the found name.
       synchronized(mContactDetailsLock) {
         mMissedCall = true;
         MissedCallIntent.get().send(context, mMailboxId, mMailboxNumber, mSipCallId,
             getRemoteName(), mStartTime, false);
       }
      }
    } else if (!isTransferring() && isOnlyCall && !mUpliftedToMeeting && !isInMeeting
        && !KoinJavaComponent.get(BrandingUtils.class).isVoWiFiOnlyClient()) {
      // Check if there is a poor quality call that was not uplifted to a meeting
      // and we are not already in a meeting.
      // We only invoke the quality reporting activity if the call being ended
      // is the only call remaining.
      CallQualityActivity.QualityProblem qualityProblem = CallQualityActivity.getQualityProblem(mCallEvents);
      // A report needs both a quality problem and the call marked as having no audio.
      if (qualityProblem != null && !mHasAudio) {
        // Received bad quality on disconnect
        log.i("Call being ended reported bad quality");

        Intent showQualityReport = new Intent(context,
            CallQualityActivity.class)
            .putExtra("QualityProblem", qualityProblem)
            .putExtra("HadAudio", mHasAudio)
            .putExtra("RemoteNumber", mRemoteNumber);
        log.i("Starting end of call activity with intent ", showQualityReport);
        context.startActivity(showQualityReport
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    }

    // Cleared only after isTransferring() has been read above.
    pjusa.clearTransferringState(mCallId);
    // Written before the end-of-call analytics. Both read getDurationMs, so their durations can
    // differ slightly.
    writeToCallList();

    endOfCallAnalytics(callStats);
  }

  /**
   * Work out if this call was incoming (1), outgoing (2) or missed (3).
   *
   * @param completedElsewhere Whether an incoming call was answered elsewhere
   */
  private void updateType(boolean completedElsewhere) {
    // An incoming call is 1 if it connected or was answered elsewhere, and 3 otherwise. An
    // outgoing call is always 2, even if it never connected.
    if (mIncoming) {
      // Call is incoming, for purposes of writing out to the call list,
      // this could be missed or real:
      if (mHasConnected || completedElsewhere) {
        mType = 1;
      } else {
        mType = 3;
      }
    } else {
      mType = 2;
    }
    log.d("Type: " + mType);
  }

  /**
   * 200 and 302 map to 1 and are not failures. 180 maps to 0, 486 to 2 and 603 to 3, and all count
   * as failures. -1 is excluded explicitly because it maps to 0.
   */
  private boolean isFailed(int callStatus) {
    // A call is failed if the mapped SIP response is not OK.
    // Don't consider -1 (no status) a failure.
    int mappedPjRsp = callStatus / 200;
    return (mappedPjRsp != 1) && (callStatus != -1);
  }

  private int pickATone(int callStatus) {
    // Calculate mappedPjRsp to get a general description of the SIP result
    // code (1 is OK).
    int mappedPjRsp = callStatus / 200;

    int tone;

    if (mappedPjRsp == 1) {
      tone = 95;
    } else {
      tone = 94;
    }

    return tone;
  }

  // Runnable that continues processing the post-dial digits.
  private final Runnable mDigitsRunnable = new Runnable() {
    @Override
    public void run() {
      processPostDial();
    }
  };

  /**
   * @return The remote name to display
   */
  public String getRemoteName() {
    // Falls back in order from contact or SIP display name, to formatted number, to the unknown
    // contact string.
    synchronized (mContactDetailsLock) {
      log.d("getRemoteName");

      String name = mRemoteName;

      if (name == null && mRemoteNumber != null) {
        name = KoinJavaComponent.get(PhoneNumbers.class).formatNumberToDisplay(mRemoteNumber);
      }

      if (name == null) {
        name = context.getString(R.string.unknown_contact);
      }
      return name;
    }
  }

  /**
   * @return The remote party's number
   */
  public String getRemoteNumber() {
    log.d("getRemoteNumber");
    return mRemoteNumber;
  }

  /**
   * Sets the (possibly null) extra identity URI used for this call.
   * @param uri An extra identity URI used for the call.
   */
  public void setExtaIdentityUri(String uri) {
    mExtraIdentityUri = uri;
  }

  /**
   * @return The (possibly null) extra identity URI associated with this call,
   * if some has been set.
   */
  public String getExtraIdentityUri() {
    return mExtraIdentityUri;
  }

  public Bitmap getPhotoBitmap() {
    synchronized (mContactDetailsLock) {
      log.d("getPhotoBitmap");

      // -1 means no known contact. Holding the lock keeps the lookup thread from changing
      // mContactId mid-read.
      if (mContactId != -1) {
        log.d("Got contact ID");

        Uri imageUri = ContactsContract.Contacts.CONTENT_URI;
        Uri person = ContentUris.withAppendedId(imageUri, mContactId);
        InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
            context.getContentResolver(), person, false);

        if (photo_stream != null) {
          log.d("Got photo stream");

          // The stream is closed after decoding. The returned bitmap may be null if decoding
          // fails.
          Bitmap photo_bitmap = BitmapFactory.decodeStream(photo_stream);

          CloseableUtils.safeClose(photo_stream);
          return photo_bitmap;
        }
      }
      return null;
    }
  }

  public int getCallId() {
    return mCallId;
  }

  public boolean isRinging() {
    // A waiting incoming call is not reported as ringing.
    return (isIncoming() && isUnanswered() && !isWaiting());
  }

  public boolean isIncoming() {
    return mIncoming;
  }

  public boolean isUnanswered() {
    boolean incoming = false;
    if (mIncoming) {
      // States before the call has been answered
      switch (mCallState) {
      // States 0–3 count as unanswered, but only for incoming calls. Outgoing calls always return
      // false.
      case 0:
      case 1:
      case 2:
      case 3:
        incoming = true;
      }
    }
    return incoming;
  }

  public boolean isOutgoingUnanswered() {
    return mOutgoingUnanswered;
  }

  /**
   * States 1 to 5 are active, while 0 and 6 and above are not.
   */
  public boolean isActive() {
    return (mCallState > 0 &&
        mCallState < 6);
  }

  public boolean isEmergencyCall() {
    return mIsEmergencyCall;
  }

  public boolean isGeolocationCall() {
    return mIsGeolocationCall;
  }

  public int getCallState() {
    return mCallState;
  }

  public boolean isConnected() {
    return mCallState == 5;
  }

  public boolean isErrorNoted() {
    return mErrorNoted;
  }

  public void setErrorNoted() {
    mErrorNoted = true;
  }

  /**
   * Reports held if either pjsip or the requested status says held. It records mLastUnheldTime on
   * the change from held to unheld.
   */
  public boolean isHeld() {
    boolean isHeld = pjusa.isHeld(mCallId);
    if (!isHeld && !mHoldStatus.isHeld() && mIsHeld) {
      // Remember when this call was last out of hold.
      mLastUnheldTime = TimeUtils.currentTimeMillis();
    }
    // If we requested hold but pjsip says it is not held we should report that it is held.
    boolean nowHeld = isHeld || mHoldStatus.isHeld();
    log.d("isHeld was: ", mIsHeld, " pjsip gives: ", isHeld, " requested: " , mHoldStatus,
        " now : " , nowHeld, " for call: ", mCallId);
    mIsHeld = nowHeld;
    return mIsHeld;
  }

  public void setHeld(HoldStatus hold) {
    log.d("setHeld ", hold, " ", mCallId);
    // A cell hold saves the current route. The next non-cell status restores it 1000 ms later,
    // even if setHold below fails.
    if (hold == HoldStatus.HELD_CELL) {
      // Record last audio route, so that it can be restored in 1 second.
      mLastAudioRoute = audioRouteManager.getAudioRoute();
      log.i("Call held due to cell, record last audio route as ", mLastAudioRoute);
    } else if (mLastAudioRoute != null) {
      log.i("Restoring audio route ", mLastAudioRoute, " after cell hold");
      final AudioRouteManager.AudioRoute lastAudioRoute = mLastAudioRoute;
      mLastAudioRoute = null;
      mHandler.postDelayed(() -> audioRouteManager.requestAudioRoute(lastAudioRoute), 1000);
    }
    // mHoldStatus changes only when pjsip accepts the hold change. updateCurrentCall runs either
    // way.
    if (pjusa.setHold(mCallId, hold.isHeld())) {
      mHoldStatus = hold;
      isHeld();
    }
    mCallManager.updateCurrentCall();
  }

  public boolean hasHoldStatus(HoldStatus status) {
    return mHoldStatus == status;
  }

  public long getLastUnheldTime() {
    return mLastUnheldTime;
  }


  boolean isRemoteVideo() {
    return mRemoteVideo == 1;
  }

  public boolean isLocalVideo() {
    return mIsLocalVideo;
  }

  void setIsLocalVideo(boolean isVideo) {
    mIsLocalVideo = isVideo;
  }

  /**
   * Check if the call is video
   */
  boolean isVideo() {
    return isLocalVideo() || isRemoteVideo();
  }

  /**
   * Adds an interesting event that's happened during this call.
   * The presence of these events can be used to deduce certain information
   * about the quality of the call, the reason for ending the call, etc..
   * If the call is merged, the event is added to both constituent calls.
   * @param callEvent The interesting event that the call has exhibited.
   */
  public void setCallEvent(CallEvent callEvent) {
    // Mirrored into the partner so that its own quality check at disconnect sees the event.
    TrackedCall mergedCall = mMergedCall;
    if (mergedCall != null) {
      mergedCall.mCallEvents.add(callEvent);
    }
    mCallEvents.add(callEvent);
  }

  /**
   * Marks the call with a flag to say whether it is expected to have an audio channel.
   *
   * @param hasAudio True if the call is expected to support audio.
   */
  void markHasAudio(boolean hasAudio) {
    if (hasAudio != mHasAudio) {
      log.i("Marking call ", this, " as having ", hasAudio ? "" : "no ", "audio ");
    }
    mHasAudio = hasAudio;
    // Each call with false adds the event again, which the set absorbs.
    if (!mHasAudio) {
      log.i("Setting call event: ", CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM);
      setCallEvent(CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM);
    }
  }

  public void setLastNetworkOutage(long time) {
    mLastNetworkOutage = time;
  }

  public long getLastNetworkOutage() {
    return mLastNetworkOutage;
  }

  /**
   * Set whether we have recently received media in the incoming direction
   * with this call.
   *
   * @param mediaIncoming
   */
  public void setIncomingMedia(boolean mediaIncoming) {
    mMediaIncoming = mediaIncoming;
  }

  /**
   * Returns whether we currently have a flow of media in the incoming direction.
   *
   * @return true if receiving media, false if not.
   */
  public boolean isMediaIncoming() {
    return mMediaIncoming;
  }

  /**
   * Reject the call to the remote end because of a cell call, send a missed call
   * notification and write the call to the call list.
   */
  public void rejectForCellCall() {
    // Uses completedElsewhere as false, so an unconnected incoming call becomes missed (3).
    // reject() then sets mLocalReject, so onDisconnect sends no second notification.
    updateType(false);
    reject();  // Tell remote end to go away.
    // Send a notification for the missed call.
    MissedCallIntent.get().send(context, mMailboxId, mMailboxNumber, mSipCallId, getRemoteName(), mStartTime, false);
    writeToCallList();
  }

  /** Writes the call to the callList */
  void writeToCallList() {
    // Takes a snapshot of the current values, including the live duration.
    context.getCallListInterface().addEntryToCallList(this.toContentValues());
  }

  /**
   * @return True if this call is muted
   */
  public boolean isMuted() {
    return context.getPJSUA().isMute(mCallId);
  }

  /**
   * Marks whether this call is being uplifted to a meeting.
   */
  public void setUpliftingToMeeting(boolean upliftedToMeeting) {
    mUpliftedToMeeting = upliftedToMeeting;
  }
}
