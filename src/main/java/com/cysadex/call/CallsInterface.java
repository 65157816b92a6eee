package com.cysadex.call;

/**
 * getCall returns null when there is no such call, so callers must check before use.
 */
public interface CallsInterface {
  /**
   * Get the number of calls
   */
  public int getActiveCallCount();
  
  /**
   * Access an interface to one of the calls
   * 
   * @param index The index of the call to get
   * @return A call interface for the call, or null if there's no such call
   */
  public Call getCall(int index);
  
  /**
   * Interface to a specific call. Calls should not be used across callbacks.
   */
  public interface Call {
    /**
     * Returns a raw int state, not CallStatus.CallState.
     */
    public int getCallState();
    public int getCallId();
    public boolean answer();
    public void sendDtmf(String dtmf);
    public boolean isMuted();
    public void setMuted(boolean muted);
    public boolean isUserHeld();
    public void transferCall(String number);
    public void setVideoEnabled(boolean enabled);
    public long getConnectTime();
    public CallNameAndNumber getNameAndNumber();
  }
  
  public interface CallNameAndNumber {
    public String getDisplayName();
    public String getNumber();
  }
}
