package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CallsInterface;
import com.cysadex.call.IncomingCall;
import com.cysadex.call.IncomingVoipCallRepository;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AbstractAnswerLockScreen;
import com.cysadex.contacts.ContactLookup;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import org.koin.java.KoinJavaComponent;

/**
 * Abstract answer lock screen class which handles behaviour common to the
 * incoming call answer screens, e.g. connecting to the AppService, looking up
 * the contact and binding the view.
 */
public abstract class AbstractAnswerCallLockScreen extends AbstractAnswerLockScreen implements ServiceConnection {

    private static final Logger log = new Logger(AbstractAnswerCallLockScreen.class);

    protected CallsInterface callsInterface;
    private AbortReceiver mReceiver;

    public @BindView(R.id.contactPicture) CircleImageView mImageView;
    public @BindView(R.id.incoming_call_contact_name) TextView mContactName;
    public @BindView(R.id.incoming_call_contact_number) TextView mContactNumber;
    public @BindView(R.id.single_call_contact_initials) TextView mContactInitials;
    public @BindView(R.id.incomingCallTitle) TextView incomingCallTitle;
    public @BindView(R.id.incomingCallDiversionInfo) TextView diversionInfo;

    protected CallsInterface.Call mCall;
    /**
     * Stays -1 if the launching intent carries no call ID.
     */
    protected int mCallId = -1;
    /**
     * Starts at -1, so the first real state reported counts as a change in onCallState.
     */
    private int mCallState = -1;
    /**
     * Once true, onPause finishes the screen.
     */
    boolean mCallHandled;

    private ContactLookup mContactLookup;

    /**
     * Both reject-with-message paths call this with true after starting the message.
     */
    abstract void declineCall(boolean sendToVoicemail);

    private final IncomingCallObserver incomingCallObserver = new IncomingCallObserver();

    // Repository holding the details of incoming VoIP calls
    private final IncomingVoipCallRepository incomingCallRepository = KoinJavaComponent.get(IncomingVoipCallRepository.class);

    /**
     * A plain click opens the same context menu that a long press gives. This works because maybe
     * ShowRejectWithMessageButton registers the button for a context menu.
     */
    protected final View.OnClickListener mRejectWithMessageListener = view -> {
        log.user("Reject with message button click");
        view.showContextMenu();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything reads the @BindView fields.
        ButterKnife.bind(this);

        mReceiver = new AbortReceiver();
        // Registered here and unregistered in onDestroy, so call-state broadcasts are heard for
        // the whole life of the screen.
        mReceiver.register();

        // The connection completes later in onServiceConnected. Until then mCall and
        // callsInterface stay null.
        bindService(new Intent(this, AppService.class), this, BIND_AUTO_CREATE);

        // Get the call ID from the intent
        mCallId = getIntent().getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);

        if (mContactLookup != null)
        {
            mContactLookup.cancel(false);
            mContactLookup = null;
        }

        log.i("Display OIP details if present");

        String extra = getIntent().getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO");
        if (extra != null && extra.length() > 0) {
            log.i("Have OIP details to display");
        }

        // mCall is normally still null at this point, so the state is applied only once the
        // service connects.
        onNewIntent(getIntent());

        // Tied to this activity's lifecycle, so updates stop when it is destroyed.
        incomingCallRepository.getLiveIncomingCalls().observe(this, incomingCallObserver);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        super.onServiceConnected(className, binder);
        LocalBinderInterface localBinder = (LocalBinderInterface) binder;
        callsInterface = localBinder.getCallsInterface();
        // mCallId was read from the intent in onCreate, before the bind was requested.
        mCall = callsInterface.getCall(mCallId);
        if (mCall == null) {
            // Shouldn't happen.
            finish();
        } else {
            // Show the initial state and then start the contact lookup with
            // the caller number.
            onCallState(mCall.getCallState());

            // Lookup the contact using the phone number that the call corresponds to.
            CallsInterface.CallNameAndNumber details = mCall.getNameAndNumber();

            log.d("ImageView ", mImageView.hashCode());

            // The lookup fills in the name, picture, number and initials views.
            mContactLookup = new ContactLookup(this, mContactName, mImageView,
                    mContactNumber, mContactInitials);
            mContactLookup.execute(details.getNumber(), details.getDisplayName());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Cleared so that later handlers do not act on a call from a service that is no longer
        // connected.
        callsInterface = null;
        mCall = null;
        super.onServiceDisconnected(className);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.d("onNewIntent ", intent);

        // Might be coming from an intent when already processing another.
        // Need to update the state.
        if (mCall != null) {
            onCallState(mCall.getCallState());
        }
    }

    /**
     * Acts only when the state differs from the last one seen. State 1 is ignored, 2 and 3 keep
     * the screen open, and any other state finishes it.
     */
    protected void onCallState(int callState) {
        int prevState = mCallState;
        mCallState = callState;
        if (mCallState != prevState) {
            log.i("Call state has changed, now ", mCallState);
            switch (mCallState) {
                case 1:
                    return;

                case 2:
                case 3:
                    log.i("Call state incoming");
                    break;

                default:
                    log.w("Call not incoming on answer");
                    finish();
                    break;
            }
        }
    }

    @Override
    // Once the call has been handled there is nothing left for this screen to do. Finish.
    protected void onPause() {
        // The isFinishing check stops finish being called a second time.
        if (mCallHandled && ! this.isFinishing()) {
            log.d("Call handled - finish");
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            mReceiver.unregister();
            mReceiver = null;
        }

        if (mContactLookup != null) {
            mContactLookup.cancel(true);
            mContactLookup = null;
        }
        // Pairs with the bindService call in onCreate.
        unbindService(this);
        super.onDestroy();
    }

    /**
     * Used for states 6 and 100 from the abort receiver, so those endings are also logged to
     * analytics.
     */
    protected void onCancelled() {
        log.d("onCancelled");

        // Log that the incoming call was cancelled, then clean up
        AnalyticsAgent.logEvent("Inc call cancelled");

        if (!this.isFinishing()) {
            finish();
        }
    }

    /**
     * This catches the BACK key presses from the user and ignores them, so
     * that the user can't back out of this screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    // Create a set of options when the user long presses on the reject with
    // message buttons.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        log.d("Creating reject with reason context menu");
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reject_with_message_menu, menu);
    }

    @Override
    // The user has selected one of the options from the context menu.
    public boolean onContextItemSelected(MenuItem item) {
        log.user("Selected reject with message: ", item.getTitle());

        boolean retval = false;
        String caller_number = mCall.getNameAndNumber().getNumber();
        // With no number there is nothing to message. A toast is shown, the call is not declined,
        // and false is returned.
        if (!Strings.isEmpty(caller_number))
        {
            Uri uri = Uri.fromParts("sms", caller_number, null);
            log.d("Uri: ", uri);

            // For the predefined items, the menu item's title is sent as the message text through
            // this package's own RESPOND_VIA_MESSAGE service. The custom item instead opens a
            // SENDTO screen.
            if (item.getItemId() != R.id.custom_message) {
                // One of the pre-defined options
                log.d("Adding reject with message text");
                Intent intent = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", uri);
                intent.setPackage(context.getPackageName());
                intent.putExtra("android.intent.extra.TEXT", item.getTitle());
                context.startService(intent);
                declineCall(true);
            } else {
                // Option is to open/create outgoing message thread in a message app
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                context.startActivity(sendIntent);
                declineCall(true);
            }
            // Returning true marks the menu selection as handled.
            retval = true;
        } else {
            log.d("Couldn't find number to send message to");
            new ToastDisplayer(context).showToast(context.getString(R.string.no_number_for_reject_with_message), Toast.LENGTH_LONG);
        }

        return retval;
    }

    /**
     * If this is not the default messaging app, the button keeps the visibility set by the layout
     * and gets no listener.
     */
    void maybeShowRejectWithMessageButton(int rejectWithMessageButton) {
        // Only set up the "reject with message" button if we're the default
        // message app
        if (SmsAppUtils.isDefaultMessagingApp(context)) {
            log.d("Displaying reject with message button");
            Button rejectWithMessage = (Button) findViewById(rejectWithMessageButton);
            rejectWithMessage.setVisibility(View.VISIBLE);
            registerForContextMenu(rejectWithMessage);
            rejectWithMessage.setOnClickListener(mRejectWithMessageListener);
        }
    }

    // Private class used to monitor changes in call state.
    private class AbortReceiver extends MaxLocalBroadcastReceiver {
        AbortReceiver() {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int callState = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", -1);
            // Read as an int and widened, so it compares directly with mCallId.
            long callid = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
            log.i("Call state ", callState, " for id ", callid);

            // Broadcasts for other calls are ignored.
            if (callid == mCallId) {
                // States 6 and 100 go through onCancelled, which also logs analytics. States 4 and
                // 5 just finish. Any other state leaves the screen as it is.
                switch (callState) {

                    case 6:
                    case 100:
                        onCancelled();
                        break;

                    case 5:
                    case 4:
                        // Catch the incoming call ending so that we still
                        // close when the caller gives up.
                        if (!isFinishing()) {
                            finish();
                        }

                        break;
                }
            }
        }
    }

    private class IncomingCallObserver implements Observer<Object> {

        @Override
        public void onChanged(Object value) {
            // Values that are not an IncomingCall array leave the title and diversion views
            // untouched.
            if (!(value instanceof IncomingCall[])) {
                return;
            }
            IncomingCall[] incomingCalls = (IncomingCall[]) value;
            String diversionInfoText = null;

            // Only call IDs 0 and 1 index into the incoming call array; for
            // those, take the diversion of the call at that index.
            if (mCallId == 0 || mCallId == 1) {
                diversionInfoText = incomingCalls[mCallId].getDiversion();
            }

            // A null diversion, including for any call ID other than 0 or 1, shows the plain title
            // and hides the diversion view.
            if (diversionInfoText != null) {
                incomingCallTitle.setText(R.string.incoming_call_via_text);
                diversionInfo.setVisibility(View.VISIBLE);
                diversionInfo.setText(diversionInfoText);
            } else {
                incomingCallTitle.setText(R.string.incoming_call_text);
                diversionInfo.setVisibility(View.GONE);
            }
        }
    }
}
