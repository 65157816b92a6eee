/*
 * Works out one presence level from four inputs (cell call state, tracked VoIP calls, meeting
 * state and a do-not-disturb flag) and passes it to the IM processor. The constructor registers a
 * telephony listener and three broadcast receivers, binds to the app service, and then applies the
 * starting state. Each callback updates only its own field and then calls setCorrectPresence,
 * which rebuilds the level from every field at once. onDestroy must be called to undo the
 * registrations and the service binding.
 */
package com.cysadex.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.engine.AppService;
import com.cysadex.engine.CallManagerInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import us.zoom.sdk.MeetingStatus;

/**
 * Watches for state changes which could affect the correct presence status and
 * tells the XmppImProcessor to notify the server if necessary.
 */
public class IMPresenceTracker implements VoipCallStatusTracker {

    private static final Logger log = new Logger(IMPresenceTracker.class);

    private final Context context;
    /**
     * Receives each computed presence level; setCorrectPresence sends nothing while this processor
     * reports it is not logged in.
     */
    private final XmppImProcessor imProcessor;

    // Local state
    private boolean inCellCall;
    private boolean inVoipCall;
    /**
     * Per call id, whether the call was marked incoming; an entry is written only on status 1 or 2
     * and removed on status 6 or 100, and all access goes through this map's own monitor.
     */
    private final Map<Integer, Boolean> isIncomingCallMap = new HashMap<Integer, Boolean>();
    /**
     * Ids of calls currently counted as in progress; after each VoIP callback, inVoipCall is true
     * exactly when this set is non-empty.
     */
    private final Set<Integer> inProgressCalls = new HashSet<Integer>();
    /**
     * Written when the service connects and on call-manager broadcasts; it stays false until one
     * of these happens.
     */
    protected boolean isDND;
    private boolean inMeetingOrConnecting;

    // Broadcast receivers
    private VoipCallStatusChangeReceiver voipCallStatusChangeReceiver;
    private IMPhoneStateListener imPhoneStateListener;
    private CallManagerUpdateReceiver callManagerUpdateReceiver;

    private class MeetingStateReceiver extends MaxBroadcastReceiver {
        MeetingStateReceiver() {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra leaves status null, which counts as not in a meeting, so presence
            // can drop to online.
            MeetingStatus status = (MeetingStatus) intent.getSerializableExtra(
                    "meeting state");
            inMeetingOrConnecting = status == MeetingStatus.MEETING_STATUS_INMEETING ||
                                    status == MeetingStatus.MEETING_STATUS_CONNECTING;
            log.i("Received meeting broadcast, meeting status is now ", status);
            setCorrectPresence();
        }
    };
    private final MeetingStateReceiver meetingStateReceiver;

    // App service
    protected CallManagerInterface callManagerInterface;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later call-manager broadcasts then compute isDND as false; until one arrives, isDND
            // keeps its last value.
            callManagerInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            LocalBinderInterface binderInterface = (LocalBinderInterface) serviceBinder;
            callManagerInterface = binderInterface.getCallManagerInterface();
            // The binding connects asynchronously, so the constructor's setCorrectPresence ran
            // with isDND false; this call corrects the level once the real flag is known.
            isDND = callManagerInterface.mustNotBeDisturbed();
            setCorrectPresence();
        }
    };

    /**
     * Unbinding a connection that was never bound is not allowed, so onDestroy checks this flag
     * first.
     */
    private final boolean serviceBound;

    IMPresenceTracker(Context context, XmppImProcessor imProcessor) {
        this.context = context;
        this.imProcessor = imProcessor;

        // Cell calls
        imPhoneStateListener = new IMPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The current state is read directly on the next line, so presence is right before any
        // state-change callback arrives.
        telephonyManager.listen(imPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Only OFFHOOK counts as a cell call; a ringing phone leaves presence unchanged.
        inCellCall = isInCellCall(telephonyManager.getCallState());

        // VoIP calls
        inVoipCall = PJSUA.isActiveCall();
        // The receiver reports status changes back through onVoipCallStatusChanged on this
        // tracker.
        voipCallStatusChangeReceiver = new VoipCallStatusChangeReceiver(this);
        voipCallStatusChangeReceiver.register();

        // App service
        serviceBound = context.bindService(new Intent(context, AppService.class),
                                           serviceConnection,
                                           Context.BIND_AUTO_CREATE);

        // Call Manager
        callManagerUpdateReceiver = new CallManagerUpdateReceiver();
        callManagerUpdateReceiver.register();

        // Meetings
        meetingStateReceiver = new MeetingStateReceiver();
        // Registered on the passed context, and onDestroy unregisters it from that same context.
        meetingStateReceiver.register(context);

        // Apply local state
        setCorrectPresence();
    }

    /**
     * Call when the presence tracker is no longer needed to unregister the
     * broadcast receivers.
     */
    public void onDestroy() {
        // Listeners are cleared after unregistering, so a repeated onDestroy skips them.
        if (imPhoneStateListener != null) {
            telephonyManager.listen(imPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            imPhoneStateListener = null;
        }

        if (meetingStateReceiver != null) {
            meetingStateReceiver.unregister(context);
        }

        if (voipCallStatusChangeReceiver != null) {
            voipCallStatusChangeReceiver.unregister();
            voipCallStatusChangeReceiver = null;
        }

        if (callManagerUpdateReceiver != null) {
            callManagerUpdateReceiver.unregister();
            callManagerUpdateReceiver = null;
        }

        if (serviceBound) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Sets the presence to the correct level based on the current state of the
     * client.
     */
    public void setCorrectPresence() {
        // While logged out, only the fields are kept up to date; the next call after login sends
        // the level they give.
        if (imProcessor.isLoggedIn()) {
            PresenceLevel presenceLevel;
            // DND takes priority over being on the phone, which takes priority over online
            if (isDND) {
                presenceLevel = PresenceLevel.PRESENCE_DND;
            } else if (inCellCall || inVoipCall || inMeetingOrConnecting) {
                presenceLevel = PresenceLevel.PRESENCE_ONPHONE;
            } else {
                presenceLevel = PresenceLevel.PRESENCE_ONLINE;
            }
            log.i("Calculated presence level as ", presenceLevel.name());
            // Example: with isDND true and a VoIP call active, the level sent is DND, not
            // on-the-phone.
            imProcessor.setPresence(presenceLevel);
        }
    }

    @Override
    public void onVoipCallStatusChanged(int status, int sipError, int callId) {
        log.i("VoIP Call status changed ", status, " for call ", callId);

        // Status 6 or 100 stops tracking the call in both collections, so a later event with the
        // same id starts with no incoming flag.
        if (status == 6 || status == 100) {
            // Remove the call from the maps
            synchronized (isIncomingCallMap) {
                isIncomingCallMap.remove(callId);
            }
            synchronized (inProgressCalls) {
                inProgressCalls.remove(callId);
            }
        } else {
            // This is evaluated before inProgress so that statuses 1 and 2 record the flag first.
            // Example: status 2 and then 3 for call 4 means incoming is true, so status 3 does not
            // count; status 1 and then 3 counts as in progress.
            boolean isIncomingCall = isIncomingCall(status, callId);

            // Statuses 1 and 5 always count as in progress,
            // status 3 only for calls that aren't incoming
            boolean inProgress =
                    (status == 3 && !isIncomingCall) ||
                    (status == 1) ||
                    (status == 5);

            // Any status outside the three in-progress cases, such as 2 or 4, removes the id from
            // the set.
            synchronized (inProgressCalls) {
                if (inProgress) {
                    log.i("Call ", callId, " is in progress");
                    inProgressCalls.add(callId);
                } else {
                    log.i("Call ", callId, " is not in progress");
                    inProgressCalls.remove(callId);
                }
            }
        }

        // The flag is derived from every tracked call, not just this one. Example: if call 7 is in
        // progress and call 8 ends, inVoipCall stays true.
        synchronized (inProgressCalls) {
            // We're in a call if there are any calls in the list
            inVoipCall = !inProgressCalls.isEmpty();
            log.i("Is in call? ", inVoipCall);
        }
        setCorrectPresence();
    }

    /**
     * Besides returning the flag, this records it for status 2 or 1. An id with no entry defaults
     * to not incoming, so status 3 then counts as in progress.
     */
    private boolean isIncomingCall(int status, int callId) {
        synchronized (isIncomingCallMap) {
            // Status 2 marks a call as incoming, status 1 as not incoming
            if (status == 2) {
                isIncomingCallMap.put(callId, true);
            } else if (status == 1) {
                isIncomingCallMap.put(callId, false);
            }
            Boolean isIncoming = isIncomingCallMap.get(callId);
            if (isIncoming == null) {
                log.w("No 'incoming call' flag for id ", callId);
                isIncoming = false;
            }
            return isIncoming;
        }
    }

    /**
     * Returns the last stored flag; it does not query the call manager.
     */
    public boolean isDNDActive() {
        return isDND;
    }

    private boolean isInCellCall(int state) {
        return state == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /* PHONE STATE LISTENER */

    private final TelephonyManager telephonyManager;

    /**
     * Listener for phone state changes
     */
    private class IMPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            log.i("Cell call state changed");
            // Each callback replaces the flag outright, so going back to idle clears the
            // on-the-phone level unless a VoIP call or meeting is active.
            inCellCall = isInCellCall(state);

            setCorrectPresence();
        }
    };


    private class CallManagerUpdateReceiver extends MaxMultiLocalBroadcastReceiver {
        @Override
        protected IntentFilter getIntentFilter() {
            // Both actions share this one receiver and are handled the same way.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED");
            intentFilter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Repeats the filter's two actions, so any other action delivered here is ignored.
            if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED".equals(action) ||
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER".equals(action)) {
                log.i("CallManager state changed");
                // DND is reported only while the mailbox is logged in and the service is
                // connected; otherwise it is false even if the call manager asks not to be
                // disturbed.
                isDND = MailboxId.loggedIn() &&
                        callManagerInterface != null &&
                        callManagerInterface.mustNotBeDisturbed();

                setCorrectPresence();
            }
        }
    }
}
