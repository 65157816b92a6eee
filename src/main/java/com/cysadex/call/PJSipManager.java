package com.cysadex.call;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.AudioRouteManager.AudioRoute;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.MaxMultiBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.PPSManager;
import com.cysadex.pps.SipStore;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

public class PJSipManager extends PPSManager implements SipManager
{
  private static final String TAG = PJSipManager.class.getSimpleName();
  private static final Logger log = new Logger(PJSipManager.class);

  // PJSIP busy status code
  private static final int PJSIP_EBUSY = 171001;
  private static final int WIFI_MODE_FULL_HIGH_PERF = 3;
  /**
   * 5000 ms between losing Wi-Fi, with cell VoIP not allowed, and dropping active calls.
   */
  private static final int HANGUP_DELAY = 5*1000;
  private final MaxBroadcastReceiver idleReceiver;
  private MaxMultiBroadcastReceiver staminaReceiver;
  private MaxMultiBroadcastReceiver outgoingCallReceiver;

  private final List<RegistrationStateListener> registrationStateListeners = new ArrayList<>();

  private CallManager callManager;
  private Handler handler;
  private NatTracker natTracker;
  private String localIpAddress;
  private boolean connected;
  private boolean wifiConnected;
  private NetworkInfo lastNetworkInfo;
  private NetworkInfo lastConnectedNetworkInfo;
  private String lastBSSID;
  private TelephonyManager telephonyManager;
  private WifiLock wifiLock;
  private WifiLock wifiLockHiPerf;
  private boolean serviceBound;
  private PJSUA pjsua;
  private AccountManagementInterface accountManagementInterface;
  private HashSet<String> lastLocalIpAddresses = new HashSet<>();
  private boolean patchCallsAfterConnectivityChange;
  private WakeLock partialWakeLock;
  private AudioRouteManager audioRouteManager;
  private final Timer hangUpTimer = new Timer("hangUpTimer");
  private boolean lastConnected;
  private TimerTask hangUpTask;
  private AnalyticsParams prevNetworkAnalyticParams;
  private RegistrationState registrationState;
  private RegistrationTimer registrationTimer;
  private final ToastDisplayer toaster;
  private final RegistrationReporter registrationReporter;

  private enum ConnectivityChangeType
  {
    /** No connectivity change - ignore */
    NO_CONNECTIVITY_CHANGE,

    /** Wifi connectivity has changed access point (BSSID) */
    CONNECTIVITY_CHANGE_OF_BSSID_ONLY,

    /** Some other kind of connectivity change */
    CONNECTIVITY_CHANGE_OF_NETWORK;

    /**
     * BSSID-only moves count as changes too; they differ only in whether registration is reset.
     */
    public boolean isChange()
    {
      return this != NO_CONNECTIVITY_CHANGE;
    }
  }

  /**
   * Receives the ordered new-outgoing-call broadcast. Receivers with priority above 2 run first
   * and may already have rewritten the number in the result data.
   */
  private class OutgoingCallReceiver extends MaxMultiBroadcastReceiver
  {
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
      filter.setPriority(2);
      return filter;
    }

    public void onReceive(Context context, Intent intent)
    {
      // Intercept native dialled call
      String destinationAddress = getResultData();
      if (destinationAddress == null)
      {
        // No result data, so get destination address from intent
        destinationAddress = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        log.i("Native request to call (unformatted) ", destinationAddress);
      }
      else
      {
        log.i("Native request to call ", destinationAddress);
      }

      // Numbers that must go to the native dialler (e.g. emergency calls) are not intercepted
      if (!CallHelper.isNativeOnlyNumber(destinationAddress))
      {
        PJSipManager pjSipManager = PJSipManager.this;
        boolean isVoWiFiEnabled = VoWiFiHelper.isVoWiFiEnabled();
        boolean isRegistered = (RegistrationState.ACTIVE == pjSipManager.registrationState);
        boolean connectedToWifi = KoinJavaComponent.get(NetworkRepository.class).isNetworkWiFi();

        log.i("Is VoWiFi enabled? ", isVoWiFiEnabled, ", registration state = ", pjSipManager.registrationState, ", connected to WiFi? ", connectedToWifi);
        // Intercepts only when VoWiFi is on, registration is ACTIVE and the device is on Wi-Fi.
        // Otherwise the native call goes ahead untouched.
        if (isVoWiFiEnabled && isRegistered && connectedToWifi)
        {
          log.i("Intercepting call to ", destinationAddress);
          // Null result data cancels the native call, and the app places it over VoIP instead.
          setResultData(null);

          // Start make call as per the intent.
          KoinJavaComponent.get(CallHelper.class, null, ()-> DefinitionParametersKt.parametersOf(context)).startCall(
                                                                  destinationAddress,
                                                                  destinationAddress, // Display name
                                                                  "Native Dialer",    // Client ID
                                                                  false,              // Video Call
                                                                  OutgoingType.VOIP,  // Force this outgoing call to use VoIP
                                                                  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
      }
      else
      {
        log.i("Not intercepting an emergency call to ", destinationAddress);
      }
    }
  }

  public PJSipManager(EngineContextInterface eci)
  {
    super(eci);
    log.i("Constructor ", this);
    registrationReporter = eci.getRegistrationReporter();
    toaster = eci.newToastDisplayer();
    prevNetworkAnalyticParams = getNetworkParamsOrNull();

    // Registered here in the constructor and unregistered only in onDestroy.
    idleReceiver = new MaxBroadcastReceiver(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Register when we come out of idle mode (to catch up with any deferred tasks)
        onDeviceIdleChanged();
      }
    };
    idleReceiver.register(eci);

    // STAMINA mode is only for SONY devices.
    if ("Sony".equals(Build.MANUFACTURER))
    {
      // Listen STAMINA normal mode changes
      staminaReceiver = new MaxMultiBroadcastReceiver()
      {
        // Extra added to normal mode change intent
        private static final String STAMINA = "com.sonymobile.SUPER_STAMINA";

        // User changed between normal and STAMINA mode event
        private static final String STAMINA_CHANGED = "com.sonymobile.SUPER_STAMINA_SETTING_CHANGED";

        protected IntentFilter getIntentFilter()
        {
          IntentFilter filter = new IntentFilter();
          filter.addAction(STAMINA);
          filter.addAction(STAMINA_CHANGED);
          return filter;
        }

        /**
         * Handle STAMINA setting changing
         */
        public void onReceive(Context context, Intent intent)
        {
          if (intent.getAction().equals(STAMINA))
          {
            boolean stamina = intent.getBooleanExtra("state", false);
            log.i("STAMINA mode is ", stamina);
          }
          else if (intent.getAction().equals(STAMINA_CHANGED))
          {
            log.i("User maybe changed STAMINA setting");
          }
        }
      };
      staminaReceiver.register(eci);
    }
  }

  public void onCreate(Handler handler,
                       CallManager callManager)
  {
    log.i("onCreate ", this);

    registrationReporter.serviceStarted();
    natTracker = context.newNatTracker();
    this.handler = handler;
    audioRouteManager = AudioRouteManager.getInstance(context.getApplicationContext());
    // callManager must be set before checkForConnectivityChange below, which calls into it through
    // cancelAllCallsEvent and the analytics check.
    this.callManager = callManager;

    telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    // This lock is held for the whole life of the manager. The high-performance lock below is only
    // taken between enterCall and exitCall.
    wifiLock.acquire();
    wifiLockHiPerf = wifiManager.createWifiLock(WIFI_MODE_FULL_HIGH_PERF, TAG);

    // Clear any leftover notification now
    context.getSipStatusNotify().clearNotifications();

    registrationTimer = context.newRegistrationTimer();

    // Sets the baseline network snapshot. The result is not acted on here because nothing has been
    // registered yet.
    checkForConnectivityChange();

    // FAILED rather than INACTIVE when registration is wanted, so a later onUserPresent calls
    // registerIfReady.
    registrationState = mStore.shouldRegister() ? RegistrationState.FAILED : RegistrationState.INACTIVE;

    // Check if we need to get PPS data (if we have CP information and no PPS data)
    PPSData ppsdata = mStore.getPPSData();
    if (mStore.getCPUsername() != null)
    {
      if (ppsdata == null)
      {
        log.i("Have CP information but no PPS data - get some");
        getPPSConfig(null);
      }
      else
      {
        // Configure PJSIP with the current PPS data, so we can receive INVITEs
        // (but keep looking for new data in any case).
        configurePJSIP();
        getPJSUA().configure();
        schedulePPSRefresh(ppsdata);
      }
    }
    Intent intent = new Intent(context, AppService.class);
    // Bound to read the account interface through the local binder. serviceBound records whether
    // onDestroy must unbind.
    serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public CallManager getCallManager()
  {
    return callManager;
  }

  @Override
  public AudioRouteManager getAudioRouteManager()
  {
    return audioRouteManager;
  }

  public void onDestroy()
  {
    log.i("onDestroy ", this);
    // Cancelled first, so a pending hang-up cannot run against a call manager that is being torn
    // down.
    hangUpTimer.cancel();

    idleReceiver.unregister(context);
    if (staminaReceiver != null) { staminaReceiver.unregister(context); }
    if (outgoingCallReceiver != null) { outgoingCallReceiver.unregister(context); }

    // Indicate we're no longer registered
    registrationReporter.serviceStopped();
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

    if (audioRouteManager != null)
    {
      audioRouteManager.onDestroy();
      audioRouteManager = null;
    }

    // In case the user had a notification set, clear it now.
    context.getSipStatusNotify().clearNotifications();

    if (callManager != null)
    {
      callManager.onDestroy();
      // Nulled so that the phone state listener, the cell-call runnable and onPPSDataApplied treat
      // the call manager as destroyed.
      callManager = null;
    }

    getPJSUA().destroy();

    if (natTracker != null)
    {
      natTracker.clear();
      natTracker = null;
    }
    if (wifiLock.isHeld())
    {
      wifiLock.release();
    }
    if (wifiLockHiPerf != null && wifiLockHiPerf.isHeld()) { wifiLockHiPerf.release(); }
    if (partialWakeLock.isHeld())
    {
      partialWakeLock.release();
    }
    // Unbind only if bindService succeeded in onCreate.
    if (serviceBound)
    {
      context.unbindService(serviceConnection);
    }
    // Removes a cellCallRunner still pending from the phone state listener.
    handler.removeCallbacksAndMessages(null);
    cancelScheduledPPSConfigRetry();
  }

  private void registerIfReady()
  {
    PPSData ppsdata = mStore.getPPSData();
    if (ppsdata == null)
    {
      log.w("Want to register but have no PPS data");

      // Ask for some
      getPPSConfig(null);
    }
    else if (!mStore.shouldRegister())
    {
      // We don't want to be registered at the moment.
    }
    else
    {
      log.i("user wants us to be registered");
      if (mStore.getDomain() != null)
      {
        // Make sure we have the PJSUA instance
        getPJSUA();

        // A pending connectivity change is handled instead of a plain register, because
        // onConnectivityChange registers by itself when connected.
        ConnectivityChangeType connectivityChangeType = checkForConnectivityChange();
        if (connectivityChangeType.isChange())
        {
          // Handle the connectivity change first.
          onConnectivityChange(connectivityChangeType);
        }
        else if (connected)
        {
          registrationTimer.cancelScheduled();
          // Token 0 is treated as the request having been sent. The outcome arrives later in
          // onRegState.
          int token = getPJSUA().register(false);
          registrationReporter.registerReturnStatus(token);
          if (token == 0)
          {
            // Check that we're not already active
            if (registrationState != RegistrationState.ACTIVE)
            {
              setRegistrationState(RegistrationState.ACTIVATING);
            }
          }
          else
          {
            setRegistrationState(RegistrationState.FAILED);

            // Schedule a retry
            ppsdata = mStore.getPPSData();
            // Retry after the PPS register timeout.
            registrationTimer.scheduleNext(ppsdata.registerTimeout, false);
          }
        }
        else
        {
          log.i("Not connected (is cell voip allowed?)");
          setRegistrationState(RegistrationState.FAILED);
        }
      }
      else
      {
        // Don't have any PPS data
        log.i("Have no PPS data (domain is null)");

        // Indicate to the GUI that this is a failure state
        // (unless we don't even have a username)
        if (mStore.getCPUsername() != null)
        {
          setRegistrationState(RegistrationState.NO_ACCOUNT);
        }
      }
    }
  }

  public void onRegisterRequest(int token)
  {
    // Remember that the user wants to be registered and register if we can.
    log.i("onRegisterRequest for code ", Integer.toHexString(token));

    mStore.setRegister(true);
    registrationReporter.registerRequested();
    registerIfReady();
  }

  public void onUnregisterRequest(boolean clearPPSData)
  {
    // Ask PJ SIP to remove the account.
    log.i("onUnregisterRequest");
    // Cleared before unregistering, so a success arriving later in onRegState is treated as
    // unwanted and unregistered again.
    mStore.setRegister(false);
    registrationReporter.deregisterRequested();
    int token = getPJSUA().unregister();

    // On busy, a reconfigure gives a fresh dialog and the unregister is retried once. The second
    // result is reported whatever it is.
    if (token == PJSIP_EBUSY)
    {
      log.i("PJSIP is busy. Creating a new dialog for the unregister");
      getPJSUA().configure();
      token = getPJSUA().unregister();
    }
    registrationReporter.unregisterReturnStatus(token);

    // Indicate to the GUI that we are no longer registered
    setRegistrationState(RegistrationState.INACTIVE);
    registrationTimer.cancelScheduled();
    cancelScheduledPPSConfigRetry();
    if (clearPPSData)
    {
      mStore.clear();
    }
    // Last step, after the store, state and timers have been updated.
    context.destroySipManager();
  }

  /**
   * Register a callback responsible for listening to changes in the registration state.  On
   * registering this callback will be issued a 'state changed' update with the current
   * registration state.
   *
   */
  public synchronized void registerRegListener(RegistrationStateListener listener)
  {
    if (!registrationStateListeners.contains(listener))
    {
      registrationStateListeners.add(listener);
    }
    listener.onStateChange(registrationState);
  }

  public synchronized void unregisterRegListener(RegistrationStateListener listener)
  {
    registrationStateListeners.remove(listener);
  }

  public void onRegState(Intent intent)
  {
    // PJSIP's registration state has changed
    int reason = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REG_STATE", -1);
    boolean isReg = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.IS_REG", true);
    int proxyIndex = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.PROXY_INDEX", 0);

    log.i("onRegState ", reason, " register: ", isReg);

    // ppsdata is only read as the fallback expiry, when the intent has no REG_EXPIRES (default
    // -1).
    PPSData ppsdata = mStore.getPPSData();
    int expiry = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REG_EXPIRES", -1);
    if (expiry < 0)
    {
      expiry = ppsdata.registerTimeout;
    }

    // A connectivity change takes priority, and this registration result is dropped because
    // onConnectivityChange issues a new register.
    ConnectivityChangeType connectivityChangeType = checkForConnectivityChange();
    if (connectivityChangeType.isChange())
    {
      // The connectivity has changed - handle that instead of this result.
      onConnectivityChange(connectivityChangeType);
      return;
    }

    // This is a result for a registration the user no longer wants. A success (200) is undone at
    // once; failures need nothing.
    if (!mStore.shouldRegister())
    {
      // The user doesn't want us to be registered, so we're probably getting
      // an unregister callback.
      if (isReg)
      {
        // If a registration succeeded anyway, unregister again.
        if (reason == 200)
        {
          int token = getPJSUA().unregister();
          registrationReporter.unregisterReturnStatus(token);
          registrationTimer.cancelScheduled();
        }
      }
    }
    else
    {
      log.i("User wants us to register");
      // Unregister results (isReg false) are ignored while registration is wanted.
      if (isReg)
      {
        registrationReporter.registerResult(reason, proxyIndex);

        if (reason == 200)
        {
          setRegistrationState(RegistrationState.ACTIVE);
          registrationTimer.scheduleNext(expiry, true);
          long mailboxId = MailboxId.get();
          ErrorsIntent.get().clearCFSError(context, mailboxId);
          ErrorsIntent.get().clearCaptivePortal(context, mailboxId);

          // Set by onTransportFailed and onConnectivityChange, and cleared here, so calls are
          // patched once per re-registration.
          if (patchCallsAfterConnectivityChange)
          {
            // If there's a call which was dropped by the previous transport,
            // patch it to the new one now that we've registered.
            log.w("Patching all calls after connectivity change");
            patchCallsAfterConnectivityChange = false;
            callManager.patchAllCalls();
          }

          // Keeps the mid-call keep-alive on across a re-registration while a call is in progress.
          if (callManager.isActiveCall())
          {
            getPJSUA().enableMidcallKeepAlive(true);
          }

          // We have successfully logged in - unset the first login flag.
          Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.FirstLogin", false);
        }
        else
        {
          setRegistrationState(RegistrationState.FAILED);
          registrationTimer.scheduleNext(expiry, false);

          // A 401 means we didn't authenticate - handle it as an auth error.
          if (reason == 401)
          {
            handleAuthError();
          }

          long mailboxId = MailboxId.get();
          String cpUser = mStore.getCPUsername();
          ErrorsIntent.get().clearCFSError(context, mailboxId);
          ErrorsIntent.get().raiseRegistrationError(context, mailboxId, cpUser);
          // The captive portal probe only runs on Wi-Fi.
          if (wifiConnected && context.newCaptivePortalCheck().inPortal())
          {
            log.w("in a captive portal!");
            ErrorsIntent.get().raiseCaptivePortal(context, mailboxId, cpUser);
          }
          else
          {
            ErrorsIntent.get().clearCaptivePortal(context, mailboxId);
          }
        }
        // The NAT tracker sees every registration result, success or failure.
        natTracker.onRegResult(reason);
      }
    }
  }

  public void onTransportConnected(Intent intent)
  {
    // PJSIP has set up a transport - remember the local address
    String localAddress = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.LOCAL_ADDRESS");
    log.i("Local ip address: ", localAddress);
    localIpAddress = localAddress;
  }

  public void onTransportFailed()
  {
    // PJSIP transport has failed - forget the local address
    log.i("onTransportFailed");

    localIpAddress = null;

    // This could indicate a connectivity change.
    if (mStore.shouldRegister())
    {
      setRegistrationState(RegistrationState.FAILED);
      registrationReporter.transportFailure();

      ConnectivityChangeType connectivityChangeType = checkForConnectivityChange();
      if (connectivityChangeType.isChange())
      {
        // Handle the connectivity change (this may well just register on a retry).
        onConnectivityChange(connectivityChangeType);
      }
      else if (connected)
      {
        long mailboxId = MailboxId.get();
        // Patching and the retry are only set up when a mailbox exists; -1 means none.
        if (mailboxId != -1)
        {
          log.i("Indicate that we should patch calls after re-register");
          patchCallsAfterConnectivityChange = true;

          // Reschedule the retry
          registrationTimer.cancelScheduled();
          PPSData ppsdata = mStore.getPPSData();
          registrationTimer.scheduleNext(ppsdata.registerTimeout, false);
        }
      }
    }
  }

  // Acquire the wakelock to ensure that the phone does
  // not go to sleep while on a call. This will force
  // the processor to remain active.
  public void enterCall()
  {
    log.i("enterCall");
    // Wake locks are reference counted by default, so each enterCall must be matched by exactly
    // one exitCall. An extra release throws.
    partialWakeLock.acquire();
    if (wifiLockHiPerf != null && !wifiLockHiPerf.isHeld()) { wifiLockHiPerf.acquire(); }

    audioRouteManager.beginAudioContext(AudioRoute.BLUETOOTH);

    if (KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).useSipKeepAlive())
    {
      // enable keep-alive during a call
      getPJSUA().enableMidcallKeepAlive(true);
    }
  }

  public void exitCall()
  {
    // Keep-alive is switched off even if enterCall never switched it on.
    getPJSUA().enableMidcallKeepAlive(false);

    log.i("exitCall");
    audioRouteManager.endAudioContext();
    if (wifiLockHiPerf != null && wifiLockHiPerf.isHeld()) { wifiLockHiPerf.release(); }
    partialWakeLock.release();
  }

  public void onMediaState(Intent intent)
  {
    // PJSIP has changed the media state of a call - pass this
    // information up to the call manager.
    int token = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
    int audioIndex = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MEDIA_DIR", 0);
    int state = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MEDIA_STATE", 0);

    callManager.onMediaState(token, audioIndex, state);
  }

  public void onCallState(Intent intent)
  {
    // PJSIP has changed the state of a call -
    // pass this information up to the call manager.
    int state = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", -1);
    int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
    int videoState = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REMOTE_VIDEO", -1);
    int lastStatus = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.LAST_STATUS", -1);
    String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    boolean emergencyCall = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EmergencyCall", false);

    // Incoming state (2) is not passed on here
    if (state != 2)
    {
      log.i("onCallState ", state, " for call ", callId, " with remotevideo ", videoState);
      callManager.onCallState(callId, state, lastStatus, videoState, intent.getExtras());
    }

    // handle failure to authenticate (disconnected with 401) as an error
    if (state == 6 &&
        lastStatus == 401)
    {
      log.i("Auth error kills call");
      handleAuthError();
    }
    else if (state == 6
             && (lastStatus == 380 /*alternative service*/
                 || lastStatus >= 500 /*server error*/
                 || lastStatus == 424 /*bad location information*/))
    {
      // If we get an error response to an emergency call, launch the native dialler, using no location
      // if the failed call was using location
      if (emergencyCall)
      {
        // Without a number, nothing is relaunched.
        if (number != null)
        {
          Intent makeCallIntent = new Intent(context, MakeCallActivity.class)
              .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.CALL")
              .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // A 424 on a call that carried location is retried without location. Every other case
          // goes to the mobile network.
          if (lastStatus == 424
              && intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Geolocation", false))
          {
            log.i("Geolocation error kills call, trying again without location.");
            makeCallIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RetryWithoutLocation", true);
          }
          else
          {
            log.i("Received error response to an emergency call, retrying on native dialler");
            makeCallIntent.putExtra("outgoing_call_type", OutgoingType.MOBILE);
          }

          context.startActivity(makeCallIntent);
        }
      }
    }
  }

  /**
   * Handle an Authorization error. Our authorization tokens are OAuth access
   * tokens, which have limited validity.
   * If we get an Authorization error then we assume that this is due to the OAuth
   * access token no longer being valid. So we must invalidate the token and prompt
   * the user for a re-login to obtain a new access token.
   */
  private void handleAuthError()
  {
    log.w("Auth error");
    String type = Constants.ACCOUNT_TYPE;
    Account account = new Account(mStore.getCPUsername(), type);
    AccountManager accountManager = AccountManager.get(context);
    // Drops the cached token so the next request gets a new one. The user is then asked to sign in
    // again.
    accountManager.invalidateAuthToken(type, accountManager.peekAuthToken(account, type));
    PasswordIntent.get().send(context, MailboxId.get(), mStore.getCPUsername(), false);
  }

  public void makeCall(Intent intent)
  {
    log.i("makeCall");
    ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
    if (!connected)
    {
      log.e("Asked to make call when no network connection");
      toaster.showToast(R.string.error_toast_preamble_call,
                        R.string.ERROR_NETWORK_ERROR,
                        Toast.LENGTH_LONG);
      resultReceiver.send(Activity.RESULT_FIRST_USER, MakeCallActivity.createMakeCallResultBundle("No network"));
      return;
    }
    // Picks the most specific toast: no data first, then no Wi-Fi with cell VoIP off, otherwise
    // the generic not-active message.
    if (registrationState != RegistrationState.ACTIVE)
    {
      log.e("Asked to make call when not registered");
      int errorToast = R.string.toast_not_active;
      NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);
      SipStore sipStore = KoinJavaComponent.get(SipStore.class);

      if (!networkRepository.isConnected())
      {
        log.i("Tried to make call with no network connection");
        errorToast = R.string.notify_need_data_connection;
      }
      else if (!sipStore.isCellVoipAllowed() && !networkRepository.isNetworkWiFi())
      {
        log.i("Tried to make call with no wifi and 3G not allowed");
        errorToast = R.string.notify_need_wifi;
      }

      toaster.showToast(R.string.error_toast_preamble_call,
                        errorToast,
                        Toast.LENGTH_LONG);
      resultReceiver.send(Activity.RESULT_FIRST_USER, MakeCallActivity.createMakeCallResultBundle("No network"));
      // Starts a registration attempt if the state is FAILED.
      onUserPresent();
      return;
    }

    callManager.makeCall(intent);
  }

  public int sendIM(byte[] message,
                    String destUri,
                    String mimeType,
                    String displayName,
                    String clientId)
  {
    return getPJSUA().sendIm(message, destUri, mimeType, displayName, clientId);
  }

  @Override
  public boolean isPrimary()
  {
    if (accountManagementInterface == null)
    {
      // No account interface, so don't consider this as primary.
      return false;
    }
    return accountManagementInterface.getPrimaryPhone();
  }

  @Override
  public boolean isVideoAllowed()
  {
    // Without an account interface, or if the check throws, video is allowed. isPrimary defaults
    // to false instead.
    if (accountManagementInterface == null)
    {
      // No account interface - allow video
      return true;
    }
    try
    {
      return accountManagementInterface.isVideoCallAllowed();
    }
    catch (AccountException e)
    {
      return true;
    }
  }

  public void onIncomingCall(Intent intent)
  {
    // PJSIP has received an incoming call - pass this information up to
    // the call manager.

    // Call this here so if we've had a connectivity change whilst not registered,
    // we'll pick it up now.
    checkForConnectivityChange();

    // Only pass the call on if cell voip is allowed or we're on wifi.
    if (mStore.isCellVoipAllowed() || wifiConnected)
    {
      callManager.onIncomingCall(intent);
    }
  }

  /**
   * Returns an empty set when the interfaces cannot be read. That differs from any non-empty
   * previous set, so it counts as a change when no transport address is known.
   */
  private HashSet<String> getLocalIpAddresses()
  {
    HashSet<String> addresses = new HashSet<>();
    try
    {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
           en != null && en.hasMoreElements(); )
      {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
             enumIpAddr != null && enumIpAddr.hasMoreElements(); )
        {
          // Ignore loop-back, link-local and wildcard addresses:
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() &&
              !inetAddress.isLinkLocalAddress() &&
              !inetAddress.isAnyLocalAddress())
          {
            addresses.add(inetAddress.getHostAddress());
          }
        }
      }
    }
    catch (SocketException | NullPointerException ex)
    {
      log.exception("failed to get local IP address", ex);
    }
    return addresses;
  }

  /**
   * Check for a change in the available network connectivity on the device.
   *
   * @return the type of connectivity change, if any
   */
  private ConnectivityChangeType checkForConnectivityChange()
  {
    NetworkInfo networkInfo = networkRepository.getNetwork();
    String newBssid = null;
    if (networkInfo != null)
    {
      // The network is back after a gap, so marks for lost 3G or Wi-Fi are cleared before any new
      // marks below are set.
      if (lastNetworkInfo == null)
      {
        log.i("Got network connection back");

        // We clear out the failed calls for both 3G and Wifi
        cancelAllCallsEvent(CallEvent.LOST_3G_CONNECTION);
        cancelAllCallsEvent(CallEvent.LOST_WIFI_CONNECTION);
      }

      log.i(NativeTelephonyUtils.getActiveNetworkLogString(context));
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
      {
        WifiInfo wifiInfo = KoinJavaComponent.get(NetworkRepository.class).getWifiConnectionInfo();
        if (wifiInfo != null)
        {
          newBssid = wifiInfo.getBSSID();
        }
      }
    }

    ConnectivityChangeType result = ConnectivityChangeType.NO_CONNECTIVITY_CHANGE;
    HashSet<String> addresses = getLocalIpAddresses();

    // On the first call from onCreate lastNetworkInfo is null, so any active network counts as a
    // network change.
    if (lastNetworkInfo == null)
    {
      log.i("Had no network - now have ", networkInfo);
      if (networkInfo != null)
      {
        result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
      }
    }
    else if (networkInfo == null)
    {
      log.i("Had a network, now no active network");
      result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
      if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
      {
        log.i("Lost wifi connection");
        markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network dropped");
      }
      else if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        log.i("Lost cellular data connection");
        markAllCallsEventHit(CallEvent.LOST_3G_CONNECTION, "Call network dropped");
      }
      else
      {
        log.w("Using unexpected network type");
      }
    }
    else
    {
      // We can only comment about the network if we had one before
      int oldType = lastNetworkInfo.getType();
      int newType = networkInfo.getType();
      int oldSubtype = lastNetworkInfo.getSubtype();
      int newSubtype = networkInfo.getSubtype();

      if (oldType != newType ||
          oldSubtype != newSubtype ||
          lastNetworkInfo.getState() != networkInfo.getState())
      {
        // The network type has changed
        log.i("Type or state has changed ", lastNetworkInfo, " -> ", networkInfo);
        result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;

        // Mark the calls if the type differs from the last connected network.
        if (lastConnectedNetworkInfo != null &&
            lastConnectedNetworkInfo.getType() != networkInfo.getType())
        {
          // This tests the immediately previous network, not the last connected one, so it only
          // matches a direct switch from Wi-Fi to mobile.
          if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
              networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
              !mStore.isCellVoipAllowed())
          {
            log.i("Moved from wifi to cell, but cell calls are not allowed");
            markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network changed");
          }
          else
          {
            log.i("Moved between different network types (probably wifi and cell)");

            // The phone has probably moved between Wifi and 3G connections.
            markAllCallsEventHit(CallEvent.MOVED_NETWORKS, "Call network changed");
          }
        }
      }
      else
      {
        // BSSIDs are compared only when type, subtype and state are unchanged. lastBSSID is never
        // cleared, and an unknown (null) BSSID never counts as a move.
        if (lastBSSID != null
            && newBssid != null
            && !lastBSSID.equals(newBssid))
        {
          log.i("We've seen more than one BSSID on this call so the phone ",
                "has moved between wifi access points from ",
                lastBSSID, " to ", newBssid);

          // Mark the current calls as if they've changed access points
          markAllCallsEventHit(CallEvent.CHANGED_WIFI_ACCESS_POINT, "Call WiFi changed AP");
          result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY;
        }
        else
        {
          log.i("all same, address is ", localIpAddress, " and addresses ", lastLocalIpAddresses, " -> ", addresses);

          // The network type and state are the same as before - check
          // the local IP addresses.
          if (localIpAddress != null)
          {
            // Check if the preferred address is still present
            if (!addresses.contains(localIpAddress))
            {
              // It has gone, so treat this as a network change.
              result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
            }
          }
          else if (!lastLocalIpAddresses.equals(addresses))
          {
            // We don't really know what we're trying to bind to, just
            // do it anyway.
            result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
          }
        }
      }
    }

    // Save the current IP addresses, network and Bssid for next time.
    lastLocalIpAddresses = addresses;
    lastNetworkInfo = networkInfo;
    if (networkInfo != null)
    {
      lastConnectedNetworkInfo = networkInfo;
    }
    if (newBssid != null)
    {
      lastBSSID = newBssid;
    }

    // connected means usable for VoIP, not just online. With cell VoIP disallowed, a connected
    // mobile network gives connected = false and wifiConnected = false.
    connected = (networkInfo != null && networkInfo.isConnected());
    wifiConnected = (connected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    if (connected && !mStore.isCellVoipAllowed())
    {
      log.i("Cell Voip not allowed - using cell ", !wifiConnected);
      connected = wifiConnected;
    }

    // lastConnected starts false, so the first check that finds a usable network always reports a
    // network change.
    if (lastConnected != connected)
    {
      // The connected state has changed.
      result = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
    }
    lastConnected = connected;

    // Log whether or not we think this is a connectivity change
    log.i("Connectivity change ", result);

    if (result.isChange())
    {
      makeConnectivityChangedAnalytic();
    }
    return result;
  }

  /**
   * The event is only logged during an active call, but prevNetworkAnalyticParams is always
   * updated. So "old" describes the network at the previous change, not at the start of the call.
   */
  private void makeConnectivityChangedAnalytic()
  {
    AnalyticsParams networkParams = getNetworkParamsOrNull();

    if (callManager.isActiveCall())
    {
      AnalyticsParams eventParams = new AnalyticsParams().add("cid", AnalyticsUtils.getLatestSipCallId());
      if (networkParams != null)
      {
        eventParams.add("new", networkParams);
      }
      if (prevNetworkAnalyticParams != null)
      {
        eventParams.add("old", prevNetworkAnalyticParams);
      }
      AnalyticsAgent.logServiceEvent("SYS Network changed", eventParams);
    }
    prevNetworkAnalyticParams = networkParams;
  }

  private AnalyticsParams getNetworkParamsOrNull()
  {
    return (networkRepository.isConnected() ? AnalyticsUtils.getNetworkParams(context) : null);
  }

  /**
   * We have been told that there has been a change in the available network connectivity. If there
   * really has been a change, handle it.
   */
  public void onConnectivityChange()
  {
    log.i("onConnectivityChange");

    ConnectivityChangeType changeType = checkForConnectivityChange();
    if (!changeType.isChange())
    {
      // Nothing relevant to PJSIP has changed - can ignore it
      log.d("no change");
      return;
    }

    onConnectivityChange(changeType);
  }

  public void onDeviceIdleChanged()
  {
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    boolean idle = powerManager.isDeviceIdleMode();

    log.i(idle ? "Entering" : "Exiting", " device idle mode");

    // On Android 8 and later, startForegroundService requires AppService to call startForeground
    // soon after it starts.
    if (!idle)
    {
      // We're leaving idle mode, so start the App Service to register.
      ContextCompat.startForegroundService(context,
                                           new Intent(context, AppService.class).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER"));
    }
  }

  /**
   * Handle connectivity changing.
   *
   * @param changeType The derived change type to handle
   */
  private void onConnectivityChange(ConnectivityChangeType changeType)
  {
    log.i("process connectivity change");

    // Any real change restarts the retry failure count and drops NAT state learned on the old
    // network.
    registrationTimer.resetFailureCount();
    natTracker.clear();

    if (mStore.shouldRegister())
    {
      log.i("User wants us to register");

      registrationReporter.connectivityChange();
      registrationTimer.cancelScheduled();

      // Optionally terminate any ongoing call if we've lost the Wi-Fi connection now and
      // we're not able to roam onto cellular.
      if (!KoinJavaComponent.get(SipStore.class).isCellVoipAllowed())
      {
        // Hang-up is only armed when calls cannot move to cellular. Being on Wi-Fi cancels a
        // pending hang-up instead.
        manageHangUpTask(KoinJavaComponent.get(NetworkRepository.class).isNetworkWiFi());
      }

      // Check if we need to get PPS data
      if (connected)
      {
        // Stale PPS data is requested again, but registration below still goes ahead with the
        // current data.
        if ((System.currentTimeMillis() - mStore.getLastPPSUpdateTime()) > ppsStalePeriodInMs)
        {
          log.i("Long time since PPS update - get now");
          getPPSConfig(null);
        }
        log.i("isConnected -> register" + ((changeType == ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY)
                                         ? ""
                                         : " and reset"));
        setRegistrationState(RegistrationState.ACTIVATING);
        log.i("Indicate that we should patch calls after re-register");
        patchCallsAfterConnectivityChange = true;
        // A BSSID-only move re-registers with reset = false. Every other change passes true.
        int token = getPJSUA().register(changeType != ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY);
        registrationReporter.registerReturnStatus(token);
      }
      else
      {
        log.i("not Connected -> unregister");
        setRegistrationState(RegistrationState.FAILED);
        int token = getPJSUA().stopRegistering();
        registrationReporter.stopRegisteringReturnStatus(token);
      }
    }
  }

  /**
   * Synchronized because hangUpTask is also cleared from the timer thread. At most one task is
   * pending, so repeated losses of Wi-Fi do not restart the 5000 ms countdown.
   */
  private synchronized void manageHangUpTask(boolean isWiFiConnected)
  {
    log.d("Running manageHangUpTask.  Wi-Fi connected? " + isWiFiConnected);

    if (isWiFiConnected)
    {
      // As Wi-Fi is now connected, we shouldn't be running the hang-up task
      if (hangUpTask != null)
      {
        log.i("Wi-Fi recovered - cancelling hang-up task");
        hangUpTask.cancel();
        hangUpTask = null;
      }
    }
    else if (hangUpTask == null)
    {
      // We're no longer connected to Wi-Fi, so we want to hang up all active calls
      hangUpTask = new TimerTask()
      {
        public void run()
        {
          if (callManager != null)
          {
            log.i("Running hang-up task - about to drop all active calls");
            callManager.dropActiveCalls();
          }
          else
          {
            log.i("Running hang-up task - call manager is null so there are no calls to hang up");
          }
          // Clearing this lets a later loss of Wi-Fi schedule a fresh task.
          hangUpTask = null;
        }
      };
      log.i("Scheduling task to hang up all calls in " + HANGUP_DELAY + " ms");
      // hangUpTimer is cancelled in onDestroy, and java.util.Timer.schedule throws
      // IllegalStateException after that.
      hangUpTimer.schedule(hangUpTask, HANGUP_DELAY);
    }
  }

  /**
   * Tell the PJSipManager that a particular call has received some audio (or
   * not). If no call with that callId exists then do nothing.
   *
   * @param callId   - Id of the call
   * @param hasAudio true if we have received audio, false otherwise
   */
  public void markHasAudio(int callId, boolean hasAudio)
  {
    TrackedCall trackedCall = callManager.getCall(callId);
    if (trackedCall != null)
    {
      trackedCall.markHasAudio(hasAudio);
    }
    else
    {
      log.i("Cannot find call ", callId, " to mark as having ", hasAudio ? "" : "no ", "audio so ignore");
    }
  }

  public void cancelAllCallsEvent(CallEvent event)
  {
    callManager.cancelAllCallsEvent(event);
  }

  public void markCallEventHit(int callId, CallEvent event)
  {
    callManager.markCallEventHit(callId, event);
  }

  public void markAllCallsEventHit(CallEvent event, String name)
  {
    callManager.markAllCallsEventHit(event, name);
  }

  /**
   * After the user has deleted an account, de-register with the server
   */
  public void onAccountRemoved(Intent intent)
  {
    log.i("onAccountRemoved ", intent);

    // Check whether the removed account is what PJSIP is using, by converting the uri.
    long removed = Long.parseLong(intent.getData().getLastPathSegment());

    if (removed == MailboxId.get())
    {
      log.i("Remove current account");

      // Clear this from the store as well so we don't accidentally reattempt
      // registration
      mStore.clear();
      context.destroySipManager();
    }
  }

  /**
   * Listeners are called on the caller's thread while this object's lock is held.
   */
  private synchronized void setRegistrationState(RegistrationState newState)
  {
    log.i("Set registration state to " + newState);
    registrationState = newState;
    // Update the notification
    context.getSipStatusNotify().registerNotify(newState);

    // Update the registration listeners
    for (RegistrationStateListener listener : registrationStateListeners)
    {
      // A listener that blocks also blocks registerRegListener and unregisterRegListener on other
      // threads.
      listener.onStateChange(newState);
    }
  }

  public void onReturnToCall(Intent intent)
  {
    log.i("onReturnToCall");

    callManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL", -1),
            true, false, true);
  }

  public void onAnswerCall(Intent intent)
  {
    int callId = intent.getIntExtra("EXTRA_ANSWER_CALL_ID", -1);
    TrackedCall call = callManager.getCall(callId);
    // State 5 is the confirmed call state
    if (call != null && call.getCallState() == 5)
    {
      onReturnToCall(intent);
    }
    else
    {
      callManager.switchToCall(callId, false, true);
    }
  }

  public void onMergeCalls(Intent intent)
  {
    log.i("onMergeCalls");

    callManager.mergeCalls(
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1));
  }

  public void onBackgroundCall(Intent intent)
  {
    log.i("onBackgroundCall");

    callManager.backgroundCall(
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.CALL_TRANSFER", false));
  }

  public void onForegroundCall(Intent intent)
  {
    log.i("onForegroundCall");

    callManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL", -1),
            true,
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", -1),
            false, false);
  }

  public void onHangup(Intent intent)
  {
    log.i("onHangup");
    callManager.hangup(intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1));
  }

  public void onHangupAllCalls()
  {
    log.i("onHangupAllCalls");
    callManager.hangupAllCalls();
  }

  public void onAttendedCallTransfer(Intent intent)
  {
    log.i("onAttendedCallTransfer");
    callManager.attendedCallTransfer(
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1));
  }

  public void onCallHold(Intent intent)
  {
    log.i("onCallHold");

    callManager.setCallHold(
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_HOLD", false)
    );
  }

  public void onMute(Intent intent)
  {
    log.i("onMute");

    // A missing MUTE extra defaults to true.
    callManager.setMute(
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MUTE", true)
    );
  }

  public void onUserPresent()
  {
    log.i("onUserPresent reg-state ", registrationState);

    if (registrationState == RegistrationState.FAILED)
    {
      registerIfReady();
    }
  }

  public void onUserNotPresent()
  {
    log.i("onUserNotPresent reg-state ", registrationState);
  }

  public void onSwitchToCall(Intent intent)
  {
    int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
    boolean dropOthers = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.DROP_OTHERS", false);
    TrackedCall call = callManager.getCall(callId);
    // Only an existing, unanswered call is brought to the foreground.
    boolean foreground = (call != null) && call.isUnanswered();
    callManager.switchToCall(callId, dropOthers, foreground);
  }

  public void onReject(Intent intent)
  {
    int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
    callManager.reject(callId);
  }

  public void onResolveCalls(Intent intent)
  {
    log.i("onResolveCalls");

    callManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL", -1),
            false,
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", -1),
            false, false);
  }

  public void onMediaButton(Intent intent)
  {
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    log.user("onMediaButton ", event);
    callManager.onMediaButton(event);
  }

  public void onContinuePostDial(Intent intent)
  {
    callManager.onContinuePostDial(intent);
  }

  //
  // Reconfigure PJSUA with the current settings.
  @Override
  public void configure()
  {
    getPJSUA().configure();
  }

  //
  // Pass the current PPS data and MetaQR settings to PJSUA.
  private void configurePJSIP()
  {
    getPJSUA().setPPSData(mStore.getPPSData());
    getPJSUA().setMetaQRSettings(mStore.isMetaQREnabled(), 0, 0);
  }

  public boolean isActiveCall()
  {
    return (callManager != null) && callManager.isActiveCall();
  }

  public void onPPSDataApplied()
  {
    // Nothing to do if the call manager has been destroyed
    if (callManager == null)
    {
      return;
    }

    // If we're about to reconfigure, we must indicate that we are no longer
    // registered because we'll no longer have a valid account.
    if (registrationState == RegistrationState.ACTIVE)
    {
      getPJSUA().unregister();
      registrationTimer.cancelScheduled();
    }
    // ACTIVATING is shown even if PJSIP was not registered before.
    setRegistrationState(RegistrationState.ACTIVATING);

    configurePJSIP();
    getPJSUA().configure();

    // Start the AppService with a register action.
    Intent serviceIntent = new Intent(context, AppService.class).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER");
    // Registration is driven through the AppService REGISTER action, not called directly.
    context.startService(serviceIntent);

    // Refresh the connectivity state.
    checkForConnectivityChange();
  }

  private final ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // This is only called when bound to the internal AppService, which runs in the same process as us.
      // So get its account interface from the local binder.
      LocalBinderInterface localBinder = (LocalBinderInterface)service;
      PJSipManager.this.accountManagementInterface = localBinder.getAccountInterface();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
    }
  };

  /**
   * Fetched lazily from the context and cached for the rest of this manager's life.
   */
  private PJSUA getPJSUA()
  {
    if (pjsua == null)
    {
      pjsua = context.getPJSUA();
      log.i("Got PJSUA instance");
    }
    return pjsua;
  }

  private final Runnable cellCallRunner =
          () ->
          {
            if (callManager != null)
            {
              callManager.onActiveCellCall();
            }
            else
            {
              log.e("Call manager is null - unable to notify it of cell call");
            }
          };

  private final PhoneStateListener phoneStateListener = new PhoneStateListener()
  {
    public void onCallStateChanged(int state, String incomingNumber)
    {
      if (state == TelephonyManager.CALL_STATE_OFFHOOK)
      {
        // Put the live call on hold after 500ms - allow time for the cell call
        // to be answered/made etc. first.
        log.i("Hold any call as cell is off-hook");
        // The 500 ms delay lets the cell call be answered or placed first. Any state other than
        // off-hook cancels it, so a cell call that ends within 500 ms never holds the VoIP call.
        handler.postDelayed(cellCallRunner, 500);
      }
      else
      {
        // Cancel any pending hold.
        handler.removeCallbacks(cellCallRunner);
      }

      // Handled after the removal above, so a pending hold is dropped before held calls are
      // resumed.
      if (state == TelephonyManager.CALL_STATE_IDLE)
      {
        // Run through the call manager to resume a call on hold.
        if (callManager == null)
        {
          log.e("Call manager has been destroyed - unable to resume any held calls");
        }
        else
        {
          log.i("Resume any held calls");
          callManager.onInactiveCellCall();
        }
      }
    }
  };
}
