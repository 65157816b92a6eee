// Stand-in for the Zoom SDK's ZoomSDKAuthenticationListener: told the outcome of log-in and log-out.
package us.zoom.sdk;

public interface ZoomSDKAuthenticationListener
{
    void onZoomSDKLoginResult(long result);

    void onZoomSDKLogoutResult(long result);

    void onZoomIdentityExpired();
}
