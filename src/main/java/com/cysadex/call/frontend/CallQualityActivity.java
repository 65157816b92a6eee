package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.CallEvent;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.HashSet;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * The call quality report dialog - popped up to tell the user about the most recent problem detected.
 */
public class CallQualityActivity extends LoggedInActivity {

  public static final String QUALITY_PROBLEM_EXTRA = "QualityProblem";
  public static final String HAD_AUDIO_AT_CALL_END_EXTRA = "HadAudio";
  public static final String REMOTE_NUMBER_EXTRA = "RemoteNumber";

  private static final Logger log = new Logger(CallQualityActivity.class);

  private static final String ANALYTICS_CALLING_AREA = "Call quality report";

  /**
   * This enum lists all the known problems, in priority order - high priority at the top.
   * The getQualityProblem method depends on this ordering, so do not amend it without checking
   * that method.
   */
  public enum QualityProblem {
    /**
     * Declaration order is the priority. getQualityProblem returns the first problem that matches,
     * so reordering changes which problem gets reported.
     */
    CHANGED_ACCESS_POINT(R.string.call_quality_changed_wifi_access_points,
                         R.drawable.qoe_switchaps,
                         CallEvent.CHANGED_WIFI_ACCESS_POINT),
    CHANGED_NETWORK(R.string.call_quality_moved_networks,
                    R.drawable.qoe_switchnetworks,
                    CallEvent.MOVED_NETWORKS),
    LOST_WIFI(R.string.call_quality_lost_network_wifi,
              R.drawable.qoe_symbol,
              CallEvent.LOST_WIFI_CONNECTION),
    LOST_3G(R.string.call_quality_lost_network_3g,
            R.drawable.qoe_lostdata,
            CallEvent.LOST_3G_CONNECTION),
    CALL_DROPPED_AUDIO_OUTAGE(R.string.call_quality_lost_audio_long_term,
                              R.drawable.qoe_noaudio,
                              CallEvent.NO_PACKETS_RECEIVED_LONG_TERM),
    GAP_IN_AUDIO(R.string.call_quality_lost_audio_short_term,
                 R.drawable.qoe_noaudio,
                 CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM),
    POOR_QUALITY_WIFI(R.string.call_quality_poor_network_quality_wifi,
                      R.drawable.qoe_packetloss,
                      CallEvent.POOR_QUALITY_ON_WIFI),
    POOR_QUALITY_3G(R.string.call_quality_poor_network_quality_3g,
                    R.drawable.qoe_packetloss,
                    CallEvent.POOR_QUALITY_ON_3G),
    POOR_QUALITY_WIFI_REMOTE(R.string.call_quality_poor_network_quality_wifi,
                             R.drawable.qoe_packetloss_uplink,
                             CallEvent.POOR_QUALITY_ON_WIFI_REMOTE),
    POOR_QUALITY_3G_REMOTE(R.string.call_quality_poor_network_quality_3g,
                           R.drawable.qoe_packetloss_uplink,
                           CallEvent.POOR_QUALITY_ON_3G_REMOTE),
    /**
     * Shows the string resource filled in with the app's branded name. getTextResId still returns the
     * resource id.
     */
    CPU_BOUND(R.string.call_quality_cpu_bound,
              R.drawable.qoe_cpubound,
              CallEvent.CPU_BOUND) {
                // Special getText for CPU-bound, which shows the deployment name of the app
                @Override
                String getText(Context context) {
                  BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
                  return context.getString(getTextResId(), brandingUtils.getName());
                }
              };

    private final int mTextResId;
    private final int mGraphicResId;
    private final CallEvent[] mCallEvents;

    /**
     * A problem is hit only when every event listed here has been seen.
     */
    QualityProblem(int textResId,
                   int graphicResId,
                   CallEvent... eventArray) {
      mTextResId = textResId;
      mGraphicResId = graphicResId;
      mCallEvents = eventArray;
    }

    String getText(Context context) {
      return context.getString(mTextResId);
    }

    int getTextResId() {
      return mTextResId;
    }

    int getGraphicResID() {
      return mGraphicResId;
    }


    /**
     * An empty event array never matches, because result stays false.
     */
    boolean hitProblem(HashSet<CallEvent> eventLog) {
      // To hit the problem, we need to have seen every event in this problem's mCallEvents array.
      boolean result = false;
      for (CallEvent event : mCallEvents) {
        result = eventLog.contains(event);

        if (!result) {
          break;
        }
      }
      return result;
    }
  }

  private CallHelper callHelper;
  private SipRegistrationInterface sipRegistrationInterface;
  private String numberToCallBack;
  private ImageView callBackButton;
  private TextView callBackButtonText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    callHelper = KoinJavaComponent.get(CallHelper.class, (null), () -> DefinitionParametersKt.parametersOf(this));

    setContentView(R.layout.call_quality);

    // Get information about the problem we've got to display.  Default to having had audio.
    Intent startIntent = getIntent();
    // The problem extra is required, since problem is used below without a null check.
    QualityProblem problem = (QualityProblem) startIntent.getSerializableExtra(QUALITY_PROBLEM_EXTRA);
    // A missing extra counts as having had audio, which hides the call back button.
    boolean hadAudio = startIntent.getBooleanExtra(HAD_AUDIO_AT_CALL_END_EXTRA, true);
    numberToCallBack = startIntent.getStringExtra(REMOTE_NUMBER_EXTRA);

    AnalyticsAgent.logEvent("Call quality", "Problem", problem.name(), "cid", AnalyticsUtils.getLatestSipCallId());

    // Populate the text and image of the alert
    ((TextView) findViewById(R.id.problem_description)).setText(problem.getText(this));
    ((ImageView) findViewById(R.id.problem_graphic)).setImageResource(problem.getGraphicResID());

    callBackButton = (ImageView) findViewById(R.id.call_back_button);
    callBackButtonText = (TextView) findViewById(R.id.call_back_button_text);

    // Hide the call back button if we don't have a remote number to call back, or it was a successful call
    boolean willHideCallBackButton = (hadAudio || Strings.isEmpty(numberToCallBack));
    callBackButton.setVisibility(willHideCallBackButton ? View.GONE : View.VISIBLE);
    callBackButtonText.setVisibility(willHideCallBackButton ? View.GONE : View.VISIBLE);

    // Set the appropriate initial state of the call back button.
    SoftphoneStatusIntent.SoftphoneStatusMailbox ssMailbox =
        (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered();
    // With no triggered status, the button keeps its layout defaults until the registration
    // listener reports a state.
    if (ssMailbox != null) {
      enableCallBackButton(ssMailbox.getState());
    }

    // Bind to the sip service so that registration changes update the call back button.
    bindService(new Intent(this, AppService.class), sipServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    // The listener is removed before unbinding so no callbacks reach a destroyed activity.
    if (sipRegistrationInterface != null) {
      sipRegistrationInterface.unregisterRegListener(registrationStateListener);
    }
    unbindService(sipServiceConnection);
    super.onDestroy();
  }

  public void onCallBackButtonPressed(View view) {
    log.user("Clicked to call back ", numberToCallBack);
    callHelper.startCall(numberToCallBack, null, ANALYTICS_CALLING_AREA, false);
  }

  public void onCloseButtonPressed(View view) {
    log.user("Pressed close button - finishing");
    finish();
    // The transition override follows finish() so it applies to this exit.
    overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in, us.zoom.androidlib.R.anim.zm_slide_out_bottom);
  }

  // Enable the call back button if sip is registered.
  private void enableCallBackButton(RegistrationStateListener.RegistrationState regState) {
    boolean sipEnabled = RegistrationStateListener.RegistrationState.ACTIVE.equals(regState);

    callBackButton.setImageResource(sipEnabled ? R.drawable.call_answer : R.drawable.call_reject);
    callBackButtonText.setText(sipEnabled ? R.string.call_quality_call_back : R.string.close_button_text);

    // When SIP is not registered, the same button closes the dialog instead.
    View.OnClickListener callBackListener = sipEnabled ? this::onCallBackButtonPressed : this::onCloseButtonPressed;

    callBackButton.setOnClickListener(callBackListener);
  }

  public static QualityProblem getQualityProblem(HashSet<CallEvent> events) {
    QualityProblem[] values = QualityProblem.values();
    QualityProblem problem = null;
    // A null or empty set yields null.
    if (events != null && !events.isEmpty()) {
      log.d("Got some events");
      // The loop stops at the first hit, which is the highest priority problem.
      for (int i = 0; problem == null && i < values.length; i++) {
        QualityProblem curProblem = values[i];
        if (curProblem.hitProblem(events)) {
          log.d("Hit problem: ", curProblem);
          problem = curProblem;
        }
      }
    }

    if (problem == null) {
      log.i("No quality problems detected during call");
    } else {
      log.i("Highest importance quality problem detected was ", problem);
    }

    return problem;
  }

  // Update the call back button in response to registration changes from the sip registration interface.
  private final RegistrationStateListener registrationStateListener = new RegistrationStateListener() {
    @Override
    public void onStateChange(RegistrationStateListener.RegistrationState state) {
      // The callback may arrive off the UI thread, and the views must only be changed on it.
      runOnUiThread(() -> {
        log.i("Registration state now ", state);
        enableCallBackButton(state);
      });
    }
  };

  // Service connection that sets the sipRegistrationInterface member when connected.
  private final ServiceConnection sipServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
      log.d("SipService unbound");
      // The reference is cleared so onDestroy does not unregister from a lost service.
      if (sipRegistrationInterface != null) {
        sipRegistrationInterface.unregisterRegListener(registrationStateListener);
        sipRegistrationInterface = null;
      }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      log.d("SipService bound");
      LocalBinderInterface binder = (LocalBinderInterface) service;
      sipRegistrationInterface = binder.getSipRegistrationInterface();
      sipRegistrationInterface.registerRegListener(registrationStateListener);
    }

  };

}
