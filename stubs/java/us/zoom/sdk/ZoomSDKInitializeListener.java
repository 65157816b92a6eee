// Stand-in for the Zoom SDK's ZoomSDKInitializeListener: told the outcome of ZoomSDK.initialize.
package us.zoom.sdk;

public interface ZoomSDKInitializeListener
{
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
