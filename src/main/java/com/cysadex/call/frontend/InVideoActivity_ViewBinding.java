/*
 * Connects the video-call screen's twelve tappable views to handler methods on InVideoActivity and
 * later disconnects them. The constructor looks up each view by ID in the source view, keeps it in
 * a field, and gives it a click listener that forwards to the matching activity method. unbind
 * then detaches every listener and drops every reference. One instance binds once and unbinds
 * once, because a second unbind call throws.
 */
package com.cysadex.call.frontend;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class InVideoActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives every click. It becomes null after unbind, which is how a repeated
   * unbind is detected.
   */
  private InVideoActivity target;

  /**
   * Each view field is kept only so unbind can remove the listener set on it here.
   */
  private View sendVideoButtonView;

  private View localVideoSurroundView;

  private View inVideoMoreButtonView;

  private View changeCameraButtonView;

  private View inVideoArrowDownwardView;

  private View keypadButtonView;

  private View hideKeypadButtonView;

  private View meetingButtonView;

  private View muteButtonView;

  private View speakerButtonView;

  private View audioRouteButtonView;

  private View hangupButtonView;

  /**
   * Binds against the activity's window decor view, so the layout must already be set or the
   * required lookups fail.
   */
  public InVideoActivity_ViewBinding(InVideoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InVideoActivity_ViewBinding(final InVideoActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the ID is absent from source, and the quoted text only names the
    // handler in that error message. The listeners are the library's debouncing type, so a second
    // tap that lands before the first is processed is dropped.
    view = Utils.findRequiredView(source, R.id.sendVideoButton, "method 'onVideoButtonClicked'");
    sendVideoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.localVideoSurround, "method 'onVideoTextClicked'");
    localVideoSurroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.in_video_more_button, "method 'onMoreClicked'");
    inVideoMoreButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.changeCameraButton, "method 'onCameraClicked'");
    changeCameraButtonView = view;
    // Some handlers take the clicked view and some take nothing, so each wrapper passes p0 only
    // where the activity method expects it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.in_video_arrow_downward, "method 'onDownArrowInVideoCallClicked'");
    inVideoArrowDownwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownArrowInVideoCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.keypadButton, "method 'onKeypadClicked'");
    keypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeypadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hide_keypad_button, "method 'onHideKeypadClicked'");
    hideKeypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHideKeypadClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.meetingButton, "method 'onMeetingClicked'");
    meetingButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMeetingClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.muteButton, "method 'onMuteClicked'");
    muteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.speakerButton, "method 'onSpeakerClicked'");
    speakerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.audioRouteButton, "method 'onAudioRouteClicked'");
    audioRouteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudioRouteClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.hangupButton, "method 'onHangupClicked'");
    hangupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Guards against a second call: the first call nulls target, so a repeat throws instead of
    // touching the already cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing each listener breaks the link from the views back to the anonymous listeners, which
    // hold the activity. Nulling the fields then releases the views themselves.
    sendVideoButtonView.setOnClickListener(null);
    sendVideoButtonView = null;
    localVideoSurroundView.setOnClickListener(null);
    localVideoSurroundView = null;
    inVideoMoreButtonView.setOnClickListener(null);
    inVideoMoreButtonView = null;
    changeCameraButtonView.setOnClickListener(null);
    changeCameraButtonView = null;
    inVideoArrowDownwardView.setOnClickListener(null);
    inVideoArrowDownwardView = null;
    keypadButtonView.setOnClickListener(null);
    keypadButtonView = null;
    hideKeypadButtonView.setOnClickListener(null);
    hideKeypadButtonView = null;
    meetingButtonView.setOnClickListener(null);
    meetingButtonView = null;
    muteButtonView.setOnClickListener(null);
    muteButtonView = null;
    speakerButtonView.setOnClickListener(null);
    speakerButtonView = null;
    audioRouteButtonView.setOnClickListener(null);
    audioRouteButtonView = null;
    hangupButtonView.setOnClickListener(null);
    hangupButtonView = null;
  }
}
