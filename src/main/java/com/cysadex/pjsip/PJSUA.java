package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.AudioProcessingUtils;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.SIPURIParser;
import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoiceFileAssets;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.log.MemoryLogger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

/**
 * PJSUA class is the Java hook in to the PJSUA1 library
 * binding for Android. It contains very little logic itself.
 */
public class PJSUA {
    private static final Logger log = new Logger(PJSUA.class);
    /**
     * Sizes mCallConnectTime, which caps the call IDs this class can index.
     */
    private static final int MAX_CALLS = 2;

    private static final String WAKE_LOCK_TAG = PJSUA.class.getSimpleName();

    // Marker value meaning that no call is being transferred
    private static final int INVALID_CALL_ID = 0xDEADCA11;

    // SIP response codes
    private static final int SIP_OK = 200;
    private static final int SIP_BUSY_HERE = 486;
    private static final int SIP_NOT_ACCEPTABLE = 488;
    private static final int SIP_DECLINE = 603;

    // Call states
    private static final int PJSUA_CALL_NULL = 0;
    private static final int PJSUA_CALL_CALLING = 1;
    private static final int PJSUA_CALL_INCOMING = 2;
    private static final int PJSUA_CALL_EARLY = 3;
    private static final int PJSUA_CALL_CONNECTING = 4;
    private static final int PJSUA_CALL_CONFIRMED = 5;
    private static final int PJSUA_CALL_DISCONNECTED = 6;
    /**
     * A Java-side state used only by hangupCall, kept apart from the native states 0 to 6.
     */
    private static final int PJSUA_LOCAL_CALL_HANGUP = 100;

    // Intent actions and extras
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_CALL_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_REG_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.REG_STATE";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_INCOMING_CALL =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.INCOMING_CALL";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_TRANS_FAIL =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.TRANS_FAIL";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_TRANS_CONNECTED =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.TRANS_CONNECTED";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_MEDIA_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.MEDIA_STATE";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_ID =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_LAST_STATUS =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.LAST_STATUS";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REMOTE_VIDEO =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REMOTE_VIDEO";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_DURATION =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_DURATION";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_STATS =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATS";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REG_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REG_STATE";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_IS_REG =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.IS_REG";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_PROXY_INDEX =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.PROXY_INDEX";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REG_EXPIRES =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REG_EXPIRES";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ALERT_INFO =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.ALERT_INFO";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_DIVERSION =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.DIVERSION";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_SIP_CALL_ID =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SIP_CALL_ID";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_LOCAL_ADDRESS =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.LOCAL_ADDRESS";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_MEDIA_DIR =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MEDIA_DIR";
    private static final String COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_MEDIA_STATE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MEDIA_STATE";
    private static final String EXTRA_CALL_COMPLETED_ELSEWHERE =
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.EXTRA_CALL_COMPLETED_ELSEWHERE";

    private final EngineContext context;

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Indexed directly by the native call ID, so every ID reaching on_call_state or
     * getCallConnectTime must be 0..MAX_CALLS-1. A slot reads 0 until its first state callback and
     * -1 while the call is not yet confirmed.
     */
    private final long[] mCallConnectTime = new long[MAX_CALLS];

    private final RTPLogger mAudioRtpLogger;
    private final RTPLogger mVideoRtpLogger;

    // - mDestroyed is set when destroy() is called, to avoid a call being
    //   made to any of the underlying PJSIP APIs thereafter.
    // - mCallManager keeps track of per-call state.
    private boolean mDestroyed;
    private final CallManagerInterface mCallManager;

    // The call_ID of the call which is being transferred.
    private int mTransferringCall = INVALID_CALL_ID;

    private final VoiceFileAssets mVoiceFiles;

    // Indicates whether the native libraries were loaded successfully.
    private static Boolean sInitializationSuccess = null;

    // Singleton
    private static PJSUA sInstance = null;

    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    /**
     * Static initialisation. Loads the native libraries for the pjsip jni bindings.
     */
    static {
        // Every required library loads before pjsua-wrap. The first one that fails skips the rest
        // and records false. MetaQR alone may fail without affecting the result.
        try {
            // Initialise PJSUA
            System.loadLibrary("stlport_shared");
            System.loadLibrary("webrtc_audio_preprocessing");
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
            System.loadLibrary("h264dec");
            System.loadLibrary("yuv");
            try {
                System.loadLibrary("MetaQR");
            } catch (UnsatisfiedLinkError e) {
                // If the library fails to load, just log the error and proceed with PJSUA regardless.
                log.e("Failed to load MetaQR native library, proceeding regardless");
            }
            System.loadLibrary("pjsua-wrap");
            log.d("Successfully loaded libraries for PJSUA");
            sInitializationSuccess = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            log.e("Unable to load libraries - possibly unsupported chipset: ", e.getMessage());
            sInitializationSuccess = false;
        }
    }

    // Private constructor so that this class cannot be instantiated; an instance must be obtained via getInstance
    // method below.
    private PJSUA(EngineContext context) {
        this.context = context;
        AudioDriver.setContext(context);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);

        // Init RTP Loggers
        mAudioRtpLogger = context.getRTPLogger(RTPLogger.Type.Audio);
        mVideoRtpLogger = context.getRTPLogger(RTPLogger.Type.Video);

        File appFilesDir = context.getFilesDir();
        // Resolves to the lib directory next to the app's files directory. getAbsolutePath keeps
        // the ".." as written, e.g. ".../files/../lib".
        File appDataDir = new File(appFilesDir, "../lib/");
        mDestroyed = false;

        mVoiceFiles = new VoiceFileAssets(context);

        mCallManager = context.getCallManager();
        nativeInit(getSIPUserAgent(),
                appDataDir.getAbsolutePath(),
                brandingUtils.isCallWaitingAllowed(),
                AudioProcessingUtils.useSLESAudio(),
                AudioProcessingUtils.getDesiredOutputFramesPerBuffer(context),
                AudioProcessingUtils.getDesiredSampleRate(context),
                60, 60,
                200, 2500,
                true);
    }

    /*
     * Obtain the PJSUA singleton, creating it if it does not exist yet.
     */
    synchronized public static PJSUA getInstance(EngineContext context) {
        // The context is used only on first creation and ignored on later calls until destroy
        // clears sInstance.
        if (sInstance == null) {
            sInstance = new PJSUA(context);
        }
        return sInstance;
    }

    /**
     * Determine if there is a currently active call.
     * <p/>
     * See `isActiveCallSilent` for a version that does not write to the log.
     *
     * @return true if there is an active call
     */
    public static boolean isActiveCall() {
        boolean ret = isActiveCallSilent();
        log.i("Is active call: ", ret);
        return ret;
    }

    /**
     * Determine if there is a currently active call.
     * <p/>
     * See `isActiveCall` for a version that writes to the log.
     *
     * @return true if there is an active call
     */
    public static boolean isActiveCallSilent() {
        PJSUA pjsua = getInstanceOrNull();
        return pjsua != null && pjsua.isActiveCallInternal();
    }

    /**
     * Obtain the current instance of the PJSUA object, if it exists and has not been destroyed, and return it to
     * the caller.
     */
    synchronized public static PJSUA getInstanceOrNull() {
        // A destroyed instance is hidden here, but holders of an earlier reference keep it. Their
        // calls then fall through the mDestroyed checks.
        if (sInstance != null && !sInstance.mDestroyed) {
            return sInstance;
        } else {
            return null;
        }
    }

    /**
     * Shutdown PJSUA1 and clean up resources. Not threadsafe during execution, but post-conditions are:
     * - getInstanceOrNull will return null.
     * - existing callers of getInstance will have a valid-looking
     *   PJSUA object, but calls on it will be no-ops.
     *
     * @return the result of the native destroy call
     */
    public int destroy() {
        log.i("Destroying PJSUA");
        // The flag and the singleton are cleared under the lock before nativeDestroy runs. Guarded
        // methods therefore become no-ops, and getInstanceOrNull returns null, before native
        // teardown starts. A later getInstance builds a fresh instance and runs nativeInit again.
        synchronized (this) {
            mDestroyed = true;
            PJSUA.sInstance = null;
        }

        return nativeDestroy();
    }

    synchronized public boolean isDestroyed() {
        return mDestroyed;
    }

    public synchronized int configure() {
        // Returns 0 without touching native code. Callers cannot tell this apart from a native
        // result of 0.
        if (mDestroyed || !haveValidPPSData()) {
            return 0;
        }

        // Obtain a file path to the trusted CA certificates
        String trustedCACertsPath = getTrustedCaFilePath();
        String extraSettings = "";

        String clientId = Utils.getClientId(context);

        // Configure PJSUA with the trusted CA certificates and client ID.
        return nativeConfigure(trustedCACertsPath, extraSettings, clientId);
    }

    private String getTrustedCaFilePath() {
        // The asset is copied out only when no private copy exists yet. Later calls reuse that
        // file. Null is returned if it still does not exist.
        if (!context.getFileStreamPath(TRUSTED_CA_FILE).exists()) {
            try (InputStream input = context.getAssets().open(TRUSTED_CA_FILE);
                 OutputStream output = context.openFileOutput(TRUSTED_CA_FILE, Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8196];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
                log.exception("Failed to copy out trusted CA info", e);
            }
        }
        File installedFile = context.getFileStreamPath(TRUSTED_CA_FILE);
        // A null path reaches nativeConfigure when the copy did not produce a file.
        return installedFile.exists() ? installedFile.getAbsolutePath() : null;
    }

    // Time of the most recent call to register()
    private long mLastRegisterCallTime;

    public int register(boolean renew) {
        updateNetworkInfo();

        // Stamped even when registration is skipped below, so msSinceLastRegisterCall measures
        // attempts, not successful requests.
        mLastRegisterCallTime = SystemClock.elapsedRealtime();

        if (mDestroyed || !haveValidPPSData()) {
            return 0;
        }

        return nativeRegister(renew);
    }

    /**
     * Returns the milliseconds since we last called register()
     */
    public long msSinceLastRegisterCall() {
        // elapsedRealtime keeps counting through deep sleep. Before the first register() the stamp
        // is 0, so this returns the time since boot.
        return SystemClock.elapsedRealtime() - mLastRegisterCallTime;
    }

    public int stopRegistering() {
        return mDestroyed ? 0 : nativeStopRegistering();
    }

    public int unregister() {
        return mDestroyed ? 0 : nativeUnregister();
    }

    public int enableMidcallKeepAlive(boolean enable) {
        return mDestroyed ? 0 : nativeEnableMidcallKeepAlive(enable);
    }

    /**
     * Example: version "1.2.3" with suffix "abc" gives "Accession Android 1.2.3 abc". An empty
     * suffix adds no trailing space.
     */
    public static String getSIPUserAgent() {
        String UA = "";
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        if (brandingUtils.isVoWiFiOnlyClient()) {
            UA += "Rhino Client Android ";
        } else {
            UA += "Accession Android ";
        }

        UA += brandingUtils.getVersion();

        String uaSuffix = brandingUtils.getSipUserAgentSuffix();
        if (!Strings.isEmpty(uaSuffix)) {
            UA += " " + uaSuffix;
        }

        return UA;
    }

    public int makeCall(String number, Object call, int[] callHandle, String[] sipCallId, Location location) {
        if (mDestroyed) {
            return 0;
        }
        updateNetworkInfo();
        String geolocString = null;
        String geolocTimeString = null;
        if (location != null) {
            // %s on a double uses Double.toString, so the decimal point is '.' in every locale,
            // e.g. "25.06 -77.34". Locale.US keeps the time digits ASCII. Z prints the device zone
            // offset without a colon, e.g. "+0000".
            geolocString = String.format("%s %s", location.getLatitude(), location.getLongitude());
            Date date = new Date(location.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
            geolocTimeString = sdf.format(date);
        }

        boolean oirEnabled = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OirEnabled", false);

        // sipCallId and callHandle are output arrays and need at least one element. sipCallId[0]
        // is read only when the native result is 0.
        int errorCode = nativeMakeCall(number, call, sipCallId, callHandle, false, oirEnabled, geolocString, geolocTimeString);

        if (errorCode == 0) {
            storeSipCallId(sipCallId[0]);
        }

        return errorCode;
    }

    public int sendIm( byte[] messageBody, String msgId, String messageNamespace, String sipTo, String metadata) {
        if (mDestroyed) {
            return 0;
        }

        // Joined as namespace + "/" + msgId, e.g. "ns" and "42" give "ns/42". This value is the
        // second native argument, and on_im_status splits it back apart.
        String sipToWithNamespace = messageNamespace + "/" + msgId;
        return nativeSendIm(messageBody, sipToWithNamespace, sipTo, metadata);
    }

    public int transferCall(int targetID, String phoneNumber) {
        String targetDN = "sip:" + phoneNumber + "@" + ppsData.domain;
        String[] fileLocations = null;
        log.i("transferCall to ", targetDN);
        // Unless the call is muted, play a message to say the call is on hold
        // during the transfer.
        if (!isMute(targetID)) {
            String[] filePaths = mVoiceFiles.extractFiles(new int[]{R.raw.please_hold}, true);
            if (filePaths.length != 0) {
                fileLocations = filePaths;
            }
        }

        // Recorded even when destroyed and before the native transfer is issued. It stays set
        // until clearTransferringState is called with this same ID.
        mTransferringCall = targetID;
        return mDestroyed ? 0 : nativeTransferCall(targetID, targetDN, fileLocations);
    }

    // Attended call transfer: transfer the target call from the call with
    // replaceCallID
    public int attendedCallTransfer(int targetID, int replaceCallID) {
        return mDestroyed ? 0 : nativeAttendedCallTransfer(targetID, replaceCallID);
    }

    /**
     * Merge two active calls.
     *
     * @param targetID      the ID of the call you want to merge
     * @param destId        the ID of the call you want the call merged to
     * @return the result of the native merge, or 0 if PJSUA has been destroyed
     */
    public int mergeCalls(int targetID, int destId) {
        return mDestroyed ? 0 : nativeMergeCalls(targetID, destId);
    }

    /**
     * Variation on the mergeCalls function to indicate the desired behaviour
     * is not to merge calls.
     */
    public int unmergeCall(int callId) {
        return mDestroyed ? 0 : nativeUnmergeCall(callId);
    }

    /**
     * Indicate whether the specified call is the call which is being
     * transferred.
     *
     * @return true if targetID is the transferringCallID, false otherwise
     */
    public boolean isTransferringCall(int targetID) {
        return mTransferringCall == targetID;
    }

    /**
     * Clear the transferring state if it belongs to the given call.
     *
     * @param callID The call ID
     */
    public void clearTransferringState(int callID) {
        if (mTransferringCall == callID) {
            mTransferringCall = INVALID_CALL_ID;
        }
    }

    /**
     * Answers with 200 OK.
     */
    public int answerCall(int targetID, Object call) {
        return answerCallWrapper(targetID, SIP_OK, call);
    }

    public int answerCallWrapper(int targetID, int statusCode, Object call) {
        boolean tirEnabled = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TirEnabled", false);

        // SRTP is passed as off. TIR comes from the stored setting, defaulting to false.
        return mDestroyed ? 0 : nativeAnswerCall(targetID, statusCode, call, false, tirEnabled);
    }

    public void setCallVideoEnabled(int callId, boolean enable) {
        if (!mDestroyed) {
            nativeSetCallVideoEnabled(callId, enable);
        }
    }

    public int rejectCallAsBusy(int targetID) {
        return rejectCallWithRspCode(targetID, SIP_BUSY_HERE);
    }

    public int rejectCallNotAcceptable(int targetID) {
        return rejectCallWithRspCode(targetID, SIP_NOT_ACCEPTABLE);
    }

    public int rejectCallNotBusy(int targetID) {
        // Sends 603 only when PPS data is set and asks for decline. With no PPS data it sends 486.
        int sipCode = declineOnReject() ? SIP_DECLINE : SIP_BUSY_HERE;

        return rejectCallWithRspCode(targetID, sipCode);
    }

    private int rejectCallWithRspCode(int targetID, int code) {
        boolean tirEnabled = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TirEnabled", false);

        return mDestroyed ? 0 : nativeRejectCall(targetID, code, false, tirEnabled);
    }

    public int hangupCall(int targetID) {
        // The hangup is announced to the service and to local listeners even when destroyed, and
        // before the native hangup runs. Stats are read first, before nativeHangupCall tears the
        // call down.
        Intent hangupIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_CALL_STATE)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_ID, targetID)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_STATE, PJSUA_LOCAL_CALL_HANGUP);

        addCallStats(hangupIntent, targetID);
        context.getService().receiveIntent(hangupIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(hangupIntent);
        return mDestroyed ? 0 : nativeHangupCall(targetID);
    }

    public String getRemoteUri(int targetID) {
        return mDestroyed ? null : nativeGetRemoteUri(targetID);
    }

    /**
     * Fetch and format information about the incoming or outgoing identity.
     *
     * If the native code does not give details, returns a suitable string if the caller ID was withheld,
     * else returns what the native code gave.
     *
     * Otherwise, formats the given number appropriately for display and adds a extra_identity_prefix[_incoming]
     * qualifier.
     *
     * @param calledId   the ID of the call to fetch extra information for
     * @param incoming true if information for the incoming party at the start of the call is requested,
     *                 false if information for the outgoing party at the start of the call is requested
     * @return String to display to the user, if needed, or null
     */
    private String getExtraIdInfo(int calledId, boolean incoming) {
        String extraIdentity = null;

        log.d("Attempt to get extra call info.");

        if (!mDestroyed){
            extraIdentity = nativeGetExtraIdInfo(calledId);
            // An empty or null identity falls back to the withheld text only when the native layer
            // reports it withheld. Otherwise the native value is returned unchanged.
            if (extraIdentity == null || extraIdentity.length() == 0) {
                // No identity information - check whether it was withheld
                if (nativeIsIdInfoWithheld(calledId)) {
                    extraIdentity = context.getText(incoming ? R.string.extra_identity_info_withheld_incoming : R.string.extra_identity_info_withheld).toString();
                }
            } else {
                // The pattern matches any character other than digits, + * # , ; space,
                // parentheses and hyphen. "+1 (242) 555-0100" is reformatted as a number, while
                // "sip:user@host" is kept as it is. The prefix string is added either way.
                if (!extraIdentity.matches(".*[^0-9+*#,; ()-].*")) {
                    // The extra identity information is a phone number rather than a SIP URI or URL.
                    extraIdentity = KoinJavaComponent.get(PhoneNumbers.class).formatNumberToDisplay(extraIdentity);
                }
                extraIdentity = context.getString(incoming ? R.string.extra_identity_prefix_incoming : R.string.extra_identity_prefix, extraIdentity);
            }
        }
        return extraIdentity;
    }

    /**
     * Fetch the remote party for the given call ID, in simple display form
     *
     * @param callID the ID of the active call
     * @return the remote address, or null if this isn't available
     */
    public String getRemoteNumber(int callID) {
        String uri = getRemoteUri(callID);

        if (uri != null) {
            return new SIPURIParser(context, uri).getNumber();
        }
        return null;
    }

    /**
     * Always returns 0, whatever the native send returns and whether or not PJSUA is destroyed.
     */
    public int sendDTMF(int targetID, String digits) {
        if(!mDestroyed) {
            nativeSendDtmfRfc2833(targetID, digits);
        }
        return 0;
    }

    /**
     * Callback invoked from native code when the registration state changes.
     */
    public void on_registration_state(int status,
                                      boolean is_reg,
                                      int proxy_index,
                                      int expires) {
        log.i("on_registration_state ", status, " proxy index ", proxy_index, " expiration ", expires);
        Intent regIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_REG_STATE)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REG_STATE, status)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_IS_REG, is_reg)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_PROXY_INDEX, proxy_index)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REG_EXPIRES, expires);

        context.getService().receiveIntent(regIntent);

        if (brandingUtils.useOtpLogin()) {
            Intent authIntent = new Intent("otp_reg_state_change");
            authIntent.putExtra("code", status);
            log.i("Sending otp reg state broadcast with code: ", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(authIntent);
        }
    }

    /**
     * Callback invoked from native code for an incoming call.
     */
    public void on_incoming_call(int targetID,
                                 String callID,
                                 String[] alertCallInfo,
                                 String latestRedirectionDivertedTo,
                                 String firstRedirectionDivertedTo) {
        log.i("on_incoming_call ", targetID);

        String displayDivertedTo = null;
        // ppsData must already be set, as it is dereferenced here. Any display setting other than
        // LATEST or FIRST sends a null diversion.
        PPSData.RedirectionToDisplay typeToShow = ppsData.redirectionToDisplay;
        if (typeToShow == PPSData.RedirectionToDisplay.LATEST) {
            log.d("Display latest diversion information");
            displayDivertedTo = latestRedirectionDivertedTo;
        } else if (typeToShow == PPSData.RedirectionToDisplay.FIRST) {
            log.d("Display first (oldest) diversion information");
            displayDivertedTo = firstRedirectionDivertedTo;
        }

        Intent callIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_INCOMING_CALL)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ALERT_INFO, alertCallInfo)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_DIVERSION, displayDivertedTo)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_ID, targetID)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_SIP_CALL_ID, callID);

        context.getService().receiveIntent(callIntent);

        // Stored after the service has been handed the intent.
        storeSipCallId(callID);
    }

    public void on_incoming_im(byte[] content, String from, String metadata) {
        log.i("on_incoming_im: ", content.length, " bytes from ", from);

        Intent intent = new Intent(context, AppService.class);
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INCOMING_SIP_SMS");
        intent.putExtra("sms message", content);
        intent.putExtra("sms response target", from);
        intent.putExtra("sms in reply to", metadata);

        context.startService(intent);
    }

    public void on_im_status(String input, int code, String reason) {
        // Split the inputString to separate the strings containing the namespace and the
        // Java messageID
        String[] parts = input.split("/");

        Intent intent = new Intent(context, AppService.class);
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ON_SIP_RESPONSE");
        intent.putExtra("sms from", parts[0]);
        intent.putExtra("message id", parts[1]);
        intent.putExtra("sms status code", code);
        intent.putExtra("sms status reason", reason);

        context.startService(intent);
    }

    private void addCallStats(Intent intent, int callId) {
        CallMediaStats callStats = new CallMediaStats();
        // The extra is added only when the native stats call returns 0.
        if (getCallStats(callId, callStats) == 0) {
            // Successfully fetched call media stats
            intent.putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_STATS, callStats);
        }
    }

    public void storeSipCallId(String sipCallId) {
        // A null ID leaves the previously stored value in place.
        if (sipCallId != null) {
            log.i("Storing Sip Call ID ", sipCallId);
            Constants.putString("SipCallID", sipCallId);
        }
    }

    public void record_mos_scores(String sipCallId, float rxScore, float txScore) {
        String mosScores = RecentUsage.shortenCallId(sipCallId) + " RX: " + rxScore + " TX: " + txScore;
        RecentUsage.MOS_SCORES.add(mosScores);
    }

    /**
     * Callback invoked from native code when the state of a call changes.
     */
    public void on_call_state(int targetID,
                              String callID,
                              int callState,
                              int lastStatus,
                              int allowRemoteVideo,
                              int durationSeconds,
                              boolean callCompletedElsewhere) {

        log.i("on_call_state ", targetID, " ", callState, " remoteVideo ", allowRemoteVideo, " duration ", durationSeconds, " callCompletedElsewhere ", callCompletedElsewhere);

        // Update the connect time from the duration in seconds once the call has been confirmed.
        // Otherwise reset it
        if (callState >= PJSUA_CALL_CONFIRMED) {
            long timeNowMs = SystemClock.elapsedRealtime();
            // A call confirmed 30 s ago gives 100000 - 30*1000 = 70000 when elapsedRealtime is
            // 100000. States from CONFIRMED upwards include DISCONNECTED and LOCAL_HANGUP, so a
            // finished call keeps a connect time. Earlier states reset it to -1.
            mCallConnectTime[targetID] = timeNowMs - (durationSeconds * 1000);
        } else {
            mCallConnectTime[targetID] = -1;
        }

        mCallManager.getCall(targetID);
        Intent callIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_CALL_STATE)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_ID, targetID)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_STATE, callState)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_LAST_STATUS, lastStatus)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_REMOTE_VIDEO, allowRemoteVideo)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_DURATION, durationSeconds);

        // The extra is only added when true, so receivers must treat its absence as false.
        if (callCompletedElsewhere) {
            callIntent.putExtra(EXTRA_CALL_COMPLETED_ELSEWHERE, callCompletedElsewhere);
        }

        // Media stats are attached only on DISCONNECTED, not on every state change.
        if (callState == PJSUA_CALL_DISCONNECTED) {
            addCallStats(callIntent, targetID);
        }

        storeSipCallId(callID);

        context.getService().receiveIntent(callIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);
    }

    /**
     * Stub function that is invoked by the callback handler for transaction failures.
     */
    public void on_trans_fail() {
        log.i("on_trans_fail");
        Intent transFailIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_TRANS_FAIL);
        context.getService().receiveIntent(transFailIntent);
    }

    /**
     * Stub function that is invoked when transport connection is
     * established or accepted.
     */
    public void on_trans_connected(String local_addr) {
        log.i("on_trans_connected");
        Intent transConnIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_TRANS_CONNECTED);
        transConnIntent.putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_LOCAL_ADDRESS, local_addr);
        context.getService().receiveIntent(transConnIntent);
    }

    /**
     * Callback invoked from native code when the media state of a call changes.
     */
    public void on_media_state(int callId, int mediaStatus, int mediaDir) {
        Intent mediaIntent = new Intent(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_ACTION_MEDIA_STATE)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_CALL_ID, callId)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_MEDIA_DIR, mediaDir)
                .putExtra(COM_CYSADEX_CP_Cable_Bahamas_Ltd_5126_PJSIP_MEDIA_STATE, mediaStatus);

        context.getService().receiveIntent(mediaIntent);
    }

    public void on_pjsip_log(int level, String msg)
    {
        on_log(level, "PJSIP", msg);
    }

    public void on_jni_log(int level, String msg)
    {
        on_log(level, "PJJNI", msg);
    }

    public void on_log(int level, String tag, String msg) {
        // level is passed to Log.isLoggable as an Android priority, so native levels must already
        // use those values. Tags stay short enough for isLoggable's tag length limit.
        if (Log.isLoggable(tag, level)) {
            MemoryLogger.getInstance().log(level, tag, msg);
        }
    }

    /**
     * Patches the given call in the native layer.
     *
     * @param targetID The ID of the call.
     */
    synchronized public void patchCall(int targetID) {
        if(!mDestroyed) {
            log.i("Patching call ", targetID);
            nativePatchCall(targetID);
        }
    }

    /**
     * Check the mute status of the given call.
     *
     * @param targetID The ID of the call.
     *
     * @return true if muted, false otherwise
     */
    public boolean isMute(int targetID) {
        // Destroyed instances report not muted, not held and not user-held.
        return mDestroyed? false : nativeIsMute(targetID);
    }

    /**
     * Place the specified call on hold, or take it off hold.
     * Note this method is *not* synchronized.
     *
     * @param targetID The ID of the call.
     * @param hold true to put the call on hold, false to take the call off hold
     * @return true if the hold request was passed to PJSUA for processing,
     * false if PJSUA has been destroyed
     */
    public boolean setHold(int targetID, boolean hold) {
        if (!mDestroyed) {
            nativeSetHold(targetID, hold);
            return true;
        }
        return false;
    }

    /**
     * Check if the user has explicitly placed the call on hold.
     * Note we do not synchronize this, see setHold
     *
     * @param targetID The ID of the call.
     *
     * @return true if the user has explicitly placed the call on hold
     * (not if it was placed on hold by the other party, or was not on
     * hold at all)
     */
    public boolean isUserHeld(int targetID) {
        return mDestroyed? false : nativeIsUserHeld(targetID);
    }

    /**
     * Check if the call has been placed on hold. This may be because the user
     * put it on hold, or because the other party put it on hold.
     * Note we do not synchronize this, see setHold
     *
     * @param targetID The ID of the call.
     *
     * @return true if the call is on hold
     */
    public boolean isHeld(int targetID) {
        return mDestroyed? false : nativeIsHeld(targetID);
    }

    public void setPPSData(PPSData ppsData) {
        this.ppsData = ppsData;
    }

    private boolean isPPSDataConfigured() {
        return ppsData != null;
    }

    private boolean haveValidPPSData() {
        return isPPSDataConfigured() && ppsData.isValid();
    }

    private boolean declineOnReject() {
        return isPPSDataConfigured() && ppsData.sendDeclineOnCallRejection;
    }

    private boolean isWifi() {
        NetworkInfo network = KoinJavaComponent.get(NetworkRepository.class).getNetwork();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private boolean isConnected() {
        return KoinJavaComponent.get(NetworkRepository.class).isConnected();
    }

    private void updateNetworkInfo() {
    }

    private boolean publishVqmStats() {
        return !isIms();
    }

    private boolean isAbleToReceiveSmsOverSip() {
        return SmsAppUtils.isDefaultMessagingApp(context);
    }

    private boolean isActiveCallInternal() {
        return mCallManager != null && mCallManager.isActiveCall();
    }

    public List<TrackedCall> getActiveCalls() {
        return mCallManager.getCallList();
    }

    public int activeCallCount() {
        return mDestroyed ? 0 : nativeActiveCallCount();
    }

    public int getCallStats(int targetID, CallMediaStats callMediaStats) {
        return mDestroyed ? 0 : nativeGetCallStats(targetID, callMediaStats);
    }

    /**
     * Get the state of a call given the passed in call identifier.
     *
     * @param targetID The ID of the call.
     */
    public int getCallState(int targetID) {
        // 6 is PJSUA_CALL_DISCONNECTED, so a destroyed instance reports every call as ended.
        return mDestroyed ? 6 : nativeGetCallState(targetID);
    }

    /**
     * Get the remote video status of a call given the passed in call identifier.
     *
     * @param targetID The ID of the call
     * @return nonzero if remote party has signalled their video is on
     */
    public int getCallRemoteVideo(int targetID) {
        return mDestroyed ? 0 : nativeGetCallRemoteVideo(targetID);
    }

    /**
     * Mute/unmute on a certain call
     *
     * @param targetID The ID of the call
     * @param mute true to mute the sound, false to unmute it.
     *
     * @return the result of the native call, or 0 if PJSUA has been destroyed
     */
    public int setMute(int targetID, boolean mute) {
        return mDestroyed ? 0 : nativeSetMute(targetID, mute);
    }

    public void setVideoAllowed(int targetID, boolean allowed) {
        if (!mDestroyed) {
            nativeSetVideoAllowed(targetID, allowed);
        }
    }

    /**
     * Set MetaQR settings.
     *
     * @param enable true if MetaQR is to be enabled, false otherwise
     *
     * @param intraRefreshLimit the intra refresh limit
     *
     * @param intraRefreshIndex the intra refresh index
     *
     * @return the result of the native call, or 0 if PJSUA has been destroyed
     */
    public int setMetaQRSettings(boolean enable, int intraRefreshLimit, int intraRefreshIndex) {
        return mDestroyed ? 0 : nativeSetMetaQRSettings(enable, intraRefreshLimit, intraRefreshIndex, false);
    }

    public static boolean isSuccessfullyInitialized() {
        // The static initializer sets this to true or false before any static method can run.
        if (sInitializationSuccess == null) {
            log.d("Haven't yet initialized");
        }

        return sInitializationSuccess;
    }

    public long getCallConnectTime(int call) {
        return mCallConnectTime[call];
    }

    public void logPacket(boolean send, int timeMs, int seq, int size) {
        mAudioRtpLogger.logPacket(send, timeMs, seq, size);
    }

    public void logVideoPacket(boolean send, int timeMs, int seq, int size) {
        mVideoRtpLogger.logPacket(send, timeMs, seq, size);
    }

    public void logSip(boolean send, String localHost, short localPort,
                       String peerHost, short peerPort, String header, String body) {
        SipLogFile.getInstance(context).logSipMessage(send, localHost, localPort, peerHost, peerPort, header, body);
    }

    public static String callStateToString(int state) {
        switch (state) {
            case PJSUA_CALL_NULL: return "NULL";
            case PJSUA_CALL_CALLING: return "CALLING";
            case PJSUA_CALL_INCOMING: return "INCOMING";
            case PJSUA_CALL_EARLY: return "EARLY";
            case PJSUA_CALL_CONNECTING: return "CONNECTING";
            case PJSUA_CALL_CONFIRMED: return "CONFIRMED";
            case PJSUA_CALL_DISCONNECTED: return "DISCONNECTED";
            case PJSUA_LOCAL_CALL_HANGUP: return "LOCAL_HANGUP";
        }
        return "UNKNOWN(" + state + ")";
    }

    public void onNativeCrashed() {
        LoggerTracker tracker = LoggerTracker.getInstance();

        tracker.logNativeException(new RuntimeException("Native crash!"));
    }

    public void wakeup() {
        log.i("wakeup for 5s");
        // The lock times out after 5 s on its own. Wake locks are reference counted by default, so
        // each wakeup() needs a matching sleep() unless it times out.
        mWakeLock.acquire(5000L);
    }

    public void sleep() {
        // A timed acquire may already have expired. Releasing an unheld wake lock throws, hence
        // the check.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void doAudioProcessing(boolean enable) {
        if(!mDestroyed) {
            nativeDoAudioProcessing(enable);
        }
    }

    public String getPendingDtmfTone(int i) {
        return null;
    }

    public boolean isIncomingCall() {
        return mCallManager.isIncomingCall();
    }

    public static boolean isCallStateAlive(int state) {
        // NULL, DISCONNECTED and the Java-side LOCAL_HANGUP count as not alive.
        return state == PJSUA_CALL_CALLING ||
                state == PJSUA_CALL_INCOMING ||
                state == PJSUA_CALL_EARLY ||
                state == PJSUA_CALL_CONNECTING ||
                state == PJSUA_CALL_CONFIRMED;
    }

    private boolean isIms() {
        return false;
    }

    // PPS data
    private PPSData ppsData;

    /**
     * The same name is used for the bundled asset and for the private copy in the app files
     * directory.
     */
    private static final String TRUSTED_CA_FILE = "cacerts.pem";

    // Native methods
    private native int nativeInit(String userAgent,
                                  String appDataDir,
                                  boolean callWaitingAllowed,
                                  boolean useSLESAudio,
                                  int outputFramesPerBuffer,
                                  int outputSampleRate,
                                  int regRefresh,
                                  int keepAliveInterval,
                                  int tcpTimeout,
                                  int maxRetryDelay,
                                  boolean defEnableSrtp);

    /**
     * Shutdown PJSUA1 and clean up resources.
     */
    private native int nativeDestroy();

    private native int nativeConfigure(String trustedCACertsPath,
                                       String transport,
                                       String clientId
                                       );

    private native int nativeRegister(boolean renew);

    private native int nativeStopRegistering();

    private native int nativeUnregister();

    private native int nativeMakeCall(String number, Object callData, String[] sipCallId, int[] call, boolean use_srtp, boolean oirEnabled, String geolocString, String geolocTimeString);

    private native int nativeSendIm(byte[] messageBody, String sipTo, String sipFrom, String metadata);

    private native int nativeTransferCall(int targetID, String phoneNumber, String[] fileLocations);

    private native int nativeAttendedCallTransfer(int targetID, int replaceCallID);

    private native int nativeMergeCalls(int targetID, int destId);

    private native int nativeUnmergeCall(int callId);
    private native int nativeAnswerCall(int targetID, int statusCode, Object notify, boolean use_srtp, boolean tirEnabled);

    private native int nativeRejectCall(int targetID, int statusCode, boolean use_srtp, boolean tirEnabled);

    private native String nativeGetExtraIdInfo(int targetID);

    private native boolean nativeIsIdInfoWithheld(int targetID);

    private native int nativeHangupCall(int targetID);

    private native int nativeSendDtmfRfc2833(int targetID, String digits);

    private native void nativePatchCall(int targetID);

    private native int nativeActiveCallCount();

    private native boolean nativeIsMute(int targetID);

    private native int nativeSetMute(int targetID, boolean mute);

    private native void nativeSetVideoAllowed(int targetID, boolean allowed);

    private native String nativeGetRemoteUri(int targetID);

    private native int nativeGetCallStats(int targetID, CallMediaStats stats);

    private native int nativeGetCallState(int targetID);

    private native int nativeGetCallRemoteVideo(int targetID);

    private native void nativeSetHold(int call_id, boolean hold);

    private native boolean nativeIsHeld(int call_id);

    private native boolean nativeIsUserHeld(int call_id);

    private native void nativeSetCallVideoEnabled(int callId, boolean enable);

    private native int nativeSetMetaQRSettings(boolean enable, int intraRefreshLimit, int intraRefreshIndex, boolean internalOnly);

    private native int nativeSetNetworkInfo(String typeName, String info);

    private native int nativeEnableMidcallKeepAlive(boolean enabled);

    private native void nativeDoAudioProcessing(boolean ringing);

    /*
     * Fills in the port and slot of the new tone generator and returns whether it was created.
     */
    private static native boolean nativePjsTonegenCreate(long[] port, long[] slot);

    private static native void nativePjsTonegenStartTone(int countryCode, long port, long slot, int tone);

    private static native void nativePjsTonegenStopTone(long port, long slot);

    private static native void nativePjsTonegenDealloc(long slot);

    // Wraps a native tone generator, which has its own port and slot.
    public static class PjsTonegen {
        /**
         * Passed as the tone to startTone.
         */
        public static final int PJS_TONEGEN_TONE_RINGBACK = 1;

        private final int mCountryCode;
        private final long mPort;
        private final long mSlot;

        private boolean mTonePlaying;
        private boolean mActive;

        /**
         * Starts active with no tone playing. Only createPjsTonegen calls this, after a successful
         * native create.
         */
        private PjsTonegen(int tonegenCountryCode, long port, long slot) {

            this.mCountryCode = tonegenCountryCode;
            this.mPort = port;
            this.mSlot = slot;
            this.mTonePlaying = false;
            this.mActive = true;
        }

        /**
         * port and slot are one-element output arrays filled by the native create. Returns null on
         * failure, so callers must check.
         */
        public static PjsTonegen createPjsTonegen(int tonegenCountryCode) {
            long[] port = new long[1];
            long[] slot = new long[1];

            boolean result = nativePjsTonegenCreate(port, slot);
            log.v("Created native tonegen: ", result, " port ", port[0], " slot ", slot[0]);

            if (result) {
                return new PjsTonegen(tonegenCountryCode, port[0], slot[0]);
            } else {
                log.e("Failed to create native Tonegen object: ", result);
                return null;
            }
        }

        public void startTone(int tone) {
            nativePjsTonegenStartTone(mCountryCode, mPort, mSlot, tone);
            mTonePlaying = true;
        }

        /**
         * A no-op unless startTone has been called since the last stop.
         */
        public void stopTone() {
            log.v("Stop playing tone (already playing? : ", mTonePlaying, ")");
            if (mTonePlaying) {
                nativePjsTonegenStopTone(mPort, mSlot);
                mTonePlaying = false;
            }
        }

        /**
         * Clearing mActive stops finalize from freeing the slot a second time.
         */
        public void destroy() {
            stopTone();
            nativePjsTonegenDealloc(mSlot);
            mActive = false;
        }

        @Override
        protected void finalize() throws Throwable {

            // Frees the native slot only when destroy() was never called.
            if (mActive) {
                nativePjsTonegenDealloc(mSlot);
            }

            super.finalize();
        }
    }
}
