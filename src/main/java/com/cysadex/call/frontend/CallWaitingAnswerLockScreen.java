/*
 * Shows the screen for a second incoming call that arrives during an existing call, and turns the
 * user's choice into AppService intents. The answer buttons send SWITCH_CALL with the waiting
 * call's ID and a DROP_OTHERS flag. Ignoring or declining sends REJECT. Choices are logged to
 * analytics. A ProximitySensorHelper is acquired in onStart, conditionally released in onStop and
 * destroyed in onDestroy. While its custom lock is active, touches are swallowed and the
 * background changes.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;

/**
 * Displays the incoming call screen that plays when a call arrives while on an existing call.
 */
public class CallWaitingAnswerLockScreen extends AbstractAnswerCallLockScreen
                                         implements CustomProximityInterface {
    private final static Logger log = new Logger(CallWaitingAnswerLockScreen.class);
    protected ProximitySensorHelper proximityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is passed as the CustomProximityInterface whose respectCustomProximityLock
        // swaps the background.
        proximityHelper = new ProximitySensorHelper(this, (CustomProximityInterface) this);
        if (proximityHelper.usingCustomProximityLock()) {
            // The screen is kept on only when the helper reports a custom proximity lock in use.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Check whether the reject with message button should be shown
        maybeShowRejectWithMessageButton(R.id.cw_reject_with_message);
    }

    @Override
    protected int getLayout() {
        return R.layout.call_waiting_answer_lock_screen;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra defaults to false when absent, which leaves the hold-and-answer button
        // visible.
        boolean outgoingCallAlreadyPlayingRingback = intent.getBooleanExtra(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.OUTGOING_UNANSWERED", false);
        log.i("Is there another call for which we're currently playing ringback? ",
              outgoingCallAlreadyPlayingRingback);

        // Hide the hold-and-answer option while another call is playing ringback.
        int holdAndAnswerVisibility = outgoingCallAlreadyPlayingRingback ? View.GONE : View.VISIBLE;
        findViewById(R.id.cw_hold_and_answer_button).setVisibility(holdAndAnswerVisibility);
    }

    @Override
    protected void onStart() {
        if (proximityHelper != null) {
            proximityHelper.acquireProximityLock();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (proximityHelper != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is released only if the screen is on when the activity stops; otherwise it
            // stays acquired past this stop.
            if (pm.isScreenOn()) {
                proximityHelper.releaseProximityLock();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (proximityHelper != null) {
            proximityHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Don't pass touch events while the custom proximity lock is active.
        if (proximityHelper.isCustomProximityLockActive()) {
            // Returning true marks the event consumed, so no view here receives it.
            // proximityHelper is not null-checked here; it relies on onCreate having set it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onCallWaitingButtonClick(View button) {
        String buttonId = null;
        boolean switchCall = false;
        boolean dropCurrentCall = false;

        // Both answer buttons set switchCall, and only end-call-and-answer also sets
        // dropCurrentCall. Ignore sends REJECT directly and leaves switchCall false. An
        // unrecognised ID leaves buttonId null, which skips analytics, but the screen still
        // finishes.
        switch (button.getId()) {
            case R.id.cw_end_call_and_answer_button:
                buttonId = "Waiting answered, existing dropped";
                log.user("Answer waiting call and end current call");
                switchCall = true;
                dropCurrentCall = true;
                break;
            case R.id.cw_hold_and_answer_button:
                buttonId = "Waiting answered, existing held";
                log.user("Answer waiting call and hold current call");
                switchCall = true;
                break;
            case R.id.cw_ignore:
                buttonId = "Waiting rejected";
                log.user("Reject waiting call and return to current call");
                context.startService(new Intent(this, AppService.class)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REJECT")
                        .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId));
                break;
        }

        if (buttonId != null) {
            AnalyticsAgent.logEvent("Call waiting",
                                    "Action",
                                    buttonId);
        }

        if (switchCall) {
            // Sets a fade-in enter animation for the next activity transition.
            overridePendingTransition(android.R.anim.fade_in, 0);
            log.i("Switch to new incoming call with ID ", mCallId);

            // Example: hold-and-answer sends DROP_OTHERS false and end-call-and-answer sends true,
            // both with this screen's mCallId.
            Intent i = new Intent(this, AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.SWITCH_CALL")
                    .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.DROP_OTHERS", dropCurrentCall)
                    .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId);

            startService(i);
        }

        finish();
    }

    @Override
    public void respectCustomProximityLock(final boolean locked) {
        // locked true picks the pull-screen background; false restores the normal phone
        // background.
        int bkg = locked ? R.drawable.call_pull_screen_bkg : R.drawable.phone_screen_bkg;
        findViewById(R.id.call_waiting_screen).setBackgroundResource(bkg);
    }

    @Override
    void declineCall(boolean sendingMessage) {
        // Sends the same REJECT intent as the ignore button but logs it under its own analytics
        // label, and does not call finish itself.
        context.startService(new Intent(this, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REJECT")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId));
        AnalyticsAgent.logEvent("Call waiting",
                                "Action",
                                "Waiting rejected with message");
    }
}
