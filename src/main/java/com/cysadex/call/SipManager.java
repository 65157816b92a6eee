/*
 * Declares the operations a SIP manager offers on top of SipRegistrationInterface: access to the
 * call manager and audio route manager, sending instant messages, and a large set of handlers that
 * take an Intent describing a registration, call, media, transport or user action. Other handlers
 * take no arguments or a plain account or call ID. No call order is set by the interface itself.
 */
package com.cysadex.call;

import android.content.Intent;

public interface SipManager extends SipRegistrationInterface
{
    public CallManager getCallManager();
    /**
     * Takes the message as raw bytes, along with destination, typing destination, content type and
     * call ID; the meaning of the int result is left to each implementation.
     */
    public int sendIM(byte[] message, String destination, String typingDestination, String contentType, String callId);
    public AudioRouteManager getAudioRouteManager();
    public boolean isPrimary();
    public boolean isVideoAllowed();
    public void onDestroy();
    public void onRegState(Intent intent);
    void onCallState(Intent intent);
    void onMediaState(Intent intent);
    public void makeCall(Intent intent);
    public void onTransportConnected(Intent intent);
    public void onMediaButton(Intent intent);
    public void onAnswerCall(Intent intent);
    public void onReject(Intent intent);
    public void onHangup(Intent intent);
    public void onHangupAllCalls();
    public void onMute(Intent intent);
    public void onIncomingCall(Intent intent);
    public void onSwitchToCall(Intent intent);
    public void onReturnToCall(Intent intent);
    public void onContinuePostDial(Intent intent);
    public void onAttendedCallTransfer(Intent intent);
    public void onBackgroundCall(Intent intent);
    public void onForegroundCall(Intent intent);
    public void onResolveCalls(Intent intent);
    public void onMergeCalls(Intent intent);
    public void onAccountRemoved(Intent intent);
    public void onCommPortalLogin(Intent intent);
    public void onGetPPSConfig();
    public void onConnectivityChange();
    public void onCallHold(Intent intent);

    public void onUserPresent();
    public void onUserNotPresent();

    public void configure();

    /**
     * Events can be marked for one call ID, marked for all calls of a user ID, or cancelled across
     * all calls.
     */
    public void markCallEventHit(int callID, CallEvent event);
    public void markAllCallsEventHit(CallEvent event, String userID);
    public void cancelAllCallsEvent(CallEvent event);
    public void markHasAudio(int callID, boolean hasAudio);
    public void enterCall();
    public void exitCall();
    public void onTransportFailed();
    public void onRegisterRequest(int accountId);
    public void onUnregisterRequest(boolean crashed);
}
