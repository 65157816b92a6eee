package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.MailboxManager;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.vm.exceptions.AccountException;

import java.util.LinkedList;
import java.util.Queue;

import static org.koin.java.KoinJavaComponent.get;

import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingSettingsHelper;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class MeetingSdk
{
    private String mAppKey;
    private String mAppSecret;
    private String mAppDomain;

    private final ZoomSDK mZoomSDK;   // The Zoom SDK singleton
    private static MeetingSdk sInstance;
    private static final Logger log = new Logger(MeetingSdk.class);
    /**
     * With this false, the SDK does not retry verification itself. A bad key or secret is retried
     * only by the 24-hour timer in SdkInitializeListener.
     */
    private static final boolean AUTO_RETRY_APP_VERIFICATION = false; // If true we will retry SDK key verification if it fails
    private Handler mHandler;

    // If we initialize the SDK and it fails due to a 'temporary' fault (such as anything the network), but that is not due to connectivity (no active network)
    // then schedule a retry for this amount of time later, in the hope that the reason might later have resolved.
    private static final long SDK_INIT_ZOOM_FAILURE_TIMEOUT = 6L * 3600 * 1000;

    // Delay before retrying SDK initialisation after an illegal app key or secret
    private static final long SDK_INIT_BRAND_FAILURE_TIMEOUT = 24L * 3600 * 1000;

    // Callbacks waiting for the Zoom SDK login result - they are called back in the order they were queued.
    private final Queue<LoginCallback> mZoomAccountLoginCallbacks = new LinkedList<>();

    /**
     * Callback interface for Zoom account operations
     */
    public interface ZoomAccountCallback
    {
        /**
         * Called when the operation succeeds. A Zoom account now exists.
         *
         * @param token the access token for the account
         */
        void onSuccess(String token);

        /**
         * Called when the operation fails.
         *
         * @param error the error that occurred
         */
        void onFailure( MeetingError error);
    }

    /**
     * Callback interface for Zoom login operations
     */
    public interface LoginCallback
    {
        /**
         * Called when the operation succeeds.
         */
        void onSuccess();

        /**
         * Called when the operation fails.
         *
         * @param error the error that occurred
         */
        void onFailure( MeetingError error);
    }

    private class SDKAuthenticationListener implements ZoomSDKAuthenticationListener
    {
        @Override
        public void onZoomIdentityExpired()
        {
            // Nothing to do for an invalid access token event.
        }

        @Override
        public void onZoomSDKLoginResult(long result)
        {
            if (result == 0L)
            {
                log.i("Zoom SDK login success");
                // Each login result drains the whole queue, so every waiting caller gets the same
                // outcome, in the order they queued. Callbacks added after this point wait for the
                // next result.
                while (!mZoomAccountLoginCallbacks.isEmpty())
                {
                    mZoomAccountLoginCallbacks.remove().onSuccess();
                }
            }
            else
            {
                log.e("Zoom SDK login failed: ", result);
                while (!mZoomAccountLoginCallbacks.isEmpty())
                {
                    // Every waiting caller gets the same mapped error. The long result is narrowed
                    // to int for the mapping.
                    mZoomAccountLoginCallbacks.remove().onFailure(MeetingError.fromZoomError((int)result));
                }
            }
        }

        @Override
        public void onZoomSDKLogoutResult(long result)
        {
            if (result == 0L)
            {
                log.i("Zoom SDK logout success");
            }
            else
            {
                log.e("Zoom SDK logout failed: ", result);
            }

            // Fail any login attempts still waiting for a result
            while (!mZoomAccountLoginCallbacks.isEmpty())
            {
                mZoomAccountLoginCallbacks.remove().onFailure(MeetingError.UNEXPECTED_LOGOUT);
            }
        }
    }


    private class SdkInitializeListener implements ZoomSDKInitializeListener
    {
        private final Context context;

        private SdkInitializeListener(Context context)
        {
            this.context = context;
        }

        // Handles the result of SDK initialisation, scheduling a retry where that may help, and broadcasts the outcome.
        @Override
        public void onZoomSDKInitializeResult(int resultCode, int internalCode)
        {
            boolean sdkPermanentlyFailed = false;
            boolean sdkInitialised = false;

            log.i("handleInitializationResult ", resultCode, ", internal: ", internalCode);

            if (resultCode == 0)
            {
                // Success
                log.i("SDK initialised successfully");
                sdkInitialised = true;
            }
            else if (resultCode == 3)
            {
                // Network unavailable
                log.i("Network unavailable while initialize SDK ", internalCode);

                // Check we don't now have a network (or hasn't subsequently come back)
                if (get(NetworkRepository.class).isNotConnected())
                {
                    log.i("Network not present / connected - wait for it to become available");

                    // Register for network connectivity changed and call init again when we get a network
                    new MaxBroadcastReceiver(ConnectivityManager.CONNECTIVITY_ACTION)
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            log.i("Connectivity event, connected: ", !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));

                            if (get(NetworkRepository.class).isConnected())
                            {
                                log.i("Active network has returned - attempt SDK initialize again");
                                // Unregisters before re-initialising, so later connectivity events
                                // don't start further attempts. While there is still no network
                                // the receiver stays registered.
                                SdkInitializeListener.this.context.unregisterReceiver(this);
                                getInstance().initialize(SdkInitializeListener.this.context);
                            }
                            else
                            {
                                log.i("Still no active network");
                            }
                        }
                    }.register(context);
                }
                else
                {
                    log.i("Got a network - but network failure on SDK initialize - servers must be down");
                    // The servers may be down, so wait a long time before trying again
                    retrySdkInitAfter(SDK_INIT_ZOOM_FAILURE_TIMEOUT);
                }
            }
            else if (resultCode == 99)
            {
                // Unsupported device
                sdkPermanentlyFailed = true;
                log.w("This device not supported for Zoom SDK ", internalCode);
                // Nothing to do
            }
            // You can retry an illegal app key or secret, but that requires upping "AUTO_RETRY_APP_VERIFICATION" to true
            else if (resultCode == 2)
            {
                // The key itself is potentially bad, try again in a very long time
                log.w("Illegal App_Key or Secret ", internalCode);
                retrySdkInitAfter(SDK_INIT_BRAND_FAILURE_TIMEOUT);
            }
            else if ((resultCode == 1) || (resultCode == 100))
            {
                // Codes 1 and 100 are treated as final, with no timer or receiver scheduled.
                sdkPermanentlyFailed = true;
                // Retrying won't help
                log.e("Unknown error ", resultCode, " internal: ", internalCode, " - giving up");
            }
            else
            {
                // Any other error - try again later
                log.e("Unknown error code ", resultCode, " internal: ", internalCode);
                retrySdkInitAfter(SDK_INIT_ZOOM_FAILURE_TIMEOUT);
            }

            // Sent for every result. Both extras are false when a retry is pending, either on a
            // timer or on the connectivity receiver. Permanently failed is true only for codes 99,
            // 1 and 100. Receivers must use the same action and extra key strings.
            final Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.ZOOM_SDK_INIT");
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126sdk initialised", sdkInitialised);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126sdk permanently failed", sdkPermanentlyFailed);
            context.sendBroadcast(intent);
        }

        // At some point after this failure we want to re-attempt SDK initialization
        private void retrySdkInitAfter(long delayMs)
        {
            // Retry on the main thread via a Handler
            try
            {
                if (mHandler == null)
                {
                    // Created lazily on the main looper and then shared, so initialize can cancel
                    // anything it has posted.
                    mHandler = new Handler(context.getMainLooper());
                }

                mHandler.postDelayed(() -> {
                    // Runs on the main thread
                    log.i("Woken to initialise the meeting SDK after ", delayMs);
                    // Goes through the full initialize path, so it is skipped if meetings are no
                    // longer allowed, or if the SDK is already initialised with the same values.
                    MeetingSdk.this.initialize(context);
                }, delayMs);
            }
            catch (Exception e)
            {
                log.exception("Unable to create handler to retry SDK initialize", e);
            }
        }
    }

    MeetingSdk()
    {
        mZoomSDK = ZoomSDK.getInstance();
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static MeetingSdk getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MeetingSdk();
        }
        return sInstance;
    }

    /**
     * Initialize the Zoom SDK. This needs to be called before any SDK functions are accessed.
     * If the SDK is already initialized with the same key, secret and domain, this does nothing.
     *  @param context the applications context
     */
    public void initialize(Context context)
    {
        // Emulators and brandings without meetings never touch the SDK. No listener is added and
        // no result broadcast is sent.
        if (!get(BrandingUtils.class).isMeetingAllowed() || DeviceCompatibility.isEmulator)
        {
            log.i("Ignoring request to initialise SDK as it's not supported");
            return;
        }

        // A new authentication listener is added on every call that gets past the meeting and
        // emulator check.
        mZoomSDK.addAuthenticationListener(new SDKAuthenticationListener());

        final String newKey = MeetingUtils.getAppKey();
        final String newSecret = MeetingUtils.getAppSecret();
        final String newDomain = MeetingUtils.getAppDomain();

        log.i("Attempting to initialise SDK with app key: ",
                        mAppKey, "->", newKey,
                        ", app domain: ",
                        mAppDomain, "->", newDomain);

        // Skips only when the SDK reports itself initialised and all three values are non-null and
        // unchanged. A failed earlier attempt with the same values still retries, because
        // isInitialized is then false.
        if ((mZoomSDK.isInitialized()) &&
            (mAppKey != null) &&
            (mAppKey.equals(newKey)) &&
            (mAppSecret != null) &&
            (mAppSecret.equals(newSecret)) &&
            (mAppDomain != null) &&
            (mAppDomain.equals(newDomain)))
        {
            log.i("Ignoring request to initialise SDK as it is already initialized");
            return;
        }
        else
        {
            log.i("Initialising SDK");
        }

        // Stored before the SDK call, so the next initialize compares against the values most
        // recently attempted, even if that attempt is still in progress or has failed.
        mAppKey = newKey;
        mAppSecret = newSecret;
        mAppDomain = newDomain;

        // Cancels every pending delayed retry on this handler before a fresh attempt. Otherwise an
        // older timer could re-run initialize on top of this one. A registered connectivity
        // receiver is not affected.
        if (mHandler != null)
        {
            // We don't want any other timed events happening now, kill any existing timers since we (re)initialize
            mHandler.removeCallbacksAndMessages(null);
        }

        ZoomSDKInitParams initParams = new ZoomSDKInitParams();

        initParams.appKey = mAppKey;
        initParams.appSecret = mAppSecret;
        initParams.domain = mAppDomain;
        initParams.autoRetryVerifyApp = AUTO_RETRY_APP_VERIFICATION;

        initParams.enableLog = true;
        // Max logging, verbose
        initParams.logSize = 2;

        // Initialisation completes asynchronously. Its outcome, including any retry scheduling,
        // arrives in SdkInitializeListener, which keeps this context for retries and the
        // broadcast.
        mZoomSDK.initialize(context, new SdkInitializeListener(context), initParams);

        // The channel id is applied only on platforms that use notification channels, and only if
        // the SDK returns a settings helper.
        if (NotificationChannelManager.useNotificationChannels())
        {
            MeetingSettingsHelper meetingSettingsHelper = mZoomSDK.getMeetingSettingsHelper();

            if (meetingSettingsHelper != null)
            {
                log.i("Setting meeting notification channel.");
                meetingSettingsHelper.setConfNotificatonChannelId("call_channel");
            }
            else
            {
                log.w("MeetingSettingsHelper is null - unable to set meeting notificaiton channel");
            }
        }
    }

    /**
     * Check whether the SDK has been initialized.
     *
     * @return true if the SDK has been initialized
     */
    public boolean isInitialized()
    {
        // Reports false whenever the branding disallows meetings, even if the SDK itself is
        // initialised.
        return get(BrandingUtils.class).isMeetingAllowed() && mZoomSDK.isInitialized();
    }

    /**
     * Set the auto connect VoIP when joining the meeting.
     */
    public void setJoinOnMeeting()
    {
        MeetingSettingsHelper meetingSettingsHelper = mZoomSDK.getMeetingSettingsHelper();
        if (meetingSettingsHelper != null)
        {
            meetingSettingsHelper.setAutoConnectVoIPWhenJoinMeeting(true);
        }
        else
        {
            log.w("MeetingSettingsHelper is null - unable to setAutoConnectVoIPWhenJoinMeeting");
        }
    }

    /**
     * Get the Zoom meeting service
     * @return the service
     */
    public MeetingService getMeetingService()
    {
        return mZoomSDK.getMeetingService();
    }

    /**
     * Get the Zoom service used in a meeting
     * @return the service
     */
    public InMeetingService getInMeetingService()
    {
        return mZoomSDK.getInMeetingService();
    }

    /**
     * Get the Zoom service used for pre-meeting actions
     * @return the service
     */
    public PreMeetingService getPreMeetingService()
    {
        return mZoomSDK.getPreMeetingService();
    }

    /**
     * Try to login to the Zoom SDK
     * @param engineContextInterface the interface used to check whether meetings should be created
     */
    public void attemptLogin(EngineContextInterface engineContextInterface)
    {
        try
        {
            AccountManagementInterface accountManInt = engineContextInterface.getAccountManagementInterface();
            if (accountManInt.isMeetingAllowed())
            {
                String zoomToken = accountManInt.getZoomToken();
                if (zoomToken != null)
                {
                    log.i("Attempting Zoom SDK login with token");
                    mZoomSDK.loginWithSSOToken(zoomToken);
                }
            }
        }
        catch (AccountException e)
        {
            log.exception("Unexepctedly not logged in", e);
        }
    }

    /**
     * Logout of the Zoom SDK
     */
    public void logout()
    {
        if (mZoomSDK.isLoggedIn())
        {
            log.i("Logging out Zoom");
            mZoomSDK.logoutZoom();
        }
    }

    /**
     * Attempts to enable the loudspeaker
     *
     * @param enabled whether to enable or disable
     */
    public void setSpeakerPhoneEnabled(boolean enabled)
    {
        InMeetingAudioController audioController = mZoomSDK.getInMeetingService().getInMeetingAudioController();
        audioController.setLoudSpeakerStatus(enabled);
    }

    /**
     * Mute audio, does nothing if already muted.
     */
    void mute()
    {
        InMeetingAudioController audioController = mZoomSDK.getInMeetingService().getInMeetingAudioController();
        audioController.muteMyAudio(true);
    }

    /**
     * Unmute audio, does nothing if already unmuted.
     */
    void unmute()
    {
        InMeetingAudioController audioController = mZoomSDK.getInMeetingService().getInMeetingAudioController();
        audioController.muteMyAudio(false);
    }

    /**
     * Determine whether audio is muted or not
     *
     * @return true if the audio is muted, false if not
     */
    boolean isMuted()
    {
        InMeetingAudioController audioController = mZoomSDK.getInMeetingService().getInMeetingAudioController();
        return audioController.isMyAudioMuted();
    }

    /**
     * Disable the message in the in-meeting UI when a participant joins or leaves the meeting
     */
    public void disableParticipantJoinedMeetingMessages()
    {
        log.i("Disable the participant joined meeting messages in the in-meeting UI");

        MeetingSettingsHelper meetingSettingsHelper = mZoomSDK.getMeetingSettingsHelper();
        if (meetingSettingsHelper != null)
        {
            meetingSettingsHelper.setNoUserJoinOrLeaveTipEnabled(true);
        }
    }

    /**
     * Enable the message in the in-meeting UI when a participant joins or leaves the meeting
     */
    public void enableParticipantJoinedMeetingMessages()
    {
        log.i("Enable the participant joined meeting messages in the in-meeting UI");

        MeetingSettingsHelper meetingSettingsHelper = mZoomSDK.getMeetingSettingsHelper();
        if (meetingSettingsHelper != null)
        {
            meetingSettingsHelper.setNoUserJoinOrLeaveTipEnabled(false);
        }
    }

    /**
     * Check to see if we are logged in to the Zoom SDK, if we are not then log in.
     * If the user does not have a Zoom account request one.
     * callback is invoked on success or failure.
     * @param ami      the interface used to retrieve the token if one exists
     * @param mailboxManager the mailbox manager passed onto the Zoom User Workrequest
     * @param callback the callback used to indicate success or failure
     * @param createZoomAccountWithStatus true to create a new Zoom account and log in with it, even if already logged in
     */
    void ensureLoggedIn(final AccountManagementInterface ami, final MailboxManager mailboxManager, final LoginCallback callback, final boolean createZoomAccountWithStatus)
    {
        log.i("ensureLoggedIn");
        // Already logged in, and no new account requested: success is reported synchronously,
        // before this method returns.
        if ((!createZoomAccountWithStatus) && mZoomSDK.isLoggedIn())
        {
            log.i("Already logged in");
            callback.onSuccess();
            return;
        }

        ZoomAccountCallback zoomAccountCallback = new ZoomAccountCallback()
        {
            @Override
            public void onSuccess(String token)
            {
                log.i("Got Zoom token, now attempt login");
                // The callback is queued only once a token is in hand. Account-creation failures
                // go straight to the caller and never enter the queue.
                mZoomAccountLoginCallbacks.add(callback);
                mZoomSDK.loginWithSSOToken(token);
            }

            @Override
            public void onFailure(MeetingError error)
            {
                log.e("Failed to create Zoom account: ", error);
                callback.onFailure(error);
            }
        };

        // Forcing creation replaces any existing account and token, even when logged in. Otherwise
        // an existing token is reused.
        if (createZoomAccountWithStatus)
        {
            createZoomAccount(ami, mailboxManager, zoomAccountCallback);
        }
        else
        {
            ensureAccountExists(ami, mailboxManager, zoomAccountCallback);
        }
    }

    /**
     * Reports exactly one outcome to the callback. It is either the stored token, the result of
     * account creation, NOT_PERMITTED, or ACCESSION_LOGGED_OUT when the mailbox is not logged in.
     */
    private static void ensureAccountExists(AccountManagementInterface ami, MailboxManager mailboxManager, final ZoomAccountCallback callback)
    {
        log.i("ensureAccountExists");

        try
        {
            if (ami.isMeetingAllowed())
            {
                // The user is eligible to have a Zoom account, so get a token if one already exists
                String zoomToken = ami.getZoomToken();

                if (zoomToken != null)
                {
                    log.i("Account already exists");
                    callback.onSuccess(zoomToken);
                }
                else
                {
                    createZoomAccount(ami, mailboxManager, callback);
                }
            }
            else
            {
                log.e("Meeting is not allowed for this user. Should not be doing something that requires a Zoom account.");
                callback.onFailure(MeetingError.NOT_PERMITTED);
            }
        }
        catch (AccountException e)
        {
            log.w("Mailbox not logged in", e);
            callback.onFailure(MeetingError.ACCESSION_LOGGED_OUT);
        }
    }

    private static void createZoomAccount(AccountManagementInterface ami,
                                          MailboxManager mailboxManager,
                                          final ZoomAccountCallback zoomAccountCallback)
    {
        // Clear any stored Zoom user ID and token before requesting a new account
        try
        {
            // Stored Zoom details are cleared before the request. An AccountException from either
            // call is reported as ACCESSION_LOGGED_OUT, and if the reset throws, no account is
            // requested.
            ami.resetZoomUserIdAndToken();
            log.i("Making a request to create a new Zoom account");
            mailboxManager.findWorkRequestManager().createZoomAccount(zoomAccountCallback);
        }
        catch (AccountException e)
        {
            log.w("Mailbox not logged in", e);
            zoomAccountCallback.onFailure(MeetingError.ACCESSION_LOGGED_OUT);
        }
    }
}
