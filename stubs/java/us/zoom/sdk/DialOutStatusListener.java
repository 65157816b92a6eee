// Stand-in for the Zoom SDK's DialOutStatusListener: told each step of a dial-out
// (1 calling, 2 ringing, 8 joined, 7 failed, 10 cancelling, 11 cancelled).
package us.zoom.sdk;

public interface DialOutStatusListener
{
    void onDialOutStatusChanged(int status);
}
