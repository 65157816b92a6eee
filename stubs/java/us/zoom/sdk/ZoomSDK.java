// Stand-in for the Zoom SDK's ZoomSDK singleton: initialises the SDK from the app key, secret and
// domain, logs in with an SSO token (one account per token, kept in memory) and hands out the
// meeting, in-meeting, pre-meeting and settings services. Results come back on the main thread.
package us.zoom.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoomSDK
{
    // Result codes of initialize, as the app reads them
    private static final int INIT_SUCCESS = 0;
    private static final int INIT_ILLEGAL_APP_KEY_OR_SECRET = 2;
    private static final int INIT_NETWORK_UNAVAILABLE = 3;

    // Result codes of log-in and log-out
    private static final long AUTH_SUCCESS = 0;
    private static final long AUTH_INVALID_TOKEN = 1006;

    private static ZoomSDK sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ZoomSDKAuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<>();

    private Context appContext;
    private boolean initialized;
    private String loggedInToken;

    private MeetingSettingsHelper meetingSettingsHelper;
    private MeetingService meetingService;
    private InMeetingService inMeetingService;
    private PreMeetingService preMeetingService;

    private ZoomSDK()
    {
    }

    public static synchronized ZoomSDK getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ZoomSDK();
        }
        return sInstance;
    }

    /**
     * Checks the parameters and the network, then reports the outcome to the listener on the main
     * thread. Once successful the services exist.
     */
    public void initialize(Context context, final ZoomSDKInitializeListener listener, ZoomSDKInitParams params)
    {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        final int result;
        if (params == null || isEmpty(params.appKey) || isEmpty(params.appSecret) || isEmpty(params.domain))
        {
            result = INIT_ILLEGAL_APP_KEY_OR_SECRET;
        }
        else if (!isNetworkConnected(appContext))
        {
            result = INIT_NETWORK_UNAVAILABLE;
        }
        else
        {
            result = INIT_SUCCESS;
            synchronized (this)
            {
                if (!initialized)
                {
                    meetingSettingsHelper = new MeetingSettingsHelper();
                    meetingService = new MeetingService(appContext, meetingSettingsHelper, mainHandler);
                    inMeetingService = new InMeetingService(meetingService);
                    meetingService.setInMeetingService(inMeetingService);
                    preMeetingService = new PreMeetingService(mainHandler);
                    initialized = true;
                }
            }
        }

        mainHandler.post(() -> listener.onZoomSDKInitializeResult(result, 0));
    }

    public synchronized boolean isInitialized()
    {
        return initialized;
    }

    public void addAuthenticationListener(ZoomSDKAuthenticationListener listener)
    {
        if (listener != null && !authenticationListeners.contains(listener))
        {
            authenticationListeners.add(listener);
        }
    }

    public synchronized MeetingSettingsHelper getMeetingSettingsHelper()
    {
        return meetingSettingsHelper;
    }

    public synchronized MeetingService getMeetingService()
    {
        return meetingService;
    }

    public synchronized InMeetingService getInMeetingService()
    {
        return inMeetingService;
    }

    public synchronized PreMeetingService getPreMeetingService()
    {
        return preMeetingService;
    }

    /**
     * Logs in to the account the token names. Returns 0 when the request was accepted (the outcome
     * follows through the authentication listeners), or an error code when the SDK is not ready.
     */
    public int loginWithSSOToken(String token)
    {
        final long result;
        synchronized (this)
        {
            if (!initialized)
            {
                return 1;
            }
            if (isEmpty(token))
            {
                result = AUTH_INVALID_TOKEN;
            }
            else
            {
                loggedInToken = token;
                preMeetingService.setAccount(token);
                result = AUTH_SUCCESS;
            }
        }

        mainHandler.post(() -> {
            for (ZoomSDKAuthenticationListener listener : authenticationListeners)
            {
                listener.onZoomSDKLoginResult(result);
            }
        });
        return 0;
    }

    public synchronized boolean isLoggedIn()
    {
        return initialized && loggedInToken != null;
    }

    /**
     * Logs out of the current account. Returns false when no one is logged in.
     */
    public boolean logoutZoom()
    {
        synchronized (this)
        {
            if (loggedInToken == null)
            {
                return false;
            }
            loggedInToken = null;
            preMeetingService.setAccount(null);
        }

        mainHandler.post(() -> {
            for (ZoomSDKAuthenticationListener listener : authenticationListeners)
            {
                listener.onZoomSDKLogoutResult(AUTH_SUCCESS);
            }
        });
        return true;
    }

    static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
