package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.AudioRouteManager.AudioRoute;
import com.cysadex.call.CallEvent;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.CameraPreview;
import com.cysadex.pjsip.VideoSurface;
import com.cysadex.util.frontend.ProximitySensorHelper;

/**
 * Shows and allows user to control a video call in progress.
 * This activity encloses the VideoSurface and CameraPreview classes
 * which show the video.
 *
 */
public class InVideoActivity extends AbstractInCallActivity implements CameraPreview.CameraPreviewListener
{
  /**
   * If no video is received in this time we assume other end
   * is not sending video and hide the remote video surface
   */
  private static final int VIDEO_GONE_INTERVAL = 3000; // milliseconds
  /**
   * We check for incoming video at this rate using the underlying call ID
   */
  private static final int VIDEO_POLL_RATE = 500; // milliseconds

  /**
   * For the first 15 seconds of the activity, we suppress call event toasts.
   */
  private static final int SUPPRESS_CALL_EVENT_WARNINGS_TIME = 15000; // milliseconds

  private View mProgressSpinner;
  private TextView mProgressText;
  private View mOtherPartyText;
  private View mLocalVideoText;
  private View mHideRemoteVideoView;

  private CheckableImageButton mSendVideoButton;
  private View flipCameraButton;

  private SurfaceView mLocalVideoSurface;
  private CameraPreview mLocalVideo;
  private VideoSurface mRemoteVideo;

  // Whether we should start out sending video (this is different from mLocalVideoEnabled
  // which determines whether we are currently sending video)
  private boolean mSendVideo;

  // Whether we are currently sending video
  private boolean mLocalVideoEnabled;

  private boolean mVideoBeingReceived;
  private MaxLocalBroadcastReceiver callStateReceiver;

  private AudioRoute mOriginalRoute;
  private Runnable mVideoFirstReceived;
  private Runnable mRestoreAudioRoute;

  private View mInCallMenu;
  private View mHideLocalVideoView;
  private View mInCallDimming;
  private TwoStateButton mMoreButton;

  // Flag noting whether the other party ever sent video.
  private boolean mVideoEverReceived;

  private static final Logger log = new Logger(InVideoActivity.class);

  private View contentView;

  private boolean mIsSuppressingCallEventWarnings = true;

  /** {@inheritDoc} */
  @Override
  public View getContentView() {
    return contentView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // requestFeature must be called before any content is set on the window, so it comes ahead of
    // super.onCreate.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);

    mVideoEverReceived = false;
    mVideoBeingReceived = false;

    callStateReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE")
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        int callState = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", -1);
        int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
        int remoteVideo = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REMOTE_VIDEO", -1);

        // See if another call has been connected (state 5). If so we should stop video
        if (mCallId != callId && callState == 5)
        {
          log.i("Another call has been connected - finish video");
          stopVideoView(false);
        }
        else if (mCallId == callId && callState == 6)
        {
          log.i("Video call is disconnected - finish video");
          // Pass true so the activity is not finished or sent back to audio here.
          stopVideoView(true);
        }
        else if (mCallId == callId && remoteVideo != -1 && remoteVideo != 1)
        {
          log.i("No remote video now - finish video");
          stopVideoView(false);
        }
      }
    };
    // Paired with unregister in onDestroy.
    callStateReceiver.register();

    // Keep screen on, in case they don't touch for a while
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Find the VideoSurface implementation from the layout.
    mRemoteVideo = findViewById(R.id.remoteVideo);

    boolean isRecreation = (savedInstanceState != null);

    // If recreating then get the original audio route we were using from the saved state
    if (isRecreation)
    {
      // The name is written by onSaveInstanceState.
      String originalRoute = savedInstanceState.getString("originalRoute");
      mOriginalRoute = originalRoute == null ? null : AudioRoute.valueOf(originalRoute);
    }

    Intent intent = getIntent();

    if (isRecreation)
    {
      log.d("Activity recreated - may be a result of rotation");
    }
    else
    {
      AnalyticsAgent.logEvent("Video receive");
    }

    // After 15 s call event toasts are no longer suppressed (see showCallEventToast).
    mHandler.postDelayed(() -> mIsSuppressingCallEventWarnings = false, SUPPRESS_CALL_EVENT_WARNINGS_TIME);

    // Assume video is being received until polling shows otherwise
    mVideoBeingReceived = true;

    mProgressSpinner = findViewById(R.id.progressSpinner);
    mProgressText = findViewById(R.id.progressText);
    mOtherPartyText = findViewById(R.id.noVideoText);
    mHideRemoteVideoView = findViewById(R.id.hide_remote_video_view);
    mHideLocalVideoView = findViewById(R.id.hide_local_video_view);

    mSendVideoButton = findViewById(R.id.sendVideoButton);
    flipCameraButton = findViewById(R.id.changeCameraButton);
    // On recreation this restores the current send state ("sendVideo" holds mLocalVideoEnabled),
    // not the value first passed in the intent.
    mSendVideo = isRecreation ? savedInstanceState.getBoolean("sendVideo") : intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SEND_VIDEO", false);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);
    updateCallDetails(mCall);
    mButtonsHelper.update();
  }

  @Override
  protected void onAudioRouteManagerResolved()
  {
    // Record the audio route that was being used before we started
    // the video so that we can switch back to it later
    if (mOriginalRoute == null)
    {
      // This records the route only once. On recreation it comes from saved state, so the speaker
      // route set during video is never captured as the original.
      runOnUiThread(() -> mOriginalRoute = audioRouteManager.getAudioRoute());
    }

    if (mVideoFirstReceived != null)
    {
      // Deferred actions are run once and then dropped. The original route is queued first, so it
      // is read before the first-video handler can switch to the speaker.
      runOnUiThread(mVideoFirstReceived);
      mVideoFirstReceived = null;
    }

    if (mRestoreAudioRoute != null)
    {
      runOnUiThread(mRestoreAudioRoute);
      mRestoreAudioRoute = null;
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Set up local video and a callback to itself
    mLocalVideo = new CameraPreview(getApplicationContext(), mLocalVideoSurface.getHolder(), mCallId, this);

    // Only enable the changed camera button if there is a camera to
    // switch to.
    if (mLocalVideo.canFlip())
    {
      flipCameraButton.setEnabled(true);
    }

    // This must follow creating mLocalVideo, since setLocalVideoEnabled calls it.
    setLocalVideoEnabled(mSendVideo);

    // Move the local video surface up as it can sometimes hide
    // behind the remote surface
    mLocalVideoSurface.setZOrderMediaOverlay(true);
  }

  /** {@inheritDoc} */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("sendVideo", mLocalVideoEnabled);
    // Read back with AudioRoute.valueOf in onCreate.
    outState.putString("originalRoute", mOriginalRoute == null ? null : mOriginalRoute.name());
    outState.putBoolean("keypadShowing", mDTMFWindow.isShowing());
  }

  private void listenForIncomingVideo()
  {
    // Now that we have the local video surface painted we can try listening for incoming video
    if (mPollingTask == null)
    {
      mPollingTask = new Runnable()
      {
        public void run()
        {
          int timeSinceRX = VideoSurface.timeSinceRX(mCallId);
          onTimeSinceLastRX(timeSinceRX);
          // The task reschedules itself every 500 ms until onStop removes it.
          mHandler.postDelayed(this, VIDEO_POLL_RATE);
        };
      };

      if (mHandler != null)
      {
        mHandler.postDelayed(mPollingTask, VIDEO_POLL_RATE);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void inflateLayoutAndFindViews()
  {
    contentView = getLayoutInflater().inflate(R.layout.in_video_screen, null);
    setContentView(getContentView());
    ButterKnife.bind(this);

    mLocalVideoText = findViewById(R.id.pressToSend);
    mLocalVideoSurface = (SurfaceView)findViewById(R.id.localVideo);
    mInCallMenu = findViewById(R.id.in_call_menu);
    mInCallMenu.setVisibility(View.GONE);
    mInCallDimming = findViewById(R.id.dim);
    mInCallDimming.setVisibility(View.GONE);

    mButtonsHelper.inflate();
  }

  /**
   * This method is called when the user presses the self-view button.
   * It toggles the Send Video state.
   */
  @OnClick(R.id.sendVideoButton)
  public void onVideoButtonClicked()
  {
    log.d("video state clicked ", mSendVideoButton.isChecked());
    // This toggles the stored send state, not the button's checked state.
    setLocalVideoEnabled(!mLocalVideoEnabled);
    AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
  }

  /**
   * This method is called when the user presses the Press to Send message.
   * It toggles the Send Video state
   */
  @OnClick(R.id.pressToSend)
  public void onVideoTextClicked()
  {
    setLocalVideoEnabled(!mLocalVideoEnabled);
    AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
  }

  @OnClick(R.id.in_video_more_button)
  public void onMoreClicked()
  {
    if (mInCallMenu.getVisibility() == View.GONE)
    {
      mInCallMenu.setVisibility(View.VISIBLE);
      mInCallDimming.setVisibility(View.VISIBLE);
    }
    else
    {
      mInCallMenu.setVisibility(View.GONE);
      mInCallDimming.setVisibility(View.GONE);
    }
  }

  /**
   * This method is called when the user presses the change camera button.
   * It toggles the camera
   */
  @OnClick(R.id.changeCameraButton)
  public void onCameraClicked(View button)
  {
    log.i("Flip camera clicked");
    mLocalVideo.flipCamera();
  }

  @OnClick(R.id.hang_up_from_video_call)
  public void onDownArrowInVideoCallClicked()
  {
    log.i("Stop video call clicked");
    stopVideoView(false);
  }

  /**
   * This method is called when the user presses the Keypad button.
   * It pops-up the DTMF keypad
   */
  @OnClick(R.id.in_video_keypad_button)
  public void onKeypadClicked()
  {
    boolean showKeypad = !mDTMFWindow.isShowing();

    AnalyticsAgent.logEvent("Call keypad", "Button selected", showKeypad, "Call type", getCallType());

    log.user("Keypad clicked ", !showKeypad);
    setKeypadVisible(showKeypad);

    mMoreButton = getContentView().findViewById(R.id.in_video_more_button);
    mMoreButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Hides the keypad and restores the more button.
   */
  @Override
  @OnClick(R.id.hide_keypad_button)
  public void onHideKeypadClicked(View button)
  {
    hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);
    mMoreButton = getContentView().findViewById(R.id.in_video_more_button);
    if (mDTMFWindow.isShowing())
    {
      mDTMFWindow.dismiss();
      hideKeypadButton.setVisibility(View.GONE);
      mMoreButton.setVisibility(View.VISIBLE);

      mButtonsHelper.makeSpaceForKeypad(false);
      mButtonsHelper.update();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OnClick(R.id.meeting_toggle)
  public void onMeetingClicked(View meetingButton)
  {
    super.onMeetingClicked(meetingButton);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OnClick(R.id.mute)
  public void onMuteClicked(View buttonView)
  {
    releaseProximityLock();
    super.onMuteClicked(buttonView);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OnClick(R.id.speaker_toggle)
  public void onSpeakerClicked(View buttonView)
  {
    releaseProximityLock();
    super.onSpeakerClicked(buttonView);
  }

  /**
   * {@inheritDoc}
   */
  @OnClick(R.id.audio_route_btn)
  public void onAudioRouteClicked(View buttonView)
  {
    super.onAudioRouteClicked();
  }

  private void releaseProximityLock() {
    proximityHelper.releaseProximityLock(true, false);
  }

  /**
   * Enable or disable display of local video.
   * This is broken out into a separate method as we should continue
   * sending / receiving audio even when we have stopped sending video.
   * @param sendVideo whether to send local video
   */
  void setLocalVideoEnabled(boolean sendVideo)
  {
    log.i("setLocalVideoEnabled ", sendVideo);
    mLocalVideoEnabled = sendVideo;
    mLocalVideo.sendVideo(mLocalVideoEnabled);

    if (sendVideo)
    {
      mLocalVideoText.setVisibility(View.GONE);
      mHideLocalVideoView.setVisibility(View.GONE);
      mSendVideoButton.setVisibility(View.GONE);
      flipCameraButton.setVisibility(View.VISIBLE);
    }
    else
    {
      mLocalVideoText.setVisibility(View.VISIBLE);
      mHideLocalVideoView.setVisibility(View.VISIBLE);
      mSendVideoButton.setVisibility(View.VISIBLE);
      flipCameraButton.setVisibility(View.GONE);
      // Only turning local video off can end the view, and only if remote video is also absent.
      checkIfJustAnAudioCall();
    }
  }

  private void checkIfJustAnAudioCall() {
    // If both sides of the call have stopped sending video then we want to close the video view,
    // and go back to audio
    if (!mLocalVideoEnabled && !mVideoBeingReceived)
    {
      log.i("We are now just in an audio call");
      setVideoEnabled(false);
      AnalyticsAgent.logEvent("Video dropped");
      stopVideoView(false);
    }
  }
  
  /**
   * End the video view activity altogether, and return to audio view.
   *
   * @param callEnded whether we are stopping the video because the call ended
   *         If the call has ended we don't return to audio view or finish the activity here
   */
  private void stopVideoView(boolean callEnded)
  {
    log.i("Stopping video view ", callEnded ? "" : "as no video being sent");

    // Receiver, polling and buttons can all call this. Only the first call before finishing has an
    // effect.
    if (isFinishing())
    {
      log.i("already finishing");
      return;
    }

    log.i("No video in this call anymore, so return to audio call");

    // Try to return the audio to wherever it was before we got the video call
    restoreAudioRoute();
    // Set the general video state to false - so if the onStart sets local / remote video it will get shut off
    setVideoEnabled(false);

    // A call that has ended, or an active meeting or waiting room, skips the switch back to the
    // audio screen.
    if (!callEnded && (meetingInterface == null || !meetingInterface.isInMeetingOrWaitingRoom())) // Meeting GUI is handled elsewhere
    {
      // If this call is disconnected or there are no active calls, just finish
      if ((mCall != null && mCall.getCallState() == 6) ||
          (callsInterface != null && callsInterface.getActiveCallCount() == 0))
      {
        finish();
        return;
      }

      Intent intent = new Intent(this, InAudioCallActivity.class);
      // A copy of the extras is sent with the video-only flags removed, so they are not carried to
      // the audio screen.
      intent.putExtras((Bundle)getIntent().getExtras().clone());
      intent.removeExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SEND_VIDEO");
      intent.removeExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SHOW_DIALOG");
      intent.removeExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL");
      startActivity(intent);
    }

    // Don't finish if the call has actually ended
    if (!callEnded)
    {
      // When callEnded is true the activity stays open.
      finish();
    }
  }

  /**
   * Restores the audio route to its previous value
   */
  public void restoreAudioRoute()
  {
    Runnable runnable = () ->
                        {
                          AudioRoute audioRoute = audioRouteManager.getAudioRoute();
                          // Switch back only if video left the route on the speaker. An earpiece
                          // or Bluetooth route chosen during the call is left alone.
                          if (audioRoute == AudioRoute.SPEAKER)
                          {
                            audioRouteManager.requestAudioRoute(mOriginalRoute);
                          }
                        };
    // Run now if the audio route manager is available, otherwise once it has been resolved
    if (audioRouteManager != null)
    {
      runnable.run();
    }
    else
    {
      // Only the latest deferred restore is kept. It is cleared if video is received before the
      // manager resolves.
      mRestoreAudioRoute = runnable;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (callStateReceiver != null)
    {
      callStateReceiver.unregister();
    }

    mRemoteVideo.onDestroy();
    // Also called from stopVideoView. It changes nothing once the route is no longer the speaker.
    restoreAudioRoute();
  }

  /**
   * Set the state of the toggle buttons
   */
  @Override
  protected void setToggleStates()
  {
    if (mSendVideoButton != null)
    {
      // When the video's on we show a camera switch button. Otherwise, there's no camera
      // overlapping the video display.
      if (mLocalVideoEnabled)
      {
        mSendVideoButton.setVisibility(View.GONE);
        flipCameraButton.setVisibility(View.VISIBLE);
      }
      else
      {
        mSendVideoButton.setVisibility(View.VISIBLE);
        flipCameraButton.setVisibility(View.GONE);
      }
    }

    // This is a no-op in this class; see setProximityLock.
    setProximityLock();

    if (!isFinishing())
    {
      mButtonsHelper.update();
    }
  }

  /**
   * Use the time since last received RTP packet to decide whether
   * to show or hide the remote video surface
   * @param timeSinceRx in milliseconds
   */
  private void onTimeSinceLastRX(int timeSinceRx)
  {
    if (isFinishing())
    {
      log.d("Polling called after activity has finished");
      return;
    }

    // A value of -1 counts as no video. With the 3000 ms limit, 2999 means video is being received
    // and 3000 means it is not.
    mVideoBeingReceived = timeSinceRx != -1 && timeSinceRx < VIDEO_GONE_INTERVAL;

    if (mVideoBeingReceived)
    {
      if (!mVideoEverReceived)
      {
        log.d("looks like video stream started ", timeSinceRx, "ms ago");
        mVideoEverReceived = true;

        // If video is being received for the first time, turn on the speaker
        // (assuming the proximity sensor is not engaged)
        Runnable runnable = () ->
                            {
                              AudioRoute audioRoute = audioRouteManager.getAudioRoute();
                              if (!proximityHelper.isSensorEngaged() &&
                                  AudioRoute.BLUETOOTH != audioRoute)
                              {
                                log.i("Video received for the first time, proximity sensor not",
                                      " engaged and bluetooth not in use - turn on speakerphone");
                                audioRouteManager.requestAudioRoute(AudioRoute.SPEAKER);
                              }
                            };
        if (audioRouteManager != null)
        {
          runnable.run();
        }
        else
        {
          mVideoFirstReceived = runnable;
        }
      }
      // Requesting the audio route earlier than this may be futile; just cancel it.
      mRestoreAudioRoute = null;
    }
    else
    {
      long callConnectedTime = mCall.getConnectTime();
      long callDuration = 0;
      if (callConnectedTime > 0)
      {
        // Call duration in seconds
        callDuration = (SystemClock.elapsedRealtime() - callConnectedTime) / 1000;
      }

      if (mVideoEverReceived)
      {
        log.d("video stream stopped - last updated ", timeSinceRx, "ms ago");
      }
      else if (callDuration > 20)
      {
        // We have not received video from other party, so assume that they don't want to send it
        // (and so we should default to audio)
        log.i("Timed out waiting for video - assume other party is not sending it");
        // This flag is set without any video having arrived, only so the text switches from
        // "connecting" to the no-video text. A side effect is that video which starts later never
        // triggers the speaker switch below.
        mVideoEverReceived = true;
      }
      // This is checked on every poll without video, so turning local video off later also ends
      // the view.
      checkIfJustAnAudioCall();
    }

    // If we have a TextView, set its visibility and that of the spinner
    if (mProgressText != null)
    {
      if (mVideoBeingReceived)
      {
        // Hide these if video is now being received
        mProgressText.setVisibility(View.GONE);
        mOtherPartyText.setVisibility(View.GONE);
      }
      else if (mVideoEverReceived)
      {
        // Hide the "connecting" text, if video has been received and then lost.
        mProgressText.setVisibility(View.GONE);
        mOtherPartyText.setVisibility(View.VISIBLE);
      }
      else
      {
        // Still waiting for video, so show the connecting text
        mProgressText.setVisibility(View.VISIBLE);
        mOtherPartyText.setVisibility(View.GONE);
      }
      // The spinner always mirrors the progress text.
      mProgressSpinner.setVisibility(mProgressText.getVisibility());
    }

    mHideRemoteVideoView.setVisibility(mVideoBeingReceived ? View.GONE : View.VISIBLE);
  }

  /** {@inheritDoc} */
  @Override
  protected View getKeypadView()
  {
    return hangupButton;
  }

  /** {@inheritDoc} */
  @Override
  protected void onStop()
  {
    mHandler.removeCallbacks(mPollingTask);
    mPollingTask = null;

    if (mLocalVideo != null)
    {
      // Released here and rebuilt in onStart.
      mLocalVideo.onDestroy();
      mLocalVideo = null;
    }

    super.onStop();
  }

  @Override
  protected void onRestart() {
    log.i("onRestart");
    super.onRestart();
    // Recreate the local video surface view every time the user returns to the video call.
    SurfaceView newLocalVideoSurface = new SurfaceView(this);
    newLocalVideoSurface.setLayoutParams(mLocalVideoSurface.getLayoutParams());
    newLocalVideoSurface.setId(mLocalVideoSurface.getId());
    FrameLayout localLayout = (FrameLayout) mLocalVideoSurface.getParent();
    localLayout.removeView(mLocalVideoSurface);
    localLayout.addView(newLocalVideoSurface, 0);
    mLocalVideoSurface = newLocalVideoSurface;
  }

  @Override
  protected void onCallDown()
  {
    // Show the call ended message
    mProgressSpinner.setVisibility(View.GONE);
    mOtherPartyText.setVisibility(View.GONE);
    mHideRemoteVideoView.setVisibility(View.VISIBLE);
    mProgressText.setVisibility(View.VISIBLE);
    mProgressText.setText(R.string.call_status_call_ended);

    super.onCallDown();
  }

  @Override
  protected void onProximityLockActive()
  {
    log.d("onProximityLockActive");
    // We need to cancel the Speaker if the proximity sensor becomes active.
    AudioRoute audioRoute = audioRouteManager.getAudioRoute();
    // Only the speaker is overridden. Other routes stay as they are.
    if (AudioRoute.SPEAKER == audioRoute)
    {
      audioRouteManager.requestAudioRoute(AudioRoute.EARPIECE);
    }
  }

  @Override
  protected void onProximityLockInactive()
  {
    log.d("onProximityLockInActive");
  }

  /**
   * Called when we attempt a call jump from this screen.
   */
  @Override
  protected ResultReceiver onStartCallJump()
  {
    return new CallJumpResultReceiver(new Handler(), toastDisplayer, IN_CALL_PUSH_RESULT_TOASTS)
    {
      @Override
      protected void onSuccess()
      {
        onCallJumpRequested();
      }
    };
  }

  @Override
  protected void updateCallJumpUI()
  {
  }

  // We are uplifting to a broadband call
  @Override
  protected void setUplifting()
  {
  }

  // We have failed to uplift to a broadband call.
  @Override
  protected void setUpliftFailed()
  {
  }

  /**
   * We don't need to record or display early calls on this screen
   */
  @Override
  protected void onEarlyCall()
  {
    // No behaviour required for this screen.
  }

  /**
   * We don't need to record or display connecting calls on this screen
   */
  @Override
  protected void onConnectingCall()
  {
    // No behaviour required for this screen.
  }

  /**
   * We don't need to record or display active calls on this screen.
   */
  @Override
  protected void onCallActive()
  {
    // No behaviour required for this screen.
  }

  /**
   * Initialise a ProximitySensorHelper for use with video calls
   */
  @Override
  protected void initialiseProximitySensor()
  {
    proximityHelper = new ProximitySensorHelper(this, this, true);
  }

  /**
   * Proximity lock is never set in a video call
   */
  @Override
  protected void setProximityLock() {
  }

  @Override
  public void onCameraAcquired()
  {
    // Polling starts only after the camera is acquired. It is moved to the UI thread and skipped
    // once finishing, so no loop is left running for a closing activity.
    runOnUiThread(() ->
                  {
                    if(!isFinishing())
                    {
                      listenForIncomingVideo();
                    }
                  });
  }

  @Override
  @SuppressWarnings("hiding")
  @OnClick(R.id.hang_up_from_video)
  public void onHangupClicked()
  {
    super.onHangupClicked();
  }

  @Override
  void showCallEventToast(CallEvent e)
  {
    if (!mIsSuppressingCallEventWarnings)
    {
      showNativeCallEventToast(e);
    }
  }

  @Override
  void hidePersistentCallEventToast(CallEvent e)
  {
    // No implementation required
  }

  /**
   * Delivers the call type used in the data attached to analytics logs.
   *
   * @return "Video"
   */
  @Override
  protected String getCallType()
  {
    return "Video";
  }
}
