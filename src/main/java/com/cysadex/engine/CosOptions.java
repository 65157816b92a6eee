package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.OutgoingType;
import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.CloseableUtils;

import org.koin.java.KoinJavaComponent;

// This class provides a quick way of accessing CoS options, which are cached in memory.
public class CosOptions
{
    private static final Logger log = new Logger(CosOptions.class);

    // Reference to the database adapter, so we can fetch the settings out of it
    private final MailboxDBAdapter db;

    private final EngineContextInterface context;

    private final MessagesRepository messagesRepository;

    // Local variables to keep current values in memory
    private boolean cachedAllowVM, cachedAllowECM, cachedAllowICM;
    private boolean cachedAllowBCM, cachedAllowCCI, cachedAllowCT, cachedAllowVideoCalls;
    private boolean cachedAllowCallJump;
    private boolean cachedAllowPushToCell, cachedAllowAttendedCallTransfer;
    private boolean cachedUseNetworkCallHistory;
    private boolean cachedAllowPR, cachedAllowTrash, cachedAllowVideoMessaging;
    private boolean cachedAllowVoip, cachedAllowNativeVoice, cachedAllowMsgCaching;
    private boolean cachedAllowIM, cachedAllowGroupIM;
    private boolean cachedAllowIntegratedSms;
    private boolean cachedAllowCallHold, cachedAllowTWC, cachedAllowAMeet;
    private boolean cachedAllowFaxes;

    private final long mMailboxId;
    private String mMailboxNumber;

    private final boolean mUseEAS;

    public CosOptions(EngineContextInterface context, long mailboxId, boolean useEAS)
    {
        mMailboxId = mailboxId;
        this.context = context;
        db = context.getDb();
        messagesRepository = context.getMessagesRepository();
        mUseEAS = useEAS;

        // populateValues reads db, messagesRepository and mUseEAS, so they must be assigned first.
        // Once construction finishes, every getter returns a computed value.
        populateValues();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// GETTERS
    ///////////////////////////////////////////////////////////////////////////

    public boolean isVoicemailAllowed()
    {
        return cachedAllowVM;
    }

    public boolean isVoipAllowed()
    {
        return cachedAllowVoip;
    }

    public boolean isPhoneRemoteAllowed()
    {
        return cachedAllowPR;
    }

    public boolean isECMAllowed()
    {
        return cachedAllowECM;
    }

    public boolean isICMAllowed()
    {
        return cachedAllowICM;
    }

    public boolean isBCMAllowed()
    {
        return cachedAllowBCM;
    }

    public boolean isContactsTabAllowed()
    {
        return cachedAllowCT;
    }

    public boolean isCallJumpAllowed()
    {
        return cachedAllowCallJump;
    }

    public boolean isTrashAllowed()
    {
        return cachedAllowTrash;
    }

    public boolean isVideoCallAllowed()
    {
        return cachedAllowVideoCalls;
    }

    public boolean isContactsIntegrationAllowed()
    {
        return cachedAllowCCI;
    }

    public boolean isMessageCachingAllowed()
    {
        return cachedAllowMsgCaching;
    }

    public boolean isIMAllowed()
    {
        return cachedAllowIM;
    }

    public boolean isGroupIMAllowed()
    {
        return cachedAllowGroupIM;
    }

    public boolean isIntegratedSmsAllowed()
    {
        return cachedAllowIntegratedSms;
    }

    public boolean useNetworkCallHistory()
    {
        return cachedUseNetworkCallHistory;
    }

    public boolean isAttendedCallTransferAllowed()
    {
        return cachedAllowAttendedCallTransfer;
    }

    public boolean isPushToCellAllowed()
    {
        return cachedAllowPushToCell;
    }

    public boolean isCallHoldAllowed()
    {
        return cachedAllowCallHold;
    }

    public boolean isThreeWayCallingAllowed()
    {
        return cachedAllowTWC;
    }

    public boolean isMeetingAllowed()
    {
        return cachedAllowAMeet;
    }

    public boolean isNativeVoiceAllowed()
    {
        return cachedAllowNativeVoice;
    }

    public boolean isFaxesAllowed()
    {
        return cachedAllowFaxes;
    }
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    /// METHODS FOR POPULATING THE STORE
    ///////////////////////////////////////////////////////////////////////////

    // Quick method to update the data incase any of it changes.
    public void rePopulateStore()
    {
        // This re-reads the CoS columns and broadcasts COS_CHANGED if any bitfield flag changed.
        // It starts or unregisters the SIP service only if VoIP permission flipped, and sets the
        // stored outgoing call type when needed.
        log.d("re-populating store");

        // Save the original COS values, so when we re-populate the values we can check if anything
        // changed
        int originalCos = convertCosToInt();

        // These must be captured before populateValues overwrites the cached fields, or no change
        // could be detected.
        boolean isVoipAllowedOriginally = cachedAllowVoip;
        boolean isNativeVoiceAllowedOriginally = cachedAllowNativeVoice;
        boolean isImAllowedOriginally = cachedAllowIM;

        populateValues();

        int newCos = convertCosToInt();
        boolean voipChanged = isVoipAllowedOriginally != cachedAllowVoip;
        boolean nativeVoiceChanged =
                isNativeVoiceAllowedOriginally != cachedAllowNativeVoice;

        // CoS options have changed, inform the UI
        if (newCos != originalCos)
        {
            log.i("Cos options have changed - broadcast intent to update UI");
            Intent intent = new Intent().setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.COS_CHANGED").
              putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mMailboxId);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            AnalyticsAgent.logServiceEvent("SYS EAS CoS change");
        }
        else
        {
            log.i("Cos options have not changed, no need to update");
        }

        // Check to see if softphone has become allowed / disallowed, and deal with this
        // state change (stop / start the SIP stack as appropriate)
        if (voipChanged)
        {
            if (cachedAllowVoip)
            {
                // The stored outgoing type is changed here only when Native Voice is not allowed;
                // otherwise it is left as it was.
                if (!cachedAllowNativeVoice)
                {
                    // VoIP is allowed but Native is not, so we will use the VoIP stack for calls
                    ContentValues values = new ContentValues(1);
                    values.put("outgoing_type", OutgoingType.VOIP.ordinal());
                    this.context.getMailboxManager().getMailbox(mMailboxId).saveValues(values);
                }

                log.d("Starting SIP Service as allowed VoIP");
                // mMailboxNumber was refreshed by populateValues just above, so it reflects the
                // current mailbox row.
                Intent intent = new Intent(this.context, AppService.class);
                intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.LOGGED_IN");
                // Note that we use mMailboxNumber as the user name here (the user name should be
                // the same in most cases anyway).
                intent.putExtra("user_name", mMailboxNumber);
                this.context.startService(intent);
            }
            else
            {
                // send an intent to AppService to say msip isn't allowed
                log.d("Unregister as not allowed VoIP");

                Intent intent = new Intent(this.context, AppService.class);
                // This is sent only when VoIP goes from allowed to not allowed, not on every
                // refresh where it stays disallowed.
                intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
                this.context.startService(intent);
            }
        }

        // If Native Voice has become allowed, set the user's outgoing call type to Mobile
        if (nativeVoiceChanged)
        {
            // When Native Voice becomes allowed, MOBILE is written even if VoIP also changed in
            // this refresh, because the VoIP block skips its own write in that case.
            if (cachedAllowNativeVoice)
            {
                log.d("Native Voice setting has changed from not allowed to allowed");
                ContentValues values = new ContentValues(1);
                values.put("outgoing_type", OutgoingType.MOBILE.ordinal());
                this.context.getMailboxManager().getMailbox(mMailboxId).saveValues(values);
            }
            else
            {
                log.d("Native Voice setting has changed from allowed to not allowed");
            }
        }

        // IM allowed has changed, so we should do something
        if (isImAllowedOriginally != cachedAllowIM)
        {
            // A change in IM permission is only logged; no service is started or stopped for it.
            log.w("IM allowed state has changed - no code to support that yet");
        }
    }

    // Quick method to do the actual storage of the values, called by the constructor and
    // also externally via rePopulateStore.
    private void populateValues()
    {
        // Fields are assigned in dependency order. cachedAllowVoip and cachedAllowNativeVoice must
        // be set before the video call, SMS, CallJump, transfer, hold and three-way values that
        // read them, and cachedAllowIM must be set before group IM and SMS. Moving an assignment
        // above its inputs would pick up the previous refresh's values.
        log.d("Calculating config values");
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        Cursor cursor = null;
        try
        {
            // Only the first row of the mailbox data is read, and every value below comes from
            // that row.
            cursor = db.getMailboxData(mMailboxId);
            cursor.moveToFirst();
            String number = cursor.getString(
                    cursor.getColumnIndex("number"));
            mMailboxNumber = number;
            // calcValueToCache returns the branded default in non-EAS builds, so the explicit
            // mUseEAS check is what forces these EAS-only features off.
            cachedAllowVM = mUseEAS && calcValueToCache(cursor, "cos_allow_voicemail", true);
            cachedAllowPR = mUseEAS && calcValueToCache(cursor, "cos_allow_phone_remote", true);
            cachedAllowECM = mUseEAS && calcValueToCache(cursor, "cos_allow_ecm", true);
            cachedAllowICM = mUseEAS && calcValueToCache(cursor, "cos_allow_icm", true);
            cachedAllowBCM = mUseEAS && calcValueToCache(cursor, "cos_allow_bcm", true);

            // The contacts tab has no mUseEAS check and a default of true, so in non-EAS builds it
            // is always allowed.
            cachedAllowCT = calcValueToCache(cursor, "cos_allow_contacts_tab", true);

            // CCI is not supported in non-eas builds.
            cachedAllowCCI = mUseEAS && calcValueToCache(cursor,
                    "cos_allow_contacts_integration", true);

            // Voip also requires the SIP stack to have initialised successfully
            cachedAllowVoip = calcValueToCache(cursor, "cos_allow_voip",
                    brandingUtils.isSoftphoneAllowed()) && PJSUA.isSuccessfullyInitialized();

            // Native Voice is not supported in non-EAS builds, nor on devices without telephony.
            cachedAllowNativeVoice = mUseEAS && calcValueToCache(cursor, "cos_allow_native_voice",
                    NativeTelephonyUtils.supportsTelephony());

            // This column is read directly rather than through calcValueToCache, so it is honoured
            // even in non-EAS builds and no branded default applies.
            cachedAllowMsgCaching = cursor.getInt(
                    cursor.getColumnIndex("cos_allow_cache")) == 1;
            log.d( "Does COS allow message caching? ", cachedAllowMsgCaching);

            cachedAllowVideoCalls = calcValueToCache(cursor, "cos_allow_video_calls",
                    brandingUtils.isVideoCallsAllowed() && cachedAllowVoip);
            log.d("Does CoS allow video calls? ", cachedAllowVideoCalls);

            cachedAllowVideoMessaging = mUseEAS && calcValueToCache(cursor, "cos_allow_video", true);
            log.d("Does CoS allow video messaging? ", cachedAllowVideoMessaging);

            int columnIndex = cursor.getColumnIndex("cos_allow_undelete");
            // Trash also reads its column directly, but is forced off in non-EAS builds.
            cachedAllowTrash = mUseEAS && cursor.getInt(columnIndex) == 1;
            log.d("Does CoS allow trash? ", cachedAllowTrash);

            // IM has a branded default of true, so in non-EAS builds it is always allowed.
            cachedAllowIM = calcValueToCache(cursor, "cos_allow_im", true);

            // If group IM is enabled in the back-end and the user is also enabled for IM, then
            // allow it.
            cachedAllowGroupIM = calcValueToCache(cursor, "cos_allow_group_im", cachedAllowIM);

            cachedUseNetworkCallHistory = mUseEAS && calcValueToCache(cursor,
                    "cos_use_network_call_history",
                    true);

            // Integrated SMS support depends on the back-end and the user being IM-enabled, and
            // VOIP or Native voice support.
            boolean outgoingCallsAllowed = cachedAllowVoip || cachedAllowNativeVoice;
            cachedAllowIntegratedSms = calcValueToCache(cursor, "cos_allow_integrated_sms",
                    cachedAllowIM && outgoingCallsAllowed);

            // CallJump  is not yet supported in non-eas builds  - also it needs to be allowed on
            // the device, and either VoIP or Mobile calls need to be supported.
            cachedAllowCallJump = mUseEAS && calcValueToCache(cursor, "cos_allow_call_jump",
                    brandingUtils.isCallJumpAllowed() && outgoingCallsAllowed);

            // Push to Cell also requires VOIP support, and needs be adverstised on the back-end
            cachedAllowPushToCell =
                calcValueToCache(cursor,
                                 "call_transfer_allowed",
                                 brandingUtils.isPushToCellAllowed() && cachedAllowVoip);

            // Attended Call Transfer needs both call transfer columns, and either VoIP or Mobile
            // calls
            cachedAllowAttendedCallTransfer =
                calcValueToCache(cursor,
                                 "call_transfer_allowed",
                                 "cos_allow_call_transfer",
                                 brandingUtils.isAttendedCallTransferAllowed()
                                         && outgoingCallsAllowed);

            // Like CallJump, hold and three-way calling need VoIP or Native Voice, but unlike
            // CallJump they are not limited to EAS builds.
            cachedAllowCallHold =  calcValueToCache(cursor, "cos_allow_call_hold",
                brandingUtils.isCallHoldAllowed() && outgoingCallsAllowed);

            cachedAllowTWC =  calcValueToCache(cursor, "cos_allow_three_way_calling",
                brandingUtils.isThreeWayCallingAllowed() && outgoingCallsAllowed);

            // Meetings depend only on CoS and branding, not on any calling support.
            cachedAllowAMeet = calcValueToCache(cursor, "cos_allow_meeting",
                brandingUtils.isMeetingAllowed());
        }
        finally
        {
            // The cursor is closed even when a column read throws. In that case the message
            // clean-up and fax check below are skipped as the exception propagates.
            CloseableUtils.safeClose(cursor);
        }

        // If voicemail is not allowed, then don't blindly leave messages cached
        if (!cachedAllowVM)
        {
            log.i("Removing any stored messages");
            // This runs on every populate, including from the constructor, whenever voicemail is
            // not allowed. It runs before the fax query below, which then counts what remains.
            messagesRepository.deleteAllMessagesForMailbox();
        }

        try (Cursor voicemails = messagesRepository.getMessageListWithType(1, 2))
        {
            // Faxes are allowed only when voicemail is allowed and this query returns at least one
            // message. The count is rechecked on every refresh.
            cachedAllowFaxes = (cachedAllowVM && voicemails.getCount() > 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// INTERNAL HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////

    // Little helper function to aid in picking the value out for the config.
    private boolean calcValueToCache(Cursor cursor,
                                     String cos,
                                     boolean defaultValueFromReleaseConstants)
    {
        int idx = cursor.getColumnIndex(cos);
        // In non-EAS builds the column is ignored and true is used, so the result is just the
        // branded default. For example, with EAS a column of 0 and a default of true give false,
        // while without EAS the same input gives true.
        boolean globalSettingValue = !mUseEAS || (cursor.getInt(idx) == 1);

        log.d("Is ", cos, " supported? Cos is: ", globalSettingValue,
              " branded values is: ",  defaultValueFromReleaseConstants);

        // The final value combines the CoS setting with the branded value
        boolean finalVal = globalSettingValue && defaultValueFromReleaseConstants;

        return finalVal;
    }

    // Same as above but for split over 2 columns
    private boolean calcValueToCache(Cursor cursor,
                                     String cos1,
                                     String cos2,
                                     boolean defaultValueFromReleaseConstants)
    {
        // All three must hold: both columns equal to 1 (or a non-EAS build) and the branded
        // default.
        int idx = cursor.getColumnIndex(cos1);
        boolean globalSettingValue1 = !mUseEAS || (cursor.getInt(idx) == 1);

        idx = cursor.getColumnIndex(cos2);
        boolean globalSettingValue2 = !mUseEAS || (cursor.getInt(idx) == 1);

        log.d("Is ", cos1, "/", cos2, " supported? ",
              "Cos is: ", globalSettingValue1, "/", globalSettingValue2,
              " branded values is: ",  defaultValueFromReleaseConstants);

        // The final value combines both CoS settings with the branded value
        boolean finalVal =  globalSettingValue1 && globalSettingValue2 &&
                            defaultValueFromReleaseConstants;
        return finalVal;
    }

    // Convert the COS settings into a bitfield so changes can be detected
    private int convertCosToInt()
    {
        // Each flag has its own power of two, so the sum differs whenever any flag differs. The 23
        // flags use bits 0 to 22, and the largest total, 8388607, fits in an int. A new flag needs
        // the next power, 8388608. cachedAllowFaxes is not included, so a change to it alone sends
        // no COS_CHANGED broadcast.
        int retVal = (cachedAllowCCI ? 1 : 0) + (cachedAllowCT ? 2 : 0) + (cachedAllowECM ? 4 : 0) +
                     (cachedAllowPR ? 8 : 0) + (cachedAllowVM ? 16 : 0) +
                     (cachedAllowMsgCaching ? 32 : 0) + (cachedAllowVoip ? 64 : 0) +
                     (cachedAllowVideoCalls ? 128 : 0) +
                     (cachedAllowCallJump ? 256 : 0) +(cachedAllowVideoMessaging ? 512 : 0) +
                     (cachedAllowTrash ? 1024 : 0) + (cachedAllowICM ? 2048 : 0 ) +
                     (cachedAllowIM ? 4096 : 0) + (cachedUseNetworkCallHistory ? 8192 : 0)
                     + (cachedAllowBCM ? 16384 : 0) + (cachedAllowAttendedCallTransfer ? 32768 : 0)
                     + (cachedAllowCallHold ? 65536 : 0) + (cachedAllowTWC ? 131072 : 0)
                     + (cachedAllowPushToCell ? 262144 : 0) + (cachedAllowGroupIM ? 524288 : 0)
                     + (cachedAllowIntegratedSms ? (1048576) : 0)
                     + (cachedAllowAMeet ? 2097152 : 0) + (cachedAllowNativeVoice ? 4194304 : 0);
        log.d("Cos value calculated as ", retVal);
        return retVal;
    }
}
