/*
 * Shows the live progress of a call-through-dial (CTD) request and closes itself once the call
 * reaches an end state. onCreate reads the source and target numbers from the intent, builds the
 * view and starts a one-shot 7-second watchdog. When the service binds, onServiceConnected asks it
 * once to place the call and then registers for status broadcasts. Each status, whether broadcast,
 * read from an existing call, or produced by the watchdog or a missing network, goes through
 * updateStatus. Most statuses other than ringing or connected call fadeOutActivity, which stops
 * listening, dims the view and finishes the activity after a short delay.
 */
package com.cysadex.ctd.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.ImageSize;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.ctd.CTDCallInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;

import java.util.Timer;
import java.util.TimerTask;

import org.koin.java.KoinJavaComponent;

/**
 * The status screen for one CTD request; it relies on LoggedInActivity to bind the engine service
 * and call back onServiceConnected and onServiceDisconnected.
 */
public class CTDCallStatusActivity extends LoggedInActivity
{
    private static final Logger log = new Logger(CTDCallStatusActivity.class);

    // CTD call status values
    private static final int CTD_SERVICE_UNAVAILABLE = 1;
    /**
     * These values are matched against the "ctdstatus" broadcast extra and
     * CTDCallData.getStatus(); a missing extra reads as 0, which matches no constant and takes the
     * default branch.
     */
    private static final int CTD_CALLING_SOURCE = 2;
    private static final int CTD_SOURCE_NO_ANSWER = 3;
    private static final int CTD_SOURCE_BUSY = 4;
    private static final int CTD_CALLING_TARGET = 5;
    private static final int CTD_TARGET_NO_ANSWER = 6;
    private static final int CTD_TARGET_BUSY = 7;
    private static final int CTD_CALL_CONNECTED = 8;
    private static final int CTD_CALL_ENDED_BY_USER = 9;
    private static final int CTD_CALL_ENDED = 10;
    private static final int CTD_CODING_ERROR = 11;
    private static final int CTD_UNKNOWN_PROBLEM = 12;
    private static final int CTD_CALL_FAILED = 13;
    private static final int CTD_CONNECTED_AUTONOMOUSLY = 14;
    private static final int CTD_CALL_SOURCE_INVALID = 15;
    private static final int CTD_CALL_TARGET_INVALID = 16;

    /**
     * True until onServiceConnected has tried to place the call once; it is saved across
     * recreation so a rebound service does not dial again.
     */
    private boolean mCallRequired;
    /**
     * Stays null until the service connects and is nulled again by freeResources, so the click
     * handler and the watchdog both check it before use.
     */
    CTDCallInterface ctdCallInterface;

    private TextView mStatusView;
    private TextView mNameView;
    private ImageView mCTDImage;
    private ImageView mContactImage;
    private ImageView mCtdLogo;
    private ImageView mEndCallBtn;
    private TextView mHideCallBtn;
    /**
     * Set by fadeOutActivity and never cleared; once set, the end button no longer asks the
     * service to end the call.
     */
    private boolean mFading;
    /**
     * Created on the main thread in onCreate, so finishRunnable posted to it runs on the UI
     * thread.
     */
    private Handler mHandler;
    private ToastDisplayer toaster;
    private TextView mContactInitials;

    private String mCTDSourceNumber;
    private String mCTDSourceName;
    private String mCTDTargetNumber;
    private String mCTDTargetString;
    /**
     * The display name; it falls back to a formatted form of the target number when no target
     * string was passed.
     */
    private String mTargetNameText;
    private NumberContactImageLoader contactImageLoader;
    private MaxLocalBroadcastReceiver ctdStatusChangedReceiver;
    /**
     * Stays null until makeCTDCall returns; the end button uses it to decide whether to finish at
     * once.
     */
    private CTDCallData ctdCallData;
    /**
     * Set only by the status receiver; the watchdog reads it to tell whether the service ever
     * reported progress.
     */
    private boolean mReceivedUpdateFromService;

    /**
     * Sets up the CTD status view. Whether a call still needs to be made is kept in the saved
     * instance state, so a recreated activity does not start the call again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The saved flag defaults to true, so a bundle without it still places the call.
        if (savedInstanceState != null)
        {
            // Restored after recreation
            mCallRequired = savedInstanceState.getBoolean("call required", true);
        }
        else
        {
            // Newly created
            mCallRequired = true;
        }

        toaster = new ToastDisplayer(this);
        mHandler = new Handler();

        Bundle bundle = getIntent().getExtras();
        // Extras are keyed by the package-prefixed names; a key absent from the bundle yields
        // null.
        mCTDSourceNumber = bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDSourceNumber");
        mCTDSourceName = bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDSourceName");
        mCTDTargetNumber = bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDTargetNumber");
        mCTDTargetString = bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDTargetString");
        mTargetNameText = mCTDTargetString;
        contactImageLoader = new NumberContactImageLoader(this, new Handler(), ImageSize.LARGE);

        // When no target string was supplied, the name falls back to the target number formatted
        // by ContactNumberUtils, so the initials and name views still have text.
        if (mTargetNameText == null)
        {
            log.d("no provided contact name");
            mTargetNameText = KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(mCTDTargetNumber);
        }

        // The layout must be inflated before the findViewById lookups below, or they would return
        // null.
        setContentView(R.layout.ctd_call_status_activity);

        mStatusView = (TextView)findViewById(R.id.ctd_status);
        mNameView = (TextView)findViewById(R.id.ctd_name);
        mCTDImage = (ImageView)findViewById(R.id.ctd_image);
        mContactImage = (ImageView)findViewById(R.id.ctd_contact_picture);
        mCtdLogo = (ImageView)findViewById(R.id.ctd_logo);
        mEndCallBtn = (ImageView) findViewById(R.id.ctd_end_button);
        mHideCallBtn = (TextView) findViewById(R.id.ctd_hide_button);
        mContactInitials = (TextView) findViewById(R.id.ctd_contact_initials);

        mContactInitials.setText(Utils.initialsFromName(mTargetNameText));

        // The screen starts in the "calling you" state, matching CTD_CALLING_SOURCE, before any
        // status arrives.
        setStatusViewText(getString(R.string.ctd_calling_you));
        mNameView.setText(getString(R.string.ctd_calling_source, getString(R.string.BRAND_NAME)));

        // When clicked, end the call, disable the button, and finish if no call is in progress
        mEndCallBtn.setOnClickListener(v ->
        {
            log.user("End CTD call");
            // After a fade has begun the call has already ended or failed, so no end request is
            // sent again.
            if (!mFading)
            {
                log.d("call not already ended");

                if (ctdCallInterface != null)
                {
                    log.d("have CTDCall interface - end call");
                    ctdCallInterface.endCTDCall();
                }

                // Disabling the button stops repeated end requests while the service's confirming
                // status is awaited.
                mEndCallBtn.setEnabled(false);
                // Don't close the activity yet, wait for the server to confirm
            }

            // Without call data, or with a call that is no longer in progress, no status broadcast
            // will close the screen, so it finishes at once; otherwise the confirming status
            // triggers fadeOutActivity.
            if ((ctdCallData == null) || !ctdCallData.inProgress())
            {
                // We're currently not in a call - either there's an error or the call already ended
                finish();
            }
        });

        // Hiding only closes this screen; it sends nothing to the service, so the call carries on.
        mHideCallBtn.setOnClickListener((v) -> {
            log.user("Hide CTD call");
            finish();
        });

        // TimerTask.run executes on the Timer's own background thread, which is why the view work
        // is posted back with runOnUiThread.
        TimerTask updateStatusTask = new TimerTask()
        {
            @Override
            public void run()
            {
                log.d("update status after timer");
                runOnUiThread(() ->
                {
                        log.d("ensure status updated");
                        // If any broadcast arrived in the 7 seconds, the service is handling the
                        // call and the watchdog does nothing.
                        if (!mReceivedUpdateFromService)
                        {
                            // We didn't receive a status update
                            // Make sure we finish the activity
                            log.i("update status to call failed");
                            // Forcing CTD_CALL_FAILED takes the fade path; for example, a fire at
                            // 7000 ms posts finish for about 8337 ms after creation.
                            updateStatus(CTD_CALL_FAILED);

                            if (ctdCallInterface != null)
                            {
                                log.d("have CTDCall interface - cancel call");
                                ctdCallInterface.cancelCTDCall();
                            }
                        }
                });
            }
        };

        // Start timer for checking the CTD call - give up if there isn't a status received in 7s
        // Fires once, 7000 ms after creation, and only while this activity still has to place the
        // call. It is not tied to the service connection, so it also covers a service that never
        // connects.
        if (mCallRequired)
        {
            // The timer is only started for a fresh request; a recreated activity whose call was
            // already placed skips the watchdog.
            Timer updateStatusTimer = new Timer("updateStatusTimer");
            updateStatusTimer.schedule(updateStatusTask, 7000);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Persisting the flag is what stops a recreated activity from calling makeCTDCall a second
        // time.
        savedInstanceState.putBoolean("call required", mCallRequired);
    }

    /**
     * Binds the CTD call interface and registers for CTD status updates.
     *
     * @param className ComponentName representing the connected service
     * @param service IBinder for communication with the service
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);

        // The binder is assumed to implement LocalBinderInterface; any other binder would throw
        // ClassCastException here.
        this.ctdCallInterface = ((LocalBinderInterface)service).getCTDCallInterface();

        // The receiver below is registered on every connection, but the call itself is only
        // requested while this flag is still true.
        if (mCallRequired)
        {
            // Only try to make the call once - avoids trying to start a new call every time the service is resumed
            mCallRequired = false;

            // When there is no network the service is never asked to dial, and the screen shows
            // the unavailable state instead.
            if (KoinJavaComponent.get(NetworkRepository.class).isConnected())
            {
                log.d("network connected");
                log.d("updated source number: ", mCTDSourceNumber);
                log.d("updated target number: ", mCTDTargetNumber);
                // The returned data may describe a call that was already running rather than a new
                // one, which the inProgress check below detects.
                ctdCallData = ctdCallInterface.makeCTDCall(mCTDSourceNumber, mCTDTargetNumber);

                if (ctdCallData != null)
                {
                    // The object is locked so that inProgress and getStatus are read together, as
                    // one consistent snapshot.
                    synchronized (ctdCallData)
                    {
                        // An existing call is shown at its current status and the user is warned
                        // with a toast rather than a second call being placed.
                        if (ctdCallData.inProgress())
                        {
                            // There's already a CTD call in progress.
                            log.d("call already in progress");
                            updateStatus(ctdCallData.getStatus());
                            toaster.showToastAt(R.string.ctd_existing_call_warning, 0, 200, 1);
                        }
                    }
                }
            }
            else
            {
                // Can't make call as no network, so show the service as unavailable
                log.d("can't make call as no network");
                updateStatus(CTD_SERVICE_UNAVAILABLE);
            }
        }

        /*
         * Receive CTD status updates
         */
        ctdStatusChangedReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED")
        {
            // Runs for each status broadcast until fadeOutActivity or freeResources unregisters
            // the receiver.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A broadcast without the extra gives 0, which updateStatus treats as an
                // unexpected status and fades out.
                int ctdStatus = intent.getIntExtra("ctdstatus", 0);
                log.d("CTD status is now ", ctdStatus);

                // The flag is set before the status is handled, so the watchdog sees it even if
                // this status ends the screen.
                mReceivedUpdateFromService = true;

                updateStatus(ctdStatus);
            }
        };
        // This registration is balanced by the unregister calls in fadeOutActivity and
        // freeResources, whichever runs first.
        ctdStatusChangedReceiver.register();
    }

    /**
     * Delegates to the back-press handling, so closing the screen this way does not end the call
     * either.
     */
    public void onCloseButtonPressed(View view)
    {
        onBackPressed();
    }

    /**
     * Maps one status code to the view state, text, fade-out and analytics; it is called from the
     * receiver, the watchdog, the existing-call path and the no-network path.
     */
    private void updateStatus(int cur_status)
    {
        String analyticsState = null;

        log.d("status update received: ",cur_status);
        mContactImage.setTag(null);

        switch(cur_status)
        {
            // In the ringing-source state the CTD artwork is shown and the contact picture and
            // initials are hidden.
            case CTD_CALLING_SOURCE:
                log.d("CTD call is ringing source");
                setStatusViewText(getString(R.string.ctd_calling_you));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                break;

            // Once the target is ringing, the view switches to the target contact's picture,
            // initials and display name.
            case CTD_CALLING_TARGET:
                log.d("CTD call is ringing target");
                setStatusViewText(getString(R.string.ctd_calling_target));
                mCTDImage.setVisibility(View.INVISIBLE);
                mCtdLogo.setVisibility(View.INVISIBLE);
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mContactImage.setVisibility(View.VISIBLE);
                mContactInitials.setVisibility(View.VISIBLE);
                mNameView.setText(mTargetNameText);
                break;

            // Connected is not an end state, so the screen stays open and receiving updates until
            // an ended status arrives.
            case CTD_CALL_CONNECTED:
                log.d("CTD call is connected");
                setStatusViewText(getString(R.string.ctd_call_connected));
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mCtdLogo.setVisibility(View.INVISIBLE);
                mCTDImage.setVisibility(View.INVISIBLE);
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mContactImage.setVisibility(View.VISIBLE);
                mContactInitials.setVisibility(View.VISIBLE);
                mNameView.setText(mTargetNameText);
                analyticsState = "Success";
                break;

            case CTD_SOURCE_BUSY:
                log.d("CTD call source phone busy");
                setStatusViewText(getString(R.string.ctd_source_busy));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                fadeOutActivity();
                analyticsState = "Source no answer";
                break;

            case CTD_SOURCE_NO_ANSWER:
                log.d("CTD call source hasn't answered");
                setStatusViewText(getString(R.string.ctd_source_no_answer));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                fadeOutActivity();
                analyticsState = "Source no answer";
                break;

            case CTD_TARGET_BUSY:
                log.d("CTD call target phone is busy");
                setStatusViewText(getString(R.string.ctd_target_busy));
                mCTDImage.setVisibility(View.INVISIBLE);
                mCtdLogo.setVisibility(View.INVISIBLE);
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mContactImage.setVisibility(View.VISIBLE);
                mContactInitials.setVisibility(View.VISIBLE);
                mNameView.setText(mTargetNameText);
                fadeOutActivity();
                analyticsState = "Target no answer";
                break;

            // Target outcomes keep the target contact shown while fading, so the user can see who
            // could not be reached.
            case CTD_TARGET_NO_ANSWER:
                log.d("CTD call target hasn't answered");
                setStatusViewText(getString(R.string.ctd_target_no_answer));
                // Hide the CTD logo again.
                mCTDImage.setVisibility(View.INVISIBLE);
                mCtdLogo.setVisibility(View.INVISIBLE);
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mContactImage.setVisibility(View.VISIBLE);
                mContactInitials.setVisibility(View.VISIBLE);
                mNameView.setText(mTargetNameText);
                fadeOutActivity();
                analyticsState = "Target no answer";
                break;

            // This ended status and the ended-by-user status produce the same view and log no
            // analytics event.
            case CTD_CALL_ENDED:
                log.d("CTD call was ended");
                setStatusViewText(getString(R.string.ctd_call_ended));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                fadeOutActivity();
                break;

            case CTD_CALL_ENDED_BY_USER:
                log.d("CTD call terminated by user");
                setStatusViewText(getString(R.string.ctd_call_ended));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                fadeOutActivity();
                break;

            // The name line is cleared because no call was placed and no one is being called.
            case CTD_SERVICE_UNAVAILABLE:
                log.d("CTD service is unavailable");
                setStatusViewText(getString(R.string.ctd_no_network));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                mNameView.setText("");
                fadeOutActivity();
                analyticsState = "Service unavailable";
                break;

            // The unknown-problem, call-failed and coding-error branches all show the same
            // unknown-status text without changing which images are visible.
            case CTD_UNKNOWN_PROBLEM:
                log.d("Unknown problem occurred during CTD call");
                setStatusViewText(getString(R.string.ctd_unknown_status));
                fadeOutActivity();
                break;

            case CTD_CALL_FAILED:
                log.w("CTD call failed");
                setStatusViewText(getString(R.string.ctd_unknown_status));
                fadeOutActivity();
                break;

            case CTD_CODING_ERROR:
                log.e("Coding error occurred during CTD call");
                setStatusViewText(getString(R.string.ctd_unknown_status));
                fadeOutActivity();
                break;

            // The source name is put into the message and also used as the name line.
            case CTD_CALL_SOURCE_INVALID:
                log.d("CTD call source was invalid");
                setStatusViewText(getString(R.string.ctd_source_not_valid, mCTDSourceName));
                mCTDImage.setVisibility(View.VISIBLE);
                mCtdLogo.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.INVISIBLE);
                mContactInitials.setVisibility(View.INVISIBLE);
                mNameView.setText(mCTDSourceName);
                fadeOutActivity();
                analyticsState = "Invalid source number";
                break;

            case CTD_CALL_TARGET_INVALID:
                log.d("CTD call target was invalid");
                setStatusViewText(getString(R.string.ctd_target_not_valid));
                mCTDImage.setVisibility(View.INVISIBLE);
                mCtdLogo.setVisibility(View.INVISIBLE);
                contactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                mContactImage.setVisibility(View.VISIBLE);
                mContactInitials.setVisibility(View.VISIBLE);
                mNameView.setText(mTargetNameText);
                fadeOutActivity();
                analyticsState = "Invalid target number";
                break;

            // An autonomously connected call is reported as connected, but the screen then fades
            // out instead of waiting.
            case CTD_CONNECTED_AUTONOMOUSLY:
                log.d("CTD call is autonomous");
                setStatusViewText(getString(R.string.ctd_call_connected));
                fadeOutActivity();
                break;

            // This branch catches 0 and any code not listed above, so every unrecognised status
            // still closes the screen.
            default:
                log.e("Unexpected CTD call error: ",cur_status);
                setStatusViewText(getString(R.string.ctd_unknown_status));
                fadeOutActivity();
        }

        // Only the outcomes that set analyticsState are logged; the ringing states and several
        // failure states send no event.
        if (analyticsState != null)
        {
            AnalyticsAgent.logEvent("CTD complete", "State", analyticsState);
        }
    }

    @Override
    public void onDestroy()
    {
        // A finish still pending from fadeOutActivity is removed so it cannot run on a destroyed
        // activity.
        mHandler.removeCallbacks(finishRunnable);
        contactImageLoader.onDestroy();
        freeResources();
        super.onDestroy();
    }

    /**
     * This is called from both onDestroy and onServiceDisconnected; the null check and reset let
     * it run twice without unregistering twice.
     */
    private void freeResources()
    {
        ctdCallInterface = null;

        if (ctdStatusChangedReceiver != null)
        {
            log.d("quit listening for status updates");
            ctdStatusChangedReceiver.unregister();
            ctdStatusChangedReceiver = null;
        }
    }

    /**
     * Resources are freed before the superclass handles the disconnect, so no status broadcast
     * reaches a screen whose interface is gone.
     */
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        freeResources();
        super.onServiceDisconnected(className);
    }

    /**
     * Finishes the CTD status activity; posted with a delay once a call has
     * ended or failed.
     */
    private final Runnable finishRunnable =
        () -> {
                // fadeOutActivity can run more than once, for example a fail from the watchdog
                // after a broadcast already ended the call, so several of these may fire; the
                // isFinishing check keeps the activity from being finished again.
                log.d("finish after timer");

                // Don't finish if the activity is already finishing
                if (!isFinishing())
                {
                    log.d("finish CTDCallStatusActivity");
                    finish();
                }
        };

    // The length of time to wait before disappearing after call ends
    private static final int ACTIVITY_EXIT_DELAY_MILLISECONDS  = 1337;

    /**
     * Puts the screen in its final state and schedules it to close
     * ACTIVITY_EXIT_DELAY_MILLISECONDS (1337 ms) later, so the user can read the result first.
     */
    private void fadeOutActivity()
    {
        // The receiver is dropped first so later statuses cannot change the text shown in the
        // final state.
        if (ctdStatusChangedReceiver != null)
        {
            log.d("stop listening for status updates");
            ctdStatusChangedReceiver.unregister();
            ctdStatusChangedReceiver = null;
        }

        log.d("fade out CTDCallStatusActivity");

        // This blocks the end button's request to the service from now on, even if the button were
        // enabled again.
        mFading = true;

        // Only the contact picture and logo are dimmed; the CTD image keeps its alpha.
        mContactImage.setAlpha(75);
        mCtdLogo.setAlpha(75);

        mNameView.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));

        // Both buttons are disabled, so during the delay the activity closes only through
        // finishRunnable or the back key.
        mEndCallBtn.setEnabled(false);

        mHideCallBtn.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_hide_btn));
        mHideCallBtn.setEnabled(false);


        // The delay runs on mHandler, and onDestroy removes it if the activity goes away first.
        mHandler.postDelayed(finishRunnable, ACTIVITY_EXIT_DELAY_MILLISECONDS);
    }

    /**
     * Set the status text in the status view, with a space appended.
     *
     * @param text New status text
     */
    private void setStatusViewText(String text)
    {
        // Every status string shown goes through here, so each gets the same trailing space.
        mStatusView.setText(text + " ");
    }
}
