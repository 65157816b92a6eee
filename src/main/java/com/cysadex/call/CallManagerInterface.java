package com.cysadex.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

/**
 * Interface to the call manager as seen by the CLC. The CLC shouldn't have
 * the job of telling the audio manager about the call.
 */
public interface CallManagerInterface {
  /**
   * Actions to be taken when the CLC is shutting down.
   */
  public void onDestroy();
  
  /**
   * Actions to be taken when the intent was received saying the call has
   * continued post dial.
   * 
   * @param i The intent in question
   */
  public void onContinuePostDial(Intent i);

  /**
   * Record the outgoing call, check if DND is on etc.
   * 
   * @param intent the ACTION_DIAL Intent that the user sent 
   */
  public void makeCall(Intent intent);

  /**
   * responds to a request to reject a call (e.g. from NotificationManager)
   * 
   * @param callId The handle of the call
   */
  public void reject(int callId);

  /**
   * Hang up all calls
   */
  public void hangupAllCalls();

  /**
   * Fully shut down the CallManager
   */
  public void dropActiveCalls();
  
  /**
   * Switch to the given call in the call manager.
   * 
   * @param callId the handle of the call to switch to (-1 for no call)
   */
  public void switchToCall(int callId, boolean holdOthers, boolean playTone);
  
  /**
   * Respond to a new call being connected, and handle existing active calls
   * accordingly
   *
   */
  public void onCallConnected();

  /**
   * Sets up the companion bar to have the current call details
   */
  public void updateCurrentCall();

  /**
   * Actions to be taken for an incoming call
   * 
   * @param intent The intent describing the incoming call
   */
  public void onIncomingCall(Intent intent);

  /**
   * Actions to be taken if a media state notification is received,
   * or if active call count is changed
   * 
   * @param accountId
   * @param mediaState
   * @param activeCallCount
   */
  public void onMediaState(int accountId, int mediaState, int activeCallCount);

  /**
   * Actions to be taken if a call state notification is received
   */
  public void onCallState(int callId, int state, int statusCode, int currentCallId, Bundle constructNetworkConfigParams);

  /**
   * Updates the call notifications in the status bar for state from the Call
   * Manager instance.
   * 
   * @param dnd If we are in do not disturb mode.
   * @param restartTimeout May restart the timeout if this flag is on.
   * @param activeCallCount Count of active calls we know about
   */
  public void updateCallNotifications(boolean dnd, int activeCallCount, boolean restartTimeout);

  /**
   * Called when a media button event is received
   * 
   * @param event The key event from the media button
   */
  public void onMediaButton(KeyEvent event);

  /**
   * Called when a call is disconnected.
   */
  public void onCallDisconnected();

  /**
   * Marks that the appropriate network condition has occurred for
   * the call event, if it has occurred for the given call.
   *
   * @param callId  The callId the event applies to
   * @param callEvent The event that occurred
   */

  public void markCallEventHit(int callId, CallEvent callEvent);
  
  /**
   * Marks that the appropriate network condition has occurred for
   * the call event, on all calls of any type 
   *
   * @param callEvent The event that occurred
   * @param implicatedUri The remote URI that caused this event 
   */

  public void markAllCallsEventHit(final CallEvent callEvent, final String implicatedUri);

  /**
   * Cancels a call event if we know the network is no longer
   * in a bad state, for all calls.
   *
   * @param callEvent The event to cancel
   */

  public void cancelAllCallsEvent(final CallEvent callEvent);

  /**
   * Instructs PJSUA to update its PCF settings.
   */
  public void patchAllCalls();
  
  /**
   * Gets the Call List
   * 
   * @return the Call List
   */
  public List<TrackedCall> getCallList();

  /*
   * Return a single call from the call list, by index.
   */
  public TrackedCall getCall(int index);

  /*
   * Return the size of the call list.
   */
  public int getActiveCallCount();

  /*
   * If true there are no active calls, and at least one ringing incoming call
   */
  public boolean isIncomingCall();

  /*
   * If true there are no incoming calls and at least one active call.
   */
  public boolean isActiveCall();

  /*
   * onActiveCellCall()
   * 
   * Uses the number of connected Cellular calls from NativeCalls 
   * to determine number of existing calls.
   * 
   */
  public void onActiveCellCall();
  
  /*
   * onInactiveCellCall()
   * 
   * Uses the number of connected Cellular calls from NativeCalls 
   * to determine number of existing calls.
   * 
   */
  public void onInactiveCellCall();
}
