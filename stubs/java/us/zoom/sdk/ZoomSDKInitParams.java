// Stand-in for the Zoom SDK's ZoomSDKInitParams: the values ZoomSDK.initialize checks.
package us.zoom.sdk;

public class ZoomSDKInitParams
{
    public String appKey;
    public String appSecret;
    public String domain;
    public boolean autoRetryVerifyApp;
    public boolean enableLog;
    public int logSize;
}
