/*
 * Adapts the PPS configuration manager to the SipManager interface so that only account lifecycle
 * work has any effect. onCreate fetches PPS data, or schedules its refresh, when a CP username is
 * stored. onDestroy and onUnregisterRequest cancel any pending PPS retry. onUnregisterRequest, and
 * onAccountRemoved for the current mailbox, ask the engine context to destroy this manager,
 * clearing the store first on shutdown or removal. The call, media, registration and messaging
 * callbacks have empty bodies or return fixed values such as false, true, null or 0.
 */
package com.cysadex.call;

import android.content.Intent;
import android.os.Looper;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.PPSManager;

public class NativeVoiceSipManager
        extends PPSManager
        implements SipManager
{
    private final static Logger log = new Logger(NativeVoiceSipManager.class);

    public NativeVoiceSipManager(EngineContextInterface engineContext)
    {
        super(engineContext);
    }
    
    /**
     * Does nothing unless a CP username is stored. With one, a missing PPS record triggers a fresh
     * fetch and an existing record only has its refresh scheduled, so the two paths never run
     * together.
     */
    public void onCreate(Looper looper)
    {
        log.i("onCreate ", this);
        
        // Get stored PPS data
        PPSData ppsData = mStore.getPPSData();
        if (mStore.getCPUsername() != null)
        {
            if (ppsData == null)
            {
                // *Must* have some PPS data before we can register.  Go build it.
                log.i("Have CP information but no PPS data - get some");
                getPPSConfig(null);
            }
            else
            {
                schedulePPSRefresh(ppsData);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        log.i("onDestroy ", this);
        // Cancels any pending PPS retry so that a scheduled fetch does not fire after the manager
        // is torn down.
        cancelScheduledPPSConfigRetry();
    }
    
    @Override
    public void onUnregisterRequest(boolean shutdown)
    {
        log.i("onUnregisterRequest, clearPPSData=", shutdown);
        // The retry is cancelled and the manager destroyed whatever the shutdown flag says. Only
        // shutdown also wipes the store, so a plain unregister keeps the CP and PPS details for
        // the next onCreate.
        cancelScheduledPPSConfigRetry();
        if (shutdown)
        {
            mStore.clear();
        }
        context.destroySipManager();

    }

    @Override
    public void onAccountRemoved(Intent intent)
    {
        log.i("onAccountRemoved ", intent);
        // The intent must carry a data URI whose last path segment is a decimal mailbox id; a
        // segment of 42 gives 42. A non-numeric segment makes Long.parseLong throw
        // NumberFormatException.
        long mailboxId = Long.parseLong(intent.getData().getLastPathSegment());
        // Removal of any other mailbox is ignored; only the current one clears the store and tears
        // down this manager.
        if (mailboxId == MailboxId.get())
        {
            log.i("Remove current account");
            mStore.clear();
            context.destroySipManager();
        }
    }
    
    //======================================================================
    // SipManager interface
    
    @Override public boolean isVideoAllowed()
    {
        // Video is never offered by this manager.
        return false;
    }

    @Override public boolean isPrimary()
    {
        // Always reports itself as the primary manager.
        return true;
    }

    @Override public void onRegisterRequest(int numTurnCands)
    {
    }

    @Override public CallManager getCallManager()
    {
        // Returns null, so no call manager is available through this class; the audio-route getter
        // below does the same.
        return null;
    }

    @Override public AudioRouteManager getAudioRouteManager()
    {
        return null;
    }

    @Override public void onTransportFailed()
    {
    }

    @Override public void onTransportConnected(Intent intent)
    {
    }

    @Override public void onRegState(Intent intent)
    {
    }

    @Override public void onReturnToCall(Intent intent)
    {
    }

    @Override public void onAnswerCall(Intent intent)
    {
    }

    @Override public void onHangup(Intent intent)
    {
    }

    @Override public void onReject(Intent intent)
    {
    }

    @Override public void onIncomingCall(Intent intent)
    {
    }

    @Override public void onCallState(Intent intent)
    {
    }

    @Override public void onCallHold(Intent intent)
    {
    }

    @Override public void onMute(Intent intent)
    {
    }

    @Override public void onMediaState(Intent intent)
    {
    }

    @Override public void onMediaButton(Intent intent)
    {
    }

    @Override public void onSwitchToCall(Intent intent)
    {
    }

    @Override public void onHangupAllCalls()
    {
    }

    @Override public void onResolveCalls(Intent intent)
    {
    }

    @Override public void onMergeCalls(Intent intent)
    {
    }

    @Override public void onBackgroundCall(Intent intent)
    {
    }

    @Override public void onForegroundCall(Intent intent)
    {
    }

    @Override public void onAttendedCallTransfer(Intent intent)
    {
    }

    @Override public void onContinuePostDial(Intent intent)
    {
    }

    @Override public void onConnectivityChange()
    {
    }

    @Override public void makeCall(Intent intent)
    {
    }

    @Override public int sendIM(byte[] message,
                                String destUri, String fromUri,
                                String callId, String cseq)
    {
        // Sends nothing and always returns 0.
        return 0;
    }

    @Override public void onPPSDataApplied()
    {
    }

    @Override public void onUserPresent()
    {
    }

    @Override public void onUserNotPresent()
    {
    }

    @Override public void enterCall()
    {
    }

    @Override public void exitCall()
    {
    }

    @Override public void markCallEventHit(int callId, com.cysadex.call.CallEvent event)
    {
    }

    @Override public void markAllCallsEventHit(com.cysadex.call.CallEvent event, String analyticsState)
    {
    }

    @Override public void cancelAllCallsEvent(com.cysadex.call.CallEvent event)
    {
    }

    @Override public void configure()
    {
    }

    @Override
    public boolean isActiveCall()
    {
        return false;
    }

    @Override
    public void markHasAudio(int callId, boolean audio)
    {
    }

    @Override
    public synchronized void registerRegListener(RegistrationStateListener listener)
    {
    }

    @Override
    public synchronized void unregisterRegListener(RegistrationStateListener listener)
    {
    }
}
