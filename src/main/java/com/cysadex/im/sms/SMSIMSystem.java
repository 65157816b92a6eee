package com.cysadex.im.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;

import com.cysadex.common.ResourceVariants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.BaseIMSystem;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * IM system whose addresses are phone numbers. JIDs come from brand string templates filled with
 * the IM domain from the provisioned PPS data.
 */
public class SMSIMSystem extends BaseIMSystem
{
    private static final Logger log = new Logger(SMSIMSystem.class);

    private static final int MESSAGE_LIMIT = 5000;
    /**
     * Warnings start 10 characters before the limit. At 4990 characters the indicator shows "10",
     * and at 5000 it shows "0".
     */
    private static final int MESSAGE_WARNING_LIMIT = MESSAGE_LIMIT - 10;

    private String imDomain;

    public SMSIMSystem()
    {
        ResourceVariants.initializeResourceVariantsForSMSAndMMS();

        // There is no signing in or out of SMS-IM, so never report a signed-out state.
        IMHelper.setSignedOutState(false);
    }

    /**
     * Try to retrieve the credentials.  If we have them, log in.  Otherwise report
     * failure.
     */
    @Override
    public void retrieveCredentials(Bundle savedInstanceState,
                                    Handler handler)
    {
        final SipStore sipStore = KoinJavaComponent.get(SipStore.class);
        PPSData data = sipStore.getPPSData();

        // Missing PPS data leaves imDomain unchanged and starts no login. An empty domain is
        // stored but also starts no login.
        if (data == null)
        {
            log.e("Cannot retrieve credentials as PPSData is null");
        }

        if (data != null)
        {
            imDomain = data.imDomain;
            if (Strings.isEmpty(imDomain))
            {
                log.i("Unknown IM domain");
            }
            else
            {
                // The login name is the CP username qualified with the IM domain.
                final String userName = sipStore.getCPUsername() + "@" + imDomain;
                final String password = sipStore.getCPPassword();
                phoneNumbers.refreshRegionCode();
                context.startService(new Intent(context, AppService.class)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.COMPLETE_LOGIN")
                        .putExtra("user_name", userName)
                        .putExtra("password", password));
            }
        }
    }

    /**
     * In SMS, the IM address or resource is going to be a phone number.
     */
    @Override
    public List<JidRosterEntry> getJidRosterEntries(String imAddresses)
    {
        phoneNumbers.refreshRegionCode();
        ArrayList<JidRosterEntry> jidRosterEntries = new ArrayList<>();

        // The split does no trimming, and an empty string still yields one entry for "".
        String[] addresses = imAddresses.split(",");
        for (String address : addresses)
        {
            // The JID uses the number as given, not the E.164 form that imAddressToJid produces.
            jidRosterEntries.add(JidRosterEntry.fromNumber(address, numberToJid(address), phoneNumbers));
        }
        log.d("Found ", jidRosterEntries.size(), " contacts for: ", imAddresses);
        return jidRosterEntries;
    }

    /**
     * For SMS, the peer part of a SIP URI is the phone number of the sender/recipient
     */
    @Override
    public String formImAddressFromURIPart(String peer)
    {
        // This keeps only the dialable part of the peer, dropping formatting characters such as
        // spaces and dashes.
        return PhoneNumberUtils.extractNetworkPortion(peer);
    }

    /**
     * Converts a number into a JID, formatting it as E.164 first.
     */
    @Override
    public String imAddressToJid(String imAddress)
    {
        phoneNumbers.refreshRegionCode();
        String e164Num = phoneNumbers.formatNumberAsE164(imAddress);
        return numberToJid(e164Num);
    }

    @Override
    public String imAddressToJid(String imAddress, boolean sendMMS)
    {
        phoneNumbers.refreshRegionCode();
        String e164Num = phoneNumbers.formatNumberAsE164(imAddress);
        return numberToJid(e164Num, sendMMS);
    }

    @Override
    public String convertJidToJid(String jid, boolean convertToMMS)
    {
        // Going through the bare number reformats it as E.164 and reapplies the SMS or MMS
        // template.
        String imAddress = jidToNumber(jid);
        return imAddressToJid(imAddress, convertToMMS);
    }

    /**
     * Validate a number.
     */
    @Override
    public boolean validateLoginAddress(String phoneNumber)
    {
        return IMUtils.isValidSmsNumber(phoneNumber);
    }

    @Override
    public boolean validateImRecipient(IMRecipient imRecipient)
    {
        if (!imRecipient.isSms())
        {
            // Only SMS recipients may be passed in; anything else is treated as a programming
            // error.
            throw new AssertionError("Not SMS");
        }
        return IMUtils.isValidSmsNumber(imRecipient.getNumber());
    }

    @Override
    public InvalidRecipientReason getInvalidRecipientReason()
    {
        log.i("Recipient is an invalid phone number.");
        return InvalidRecipientReason.INVALID_NUMBER;
    }

    /**
     * Convert a number to a jid
     */
    private String numberToJid(String number)
    {
        // A null domain is replaced with an empty string so the template still formats.
        return context.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE,
                                 number,
                                 imDomain == null ? "" : imDomain);
    }

    /**
     * Convert a number to a jid using the appropriate template depending on whether this is to send
     * an mms or sms
     */
    private String numberToJid(String number, boolean canUseMms)
    {
        int templateResourceId = canUseMms ? R.string.BRAND_MMS_IM_REMOTE_TEMPLATE :
                                             R.string.BRAND_SMS_IM_REMOTE_TEMPLATE;

        return context.getString(templateResourceId,
                                 number,
                                 imDomain == null ? "" : imDomain);
    }

    @Override
    public String conversationIdForJids(String[] jids)
    {
        // A null array gives a null conversation id.
        if (jids == null)
        {
            return null;
        }

        List<String> numbers = new ArrayList<>();
        for (String jid : jids)
        {
            numbers.add(jidToNumber(jid));
        }
        return conversationIdFromList(numbers);
    }

    @Override
    public String[] jidsForConversationId(String conversationId)
    {
        // A conversation id is a comma-separated list of numbers. These JIDs always use the SMS
        // template, never the MMS one.
        String[] numbers = conversationId.split(",");
        String[] result = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++)
        {
            result[i] = numberToJid(numbers[i]);
        }
        return result;
    }

    /**
     * Convert a conversation id into its SMS recipients.
     */
    @Override
    public IMRecipient[] recipientsForConversationId(String conversationId)
    {
        String[] numbers = conversationId.split(",");
        IMRecipient[] result = new IMRecipient[numbers.length];
        phoneNumbers.refreshRegionCode();
        int i = 0;
        for (String number : numbers)
        {
            result[i++] = IMRecipient.fromSms(null, number, phoneNumbers);
        }
        return result;
    }

    /**
     * Gets the number out of a jid
     */
    @Override
    public String jidToImAddress(String jid)
    {
        return jidToNumber(jid);
    }

    /**
     * Return an empty string if we are below the warning threshold.
     * Otherwise return the number of characters left before the limit.
     *
     * @param text The text string to check the length of
     */
    @Override
    public String textToLengthIndication(String text)
    {
        String indicationText = "";

        // For example, 4989 characters shows nothing, while 4995 shows "5".
        int cutOff = text.length();
        if (cutOff >= MESSAGE_WARNING_LIMIT)
        {
            indicationText += (MESSAGE_LIMIT - cutOff);
        }

        return indicationText;
    }

    @Override
    public boolean canSendText(String text)
    {
        int numberCharacters = text.length();
        // Empty text is rejected, and exactly 5000 characters is still allowed.
        return ((numberCharacters != 0) && (numberCharacters <= MESSAGE_LIMIT));
    }

    /**
     * We can't sign out of SMS-IM.
     */
    @Override
    public boolean allowsSignout()
    {
        return false;
    }

    @Override
    public boolean haveIMAddress()
    {
        return true;
    }

    @Override
    public void onChatsResume()
    {
        // NOP
    }

    /**
     * Return true if we should automatically accept roster entries from other SMS-IM users
     */
    @Override
    public boolean shouldAutoAcceptRosterEntries()
    {
        return true;
    }

    @Override
    public boolean showIMAddress()
    {
        return false;
    }

    /**
     * We don't support typing indications in SMS-IM
     */
    @Override
    public boolean supportsChatStates()
    {
        return false;
    }

    @Override
    public boolean supportsForwarding()
    {
        // SMS-IM supports forwarding
        return true;
    }
}
