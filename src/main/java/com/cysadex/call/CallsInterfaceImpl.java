/*
 * Exposes calls held by the PJSUA engine through CallsInterface, wrapping each call in a small
 * object that passes every operation to context.getPJSUA() along with its call id. No call state
 * is cached: each getter queries the engine again, so a wrapper reports the engine's state at the
 * moment it is asked. The caller's name and number are parsed from the remote URI with
 * SIPURIParser when getNameAndNumber is called.
 */
package com.cysadex.call;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContext;

public class CallsInterfaceImpl implements CallsInterface {
  private final EngineContext context;
  
  public CallsInterfaceImpl(EngineContext context) {
    this.context = context;
  }

  @Override
  public Call getCall(final int callId) {
    // A negative id gives null; any id of zero or more gets a wrapper without checking whether the
    // engine holds such a call. The parameter is used as a call id, not as a list position.
    return callId >= 0 ? new Call() {
      @Override
      public int getCallState() {
        return context.getPJSUA().getCallState(callId);
      }
      
      @Override
      public int getCallId() {
        return callId;
      }

      @Override
      public boolean answer() {
        // True when answerCall returns 0 (success); the second argument is passed as null.
        return context.getPJSUA().answerCall(callId, null) == 0;
      }

      @Override
      public void sendDtmf(String tone) {
        context.getPJSUA().sendDTMF(callId, tone);
      }

      @Override
      public boolean isMuted() {
        return context.getPJSUA().isMute(callId);
      }
      
      @Override
      public void setMuted(boolean muted) {
        context.getPJSUA().setMute(callId, muted);
      }
      
      @Override
      public void transferCall(String number) {
        context.getPJSUA().transferCall(callId, number);
      }
      
      @Override
      public void setVideoEnabled(boolean enabled) {
        context.getPJSUA().setCallVideoEnabled(callId, enabled);
      }

      @Override
      public long getConnectTime() {
        return context.getPJSUA().getCallConnectTime(callId);
      }
      
      @Override
      public boolean isUserHeld() {
        return context.getPJSUA().isUserHeld(callId);
      }
      
      @Override
      public CallNameAndNumber getNameAndNumber() {
        // The URI, name and number are read once here, so the returned object keeps these values
        // even if the call changes later.
        final String uri = context.getPJSUA().getRemoteUri(callId);
        SIPURIParser uriParser = new SIPURIParser(context, uri);
        final String name = uriParser.getDisplayName();
        final String number = uriParser.getNumber();
        
        return new CallNameAndNumber() {
          // The match is exact apart from letter case, so any other anonymous URI form returns the
          // parsed name.
          @Override
          public String getDisplayName() {
            // Anonymous callers get a localised placeholder instead of
            // their display name.
            if ("\"Anonymous\" <sip:anonymous@anonymous.invalid>".equalsIgnoreCase(uri)) {
              return context.getString(R.string.number_unavailable);
            }
            else {
              return name;
            }
          }
          
          @Override
          public String getNumber() {
            return number;
          }
        };
      }
      
      @Override
      public String toString() {
        // Uses the identity hash, so two wrappers for the same call print different values.
        return "<CallsInterface.Call: " + hashCode() + " id: " + callId + ">";
      }
    } : null;
  }

  @Override
  public int getActiveCallCount() {
    // Asked of the engine on each call; nothing is counted or stored here.
    return context.getPJSUA().activeCallCount();
  }
}
