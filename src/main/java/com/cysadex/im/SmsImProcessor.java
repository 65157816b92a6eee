/*
 * Sends and receives SMS and MMS for the IM layer, writing messages to the app's chat provider
 * and, in most paths, to the Android Telephony store as well. Outbound SMS go as RP-DATA over SIP
 * while the softphone registration is ACTIVE, with one TPDU per part and a concatenation header
 * for long text, and through SmsManager otherwise; MMS go through a Transaction whose sent
 * broadcast carries the conversation and message id. Inbound traffic arrives as RP messages in
 * onIncomingSipMessage, as native PDUs in onIncomingNativeSms, or as MMS notifications that are
 * downloaded and then finished in handleReceivedMms. A 256-slot table keyed by RP message
 * reference links each SIP send to its later RP-ACK or RP-ERROR. The constructor binds AppService,
 * onServiceConnected registers for registration-state changes, and the move to ACTIVE calls
 * sendQueuedMessages.
 */
package com.cysadex.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.SmsHeader;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.MmsSentReceiver;
import com.klinker.android.send_message.Transaction;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AppReceivers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.mms.CustomMmsSentReceiver;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.im.sms.SMSIMSystem;
import com.cysadex.im.sms.SmsReceiver;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.koin.java.KoinJavaComponent;

public class SmsImProcessor
        extends IMProcessor
        implements ServiceConnection, RegistrationStateListener
{
    private final static Logger log = new Logger(SmsImProcessor.class);

    /** The sms portion of the InboundProcessor */
    private final SmsInboundProcessor smsInboundProcessor;

    /** The path that incoming MMS are downloaded to */
    private static final String INCOMING_MMS = "incomingMms";

    /** Character appended to a part to force it to be encoded as UCS-2 */
    private final static String NON_GSM_7BIT_CHAR = "\u2122";

    /** Message ID used when sending our own RP-ACKs, so that SIP responses to
     * them can be recognised and ignored
     */
    private final static String RP_ACK_MESSAGE_ID = "ACK";

    /** Bit in the first byte of a TPDU indicating a User Data Header is present */
    private static final int USER_DATA_HEADER_INDICATOR_BIT = 64;

    /**
     * Counter behind getNextMessageReference; only its value modulo 256 is used, so RP references
     * repeat every 256 SIP sends.
     */
    private final AtomicInteger mMessageReference = new AtomicInteger();
    /**
     * Counter behind getNextConcatenatedMessageReference; one value is drawn per multi-part SIP
     * message and shared by all of its parts.
     */
    private final AtomicInteger mConcatenatedMessageReference = new AtomicInteger();
    /**
     * Indexed by the unsigned value of an RP message reference, 0 to 255. sendSingleSipSms fills a
     * slot, and an incoming RP-ACK or RP-ERROR with the same reference reads and clears it. A slot
     * still set when its reference comes round again is overwritten by the newer send.
     */
    private final TrackedMessage[] mMessageReferenceToTrackedMessage = new TrackedMessage[256];
    /**
     * Holds the bindService result; onIMLogout unbinds only while it is true and then clears it,
     * so the unbind runs at most once per instance.
     */
    private boolean mSipServiceBound;
    /**
     * Service centre address given to getSubmitPdu, which returns it encoded for the RP
     * destination address field.
     */
    private final String mSmscAddress;
    /**
     * Destination PSI passed to sendIM for every outbound RP-DATA.
     */
    private final String mSmscPsi;
    /**
     * Set by onServiceConnected; while null, ensureRegisteredForStateChanges does nothing.
     */
    private LocalBinderInterface localBinderInterface;
    /**
     * Last state passed to onStateChange. It is null before the first callback, which actuallySend
     * treats like any non-ACTIVE state and so sends natively.
     */
    private RegistrationStateListener.RegistrationState registrationState;
    /**
     * Non-null only while this object is registered as a listener on it; onServiceDisconnected
     * unregisters and clears it.
     */
    private SipRegistrationInterface sipRegistrationInterface;
    /**
     * Request codes for the per-part PendingIntents in sendSmsNative. Each call takes a new value,
     * so intents that differ only in their extras are not matched as one PendingIntent.
     */
    private final AtomicInteger mPendingIntentRequestCode = new AtomicInteger();
    /**
     * Request codes for the download PendingIntents in onIncomingMms, incremented per download for
     * the same reason as mPendingIntentRequestCode.
     */
    private final AtomicInteger mMmsPendingIntentRequestCode = new AtomicInteger();

    /**
     * Record of a SIP-sent SMS awaiting an RP-ACK or RP-ERROR: the local message id and, in
     * mFromNumber, the recipient number passed to sendSingleSipSms, which the RP handlers turn
     * into a JID to find the chat.
     */
    private static class TrackedMessage
    {
        private final long mMessageId;
        private final String mFromNumber;

        private TrackedMessage(long messageId, String fromNumber)
        {
            mMessageId = messageId;
            mFromNumber = fromNumber;
        }
    }

    /**
     * Wires the SMS inbound processor in as the inherited inboundProcessor, reads both SMSC
     * settings, starts binding to AppService, registers the receiver for MMS download results and
     * marks rows still waiting for an acknowledgement.
     */
    public SmsImProcessor(EngineContextInterface eci, IMSystem im)
    {
        super(eci, im);
        this.smsInboundProcessor = new SmsInboundProcessor(eci, im, this);
        this.inboundProcessor = smsInboundProcessor;

        mSmscAddress = KoinJavaComponent.get(BrandingUtils.class).getSmscAddress();
        mSmscPsi = KoinJavaComponent.get(BrandingUtils.class).getSmscPsi();
        // bindService only starts the bind; the binder arrives later in onServiceConnected, so
        // registration-state tracking is not in place when the constructor returns.
        mSipServiceBound = eci.getApplicationContext().bindService(new Intent(eci, AppService.class),
                                                                   this,
                                                                   Context.BIND_AUTO_CREATE);

        // Receives the broadcast fired by the PendingIntent built in onIncomingMms; the download
        // result comes from getResultCode and the file location from the extra set there.
        BroadcastReceiver mmsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                log.d("Received ACTION_MMS_RECEIVED intent");

                String contentUri = intent.getStringExtra("MmsContentUri");
                handleReceivedMms(getResultCode(), contentUri);
            }

        };
        // This action must match the Intent built in onIncomingMms, or download results never
        // reach handleReceivedMms.
        IntentFilter mmsFilter = new IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.MMS_RECEIVED");
        // The flag and this overload do not exist on older releases (minSdk is 21).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            eci.registerReceiver(mmsReceiver, mmsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            eci.registerReceiver(mmsReceiver, mmsFilter);
        }

        // Rows still waiting for an acknowledgement get the REMOTE_SERVER_TIMEOUT delivery report
        // through the inherited updateUnackedMessages; the reference table starts empty in every
        // new instance, so no later RP-ACK could be matched to them.
        ContentValues vals = new ContentValues(1);
        int remoteTimeoutValue = IMDBDefinition.ItemTable.DeliveryReport.REMOTE_SERVER_TIMEOUT.getValue();
        vals.put("delivery_report", remoteTimeoutValue);
        updateUnackedMessages(vals);
    }

    /**
     * Reads a downloaded MMS file, persists a RetrieveConf into the native MMS inbox, collects its
     * text and media parts, then inserts one chat row per attachment, or a single row when there
     * are none. Any failure before parsedMms is set is only logged and nothing is inserted.
     */
    private void handleReceivedMms(int resultCode, String contentUri)
    {
        List<String> to = new ArrayList<String>();
        List<byte[]> attachmentData = new ArrayList<byte[]>();
        List<String> attachmentTypes = new ArrayList<String>();
        StringBuilder body = new StringBuilder();
        String from = "";
        boolean parsedMms = false;
        Uri uri = null;

        // A non-OK result means the download failed, so the file is never opened.
        if (resultCode == Activity.RESULT_OK)
        {
            try(InputStream in = context.getContentResolver().
                                         openInputStream(Uri.parse(contentUri)))
            {
                log.d("MMS contentUri: ", contentUri);

                byte[] data = MmsUtils.getBytesFromInputStream(in);
                // PduParser turns the raw bytes into a typed PDU; only RetrieveConf results go on
                // to be stored and read part by part.
                GenericPdu pdu = new PduParser(data).parse();

                from = pdu.getFrom().getString();
                log.d("From: ", from);

                if (pdu instanceof RetrieveConf)
                {
                    try
                    {
                        PduPersister pp =
                                PduPersister.getPduPersister(context);
                        // Writes the message into the native MMS inbox. If persist throws, uri
                        // stays null and the first chat row gets no native_uri, but parsing still
                        // continues.
                        uri = pp.persist(pdu,
                                         Uri.parse("content://mms/inbox"),
                                         true,
                                         true,
                                         null,
                                         -1);
                        log.d("MMS writen to: ", uri);
                    }
                    catch (MmsException e)
                    {
                        log.exception("MmsException writing MMS to storage", e);
                    }

                    PduBody pduBody = ((MultimediaMessagePdu)pdu).getBody();
                    for (EncodedStringValue encodedToValue :
                                            ((MultimediaMessagePdu)pdu).getTo())
                    {
                        to.add(encodedToValue.getString());
                        log.d(encodedToValue.getString());
                    }

                    if (pduBody != null)
                    {
                        // Parts lacking data, a content type or a name are skipped. Plain text is
                        // appended to the body in part order; other text subtypes and image, audio
                        // and video parts become attachments, with attachmentData and
                        // attachmentTypes kept at matching indices.
                        for (int index = 0; index < pduBody.getPartsNum(); index++)
                        {
                            PduPart part = pduBody.getPart(index);
                            if ((part != null) && (part.getData() != null) &&
                                (part.getContentType() != null) && (part.getName() != null))
                            {
                                String type = new String(part.getContentType());
                                log.d("Part Type: " + type);
                                if(type.equals(ContentType.TEXT_PLAIN))
                                {
                                    body.append(new String(part.getData()));
                                    log.d(new String(part.getData()));
                                }
                                else if (ContentType.isTextType(type) ||
                                        ContentType.isImageType(type) ||
                                        ContentType.isAudioType(type) ||
                                        ContentType.isVideoType(type))
                                {
                                    attachmentData.add(part.getData());
                                    attachmentTypes.add(type);
                                }
                            }
                        }

                        // When attachments exist but storage is full, a notice is appended to the
                        // body and the attachment bytes are dropped, so only the text row is
                        // inserted.
                        if (!attachmentData.isEmpty() &&
                            IMProvider.attachmentStorageIsFull(context))
                        {
                            body.append(context.getString(R.string.attachment_storage_full_for_receive));
                            attachmentData.clear();
                        }
                        // Set only on this path, so a null body, a non-RetrieveConf PDU or a read
                        // failure stores nothing in the chat provider.
                        parsedMms = true;
                    }
                    else
                    {
                        log.e("MMS received, body was null");
                    }
                }
                else
                {
                    log.e("MMS received, invalid response");
                }
            }
            catch(IOException e)
            {
                log.e("MMS received, file not found exception", e);
            }
        }
        else
        {
            log.e("MMS not received, error:", resultCode);
        }

        //If parsing the received MMS was successful then we insert it into the
        //database.
        if (parsedMms)
        {
            //The attachments list is either empty or has one entry for each
            //item inserted; only the first item carries the text.
            String fromJid = imSystem.imAddressToJid(from, true);
            log.d("fromJid: ", fromJid);

            ContentResolver cr = context.getContentResolver();
            String[] recipients = new String[to.size()];
            to.toArray(recipients);

            // The conversation id is derived from the To list, the sender and the account username
            // read from SipStore.
            String conversationId = IMSystemHolder.getIMSystem().
                conversationIdForReceivedMessage(recipients, from,
                                                 KoinJavaComponent.get(SipStore.class).getCPUsername());
            log.d("conversationId: ", conversationId);

            // All rows of this MMS share the one timestamp taken here.
            long timeMillis = TimeUtils.currentTimeMillis();
            int index = 0;
            // A do/while so that one row is inserted even with no attachments. Example: two
            // attachments give rows at index 0 and 1; only row 0 carries the body text and
            // native_uri, each row gets its own random base-36 remote id, and each gets the
            // attachment bytes and type at its own index.
            do
            {
                Uri itemUri = IMUtils.getChatUriForConversation(conversationId);
                ContentValues vals = smsInboundProcessor.
                    createReceivedMessage(timeMillis,
                                          (index == 0) ? body.toString() : "",
                                          fromJid, conversationId,
                                          Long.toString(Math.abs(
                                             new Random().nextLong()), 36),
                                          false, false, false);
                if ((index == 0) && (uri != null))
                {
                    vals.put("native_uri", uri.toString());
                }

                // The returned item URI supplies both the last path segment and the numeric id
                // that addAttachment uses to link the attachment to this row.
                Uri item = cr.insert(itemUri, vals);

                if (!attachmentData.isEmpty())
                {
                    IMProvider.addAttachment(cr,
                                             attachmentData.get(index),
                                             item.getLastPathSegment(),
                                             attachmentTypes.get(index),
                                             ContentUris.parseId(item));
                }
            } while (++index < attachmentData.size());
        }
    }

    /**
     * Returns the low eight bits of the counter as a signed byte, 256 being the modulus. Example:
     * counter 200 gives 200 % 256 = 200, cast to byte as -56; byteToUnsignedInt turns it back into
     * 200 for the tracking table.
     */
    private byte getNextMessageReference()
    {
        return (byte)(mMessageReference.getAndIncrement() % (Byte.MAX_VALUE + - Byte.MIN_VALUE + 1));
    }

    /**
     * Same wrap-around as getNextMessageReference but on its own counter, so concatenation
     * references advance only once per multi-part message.
     */
    private byte getNextConcatenatedMessageReference()
    {
        return (byte)(mConcatenatedMessageReference.getAndIncrement() % (Byte.MAX_VALUE + -Byte.MIN_VALUE + 1));
    }


    /**
     * Records the remote_id, then for imType 3 writes a copy to the native Sent box and sends over
     * SIP or natively by registration state; imType 4 is handed to sendMms. The chat row then gets
     * delivery_state 3 and, when one was made, the native Sent row's URI. SUCCESS is returned for
     * every imType, including unhandled ones.
     */
    @Override
    protected ChatConnectionResult actuallySend(String[] recipients,
                                                String conversationId, String text,
                                                long messageId, int imType)
    {
        // Set the remote id of the message at the point where we pick it up
        // off the queue
        ContentResolver cr = context.getContentResolver();

        // remote_id is set to the local message id, so error handling that looks rows up by
        // remote_id with String.valueOf(messageId) finds this row.
        ContentValues vals = new ContentValues(1);
        vals.put("remote_id", messageId);
        Uri uri =
            IMUtils.getChatUriForConversation(conversationId, messageId);
        cr.update(uri, vals, null, null);
        RecentUsage.SENT_IMS.add(conversationId + " #" + messageId);

        Uri uriToMarkAsDelivered = null;

        log.i("Send message ", messageId,
              " to ", conversationId);

        if (imType == 3)
        {
            // Only the first recipient is used for SMS.
            String phoneNumber = imSystem.jidToNumber(recipients[0]);
            ContentValues values = new ContentValues(3);
            values.put("address", phoneNumber);
            values.put("body", text);
            values.put("read",1);
            // The native Sent row is inserted before sending so that its URI can be stored on the
            // chat row; processErrorMessage and deleteMessage later act on it through native_uri.
            uriToMarkAsDelivered =
                context.getContentResolver().insert(
                    Telephony.Sms.Sent.CONTENT_URI, values);
            log.d("Native message URI: ", uriToMarkAsDelivered);

            // Retries listener registration in case the binder arrived before its registration
            // interface was available; registrationState changes only through that listener.
            ensureRegisteredForStateChanges();

            //If the softphone is not registered then we send the SMS
            //natively
            if(registrationState == RegistrationStateListener.RegistrationState.ACTIVE)
            {
                log.i("Softphone registered, sending SMS over SIP");
                sendSmsSip(text, messageId, phoneNumber);
            }
            else
            {
                log.i("Softphone not registered, sending SMS natively");
                sendSmsNative(text, messageId, phoneNumber);
            }
        }
        else if (imType == 4)
        {
            sendMms(recipients, conversationId, text, messageId);
        }
        else
        {
            log.e("Asked to send an IM type which SmsImProcessor can't handle: " + imType);
        }

        //We don't need to mark it as delivered because we will get a
        //status report when it has been delivered
        ContentResolver resolver = context.getContentResolver();
        // native_uri is added only when the Sent-box insert returned a URI; MMS sends never set it
        // here, and onMmsResponse stores the URI it is given instead.
        ContentValues deliveryProgressValues = new ContentValues(2);
        deliveryProgressValues.put("delivery_state", 3);
        if (uriToMarkAsDelivered != null)
        {
            deliveryProgressValues.put("native_uri", uriToMarkAsDelivered.toString());
        }
        resolver.update(IMUtils.getChatUriForConversation(conversationId, messageId), deliveryProgressValues, null, null);

        return ChatConnectionResult.SUCCESS;
    }

    /**
     * Sends text as one or more RP-DATA messages over SIP. A single-part message uses the
     * SMS-SUBMIT TPDU from getSubmitPdu unchanged; a longer one is split with divideMessage, and
     * for each part the TPDU's user data is rebuilt with a concatenation header carrying a shared
     * reference, the 1-based part number and the part count.
     */
    private void sendSmsSip(String text, long messageId, String phoneNumber)
    {
        // First, work out whether the message can be sent as a single SMS
        GsmAlphabet.TextEncodingDetails encodingDetails = GsmAlphabet.countGsmSeptets(text, false);
        // countGsmSeptets returns null when the text cannot be GSM 7-bit encoded. The fallback
        // fills only msgCount and codeUnitSize from calculateLength, whose result holds the
        // message count at index 0 and the code unit size at index 3; the language tables are left
        // unset.
        if (encodingDetails == null)
        {
            // Message can't fit into the 'default GSM' 7-bit character set,
            // so work out the encoding details for UCS-2 instead.
            log.d("Message can't be encoded as GSM 7bit");
            int[] codeUnitCountArray = SmsMessage.calculateLength(text, false);
            encodingDetails = new GsmAlphabet.TextEncodingDetails();
            encodingDetails.msgCount = codeUnitCountArray[0];
            encodingDetails.codeUnitSize = codeUnitCountArray[3];
        }

        // If the encoding details say the message can't fit into a single SMS
        // then it must be sent as a group of concatenated SMS
        if (encodingDetails.msgCount > 1)
        {
            log.i("Message will be sent over ", encodingDetails.msgCount, " parts");
            // Split the message into parts the same way SmsManager does
            ArrayList<String> parts = SmsManager.getDefault().divideMessage(text);
            // Taken once before the loop, so every part carries the same reference and a receiver
            // can group the parts.
            byte concatRef = getNextConcatenatedMessageReference();

            // The concatenation info is always the same in the 'UDH' of the SMS
            // except for one field which just increments.  So we will create
            // the SmsHeader here and use that later on (once per message) to
            // create the array of bytes
            SmsHeader smsHeader = new SmsHeader();
            // The language tables only affect 7-bit packing below; on the UCS-2 path they come
            // from the fallback details and are never set.
            smsHeader.languageTable = encodingDetails.languageTable;
            smsHeader.languageShiftTable = encodingDetails.languageShiftTable;

            for (int partNumber = 0; partNumber < parts.size(); partNumber++)
            {
                String part = parts.get(partNumber);

                // If we are sending this part as UCS-2 then we add an extra
                // character to force that encoding.  It takes two bytes at the
                // end of the encoded message, which are stripped off later.
                int numberOfEncodingCharactersToIgnore = 0;

                if (encodingDetails.codeUnitSize != SmsMessage.ENCODING_7BIT)
                {
                    numberOfEncodingCharactersToIgnore = 2;
                    // Example: a 60-character UCS-2 part becomes 61 characters, giving 122 bytes
                    // of user data whose last 2 bytes are cut off when the user data is rebuilt.
                    part = part + NON_GSM_7BIT_CHAR;
                }

                // Encode this part as a full SMS-SUBMIT TPDU.  We keep the
                // fields before the user data and rebuild the user data with
                // a user data header.
                SmsMessage.SubmitPdu submitPdu = SmsMessage.getSubmitPdu(
                        mSmscAddress, phoneNumber, part, false);

                // The user data will contain a user data header, so set the
                // User Data Header Indicator bit in the first byte of the TPDU
                submitPdu.encodedMessage[0] |= USER_DATA_HEADER_INDICATOR_BIT;

                // Size of the TPDU fields before the user data length byte:
                // the destination address (its length is given in semi-octets,
                // so halve it rounding up) plus the fixed-size fields
                int totalHeaderSize = (int) Math.ceil(submitPdu.encodedMessage[2] / 2.0) + 6;

                // Example for totalHeaderSize: an 11-digit destination has a length of 11
                // semi-octets, so ceil(11 / 2.0) = 6 address bytes plus 6 gives 12. The first 12
                // TPDU bytes are kept, index 12 is the old user data length, and the old user data
                // starts at 13.
                smsHeader.concatRef = new SmsHeader.ConcatRef();
                smsHeader.concatRef.refNumber = concatRef;

                // Part numbers are 1-indexed
                smsHeader.concatRef.seqNumber = partNumber + 1;
                // msgCount is parts.size(), the same count that parseIncomingSipSms compares
                // received parts against to decide a message is complete.
                smsHeader.concatRef.msgCount = parts.size();
                // isEightBits selects the 8-bit reference element, matching the byte-sized value
                // from getNextConcatenatedMessageReference.
                smsHeader.concatRef.isEightBits = true;
                byte[] userDataHeader = SmsHeader.toByteArray(smsHeader);

                // Now encode the user data of this part, including the
                // userDataHeader we have created and the user data length
                byte[] userData;
                if (encodingDetails.codeUnitSize == SmsMessage.ENCODING_7BIT)
                {
                    try
                    {
                        // For 7-bit text the user data, with its length byte and the header, is
                        // produced by packing the part with the header, so the user data inside
                        // submitPdu is not reused at all.
                        userData = GsmAlphabet.stringToGsm7BitPackedWithHeader(
                                part, userDataHeader, encodingDetails.languageTable,
                                encodingDetails.languageShiftTable);
                    }
                    catch (EncodeException e)
                    {
                        throw new IllegalStateException(
                                "Failed to GSM-encode a message we already " +
                                "know can be GSM-encoded!", e);
                    }
                }
                else
                {
                    // The user data starts after the user data length byte
                    int userDataStartIndex = totalHeaderSize + 1;

                    // Strip off the extra character added above
                    int userDataEndIndex = submitPdu.encodedMessage.length -
                                           numberOfEncodingCharactersToIgnore;

                    // Example: with totalHeaderSize 12 and a 135-byte encodedMessage, the slice
                    // runs from index 13 up to 133, which is 120 bytes of UCS-2 text without the
                    // extra character.
                    byte[] userDataWithoutTheExtraCharacter = Arrays.copyOfRange(
                            submitPdu.encodedMessage, userDataStartIndex,
                            userDataEndIndex);

                    // Prefix the user data length (which covers the header
                    // length field, the header and the text) and the header
                    // length
                    byte[] tpduLength2 = new byte[]{
                                (byte) (userDataWithoutTheExtraCharacter.length +
                                        userDataHeader.length + 1),
                                (byte) userDataHeader.length};

                    // Resulting layout is user data length, header length, header, text. Example:
                    // 120 text bytes and a 5-byte header give a length byte of 126 followed by a
                    // header length byte of 5.
                    userData = concatenateArrays(tpduLength2,
                                                 userDataHeader,
                                                 userDataWithoutTheExtraCharacter);
                }

                // Send the fields before the user data followed by the new
                // user data
                sendSingleSipSms(messageId, phoneNumber, submitPdu.encodedScAddress,
                        (byte) (totalHeaderSize + userData.length),
                        Arrays.copyOfRange(submitPdu.encodedMessage, 0, totalHeaderSize),
                        userData);
            }
        }
        else
        {
            // Use the SmsMessage object to work out the correct header and
            // message to send in the PDU's 'User Data' field.
            log.i("Message can be sent in one part");
            // getSubmitPdu already builds a complete TPDU here, so it goes out as the message with
            // an empty header and its own length as the TPDU length byte.
            SmsMessage.SubmitPdu submitPdu = SmsMessage.getSubmitPdu(
                    mSmscAddress, phoneNumber, text, false);

            byte[] byteArrayToSendInSms = submitPdu.encodedMessage;

            sendSingleSipSms(messageId, phoneNumber, submitPdu.encodedScAddress,
                             (byte)byteArrayToSendInSms.length, new byte[0], byteArrayToSendInSms);
        }
    }

    /**
     * Joins the arrays in argument order into one new array; with no arguments the result is
     * empty, and a null element fails when its length is read.
     */
    private static byte[] concatenateArrays(byte[]... aryArray)
    {
        // Calculate the total length of the byte array
        int length = 0;
        for (byte[] aryPart: aryArray)
        {
            length += aryPart.length;
        }

        // Create the resize byte array
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] aryPart: aryArray)
        {
            System.arraycopy(aryPart, 0, result, offset, aryPart.length);
            offset += aryPart.length;
        }

        return result;
    }


    /**
     * Wraps a TPDU in an RP-DATA message, sends it with sendIM to mSmscPsi, and records the
     * reference used. The caller supplies the TPDU length byte: the full TPDU length for a single
     * part, or the kept header bytes plus rebuilt user data for a concatenated part. A non-zero
     * sendIM result is reported at once through processErrorMessage.
     */
    private void sendSingleSipSms(long messageId, String phoneNumber,
                                  byte[] encodedScAddress, byte tpduLength,
                                  byte[] header, byte[] message)
    {
        // Create an RP-DATA PDU for SMS over IP using the individual fields

        // RP-MESSAGE-TYPE RP-DATA (MS to network)
        final byte[] rpMessageType = {0};

        // RP-MESSAGE-REFERENCE
        final byte messageReference = getNextMessageReference();
        final byte[] rpMessageReference = {messageReference};

        // RP-ORIGINATOR-ADDRESS  - empty when sent from MS (Mobile Station)
        final byte[] rpOriginatorAddress = {0};

        // Resulting layout: type 0, the reference, a zero-length originator address, the SMSC
        // address as encoded by getSubmitPdu, the TPDU length byte, then the TPDU.
        final byte[] rpMessageData = concatenateArrays(
                // RP-MESSAGE-TYPE
                rpMessageType,
                // RP-MESSAGE-REFERENCE
                rpMessageReference,
                // RP-ORIGINATOR-ADDRESS
                rpOriginatorAddress,
                // RP-DESTINATION-ADDRESS
                encodedScAddress,
                // RP-USER-DATA
                // TPDU_LENGTH
                new byte[]{tpduLength},
                // TPDU (Header + User Data)
                header,
                message);

        // The message id travels as the SIP message id, which onSipResponse gets back as its
        // messageId to report failures.
        int result = context.getSipManager().sendIM(rpMessageData,
                                                    String.valueOf(messageId),
                                                    phoneNumber,
                                                    mSmscPsi,
                                                    null);

        // Associate this messageReference with messageId so that when the
        // response comes in we know what messageId it corresponds to
        mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] =
                new TrackedMessage(messageId, phoneNumber);

        if (result != 0)
        {
            processErrorMessage(String.valueOf(messageId),
                                String.valueOf(messageId),
                                imSystem.smsNumberToJid(phoneNumber),
                                "internal-server-error",
                                "PJSIP",
                                context.getContentResolver());
        }
    }

    /**
     * Sends through SmsManager as a multipart text message, with one sent PendingIntent per part
     * addressed to SmsReceiver and carrying the number and message id. Each part's result
     * therefore arrives as its own broadcast.
     */
    private void sendSmsNative(String text, long messageId, String phoneNumber)
    {
        ArrayList<String> parts = SmsManager.getDefault().divideMessage(text);
        log.i("Message will be sent over ", parts.size(), " part(s)");


        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
        {

            for (int partNumber = 0; partNumber < parts.size(); partNumber++)
            {
                // FLAG_ONE_SHOT together with a fresh request code keeps each part's PendingIntent
                // separate and usable only once.
                sentIntents.add( PendingIntent.getBroadcast(context,
                        mPendingIntentRequestCode.incrementAndGet(),
                        new Intent(context, SmsReceiver.class)
                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ON_NATIVE_SENT")
                                .putExtra("sms from", phoneNumber)
                                .putExtra("message id", String.valueOf(messageId)),
                        PendingIntent.FLAG_ONE_SHOT));
            }

        }
        /* No delivery intents are sent; only a sent intent for each part. */
        SmsManager.getDefault().sendMultipartTextMessage( phoneNumber, null, parts, sentIntents, null );

    }

    /**
     * Builds an MMS from the text and the recipients' numbers, adds at most one attachment chosen
     * by the stored attachment type, and sends it through a Transaction with system sending
     * enabled. When the image cannot be read or the type is unsupported, addAttachment turns false
     * and nothing is sent.
     */
    private void sendMms(String[] recipients, String conversationId, String text, long messageId)
    {
        boolean addAttachment = true;
        Settings sendSettings = new Settings();
        sendSettings.setUseSystemSending(true);
        Transaction sendTransaction = new Transaction(context, sendSettings);

        String[] numbers = imSystem.jidsToNumbers(recipients);

        Message message = new Message(text, numbers);

        ContentResolver cr = context.getContentResolver();

        AttachmentType attachmentType =
                MmsUtils.getAttachmentType(context, messageId);

        // A null type means the message has no attachment; the MMS is still sent with text only.
        if (attachmentType != null)
        {
            if (attachmentType == AttachmentType.IMAGE)
            {
                log.i("Setting image");

                Uri uri = IMUtils.getAttachmentUriForIm(messageId);
                Uri attachmentUri = null;

                // Finds the attachment row for this message; only the first row's _id is used to
                // build the attachment content URI.
                Cursor cursor = ManagedCursor.query(cr, uri, new String[]{"_id"});

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        attachmentUri = ContentUris.withAppendedId(
                              IMProvider.ATTACHMENT_CONTENT_URI, id);

                        log.d("attachmentUri: ", attachmentUri);
                    }
                }

                try
                {
                    Bitmap bitmap =
                            MediaStore.Images.Media.getBitmap(cr, attachmentUri);
                    message.setImage(bitmap);
                }
                catch(IOException e)
                {
                    log.exception("Couldn't get image from URI", e);
                    addAttachment = false;
                }
                finally
                {
                    // Closing in finally releases the cursor whether or not getBitmap succeeds.
                    CloseableUtils.safeClose(cursor);
                }
            }
            else if (attachmentType == AttachmentType.AUDIO)
            {
                log.i("Adding audio");
                message.addAudio(MmsUtils.getAttachmentBytes(context, messageId));
            }
            else if (attachmentType == AttachmentType.VIDEO)
            {
                log.i("Adding video");
                message.addVideo(MmsUtils.getAttachmentBytes(context, messageId));
            }
            else
            {
                log.e("Attempted to send unsupported attachment type: ", attachmentType);
                addAttachment = false;
            }
        }

        if (addAttachment)
        {
            log.d("Sending MMS");
            // The sent broadcast carries the conversation and message, for onMmsResponse
            sendTransaction.setExplicitBroadcastForSentMms(new Intent(context, CustomMmsSentReceiver.class)
                                                           .setAction(MmsSentReceiver.MMS_SENT)
                                                           .putExtra("conversation id", conversationId)
                                                           .putExtra("message id", messageId));
            sendTransaction.sendNewMessage(message, 0L);
        }
    }

    /**
     * Receives the SIP response to an outbound MESSAGE. Replies to RP-ACKs sent by sendAck carry
     * RP_ACK_MESSAGE_ID and are ignored; any other status of 300 or above marks the message
     * failed. A 2xx changes nothing here: delivery is recorded later when an RP-ACK arrives in
     * onIncomingSipMessage.
     */
    @Override
    void onSipResponse(String remoteNumber, String messageId, int statusCode, String reason)
    {
        log.i("Got response to SIP MESSAGE: ", remoteNumber, " / ", messageId, ": ", statusCode, " ", reason);
        if (RP_ACK_MESSAGE_ID.equals(messageId))
        {
            log.i("Message is a response to our own RP-ACK");
        }
        else if (statusCode >= 300)
        {
            processErrorMessage(messageId,
                                messageId,
                                imSystem.smsNumberToJid(remoteNumber),
                                "error",
                                "PJSIP",
                                context.getContentResolver());
        }
    }

    /**
     * Handles the sent result of one native part. RESULT_OK sets delivery status 1 directly; any
     * other code goes through processErrorMessage, which also marks the native Sent row. For a
     * multi-part message each part reports separately, so the row ends with whichever report was
     * handled last.
     */
    @Override
    void onNativeResponse(String dest, String id, int errorCode)
    {

        log.i("Got submit report for native SMS: ", dest, " / ", id, ": ", errorCode);

        if ( errorCode == Activity.RESULT_OK)
        {
            log.i("Report is an ACK");
            setMessageDeliveryStatus(id, imSystem.smsNumberToJid(dest), 1);
        }
        else
        {
            processErrorMessage(id,
                    id,
                    imSystem.smsNumberToJid(dest),
                    "error",
                    "Native",
                    context.getContentResolver());
        }
    }

    /**
     * Deletes the temporary file first in every case, then updates the native MMS row at
     * responseUri and the chat row. On success msg_box becomes 2 and the chat row gets
     * delivery_state 1 and native_uri; on failure msg_box becomes 5, native_uri is still stored,
     * and the error path runs.
     */
    @Override
    void onMmsResponse(String responseUri, String tempFolderFile, String conversationId,
                       long messageId, int resultCode)
    {
        log.d("onMmsResponse params: ", responseUri, ", ", tempFolderFile, ", ",
              conversationId, ", ", messageId, ", ", resultCode);

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse(responseUri);
        File tempFolderFileToDelete = new File(tempFolderFile);

        // File.delete returns false instead of throwing when the file is absent, and the result is
        // not checked.
        tempFolderFileToDelete.delete();

        if (resultCode == Activity.RESULT_OK)
        {
            log.d("MMS has finished sending, marking it as so in the database");
            ContentValues values = new ContentValues(1);
            values.put("msg_box", 2);
            SqliteWrapper.update(context, cr, uri, values,
                    null, null);

            ContentValues vals = new ContentValues(2);
            vals.put("delivery_state", 1);
            vals.put("native_uri", responseUri);
            Uri uripath =
                IMUtils.getChatUriForConversation(conversationId, messageId);
            cr.update(uripath, vals, null, null);
        }
        else
        {
            // For these result codes the user would otherwise get no
            // indication of the failure, so tell them a cellular network
            // connection is required.
            if (resultCode == 8 || resultCode == 3)
            {
                (new ToastDisplayer(context)).showToast(context.getString(R.string.mms_cellular_network_required), Toast.LENGTH_LONG);
            }

            ContentValues values = new ContentValues(1);
            values.put("msg_box", 5);
            SqliteWrapper.update(context, cr, uri, values,
                    null, null);

            ContentValues values2 = new ContentValues(1);
            values2.put("native_uri", responseUri);
            Uri uripath =
                IMUtils.getChatUriForConversation(conversationId, messageId);
            cr.update(uripath, values2, null, null);

            // Uses the seven-argument inherited form, passing a null remote number and the
            // conversation id instead.
            processErrorMessage(String.valueOf(messageId),
                                String.valueOf(messageId),
                                null,
                                "error",
                                "native",
                                cr, conversationId);
        }

    }

    /**
     * Entry point for SIP MESSAGE bodies carrying RP messages. When this app is not the default
     * messaging app the body is dropped, AppService is asked to toggle SIP SMS capability, and no
     * RP-ACK is sent. Otherwise the type selects parsing of an inbound RP-DATA, or matching an
     * RP-ACK or RP-ERROR to a message sent by sendSingleSipSms.
     */
    @Override
    void onIncomingSipMessage(byte[] RPData, String remoteNumber, String smsc)
    {
        if (!SmsAppUtils.isDefaultMessagingApp(context))
        {
            context.startService(new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TOGGLE_SMS_SIP_CAPABILITY"));
        }
        else
        {
            // The RP message type is held in the low three bits of the first byte
            final int rpMessageType = (RPData.length > 0) ? RPData[0] & 0x07 : -1;
            // Example: a first byte of 0x01 gives type 1 and a first byte of 0x0B also gives 3 &
            // 0x07 = 3; an empty array gives -1, which falls to default.
            switch (rpMessageType)
            {
            case 1: // An inbound RP-DATA sent to us by the SMSC
                parseIncomingSipSms(RPData, remoteNumber, smsc);
                break;

            case 3: // RP-ACK
            {
                // Byte 1 holds the message reference, so anything shorter cannot be matched.
                if (RPData.length < 2)
                {
                    log.e("Ignoring truncated RP-ACK of length ", RPData.length);
                    break;
                }
                // The reference is mapped to 0..255 with byteToUnsignedInt, as sendSingleSipSms
                // did when storing it, so a byte of -56 finds slot 200.
                byte messageReference = RPData[1];
                TrackedMessage trackedMessage = mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)];
                if (trackedMessage != null)
                {
                    log.i("Received ACK for message ", trackedMessage.mMessageId,
                          " to ", trackedMessage.mFromNumber);
                    // Clearing the slot makes a repeated ACK for the same reference fall into the
                    // unknown-reference branch.
                    mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] = null;
                    setMessageDeliveryStatus(String.valueOf(trackedMessage.mMessageId),
                                             imSystem.smsNumberToJid(trackedMessage.mFromNumber),
                                             1);
                }
                else
                {
                    log.i("Discarding RP-ACK for unknown Message Reference: ", messageReference);
                }
            }
            break;

            case 5: // RP-ERROR
            {
                // Byte 3 is read as the error byte, so four bytes are the minimum.
                if (RPData.length < 4)
                {
                    log.e("Ignoring truncated RP-ERROR of length ", RPData.length);
                    break;
                }
                byte messageReference = RPData[1];
                TrackedMessage trackedMessage = mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)];
                if (trackedMessage != null)
                {
                    // Cleared before reporting, so a later RP-ACK with this reference is discarded
                    // instead of marking the message delivered.
                    mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] = null;

                    byte errorByte = RPData[3];
                    log.e("Received RP-ERROR for message ", trackedMessage.mMessageId,
                          " to ", trackedMessage.mFromNumber, ": ", errorByte);
                    processErrorMessage(String.valueOf(trackedMessage.mMessageId),
                                        String.valueOf(trackedMessage.mMessageId),
                                        imSystem.smsNumberToJid(trackedMessage.mFromNumber),
                                        "error",
                                        "PJSIP",
                                        context.getContentResolver());
                }
                else
                {
                    log.i("Discarding RP-ERROR for unknown Message Reference: ", messageReference);
                }
            }
            break;

            default:
                log.e("Ignoring incoming SIP MESSAGE with unknown type: ", rpMessageType);
            }
        }
    }

    /**
     * Groups the PDUs of one delivery by originating address and stores one message per sender.
     * Status reports are dropped. Parts are joined in array order with no check of concatenation
     * headers; a sender's first part uses getMessageBody and later parts use
     * getDisplayMessageBody.
     */
    @Override
    void onIncomingNativeSms(final SmsMessage[] messages)
    {
        // We might receive concatenated messages from multiple senders at the
        // same time, so collect the bodies per sender before storing them
        Map<String, String> messageBodiesByAddress = new HashMap<>(1);

        for ( SmsMessage message : messages )
        {
            if ( message.isStatusReportMessage() )
            {
                log.e("Discarding inbound SMS-STATUS-REPORT with status: " + message.getStatus());
                continue;
            }
            String smsFromAddress = message.getOriginatingAddress();
            if ( ! messageBodiesByAddress.containsKey(smsFromAddress))
            {
                messageBodiesByAddress.put(smsFromAddress, message.getMessageBody());
            }
            else
            {
                messageBodiesByAddress.put(smsFromAddress, messageBodiesByAddress.get(smsFromAddress) + message.getDisplayMessageBody());
            }
        }
        // Each sender's id is the address, a slash and a random base-36 value; receiveMessage is
        // told the text is unfragmented, new and needs a notification.
        for (Map.Entry<String, String> msgEntry: messageBodiesByAddress.entrySet())
        {
            String messageId = msgEntry.getKey() + "/" +
                               Long.toString(Math.abs(new Random().nextLong()),
                                             36);

            receiveMessage(messageId, msgEntry.getValue(), imSystem.smsNumberToJid(msgEntry.getKey()), false, true, true);
        }
    }

    /**
     * Example: (byte) -1 gives 255 and (byte) 100 gives 100.
     */
    private static int byteToUnsignedInt(byte b) {
        return b & 0xff;
    }

    /**
     * Parses an inbound RP-DATA, stores its text, joining parts of concatenated messages through
     * the fragment table, and answers with an RP-ACK. Malformed headers found after the TPDU
     * parses still get an RP-ACK but store nothing; input that is too short or unparseable before
     * that point returns without any RP-ACK.
     */
    private void parseIncomingSipSms(byte[] RPData, String remoteNumber, String smsc) {
        final SmsMessage smsMessage;
        final int standardTpduOffset;
        {
            // Build the PDU expected by SmsMessage.createFromPdu from the
            // RP-DATA: the originator address (with its length byte)
            // followed by the TPDU.

            if (RPData.length < 3)
            {
                log.e("Ignoring truncated RP-DATA of length ", RPData.length);
                return;
            }
            // RPData[2] is the originator address length; adding 1 counts the length byte itself,
            // and the byte cast turns 127 and above negative so they fail the check below.
            // Example: RPData[2] = 6 gives 7, covering indices 2 to 8; index 9 is skipped, the
            // TPDU length is read at index 10 and the TPDU starts at 11.
            final int rpOriginatorAddressLength = (byte) (RPData[2] + 1);
            final int rpMessageReferenceLengthOffset =  3 + rpOriginatorAddressLength;
            if (rpOriginatorAddressLength < 1 ||
                rpMessageReferenceLengthOffset >= RPData.length)
            {
                log.e("Ignoring RP-DATA with invalid originator address length");
                return;
            }
            final int rpMessageReferenceLength = byteToUnsignedInt(RPData[rpMessageReferenceLengthOffset]);
            standardTpduOffset = 1 + rpMessageReferenceLengthOffset;
            // At least two TPDU bytes are required, and the stated length must fit in what remains
            // after the TPDU offset.
            if (rpMessageReferenceLength < 2 ||
                rpMessageReferenceLength > RPData.length - standardTpduOffset)
            {
                log.e("Ignoring RP-DATA with invalid user data length: ", rpMessageReferenceLength);
                return;
            }

            // Lays out the bytes as createFromPdu expects: the originator address with its length
            // byte in the leading address position, then exactly rpMessageReferenceLength TPDU
            // bytes. With the example above and a 30-byte TPDU, messageBytes holds 37 bytes.
            byte[] messageBytes = new byte[rpOriginatorAddressLength + rpMessageReferenceLength];
            System.arraycopy(RPData, 2, messageBytes, 0, rpOriginatorAddressLength);
            System.arraycopy(RPData, standardTpduOffset, messageBytes, rpOriginatorAddressLength, rpMessageReferenceLength);

            smsMessage = SmsMessage.createFromPdu(messageBytes, "3gpp");
        }
        if (smsMessage == null)
        {
            log.e("Ignoring RP-DATA whose TPDU could not be parsed");
            return;
        }
        // Since the SmsMessage class from Android only gives us the message
        // body (which is the part after any concatenation headers), for the
        // id, use the Message Reference field from the RPData PDU

        final byte messageReference = RPData[1];
        // The id joins sender, RP reference and service centre timestamp; the reference is printed
        // as a signed byte, so it can appear as a negative number.
        final String uniqueMessageId =
                smsMessage.getOriginatingAddress() + "/" +
                messageReference + "/" +
                smsMessage.getTimestampMillis();

        final String remoteSmsNumber = smsMessage.getOriginatingAddress();

        // Check the User Data Header Indicator bit in the first byte of the
        // TPDU to see if the SMS contains a User Data Header
        SmsHeader smsHeader = null;
        // Bit 6, value 64, of the TPDU's first byte flags a user data header, the same bit
        // sendSmsSip sets on outgoing parts.
        if ((RPData[standardTpduOffset] & USER_DATA_HEADER_INDICATOR_BIT) != 0)
        {
            log.d("User data header present");
            // endOfPduHeader points just past the header length byte; RPData[standardTpduOffset +
            // 1] is the sender address length in semi-octets. Example: offset 11 and length 11
            // give 14 + 11 + 6 = 31, so the header length is read from index 30 and the header
            // bytes start at 31.
            int endOfPduHeader = 14 +  standardTpduOffset +
                    (int) Math.ceil(RPData[standardTpduOffset + 1] / 2.0);

            // A negative semi-octet length can push the offset below 1, and the header length byte
            // at endOfPduHeader - 1 must lie inside the array.
            if (endOfPduHeader < 1 || endOfPduHeader > RPData.length)
            {
                log.e("Badly-formatted user data header offset: ", endOfPduHeader);
                sendAck(messageReference, remoteSmsNumber, remoteNumber, smsc);
                return;
            }

            int sizeOfUDH = byteToUnsignedInt(RPData[endOfPduHeader - 1]);

            // The header must fit in the remaining bytes; these malformed cases acknowledge the
            // message but store nothing.
            if (sizeOfUDH > RPData.length - endOfPduHeader)
            {
                log.e("Badly-formatted user data header length: ", sizeOfUDH);
                sendAck(messageReference, remoteSmsNumber, remoteNumber, smsc);
                return;
            }

            // Create the smsHeader object from just the bytes of the user
            // data header
            byte[] sliceFromUserDataArrayForHeader = Arrays.copyOfRange(RPData,
                                                endOfPduHeader,
                                                endOfPduHeader + sizeOfUDH);

            // Only the header bytes go to fromByteArray; the text itself comes from smsMessage.
            smsHeader = SmsHeader.fromByteArray(sliceFromUserDataArrayForHeader);
            log.d("Parsed header: ", smsHeader);
        }

        String uniqueSmsId = uniqueMessageId;

        // Only headers with a concatenation element and more than one part take the fragment path;
        // anything else is stored as a single message.
        if (smsHeader != null && smsHeader.concatRef != null && smsHeader.concatRef.msgCount > 1)
        {
            SmsHeader.ConcatRef concatRef = smsHeader.concatRef;

            log.i("This is part ", concatRef.seqNumber, " of ", concatRef.msgCount,
                  " of a multi-part message with reference ", concatRef.refNumber);

            // Sequence numbers must lie in 1..msgCount because they index finalResult below.
            if (concatRef.seqNumber > concatRef.msgCount ||
                concatRef.msgCount < 1 ||
                concatRef.seqNumber < 1)
            {
                log.e("Badly-formatted multi-part message: ", concatRef);
                sendAck(messageReference, remoteSmsNumber, remoteNumber, smsc);
                return;
            }

            ContentResolver cr = context.getContentResolver();

            final Uri jidUriForMessageFragments = IMUtils.getMessageFragmentUri(
                imSystem.smsNumberToJid(remoteSmsNumber));
            // One slot per part, with this part at seqNumber - 1; slots whose parts have not
            // arrived stay null.
            final String[] finalResult = new String[concatRef.msgCount];
            finalResult[concatRef.seqNumber - 1] = smsMessage.getDisplayMessageBody();


            final String[] projection = {
                    "part",
                    "body",
                    "item_id",
                    "timestamp"};

            // Earlier parts are found by reference number within one day either side of this
            // part's timestamp, so an older message that used the same reference is not mixed in.
            String selection = "multipart_id" + " = ? AND " +
                               "timestamp" + " < ? AND " +
                               "timestamp" + " > ?";

            // One day is 86,400,000 ms, which fits in an int.
            final int oneDay = (int) TimeUnit.DAYS.toMillis(1);
            final String[] selectionArgs = {
                    Integer.toString(concatRef.refNumber),
                    Long.toString(smsMessage.getTimestampMillis() + oneDay),
                    Long.toString(smsMessage.getTimestampMillis() - oneDay)};

            Cursor cursor = ManagedCursor.query(cr, jidUriForMessageFragments, projection,
                                                selection, selectionArgs, null);
            int count = 1;
            boolean newMessage = true;

            if (cursor != null)
            {
                // Each stored fragment fills its slot and raises count, and newMessage turns false
                // once any exists. uniqueSmsId becomes the stored item_id, so all parts of one
                // message update the same chat row. The loop stops at the first row whose part
                // number exceeds msgCount.
                while (cursor.moveToNext() && (cursor.getInt(0) <= concatRef.msgCount)) {
                    finalResult[cursor.getInt(0) - 1] = cursor.getString(1);
                    uniqueSmsId = cursor.getString(2);
                    count++;
                    newMessage = false;
                }

                cursor.close();
            }

            String finalBody = inboundProcessor.combinePartsWithEllipsis(finalResult);

            // count includes this part. Example, three parts arriving as 2, 1, 3: part 2 finds
            // nothing and is stored and inserted as a new row; part 1 finds one fragment, count 2,
            // and is stored and updates that row; part 3 finds two, count 3, so the fragments are
            // deleted and the row is updated with a notification.
            if (count == concatRef.msgCount)
            {
                // Deletes every stored fragment with this reference for the sender, whatever its
                // timestamp.
                int deleted = cr.delete(jidUriForMessageFragments,
                                        "multipart_id" + " = ?",
                                        new String[]{Integer.toString(concatRef.refNumber)});

                log.i("Deleted ", deleted, " with MP ID: ", concatRef.refNumber, " for JID: ", remoteSmsNumber);
            }
            else
            {
                inboundProcessor.addFragmentedMessage(imSystem.smsNumberToJid(remoteSmsNumber),
                                                      cr,
                                                      uniqueSmsId,
                                                      Integer.toString(concatRef.refNumber),
                                                      concatRef.seqNumber,
                                                      smsMessage.getDisplayMessageBody(),
                                                      smsMessage.getTimestampMillis());
            }

            receiveMessage(uniqueSmsId, finalBody, imSystem.smsNumberToJid(remoteSmsNumber), true, newMessage, count == concatRef.msgCount);
        }
        else
        {
            receiveMessage(uniqueMessageId, smsMessage.getDisplayMessageBody(), imSystem.smsNumberToJid(remoteSmsNumber), false, true, true);
        }

        // Sent after storing on both the fragment and single-message paths.
        sendAck(messageReference, remoteSmsNumber, remoteNumber, smsc);
    }

    /**
     * Handles an MMS notification: parses the NotificationInd from the intent's data, picks a
     * random file name under the incomingMms path of this app's content provider, and asks
     * SmsManager to download there. The result returns as the MMS_RECEIVED broadcast registered in
     * the constructor, which calls handleReceivedMms with the same content URI.
     */
    @Override
    public void onIncomingMms(Intent intent)
    {
        byte[] mmsData = intent.getByteArrayExtra("data");
        NotificationInd notification = (NotificationInd)(new PduParser(mmsData).parse());
        String contentLocation = new String(notification.getContentLocation());
        log.d("Received MMS notification: ", contentLocation);

        // A random name gives each download its own file.
        String fileName = "download." + Math.abs(new Random().nextLong()) + ".dat";
        log.d("File name: ", fileName);
        Uri contentUri = (new Uri.Builder())
            .authority("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im")
            .path(INCOMING_MMS + "/" + fileName)
            .scheme("content")
            .build();
        log.d("contentUri: ", contentUri);

        // Flags 0 with a fresh request code gives each download its own PendingIntent, so its
        // content URI extra is not replaced by a later download's.
        PendingIntent mmsIntent = PendingIntent.getBroadcast(context,
                mMmsPendingIntentRequestCode.incrementAndGet(),
                new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.MMS_RECEIVED").
                    putExtra("MmsContentUri", contentUri.toString()), 0);

        log.i("Downloading MMS from ", contentLocation);

        SmsManager.getDefault().downloadMultimediaMessage(context,
                                                          contentLocation,
                                                          contentUri,
                                                          null, mmsIntent);
    }

    /**
     * Stores one received SMS in the chat provider. When needsNotify is set it also writes a copy
     * to the native inbox, links it as native_uri and raises a notification. Unfragmented messages
     * are skipped if isDuplicateItem reports the id; fragmented ones are always written, inserted
     * when newMessage is true and otherwise updated by remote_id.
     */
    private void receiveMessage(String messageId,
                                String combinedText,
                                String fromJid,
                                boolean fragmented,
                                boolean newMessage,
                                boolean needsNotify)
    {
        inboundProcessor.makeReceivedAnalytic(combinedText);

        ContentResolver cr = context.getContentResolver();

        String conversationId = imSystem.conversationIdForJid(fromJid);

        long timeMillis = TimeUtils.currentTimeMillis();

        ContentValues values = inboundProcessor.createReceivedMessage(timeMillis,
                                                    combinedText,
                                                    fromJid,
                                                    conversationId,
                                                    messageId,
                                                    false,
                                                    false, true);
        // Incomplete fragments are never copied to the native inbox; only the combined text
        // arrives here with needsNotify set.
        if (needsNotify)
        {
            ContentValues smsVals = new ContentValues(2);
            String phoneNumber = imSystem.jidToNumber(fromJid);
            smsVals.put("address", phoneNumber);
            smsVals.put("body", combinedText);
            Uri smsUri =
                cr.insert(Telephony.Sms.Inbox.CONTENT_URI,
                          smsVals);

            if (smsUri != null)
            {
                // insert() can return null; in that case leave 'native_uri'
                // unset as there is no native message to refer to.
                values.put("native_uri", smsUri.toString());
            }
        }

        Uri uri = IMUtils.getChatUriForConversation(conversationId);
        // Try to prevent the arrival of duplicate incoming SMS messages.
        // Fragmented messages are always stored: a new one is inserted and
        // an existing one is updated with the combined text.
        if (!inboundProcessor.isDuplicateItem(cr, uri, messageId, conversationId) || fragmented)
        {
            // The update keys on remote_id, which for fragments is the item_id shared by all
            // parts, so later parts replace the text of the row the first-arriving part created.
            if (fragmented && !newMessage)
            {
                cr.update(uri, values, "remote_id" + "= ?", new String[]{messageId});
            }
            else {
                cr.insert(uri, values);
            }
        }

        if (needsNotify)
        {
            handleMessageNotify(fromJid, conversationId);
        }
    }

    /**
     * Builds a fixed six-byte RP-ACK echoing the reference of the received RP-DATA and sends it
     * under RP_ACK_MESSAGE_ID, so onSipResponse ignores the reply. Failure is only logged.
     */
    private void sendAck(byte messageReference, String remoteSmsNumberJid,
                         String remotePsi, String hostPsi)
    {
        // Construct RP-ACK (RPData) with an SMS-DELIVER-REPORT as user data
        byte[] ack = {
                2, // RP-ACK
                messageReference,
                65, // RP-User Data element identifier
                2, // Length of the RP-User Data
                0, // TP-MTI: SMS-DELIVER-REPORT
                0  // TP-Parameter-Indicator
        };
        // Arguments go in the same positions as in sendSingleSipSms: message id, number,
        // destination PSI, then the host PSI, which sendSingleSipSms passes as null.
        int result = context.getSipManager().sendIM(ack, RP_ACK_MESSAGE_ID,
                                                    remoteSmsNumberJid, remotePsi, hostPsi);
        if (result != 0)
        {
            log.e("Failed to send RP-ACK in response to a received SMS/SIP: ", result);
        }
    }

    /**
     * Before the inherited error handling, looks up the chat row with dir = 1 and this remote_id
     * under the remote number's chat URI and, when it has a native_uri, writes type 5 and
     * error_code 1 to that native row.
     */
    @Override
    protected void processErrorMessage(String errorText, String messageId,
            String remoteNumber, String errorType, String errorSource,
            ContentResolver cr)
    {
        Uri itemsUri = IMUtils.getChatUri(remoteNumber);
        String[] projection =
            new String[] { "native_uri" };
        String selection = "dir = 1 AND remote_id = ?";
        String[] selectionArgs = new String[] { messageId };

        // Get the native URI associated with this error
        Cursor cursor = ManagedCursor.query(cr, itemsUri, projection,
                                            selection, selectionArgs, null);

        // Only the first matching row is used; with no match or an empty native_uri only the
        // inherited handling runs.
        if (cursor != null && cursor.moveToNext())
        {
            String nativeUriString = cursor.getString(0);

            if (!Strings.isEmpty(nativeUriString))
            {
                // If we got a row back for the ID and it had a native URI then
                // set the error code on the native row (i.e. error on SMS)
                log.d("Marking error for SMS in native store: ",
                                nativeUriString);
                ContentValues vals = new ContentValues(2);
                vals.put("type", 5);
                vals.put("error_code", 1);
                cr.update(Uri.parse(nativeUriString), vals, null, null);
            }
        }
        CloseableUtils.safeClose(cursor);

        super.processErrorMessage(errorText, messageId, remoteNumber,
                errorType, errorSource, cr);
    }

    /**
     * Deletes the linked native row, when the chat row has a native_uri, before calling the
     * inherited deleteMessage, because the link has to be read from the chat row first.
     */
    @Override
    public void deleteMessage(String conversationId,
                              long localId,
                              long remoteId)
    {
        Uri uri = Uri.withAppendedPath(
            IMProvider.CONVERSATION_CONTENT_URI, conversationId);
        uri = ContentUris.withAppendedId(uri, localId);
        String[] projection =
            new String[] { "native_uri" };

        Cursor c = ManagedCursor.query(context.getContentResolver(), uri, projection);

        if (c != null && c.moveToNext())
        {
            String nativeUri = c.getString(0);

            if (!Strings.isEmpty(nativeUri))
            {
                // If we got a row back for the ID and it had a native URI then
                // delete the native row
                log.i("Deleting SMS from native store: ", nativeUri);
                context.getContentResolver().delete(Uri.parse(nativeUri), null, null);
            }
        }

        CloseableUtils.safeClose(c);

        super.deleteMessage(conversationId, localId, remoteId);
    }

    /**
     * Same pattern for a whole conversation: each not-deleted row with a native_uri has its native
     * row deleted, then the inherited deleteConversation runs. The cast throws ClassCastException
     * if imSystem is not an SMSIMSystem.
     */
    @Override
    public void deleteConversation(String[] participants)
    {
        String conversationId = ((SMSIMSystem)imSystem
                                 ).conversationIdFromList(Arrays.asList(participants));
        Uri uri = IMUtils.getChatUriForConversation(conversationId);
        String[] projection =
            new String[] { "native_uri" };
        String selection =
            "deleted" + " = 0";

        // Get all the native URIs associated with the participant list
        Cursor c =
            ManagedCursor.query(context.getContentResolver(), uri, projection, selection, null, null);

        while (c != null && c.moveToNext())
        {
            String nativeUri = c.getString(0);
            if (!Strings.isEmpty(nativeUri))
            {
                // If we got a row back for the ID and it had a native URI then
                // delete the native row
                log.i("Deleting message from native store: ", nativeUri);
                context.getContentResolver().delete(Uri.parse(nativeUri), null, null);
            }

        }

        CloseableUtils.safeClose(c);

        super.deleteConversation(participants);
    }



    /**
     * After the inherited logout, unbinds from AppService once and calls onServiceDisconnected
     * directly so the registration listener is removed.
     */
    @Override
    void onIMLogout(boolean accountDeleted, boolean needTheadedLogout)
    {
        super.onIMLogout(accountDeleted, needTheadedLogout);

        if (mSipServiceBound)
        {
            log.d("Disconnecting from SipService");
            mSipServiceBound = false;
            context.getApplicationContext().unbindService(this);

            // onServiceDisconnected is not called when we unbind ourselves
            onServiceDisconnected(null /* unused */);
        }
    }

    @Override
    public void onStateChange(RegistrationStateListener.RegistrationState newState)
    {
        log.i("Registration state now ", newState);
        if ((registrationState != RegistrationState.ACTIVE) &&
            (newState == RegistrationState.ACTIVE))
        {
            sendQueuedMessages();
        }
        registrationState = newState;
    }

    /**
     * Also called from onIMLogout with a null name; nothing here reads the name.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        log.d("SipService unbound");

        // unregister receiver for RegistrationStateListener
        if (sipRegistrationInterface != null)
        {
            sipRegistrationInterface.unregisterRegListener(this);
            sipRegistrationInterface = null;
        }
    }

    /**
     * The binder is cast to LocalBinderInterface, so a different binder type throws
     * ClassCastException.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        log.d("SipService bound");
        localBinderInterface = (LocalBinderInterface) service;
        ensureRegisteredForStateChanges();
    }

    /**
     * Registers this object at most once; it does nothing until the binder has arrived, and
     * retries on each call while the binder returns no registration interface.
     */
    private void ensureRegisteredForStateChanges()
    {
        if (sipRegistrationInterface == null && localBinderInterface != null)
        {
            sipRegistrationInterface = localBinderInterface.getSipRegistrationInterface();
            if (sipRegistrationInterface != null)
            {
                sipRegistrationInterface.registerRegListener(this);
            }
        }
    }

    /**
     * Reports SUCCESS to the callback at once, with no connection work.
     */
    @Override
    public void ensureConnected(boolean manual, IMProcessor.Connectable connectable)
    {
        connectable.call(ChatConnectionResult.SUCCESS);
    }

    /**
     * Returns SUCCESS without doing anything.
     */
    @Override
    ChatConnectionResult chatStateChanged(String conversationKey,
                                          String[] to,
                                          int opsType)
    {
        return ChatConnectionResult.SUCCESS;
    }

    /**
     * File transfer, group chat, ping and archive operations throw UnsupportedOperationException
     * in this processor.
     */
    @Override
    public ChatConnectionResult sendFileTransfer(Uri source, String to)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatConnectionResult acceptFileTransfer(long id)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatConnectionResult resendFileTransfer(String transferUUID,
                                                   long id)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Roster requests return SUCCESS without doing anything.
     */
    @Override
    public ChatConnectionResult sendRosterResponse(Bundle bundle)
    {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public ChatConnectionResult addToRoster(Bundle bundle)
    {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public ChatConnectionResult removeFromRoster(String jid)
    {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public void changeAvatar(File f)
    {
    }

    @Override
    public boolean isLoggedIn()
    {
        // If the IM system were not logged in then we wouldn't be using it
        return true;
    }

    /**
     * DND is never reported active here.
     */
    @Override
    protected boolean isDNDActive()
    {
        return false;
    }

    @Override
    public void onConnectivityChange()
    {
    }

    /**
     * Login completion only enables SMS over SIP through AppReceivers; the Connectable c is never
     * called.
     */
    @Override
    public void onCompleteLogin(Bundle data, IMProcessor.Connectable c)
    {
        AppReceivers.toggleEnableSmsOverSip(context, true);
    }

    @Override
    public void createGroupChat(String roomName,
                                IMProcessor.GroupChatConnectable connectable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendPing()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    void handleNonRespondingInvitees(String groupJid)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupChatSubject(String groupJid,
                                    String newSubject,
                                    IMProcessor.GroupChatConnectable connectable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void inviteGroupChatParticipants(String[] participantList,
                                            String groupJid,
                                            IMProcessor.GroupChatConnectable connectable)
    {
        throw new UnsupportedOperationException();
    }
    @Override
    public void leaveGroupChat(String groupJid,
                               IMProcessor.GroupChatConnectable connectable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void banGroupChatParticipant(String groupJid,
                                        String participant,
                                        String reason)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgeRosterRequests()
    {
        // Do nothing
        // (we don't check for new/cancelled subscription requests for SMS-only
        //  deployments, so there is nothing to acknowledge)
    }

    @Override
    public void queryArchive()
    {
        throw new UnsupportedOperationException();
    }
}
