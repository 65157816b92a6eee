package com.cysadex.engine;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Uris;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.VVMMessageNotFoundException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * This class implements a thread to sync a mailbox.
 * <p>
 * It is instantiated for each mailbox in the account, so each instance of this class should carry ID/number for the
 * mailbox being synced.
 */
@SuppressWarnings({"CatchMayIgnoreException", "LoopConditionNotUpdatedInsideLoop"})
public class MailboxSyncThread extends CommPortalThread {

    final WorkRequestManager workRequestManager;

    // Helper class for retry logic
    Backoff backoff;

    // Lock to prevent CPU from sleeping while we are talking to the network
    private static final String WAKE_LOCK_TAG = MailboxSyncThread.class.getSimpleName();
    private PowerManager.WakeLock wakeLock;

    private final Account account;
    private final boolean isMainWorkThread;

    long lastUpdateSettingsRetrievalTimeMs;

    private CometGeneralWorkItem cometRequest;
    long mWorkFlags;

    private boolean mKeepGoing;

    // The mailbox's ID. Never changes
    final long mailboxId;

    // Record of which message body we are downloading (-1 if no download)
    private long downloadMsg = -1;

    private long priorityMessage = -1;

    private final NetworkRepository networkRepository;

    final MailboxDBAdapter db;

    final MessagesRepository messagesRepository;

    // Count of unknownDataType errors on the configuration indications
    private int siConfigurationFailCount;

    final Logger log;

    // Service indications for sending updates
    final SISendDelete toDelete;

    final SISendUndelete toUndelete;

    final SISendPermanentDelete toPermanentDelete;

    final SISendMarkAsRead markAsRead;

    final SISendMarkAsUnread markAsUnread;

    final SISendTranscriptionSettings sendTranscriptionSettings;

    final SISendChangePassword sendChangePassword;

    // Send message list commands
    final ArrayList<ServiceIndicationToSend> msgListCmds = new ArrayList<>();

    // Lists of service indications to get
    private final ArrayList<ServiceIndication> updateGlobalSettingsSIList = new ArrayList<>(2);

    final SISendMsphSubscriberBaseInformation sendMsphSubscriberBaseInformation;

    private final ArrayList<ServiceIndication> updateSettingsSIList = new ArrayList<>();

    private final ArrayList<ServiceIndication> updateVersionSettingsSIList = new ArrayList<>();

    final ArrayList<ServiceIndication> getQuotaInfoList = new ArrayList<>();

    private final ArrayList<ServiceIndication> inboxSIList = new ArrayList<>();

    private final ArrayList<ServiceIndication> trashSIList = new ArrayList<>();

    private final ArrayList<ServiceIndication> cpContactsSIList = new ArrayList<>();

    private final ArrayList<ServiceIndication> bgContactsSIList = new ArrayList<>();

    final ArrayList<ServiceIndication> icmDataSIList = new ArrayList<>();

    final ArrayList<ServiceIndication> bcmDataSIList = new ArrayList<>();

    final ArrayList<ServiceIndication> callListSIListAll = new ArrayList<>();

    final ArrayList<ServiceIndication> callListSIListCFS = new ArrayList<>();

    // A list just containing siSession for use on its own
    final ArrayList<ServiceIndication> sessionSIList = new ArrayList<>(1);

    // A list just containing siSubscriberAdditionalIdentitiesList for use on its own when changing identities
    final ArrayList<ServiceIndication> updateAdditionalIdentitiesSIList = new ArrayList<>(1);

    final SISubscriberBaseInformation siSubscriberBaseInformation;

    private final SIGetTranscriptionSettings siGetTranscriptionSettings;

    private final SISubscriberCapabilities siSubscriberCapabilities;

    private final SIQuotaInfo siQuotaInfo;

    private final SISubscriberCollaborationMeeting siSubscriberCollaborationMeeting;

    private final SISendZoomSignUp siSendZoomSignUp;

    final SISendMsphSubscriberCollaborationAvatar siSendMsphSubscriberCollaborationAvatar;

    final SISubscriberDoNotDisturb siSubscriberDoNotDisturb;

    final SISendSubscriberDoNotDisturb siSendSubscriberDoNotDisturb;

    final SISubscriberFMFM siSubscriberFMFM;

    private final SISubscriberFMFMRules siSubscriberFMFMRules;

    final SISubscriberUncondCallForw siSubscriberUncondCallForw;

    private final SISubscriberSCANumbers siSubscriberSCANumbers;

    final SISendSubscriberFMFM siSendSubscriberFMFM;

    final SISendICM siSendICM;

    final SISendSubscriberUCF siSendSubscriberUCF;

    final String bcmSubscriptionEvents;

    private final BCMData bcmData;

    private final SIContactGroups siContactGroups;

    private final SIICM siICM;

    // Subscription events (used to maintain state)
    final String icmSubscriptionEvents;


    // Builds every service-indication list once. SIs added through the add helpers are also
    // registered with addServiceIndication. The wake lock exists only on the main work thread;
    // elsewhere wakeLock stays null, and every use checks for that.
    public MailboxSyncThread(EngineContextInterface context,
                             Mailbox mailbox,
                             String token,
                             WorkRequestManager workRequestManager,
                             String name,
                             boolean isMainWorkThread,
                             long workFlags) {
        super(context, mailbox, "MailboxSyncThread" + name, isMainWorkThread);

        this.isMainWorkThread = isMainWorkThread;
        this.mWorkFlags = workFlags;
        this.workRequestManager = workRequestManager;
        mKeepGoing = true;

        db = context.getDb();

        messagesRepository = context.getMessagesRepository();

        this.token = token;

        siConfigurationFailCount = 0;

        account = new Account(mailboxNumber, Constants.ACCOUNT_TYPE);

        networkRepository = KoinJavaComponent.get(NetworkRepository.class);
        mailboxId = mailbox.getId();
        log = new Logger(MailboxSyncThread.class, name);

        toDelete = new SISendDelete();

        toUndelete = new SISendUndelete();

        toPermanentDelete = new SISendPermanentDelete();

        markAsRead = new SISendMarkAsRead();

        markAsUnread = new SISendMarkAsUnread();

        sendTranscriptionSettings = new SISendTranscriptionSettings(mailbox.siCos);

        sendChangePassword = new SISendChangePassword(context, mailbox.siCos);

        sendMsphSubscriberBaseInformation = new SISendMsphSubscriberBaseInformation();

        SIParameters siCommonParameters = new SIParameters(context, mailboxId, mailboxNumber);

        SIAccountSettings siAccountSettings = new SIAccountSettings(siCommonParameters);
        // SIs added through addMailboxSyncServiceIndication go into updateSettingsSIList, so
        // updateTheSettings fetches them.
        addMailboxSyncServiceIndication(siAccountSettings);

        siSubscriberBaseInformation = new SISubscriberBaseInformation(siCommonParameters);
        addMailboxSyncServiceIndication(siSubscriberBaseInformation);

        // If we support call transfer, add it to the MailboxSync group of SIs
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        if (brandingUtils.isAttendedCallTransferAllowed() ||
                brandingUtils.isPushToCellAllowed()) {
            // The call transfer SI joins the settings list only when branding allows attended call
            // transfer or push to cell.
            addMailboxSyncServiceIndication(mailbox.siCallTransfer);
        }

        siGetTranscriptionSettings = new SIGetTranscriptionSettings(siCommonParameters, mailbox.siCos);

        siSubscriberCapabilities = new SISubscriberCapabilities(siCommonParameters);
        addMailboxSyncServiceIndication(siSubscriberCapabilities);

        updateGlobalSettingsSIList.add(siConfigurationMetaGlobal);

        updateGlobalSettingsSIList.add(siConfigurationMsphPublic);

        updateVersionSettingsSIList.add(mailbox.siSubscriberBCM);

        updateSettingsSIList.add(mailbox.siCos);

        updateSettingsSIList.add(mailbox.siCombinedBaseInformation);

        updateSettingsSIList.add(mailbox.siMsphSubscriberBaseInformation);

        updateSettingsSIList.add(mailbox.siSubscriberBusinessGroup);

        updateSettingsSIList.add(mailbox.siSubscriberAdditionalIdentitiesList);

        // The additional identities SI is in both the settings list and its own list, so
        // updateAdditionalIdentities can fetch it alone.
        updateAdditionalIdentitiesSIList.add(mailbox.siSubscriberAdditionalIdentitiesList);

        // Populate the list of all devices for a mailbox
        addMailboxSyncServiceIndication(new SIDevices(siCommonParameters, mailbox.siCos));

        // The session SI is registered but kept out of the settings lists; sessionSIList holds it
        // for use on its own.
        addServiceIndication(mailbox.siSession);

        sessionSIList.add(mailbox.siSession);

        // Normal call list
        addCallListServiceIndicationAll(new SICallList(siCommonParameters,
                false));

        // CFS call list
        addCallListServiceIndicationCFS(new SICallList(siCommonParameters,
                true));

        siQuotaInfo = new SIQuotaInfo(siCommonParameters);

        getQuotaInfoList.add(siQuotaInfo);

        siSubscriberCollaborationMeeting = new SISubscriberCollaborationMeeting(siCommonParameters);
        addServiceIndication(siSubscriberCollaborationMeeting);

        siSendZoomSignUp = new SISendZoomSignUp();

        siSendMsphSubscriberCollaborationAvatar = new SISendMsphSubscriberCollaborationAvatar();

        addInboxSyncServiceIndication(siGetTranscriptionSettings);

        addInboxSyncServiceIndication(siQuotaInfo);

        addInboxSyncServiceIndication(new SIInboxMessages(siCommonParameters, siAccountSettings));

        addTrashSyncServiceIndication(new SIDeletedMessages(siCommonParameters,
                mailbox.siCos,
                siAccountSettings));

        siSubscriberDoNotDisturb = new SISubscriberDoNotDisturb(siCommonParameters);
        siSubscriberFMFM = new SISubscriberFMFM(siCommonParameters);
        siSubscriberFMFMRules = new SISubscriberFMFMRules(siCommonParameters);
        siSubscriberUncondCallForw = new SISubscriberUncondCallForw(siCommonParameters);
        siSubscriberSCANumbers = new SISubscriberSCANumbers(siCommonParameters);

        addBCMDataServiceIndication(siSubscriberDoNotDisturb);
        addBCMDataServiceIndication(siSubscriberFMFM);
        addBCMDataServiceIndication(siSubscriberFMFMRules);
        addBCMDataServiceIndication(siSubscriberUncondCallForw);
        addBCMDataServiceIndication(siSubscriberSCANumbers);

        siSendSubscriberDoNotDisturb = new SISendSubscriberDoNotDisturb();

        siSendSubscriberFMFM = new SISendSubscriberFMFM();

        siSendSubscriberUCF = new SISendSubscriberUCF();

        bcmSubscriptionEvents = "SubscriberDoNotDisturb,SubscriberFMFM,SubscriberUncondCallForw";

        bcmData = new BCMData(mailbox.siSubscriberBCM,
                siSubscriberDoNotDisturb,
                siSubscriberFMFM,
                siSubscriberUncondCallForw,
                siSubscriberFMFMRules,
                siSubscriberSCANumbers);

        siContactGroups = new SIContactGroups(siCommonParameters);
        siICM = new SIICM(siCommonParameters, siContactGroups);
        siSendICM = new SISendICM(context, mailbox.siCos, siContactGroups);

        addICMDataServiceIndication(siContactGroups);
        addICMDataServiceIndication(siICM);

        icmSubscriptionEvents = "ICMDeviceConfig";

        addCpContactsServiceIndication(new SIGetContacts(siCommonParameters));
        addBgContactsServiceIndication(
                new SIBGLines(siCommonParameters, mailbox.siSession));

        //This is allocated a wakeLock which will be used around calls to myWait, but only for the main thread
        if (isMainWorkThread) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during work; the screen is not involved.
            wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE |
                    PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
    }

    private void addInboxSyncServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        inboxSIList.add(serviceIndication);
    }

    private void addTrashSyncServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        trashSIList.add(serviceIndication);
    }

    private void addMailboxSyncServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        updateSettingsSIList.add(serviceIndication);
    }

    private void addCpContactsServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        cpContactsSIList.add(serviceIndication);
    }

    private void addBgContactsServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        bgContactsSIList.add(serviceIndication);
    }

    private void addICMDataServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        icmDataSIList.add(serviceIndication);
    }

    private void addBCMDataServiceIndication(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        bcmDataSIList.add(serviceIndication);
    }

    private void addCallListServiceIndicationAll(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        callListSIListAll.add(serviceIndication);
    }

    private void addCallListServiceIndicationCFS(ServiceIndication serviceIndication) {
        addServiceIndication(serviceIndication);
        callListSIListCFS.add(serviceIndication);
    }

    /**
     * Check whether auto-sync for the account is enabled, as determined by the system sync settings.
     * If we encounter an error looking it up we return true, as we can't be *sure* auto-sync is disabled.
     *
     * @return true if auto-sync is enabled, false otherwise.
     */
    private boolean isAccountSyncEnabled() {
        try {
            // All three checks must pass: master auto-sync, the account syncable (greater than 0,
            // so an unknown state of -1 counts as not syncable) and auto-sync on for the app
            // authority.
            return ContentResolver.getMasterSyncAutomatically()
                    && ContentResolver.getIsSyncable(account, "com.cysadex.cp.Cable_Bahamas_Ltd_5126") > 0
                    && ContentResolver.getSyncAutomatically(account, "com.cysadex.cp.Cable_Bahamas_Ltd_5126");
        } catch (RuntimeException e) {
            log.exception("Hit exception checking account sync", e);
            // Any RuntimeException counts as enabled.
            return true;
        }
    }

    /**
     * Convenience method to return the background AutoSync setting for the
     * specified sync type.
     *
     * @param workFlag bitmask of sync types (1 inbox, 2 call manager, 4 contacts, 8 current call status)
     * @return true if background sync is enabled for that type
     */
    protected boolean isAutoSyncEnabled(int workFlag) {
        log.d("isAutoSyncEnabled for type(s) " + workFlag);
        boolean backgroundSyncEnabled = false;

        if (isAccountSyncEnabled()) {
            log.d("sync globally enabled");

            // Bits are tested in the order 1, 2, 4, 8, and the result is true if any requested
            // type is enabled. For example, workFlag 5 with voicemail not allowed falls through to
            // the contacts check. Contacts also needs the account syncable with auto-sync on for
            // the contacts authority.
            if ((workFlag & 1) != 0
                    && workRequestManager.getStoredCosOptions().isVoicemailAllowed()) {
                log.d("inbox sync enabled");
                backgroundSyncEnabled = true;

            } else if ((workFlag & 2) != 0
                    && (workRequestManager.getStoredCosOptions().isECMAllowed() ||
                    workRequestManager.getStoredCosOptions().isICMAllowed() ||
                    workRequestManager.getStoredCosOptions().isBCMAllowed())) {
                log.d("call manager sync enabled");
                backgroundSyncEnabled = true;
            } else if ((workFlag & 4) != 0
                    && workRequestManager.getStoredCosOptions().isContactsIntegrationAllowed()
                    && ContentResolver.getIsSyncable(account,
                    ContactsContract.AUTHORITY) > 0
                    && ContentResolver.getSyncAutomatically(account,
                    ContactsContract.AUTHORITY)) {
                log.d("contacts sync enabled");
                backgroundSyncEnabled = true;
            } else if ((workFlag & 8) != 0
                    && workRequestManager.getStoredCosOptions().isCallJumpAllowed()) {
                log.d("current call status sync enabled");

                backgroundSyncEnabled = true;
            }
        }
        log.d("Background AutoSync enabled: " + backgroundSyncEnabled);

        // Current call status sync is always enabled for native voice.
        if (workRequestManager.getStoredCosOptions().isNativeVoiceAllowed() &&
                (workFlag & 8) != 0) {
            log.d("Current call status sync enabled (native voice)");

            backgroundSyncEnabled = true;
        }

        // Current call status sync is enabled for VoIP while call status is being tracked.
        if (workRequestManager.getStoredCosOptions().isVoipAllowed() &&
                (workFlag & 8) != 0 && workRequestManager.isTrackingCallStatus()) {
            log.d("Current call status sync enabled (tracker active)");

            backgroundSyncEnabled = true;
        }
        log.d("Returning " + backgroundSyncEnabled);
        return backgroundSyncEnabled;
    }

    /**
     * The actual sync thread.<br>
     * Loop<br>
     * - wait until there is work to do, the network is connected and we are not backing off<br>
     * - run each work item in turn<br>
     * - note success or failure with the backoff<br>
     * End Loop.<br>
     * <p>
     * The thread exits when it is killed, when the account is blocked, when the credentials are
     * dropped or on an unexpected exception.
     */
    @Override
    public void run() {
        log.i("Sync thread running for mailbox ", mailboxId);
        backoff = new Backoff();

        WorkItemParameters workItemParameters = new WorkItemParameters(
                context,
                this,
                mailboxId,
                mailboxNumber);

        // The second flags are update settings, update zoom settings and BYOD registration
        LoginWorkItem loginWorkItem = new LoginWorkItem(
                workItemParameters,
                "Login",
                16L,
                0x820000008L,
                false);

        LoginWorkItem forceAuthenticationWorkItem = new LoginWorkItem(
                workItemParameters,
                "ForceAuthentication",
                33554432L,
                0L,
                true);

        WorkItem sendMessageListCommandsWorkItem = new SendMessageListCommandsWorkItem(
                workItemParameters,
                "SendMessageListCommandsWorkItem",
                1L);

        WorkItem updateGeneralSettingsWorkItem = new UpdateGeneralSettingsWorkItem(
                workItemParameters,
                "UpdateGeneralSettingsWorkItem",
                8L);

        WorkItem getSessionWorkItem = new GetSessionWorkItem(
                workItemParameters,
                "GetSessionWorkItem",
                32L);

        JumpCallWorkItem jumpCallWorkItem = new JumpCallWorkItem(
                workItemParameters,
                "JumpCallWorkItem",
                1048576L);

        WorkItem makeCTDCallWorkItem = new MakeCTDCallWorkItem(
                workItemParameters,
                "MakeCTDCallWorkItem",
                32768L);

        WorkItem endCTDCallWorkItem = new EndCTDCallWorkItem(
                workItemParameters,
                "EndCTDCallWorkItem",
                65536L);

        WorkItem sendNoSyncCommandsWorkItem = new SendNoSyncCommandsWorkItem(
                workItemParameters,
                "SendNoSyncCommandsWorkItem",
                64L);

        WorkItem getCPContactsFromServerWorkItem = new GetContactsFromServerWorkItem(
                workItemParameters,
                "GetCpContactsFromServerWorkItem",
                1024L,
                cpContactsSIList);

        WorkItem getBGContactsFromServerWorkItem = new GetContactsFromServerWorkItem(
                workItemParameters,
                "GetBgContactsFromServerWorkItem",
                67108864L,
                bgContactsSIList);

        WorkItem getICMDataFromServerWorkItem = new GetICMDataFromServerWorkItem(
                workItemParameters,
                "GetICMDataFromServerWorkItem",
                4096L);

        WorkItem getBCMDataFromServerWorkItem = new GetBCMDataFromServerWorkItem(
                workItemParameters,
                "GetBCMDataFromServerWorkItem",
                134217728L);

        WorkItem sendICMWorkItem = new SendICMWorkItem(
                workItemParameters,
                "SendICMWorkItem",
                8192L);

        WorkItem sendBCMWorkItem = new SendBCMWorkItem(
                workItemParameters,
                "SendBCMWorkItem",
                16777216L);

        WorkItem sendContactsToServerWorkItem = new SendContactsToServerWorkItem(
                workItemParameters,
                "SendContactsToServerWorkItem",
                2048L);

        WorkItem getQuotaWorkItem = new GetQuotaWorkItem(
                workItemParameters,
                "GetQuotaWorkItem",
                2097152L);

        WorkItem syncInboxWorkItem = new SyncInboxWorkItem(
                workItemParameters,
                "SyncInboxWorkItem",
                2L,
                4L);

        WorkItem syncTrashWorkItem = new SyncTrashWorkItem(
                workItemParameters,
                "SyncTrashWorkItem",
                256L);

        WorkItem getBodiesWorkItem = new GetBodiesWorkItem(
                workItemParameters,
                "GetBodiesWorkItem",
                4L);

        WorkItem changePasswordWorkItem = new ChangePasswordWorkItem(
                workItemParameters,
                "ChangePasswordWorkItem",
                131072L);

        WorkItem changeSecurityEmailWorkItem = new ChangeSecurityEmailWorkItem(
                workItemParameters,
                "ChangeSecurityEmailWorkItem",
                2147483648L);

        WorkItem uploadCriticalErrorToSasWorkItem = new UploadCriticalErrorToSasWorkItem(
                workItemParameters,
                "UploadCriticalErrorToSasWorkItem",
                4194304L);

        WorkItem getCallListWorkItem = new GetCallListWorkItem(
                workItemParameters,
                "GetCallListWorkItem",
                8388608L);

        WorkItem scheduleMeetingWorkItem = new ScheduleMeetingWorkItem(
                workItemParameters,
                "ScheduleMeetingWorkItem",
                268435456L,
                siSubscriberCollaborationMeeting);

        WorkItem updateZoomSettingsWorkItem = new UpdateZoomSettingsWorkItem(
                workItemParameters,
                "UpdateZoomSettingsWorkItem",
                536870912L,
                mailbox.siSubscriberCollaborationSettings);

        WorkItem createZoomAccountWorkItem = new CreateZoomAccountWorkItem(
                workItemParameters,
                "CreateZoomAccountWorkItem",
                1073741824L,
                siSendZoomSignUp);

        WorkItem changeAvatarWorkItem = new ChangeAvatarWorkItem(
                workItemParameters,
                "ChangeAvatarWorkItem",
                128L,
                siSendMsphSubscriberCollaborationAvatar,
                workRequestManager.changeAvatarData);

        WorkItem upliftExecuteWorkItem = new UpliftExecuteWorkItem(
                workItemParameters,
                "UpliftExecuteWorkItem",
                4294967296L);

        WorkItem upliftPrepareWorkItem = new UpliftPrepareWorkItem(
                workItemParameters,
                "UpliftPrepareWorkItem",
                8589934592L);

        WorkItem callTransferWorkItem = new CallTransferWorkItem(
                workItemParameters,
                "CallTransferWorkItem",
                17179869184L);

        ByodRegisterWorkItem byodRegisterWorkItem = new ByodRegisterWorkItem(
                workItemParameters,
                "ByodRegisterWorkItem",
                34359738368L);

        WorkItem byodPrepareWorkItem = new ByodPrepareWorkItem(
                workItemParameters,
                "ByodPrepareWorkItem",
                68719476736L);

        // cometRequest stays null until this point, and isCometUpToDate reports true until then.
        cometRequest = context.createCometGeneralWorkItem(
                workItemParameters);

        MonitorCTDCallWorkItem monitorCTDCallWorkItem = new MonitorCTDCallWorkItem(workItemParameters);

        WorkItem updateAdditionalIdentitiesWorkItem = new UpdateAdditionalIdentitiesWorkItem(
                workItemParameters,
                "UpdateAdditionalIdentitiesWorkItem",
                262144L);

        // Read in the finally block to decide whether, and how, the token is dropped.
        boolean dropToken = false;
        boolean accountBlocked = false;

        try {
            // Actual thread processing begins here
            if (wakeLock != null) {
                // Held for the whole run; myWait releases it only while sleeping.
                wakeLock.acquire();
            }

            boolean keepTrying;
            long thisWorkFlags;
            synchronized (this) {
                keepTrying = mKeepGoing;
                thisWorkFlags = 0;
            }

            main_loop:
            while (keepTrying) {
                // Wait until we have work to do, a network connection and no backoff
                while (keepTrying) {
                    synchronized (this) {
                        // Flags are OR-ed in rather than assigned, so bits left over from a failed
                        // or partly finished round stay set and are retried along with newly
                        // requested work.
                        thisWorkFlags |= mWorkFlags;

                        // Clear the flags to allow new work to be kicked.
                        mWorkFlags = 0;

                        log.d("Work flags are " + thisWorkFlags);

                        long waitTime = backoff.getDelay();

                        boolean isConnected = networkRepository.isConnected();
                        // The wait loop exits only when there is no backoff delay, the network is
                        // up and at least one flag is set. With no delay and no work it falls
                        // through to myWait(0), which waits until notified.
                        if (waitTime == 0 && isConnected) {
                            if (thisWorkFlags != 0) {
                                break;
                            }
                        } else {
                            log.d("No network or backing off: " + waitTime);

                            if (isConnected) {
                                // Errors are raised only while connected. Offline rounds just
                                // sleep, and the not-connected error is cleared below once the
                                // network comes back.
                                if (backoff.isLastFailureShouldRaiseError()) {
                                    ErrorsIntent.get().raiseEASError(context, mailboxId, mailboxNumber,
                                            backoff.getLastFailureDescription());
                                }
                            } else {
                                // If we are not connected then change password and
                                // change security email won't work -
                                // use their error callback
                                if ((thisWorkFlags & 131072L) != 0) {
                                    // When offline, the two user-initiated requests fail at once
                                    // through their callbacks and their bits are cleared, so they
                                    // report failure now instead of staying queued until the
                                    // network returns. Other work stays pending.
                                    workRequestManager.changePasswordData.getCallback()
                                            .onFailure(context.getString(R.string.ERROR_NETWORK_ERROR));
                                    thisWorkFlags &= ~131072L;
                                }
                                if ((thisWorkFlags & 2147483648L) != 0) {
                                    workRequestManager.changeSecurityEmailData.getCallback()
                                            .onFailure(context.getString(R.string.ERROR_NETWORK_ERROR));
                                    thisWorkFlags &= ~2147483648L;
                                }
                            }
                        }

                        try {
                            log.i("Sleep for ", waitTime);
                            // The monitor is held here. Object.wait inside myWait releases it, so
                            // other threads can set flags, call kill() and notify while this
                            // thread sleeps.
                            myWait(waitTime);
                            log.i("Woken up");
                        } catch (InterruptedException e) {
                            log.d("Interrupted");
                        }

                        backoff.sleepDone();

                        //If we configured ourselves to sleep when not connected, clear any
                        // 'not-connected' error regardless - we want to see it disappear
                        // when we first become connected, even if we only get
                        // connected part way through a backoff.
                        if (!isConnected && networkRepository.isConnected()) {
                            log.i("Clearing not-connected error");
                            ErrorsIntent.get().clearEASError(context, mailboxId);
                        }
                    }

                    keepTrying = mKeepGoing;
                }

                if (!keepTrying) {
                    log.d("Don't keep going");
                    break;
                }

                // Check here whether we need to trigger the update settings work item...
                if (!isMainWorkThread) {
                    // A non-main thread does not log in itself. It hands its flags back to
                    // mWorkFlags, kicks with flag 2097152, and records a failure that raises no
                    // error, so its next attempt waits for the backoff delay.
                    if (session.needsLogin()) {
                        log.i("Non-main thread needs login");
                        mWorkFlags = thisWorkFlags;
                        workRequestManager.kick(2097152L);
                        backoff.noteFailure("Session required login");
                        backoff.setLastFailureShouldRaiseError(false);
                        continue main_loop;
                    }
                } else {
                    log.d("Main thread");

                    //Work out if we need to login
                    if (session.needsLogin()) {
                        log.i("Set login flag");
                        // 16 is the flag of loginWorkItem, the first item in the chain below.
                        thisWorkFlags |= 16L;
                    }

                    // If the post-login period has passed since settings were last retrieved, update them
                    if (thisWorkFlags != 0) {
                        long currentTimeMs = context.currentTimeMillis();
                        // This is only checked when some work is already pending, so it never
                        // wakes the thread by itself. For example, with a post-login period of
                        // 60000 ms and settings last retrieved at 1000 ms, any round after 61000
                        // ms also refreshes them.
                        if (currentTimeMs > lastUpdateSettingsRetrievalTimeMs +
                                KoinJavaComponent.get(BrandingUtils.class).getPostLoginPeriodMs()) {
                            log.i("Set UPDATE_SETTINGS flag, workFlags:", thisWorkFlags,
                                    ", currentTime:", currentTimeMs,
                                    ", lastUpdateSettingsRetrievalTimeMs:", lastUpdateSettingsRetrievalTimeMs);
                            // Update settings, update zoom settings and BYOD registration
                            thisWorkFlags = thisWorkFlags | 0x820000008L;
                        }
                    }
                }

                try {     // Start of 'do work' block
                    log.d("Flags are " + thisWorkFlags);

                    // Run each work item in turn, passing the work flags along
                    thisWorkFlags = loginWorkItem.run(thisWorkFlags);
                    thisWorkFlags = forceAuthenticationWorkItem.run(thisWorkFlags);
                    thisWorkFlags = updateGeneralSettingsWorkItem.run(thisWorkFlags);
                    thisWorkFlags = upliftExecuteWorkItem.run(thisWorkFlags);
                    thisWorkFlags = upliftPrepareWorkItem.run(thisWorkFlags);
                    thisWorkFlags = callTransferWorkItem.run(thisWorkFlags);
                    thisWorkFlags = byodRegisterWorkItem.run(thisWorkFlags);
                    thisWorkFlags = byodPrepareWorkItem.run(thisWorkFlags);
                    thisWorkFlags = endCTDCallWorkItem.run(thisWorkFlags);
                    thisWorkFlags = makeCTDCallWorkItem.run(thisWorkFlags);
                    thisWorkFlags = monitorCTDCallWorkItem.run(thisWorkFlags);
                    thisWorkFlags = jumpCallWorkItem.run(thisWorkFlags);
                    thisWorkFlags = cometRequest.run(thisWorkFlags);
                    thisWorkFlags = sendNoSyncCommandsWorkItem.run(thisWorkFlags);
                    thisWorkFlags = sendMessageListCommandsWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getSessionWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getCPContactsFromServerWorkItem.run(thisWorkFlags);
                    thisWorkFlags = sendContactsToServerWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getBGContactsFromServerWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getICMDataFromServerWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getBCMDataFromServerWorkItem.run(thisWorkFlags);
                    thisWorkFlags = sendICMWorkItem.run(thisWorkFlags);
                    thisWorkFlags = sendBCMWorkItem.run(thisWorkFlags);
                    thisWorkFlags = syncInboxWorkItem.run(thisWorkFlags);
                    thisWorkFlags = syncTrashWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getQuotaWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getBodiesWorkItem.run(thisWorkFlags);
                    thisWorkFlags = changeSecurityEmailWorkItem.run(thisWorkFlags);
                    thisWorkFlags = changePasswordWorkItem.run(thisWorkFlags);
                    thisWorkFlags = uploadCriticalErrorToSasWorkItem.run(thisWorkFlags);
                    thisWorkFlags = getCallListWorkItem.run(thisWorkFlags);
                    thisWorkFlags = createZoomAccountWorkItem.run(thisWorkFlags);
                    thisWorkFlags = updateZoomSettingsWorkItem.run(thisWorkFlags);
                    thisWorkFlags = scheduleMeetingWorkItem.run(thisWorkFlags);
                    thisWorkFlags = changeAvatarWorkItem.run(thisWorkFlags);
                    thisWorkFlags = updateAdditionalIdentitiesWorkItem.run(thisWorkFlags);

                    boolean keepGoing;
                    synchronized (this) {
                        keepGoing = mKeepGoing;
                    }

                    // The work succeeded, so clear any errors we have raised
                    if (keepGoing) {
                        ErrorsIntent.get().clearAppError(context, mailboxId);
                        ErrorsIntent.get().clearEASError(context, mailboxId);
                    }

                    backoff.noteSuccess();
                } catch (InterruptedIOException ioe) {
                    log.w("Interrupted while carrying out work");
                    backoff.noteFailure("InterruptedIOException: " + Log.getStackTraceString(ioe));
                } catch (RetryNowException rne) {
                    backoff.noteSoftFailure("RetryNowException: " + Log.getStackTraceString(rne));
                } catch (ResyncTryLaterException rtle) {
                    log.w("Try resync again later");

                    //treat this as a hard failure to make sure we wait.
                    backoff.noteFailure("ResyncTryLaterException: " +
                            Log.getStackTraceString(rtle));

                    // Unlike ResyncException, this also records a hard failure, so the requested
                    // inbox sync waits for the backoff delay.
                    workRequestManager.kick(WorkRequest.GET_INBOX);
                } catch (TryLaterException tle) {
                    log.w("Problem doing work - try again later");
                    backoff.noteFailure("TryLaterException: " + Log.getStackTraceString(tle));
                } catch (ResyncException e) {
                    // A resync leaves the backoff untouched. It only requests another inbox sync
                    // with flag 2.
                    log.exception("Resync Exception - get inbox ", e);
                    workRequestManager.kick(WorkRequest.GET_INBOX);
                } catch (VVMBadCredentialsException vt) {
                    log.exception("Bad credentials", vt);
                    // Rethrown so the outer handler ends the thread and drops the token.
                    throw vt;
                }

                synchronized (this) {
                    keepTrying = mKeepGoing;
                }
            }
        }
        // On receiving VVMAccountBlockedException - we should stop the client
        catch (VVMAccountBlockedException e) {
            log.exception("Account blocked", e);
            // Both credential exits drop the token in the finally block; only this one passes
            // accountBlocked as true.
            dropToken = true;
            accountBlocked = true;
        } catch (VVMBadCredentialsException vt) {
            log.exception("PAT dropped - normal exit", vt);
            dropToken = true;
        } catch (Throwable e) {
            // Abnormal shutdown in case of a general error
            boolean keepGoing;
            synchronized (this) {
                keepGoing = mKeepGoing;
            }
            // After kill() the thread can fail out of interrupted or destroyed I/O; no app error
            // is raised in that case.
            if (keepGoing) {
                log.exception("Exception in sync thread, raising notification", e);

                //Raise an error that will get displayed in the UI. Pass in the
                // exception so it can be uploaded and help with troubleshooting.
                ErrorsIntent.get().raiseAppError(context, mailboxId, mailboxNumber, e);
            }
        } finally {
            log.i("Sync thread exit for mailbox ", mailboxId);
            // Runs on every exit path, including kill() and unexpected errors.
            mailbox.syncExited();

            if (dropToken) {
                log.w("Clean up auth token");
                mailbox.dropToken(false, accountBlocked);
            }

            // Pairs with the acquire before the loop. myWait always reacquires before it returns,
            // so the lock is held here whenever it exists.
            if (wakeLock != null) wakeLock.release();

            log.i("Sync thread exit");
            session.removeOwner(this);
        }
    }

    // Must be called holding this object's monitor, as Object.wait requires. A delay of 0 or less
    // waits with no timeout until notify() or an interrupt. The wake lock is dropped only for the
    // wait, so the CPU can sleep between rounds but not while work runs.
    protected void myWait(long l) throws InterruptedException {
        log.d("myWait for " + l);

        // Temporarily allow CPU to sleep
        if (wakeLock != null) wakeLock.release();

        try {
            if (l > 0) {
                wait(l);
            } else {
                wait();
            }
        } finally {
            // Re-acquire the lock
            if (wakeLock != null) wakeLock.acquire();
        }
    }

    @Override
    public void notifyCPResponse(
            JSONObject pDataJSONObject,
            String pEventName,
            JSONObject pEventHeaders,
            boolean eventOutstanding) throws JSONException, VVMException {
        log.d("notifyCPResponse");

        // A successful configuration response resets the unknownDataType count used by
        // notifyCPErrors.
        if ("Msph_Public_Global_Configuration".equals(pEventName) ||
                "Meta_Global_MetaSphere_Configuration".equals(pEventName)) {
            siConfigurationFailCount = 0;
        }
        super.notifyCPResponse(pDataJSONObject, pEventName, pEventHeaders, eventOutstanding);
    }

    @Override
    public boolean notifyCPErrors(JSONObject pDataJSONObject, String indicationName) {
        // Returns true when the error is absorbed here and false to let it through. Only the two
        // configuration and four subscriber indications can be absorbed.
        log.i("notifyCPErrors: Callback data for indication ", indicationName);
        //Return value
        boolean handledInternally = false;

        // Config
        if ("Msph_Public_Global_Configuration".equals(indicationName) ||
                "Meta_Global_MetaSphere_Configuration".equals(indicationName) ||

                // CFS
                "SubscriberBCM".equals(indicationName) ||
                "Meta_Subscriber_BaseInformation".equals(indicationName) ||
                "Meta_Subscriber_CallTransfer".equals(indicationName) ||
                "Meta_Subscriber_AdditionalIdentitiesList".equals(indicationName)) {
            try {

                // Only the first entry of "errors" is examined. A missing or malformed array
                // throws JSONException and the error is left unhandled (false).
                String errorTypeStr = pDataJSONObject.getJSONArray(
                        "errors").getJSONObject(0).getString("type");

                if ("unknownDataType".equals(errorTypeStr)) {
                    // For SubscriberBCM an unknownDataType is always handled and never counted.
                    if ("SubscriberBCM".equals(indicationName)) {
                        log.i("Server is too old to support ", indicationName);
                    } else {
                        log.i("Found unknownDataType on ", indicationName);
                        siConfigurationFailCount++;

                        // After two unknownDataType errors, reset the count and let the error through
                        if (siConfigurationFailCount == 2) {
                            siConfigurationFailCount = 0;
                            return handledInternally;
                        }
                    }
                    handledInternally = true;
                }
                else if (("noSuchObject".equals(errorTypeStr) &&

                        ("SubscriberBCM".equals(indicationName) ||
                                "Meta_Subscriber_BaseInformation".equals(indicationName) ||
                                "Meta_Subscriber_CallTransfer".equals(indicationName) ||
                                "Meta_Subscriber_AdditionalIdentitiesList".equals(indicationName)))) {

                    // Missing data for these indications is expected on non-CFS lines.
                    log.i("Ignore missing ", indicationName, ", assume non-CFS line");

                    handledInternally = true;
                }

            } catch (JSONException ex) {
                // Ignore - we just won't deal with this error
            }
        }

        return handledInternally;
    }

    /**
     * Retrieve the settings service indications, save the results to the mailbox and update which
     * sync adapters are syncable.
     *
     * @throws IOException  Request was interrupted
     * @throws VVMException Error response received from CP server.
     */
    protected void updateTheSettings() throws IOException, VVMException {
        log.i("Update the settings");

        if (workRequestManager.getStoredCosOptions().isVoicemailAllowed()) {
            log.d("Ensure transcription SI is in list");
            // The transcription SI is kept in the settings list only while the stored COS options
            // allow voicemail; the loop below removes every copy.
            if (!updateSettingsSIList.contains(siGetTranscriptionSettings)) {
                log.d("Add transcription SI to list");
                updateSettingsSIList.add(siGetTranscriptionSettings);
            }
        } else {
            log.d("ensure transcription SI not in list");
            while (updateSettingsSIList.contains(siGetTranscriptionSettings)) {
                log.d("remove transcription SI from list");
                updateSettingsSIList.remove(siGetTranscriptionSettings);
            }
        }

        ContentValues values = new ContentValues();

        try {
            try {
                // Global, version and per-mailbox settings are fetched in this order before any
                // values are saved.
                session.getServiceIndications(updateGlobalSettingsSIList, httpClient);

                session.getServiceIndications(updateVersionSettingsSIList, httpClient);

                session.getServiceIndications(updateSettingsSIList, httpClient);

                mailbox.siCos.saveValues(values);

                mailbox.siCallTransfer.saveValues(values);

                mailbox.siCombinedBaseInformation.saveValues(values);

                mailbox.siMsphSubscriberBaseInformation.saveValues(values);

                mailbox.siSubscriberBusinessGroup.saveValues(values);
            } catch (VVMNotAllowedException e) {
                // A not-allowed response skips saving the rest, but the syncable updates and the
                // broadcast below still run.
                log.w("Account not allowed");
            }
        } finally {
            // Values gathered before a failure are still written, even when an exception
            // propagates; an empty set writes nothing.
            if (values.size() != 0) {
                mailbox.saveValues(values);
            }
        }

        // Runs after the mailbox values are saved, and the syncable checks below read the stored
        // options after this call.
        workRequestManager.getStoredCosOptions().rePopulateStore();

        if (workRequestManager.getStoredCosOptions().isContactsIntegrationAllowed()) {
            log.d("Contacts is syncable");
            // Both adapters are set to syncable 1 or 0 every time, so a COS change takes effect in
            // either direction.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        } else {
            log.d("Contacts is not syncable");
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        }

        if (workRequestManager.getStoredCosOptions().isVoicemailAllowed()) {
            log.d("Voicemail is syncable");
            ContentResolver.setIsSyncable(account, "com.cysadex.cp.Cable_Bahamas_Ltd_5126", 1);
        } else {
            log.d("Voicemail is not syncable");
            ContentResolver.setIsSyncable(account, "com.cysadex.cp.Cable_Bahamas_Ltd_5126", 0);
        }

        // Let the UI know the settings have changed.
        Intent i = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    // inbox
    void getMsgListInbox() throws IOException, VVMException {
        log.d("Get message headers for inbox");

        // Get message headers
        session.getServiceIndications(inboxSIList, httpClient);

        // Reached only if the SI fetch did not throw, so a failed sync leaves the timestamps and
        // stale flag unchanged.
        syncDone(1);
    }

    // trash
    void getMsgListTrash() throws IOException, VVMException {
        log.d("Get message headers for trash folder");

        // Get message headers
        session.getServiceIndications(trashSIList, httpClient);

        syncDone(2);
    }

    /**
     * Set an out-of-order priority message for us to download.
     * If this message is set, we will attempt to download it (interrupting any existing download if needed) at the first available opportunity.
     * <p>
     * This is not a queue: only one priority message is possible and if you set a new one, the previous one is ignored (and will be re-downloaded later)
     *
     * @param message     database ID of the message to download with priority, or -1
     * @param canMakeCall True if we are allowed to interrupt a background download to attempt this priority one, false otherwise
     */
    public synchronized void setPriorityMessage(long message, boolean canMakeCall) {
        log.d("New priority message: " + message + " interrupt: " + canMakeCall);

        // Replaces any earlier priority message; -1 clears it.
        priorityMessage = message;

        boolean bodyDownload = (downloadMsg != -1);
        boolean priorityIsSet = (priorityMessage != -1);
        boolean bodyIsPriorityDownload = (downloadMsg == priorityMessage);

        // If we're downloading an automated message body, and there's another priority message, and we're requested to interrupt to make room
        if (bodyDownload && priorityIsSet && !bodyIsPriorityDownload && canMakeCall) {
            log.d("We're not downloading the priority message");

            // The message we've been asked to download might already be in the cache, and we
            // don't want to interrupt the request if that's the case (and have to re-download the
            // automated one, only to re-trigger this same check next time round the loop).
            // Therefore check in the cache to see if we need to interrupt.
            Cache cache = context.getCaches().findOrCreateCache(mailboxId);
            try {
                if (!cache.getCacheEntry(priorityMessage).isComplete()) {
                    log.w("Need to download the priority message, interrupting");
                    // The resulting InterruptedIOException is caught in downloadMessageBodies,
                    // which goes round again and takes the priority message first.
                    interruptAllIO();
                }
            } catch (VVMMessageNotFoundException e) {
                // If there is a priority message, but it has been deleted, then set the priority
                // message to -1.
                log.e("Priority message not found, discarding it");

                // A priority message that is no longer in the cache is dropped so
                // downloadMessageBodies does not look for it.
                priorityMessage = -1;
            }
        }

        // Kick the work thread to download message bodies
        if (workRequestManager != null) {
            // Kicks with GET_BODIES, the getBodiesWorkItem flag, whether or not anything was
            // interrupted.
            workRequestManager.kick(WorkRequest.GET_BODIES);
        }
    }

    /**
     * Get the out-of-order priority message for us to download.
     *
     * @return the database ID of the message that should be downloaded with priority, or -1
     */
    private synchronized long getPriorityMessage() {
        return priorityMessage;
    }

    /**
     * Download any messages that are cached in the unread folder that haven't been fully
     * downloaded.  This takes into account available cache space and limits downloads
     * accordingly.  It also supports downloading of an out-of-order priority message, as arranged
     * by the 'setPriorityMessage' method.
     *
     * @throws IOException
     * @throws VVMException
     */
    void downloadMessageBodies() throws IOException, VVMException {
        log.i("Downloading message bodies");

        // Fetches one body per pass until nothing is left, the cache has no room or the thread is
        // killed.
        while (mKeepGoing) {
            long messageId = -1;
            Cursor messageFileData = null;
            try {
                // Find the cache for this mailbox's messages
                Cache cache = context.getCaches().findOrCreateCache(mailboxId);
                // If there's a priority message we want to download, work out if we still need to do so
                messageId = getPriorityMessage();
                if (messageId != -1) {
                    log.i("There's a priority message set: ", messageId);
                    messageFileData = messagesRepository.getMessageFileData(messageId);
                    if (messageFileData != null) {
                        //Check it hasn't fully downloaded, or even being deleted or undeleted, in the meantime
                        int bodyDownloadedColumnIdx =
                                messageFileData.getColumnIndex("body_downloaded");
                        int deletedColumnIdx =
                                messageFileData.getColumnIndex("deleted");
                        int undeletedColumnIdx =
                                messageFileData.getColumnIndex("undeleted");
                        if (messageFileData.moveToFirst()) {
                            boolean toBeDownloaded = messageFileData.getInt(bodyDownloadedColumnIdx) == 0;
                            boolean toBeDeletedOrUndeleted = ((messageFileData.getInt(deletedColumnIdx) == 0) && (messageFileData.getInt(undeletedColumnIdx) == 0)) ;
                            // The priority body is fetched only when body_downloaded, deleted and
                            // undeleted are all 0.
                            if (toBeDownloaded && toBeDeletedOrUndeleted) {
                                log.d("Non-downloaded priority message detected");
                            } else {
                                log.d("There's a priority message but it's already downloaded or it's being deleted/undeleted");
                                messageFileData = CloseableUtils.safeClose(messageFileData);
                                messageId = -1;
                            }
                        } else {
                            // The priority message no longer exists in the database, so don't try to download it.
                            log.w("The priority message doesn't exist in the database");
                            messageFileData = CloseableUtils.safeClose(messageFileData);
                            messageId = -1;
                        }
                    } else {
                        // No data for the priority message, so don't try to download it.
                        messageId = -1;
                    }
                }

                CosOptions options = workRequestManager.getStoredCosOptions();
                // Automatic downloads happen only when no priority message remains, caching is
                // allowed and the cache reports room.
                if (messageId == -1 // If we don't have a priority message to download
                        && options.isMessageCachingAllowed() // If message caching is allowed
                        // See if there is space in the cache for the next message
                        && cache.shouldAutoDownloadMoreMessages()) {

                    log.d("There's no priority message and the cache has room to download a new message");
                    // There's no message we need to download with priority, but the cache has room
                    // for a new message; query the database to find the "details" for all messages
                    // in unread that we don't have the message body for (with the newest first).
                    messageFileData = messagesRepository.getUnreadMessagesWithoutFilesNewestFirst();
                    if ((messageFileData != null) && messageFileData.moveToFirst()) {
                        log.i("There are new messages to download");
                        // Column 0 of the newest-first query holds the message ID; only the first
                        // row is used per pass.
                        messageId = messageFileData.getLong(0);

                        log.i("Message to download: ", messageId);
                        CloseableUtils.safeClose(messageFileData);

                        messageFileData = messagesRepository.getMessageFileData(messageId);
                        if (!messageFileData.moveToFirst()) {
                            messageId = -1;
                        }
                    } else {
                        messageId = -1;
                        // Didn't find anything to download
                        CloseableUtils.safeClose(messageFileData);

                        log.d("There are no new messages to download");
                    }
                }

                // If we have to download a message body
                if (messageId != -1) {
                    try {
                        synchronized (this) {
                            // Published under the lock so setPriorityMessage can tell whether the
                            // current download is the priority one.
                            downloadMsg = messageId; //Set this so any incoming priority message will interrupt us if relevant
                        }
                        session.downloadMsgBody( messageFileData, httpClient);
                    } finally {
                        synchronized (this) {
                            // Cleared in finally so a failed or interrupted download leaves no
                            // stale ID for setPriorityMessage to compare against.
                            downloadMsg = -1;  //No longer downloading so we won't interrupt other stuff
                        }
                    }
                } else {
                    break;
                }
            }
            // If the download was interrupted (e.g. for a priority message), go round again
            catch (InterruptedIOException e) {
                // Swallowed so the loop tries again; after an interrupt from setPriorityMessage
                // the next pass picks up the priority message.
                log.i("IO operation was interrupted");
            } finally {
                // Closes whichever cursor is open on every pass, including the pass that breaks
                // out.
                CloseableUtils.safeClose(messageFileData);
            }
        }
    }

    /**
     * Interrupt any I/O in the Http connection, (so that if we're trying to PUT the profile, or download a message body with lower priority than a new priority message, then we can make the call).  This cause us to throw an InterruptedIOException
     */
    void interruptAllIO() {
        // Interrupt any I/O that is being carried out on this thread.
        log.i("Interrupting IO");
        session.interruptIO(httpClient);
    }

    /**
     * This just kills the mailbox sync thread.
     *
     * @param interruptAndWait If this method should wait for the thread to exit.
     * @throws InterruptedException
     */
    public void kill(boolean interruptAndWait) throws InterruptedException {
        log.i("kill called on ", this);

        synchronized (this) {
            // Setting the flag, notify() and interrupt() under the lock wakes a thread blocked in
            // myWait so it sees mKeepGoing as false. The session I/O is then destroyed outside the
            // lock so a thread inside a network call fails out of it.
            mKeepGoing = false;
            // Wake up the blocked part and check we are done.
            notify();
            // Interrupt anything this thread's doing.
            this.interrupt();
        }

        // Interrupt any I/O that is currently in progress.
        session.destroy(httpClient);

        // join() waits for run() to finish. If the sync thread called this on itself with true, it
        // would never return.
        if (interruptAndWait) join();

        log.i("Mailbox sync thread has been killed");
    }

    @Override
    public String toString() {
        // Log calls that pass this object, such as "kill called on", print the mailbox number.
        return mailboxNumber;
    }

    /**
     * Broadcasts update of database after an inbox/trash sync.
     *
     * @param type 1 for inbox or 2 for trash, depending on which sync has finished.
     */
    private void syncDone(int type) {
        //Broadcast will be sent after inbox/trash has been synced.
        boolean inbox = (type == 1);

        // Record the time of the sync.
        ContentValues values = new ContentValues(inbox ? 2 : 1);
        // Type 1 writes last_mailbox_sync and sets stale to false. Any other value is treated as
        // trash and writes only last_trash_sync, which is why the capacity is 2 or 1.
        values.put(inbox ? "last_mailbox_sync" :
                "last_trash_sync",
                System.currentTimeMillis());

        if (inbox) {
            //If we were able to retrieve the mailbox contents, we're not stale
            log.i("Sync complete for Inbox, reset Stale");
            values.put("stale", false);
        }

        context.getMailboxManager().getMailbox(mailboxId).saveValues(values);

        Uri nUri = ContentUris.withAppendedId(inbox ? Uris.INBOX_CONTENT_URI :
                Uris.TRASH_CONTENT_URI, mailboxId);

        //We've finished the sync, so broadcast an intent
        log.i("Sync complete, sending EXTRA_SYNC_DONE intent");

        // The intent carries the inbox or trash URI with the mailbox ID appended, for example ID 7
        // gives a URI ending in /7, plus syncdone set to true.
        Intent intent = (new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGES_CHANGED", nUri))
                .putExtra("syncdone", true);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @return the mailbox number.
     */
    String getMailboxNumber() {
        return mailboxNumber;
    }

    /**
     * @return the mailbox ID.
     */
    public final long getMailboxId() {
        return mailboxId;
    }

    public Cursor getMessageFileData(long dbRowId) {
        return messagesRepository.getMessageFileData(dbRowId);
    }

    public boolean isCometUpToDate() {
        if (cometRequest != null) {
            return cometRequest.isCometUpToDate();
        } else {
            return true;
        }
    }

    public BCMData getBCMData() {
        return bcmData;
    }

    /**
     * Retrieve the additional identities list for this line.
     *
     * @throws IOException
     * @throws VVMException
     */
    void updateAdditionalIdentities() throws IOException, VVMException {
        log.d("updateAdditionalIdentities");
        session.getServiceIndications(updateAdditionalIdentitiesSIList, httpClient);
    }
}
