/*
 * Runs the locked-screen answer flow for one incoming call using two drag tracks, one to accept
 * and one to decline. Starting a drag on either track hides the other, and cancelling shows it
 * again, so only one gesture is active at a time. Completing a track either answers the call
 * directly or asks AppService to reject it. In both cases the call is marked handled and the
 * ringer stopped. The ringer runs while the activity is resumed and is stopped on pause,
 * cancellation and destroy.
 */
package com.cysadex.call.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CompletionListener;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;

/**
 * Fullscreen activity displayed on top of the lock screen when an incoming
 * call arrives, allowing the user to reject or accept an incoming call.
 */
public class SingleCallAnswerLockScreen extends AbstractAnswerCallLockScreen
{
	private static final Logger log = new Logger(SingleCallAnswerLockScreen.class);

	private DragTrack acceptTrack, declineTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up drag drop tracks
		acceptTrack = (DragTrack) findViewById(R.id.answerTrack);
		acceptTrack.setListener(new CompletionListener() {
			@Override
			public void onCompletion()
			{
				log.user("Accepted incoming call with ID ", mCallId);
				AnalyticsAgent.logEvent("Inc call accepted");
				mCallHandled = true;
				stopRinger(true);
				// Finishing depends on answer() succeeding. If mCall is null or the answer fails,
				// the screen stays up.
				if (mCall != null && mCall.answer())
				{
					if (!isFinishing())
						SingleCallAnswerLockScreen.this.finish();
				}
			}
			@Override
			public void onStart()
			{
				declineTrack.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onCancel()
			{
				declineTrack.setVisibility(View.VISIBLE);
			}
		});
		declineTrack = (DragTrack) findViewById(R.id.declineTrack);
		declineTrack.setListener(new CompletionListener() {
			@Override
			public void onCompletion()
			{
				log.user("Declined incoming call with ID ", mCallId);
				declineCall(false);
				// declineCall may also call finish().
			}
			@Override
			public void onStart()
			{
				acceptTrack.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onCancel()
			{
				acceptTrack.setVisibility(View.VISIBLE);
			}
		});

		maybeShowRejectWithMessageButton(R.id.rejectWithMessageButton);
	}

	@Override
	void declineCall(boolean sendDefaultResponse)
	{
		AnalyticsAgent.logEvent(sendDefaultResponse ? "Inc call rejected with message" : "Inc call declined");
		mCallHandled = true;
		stopRinger(true);
		// The reject goes to AppService by call ID. Here sendDefaultResponse only changes the
		// analytics label.
		context.startService(new Intent(context, AppService.class)
				.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REJECT")
				.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId));
		// Send the NoCallsInProgress intent immediately.
		Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress").
				putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.Rejecting", true);
		// The local broadcast goes out at once, without waiting for the service to act on the
		// asynchronous reject request.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		if (!isFinishing())
			SingleCallAnswerLockScreen.this.finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		startRinger();
	}

	@Override
	protected void onPause()
	{
		// The ringer stops before super.onPause so it does not keep sounding once the screen is no
		// longer in front.
		stopRinger(true);
		super.onPause();
	}

	@Override
	protected void onCancelled()
	{
		log.i("onCancelled");
		stopRinger(true);
		super.onCancelled();
	}

	@Override
	protected void onDestroy()
	{
		stopRinger(true);
		super.onDestroy();
	}

	@Override
	protected int getLayout()
	{
		return R.layout.single_call_answer_lock_screen;
	}
}
