package com.cysadex.im;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ResourceVariants;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.IMViewParticipantsFragment;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.AndroidXMPPConnection;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StaticPasswordFuture;
import org.jivesoftware.smack.XMPPException;
import org.koin.java.KoinJavaComponent;

/**
 * Base IMSystem implementation for XMPP chat, with optional integrated SMS support.
 */
public class BaseIMSystem implements IMSystem {

  protected final Context context = App.getContext();
  private static final Logger log = new Logger(BaseIMSystem.class);
  protected final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  // Base domain of the IM service from the PPS data.
  // Used when forming JIDs for integrated SMS.
  private String imDomain;

  protected BaseIMSystem() {
    log.i("Constructor");
    // Index of the number placeholder in the SMS JID template. jidToNumber reads from this index
    // up to the '@'.
    smsPrefixLength = context.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE).indexOf("%1$s");
    // The template with both placeholders removed. isJidForSmsNumber treats any JID containing
    // this fixed text as an SMS JID.
    atSmsServiceNameDot = context.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE)
        .replace("%1$s", "")
        .replace("%2$s", "");

    // Update resource variant cache, since we may have an update based on the integrated SMS
    // setting.
    if (IMHelper.isIntegratedSmsEnabled()) {
      ResourceVariants.initializeResourceVariantsForIntegratedSms();
    }
  }

  private boolean isAddressBasedOnPhoneNumber() {
    return IMHelper.isCommPortalProvisioningMethod();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void retrieveCredentials(Bundle loginBundle, Handler userFeedbackHandler) {
    log.i("retrieveCredentials ", loginBundle);
    String address = Constants.getString("im_address", "");
    String password = Constants.getString("im_password", "");
    boolean signedOut = Constants.getBoolean("signed out", true);

    // With CP provisioning the IM address and password come from the SipStore.
    if (isAddressBasedOnPhoneNumber()) {
      log.i("CP provisioning method so get credentials from SipStore");
      SipStore ss = KoinJavaComponent.get(SipStore.class);
      PPSData ppsData = ss.getPPSData();
      address = ss.getCPUsername() + "@" + ppsData.imDomain;
      String cpPassword = ss.getCPPassword();
      // An empty CP password leaves the stored IM password in place rather than overwriting it
      // with "".
      if (cpPassword.isEmpty()) {
        log.i("CP password has been cleared, so do not overwrite PREF_IM_PASSWORD");
      } else {
        log.i("set PREF_IM_PASSWORD to CP password");
        password = cpPassword;
      }

      // Save the IM domain, which is used when constructing JIDs for SMS conversations.
      imDomain =ppsData.imDomain;

      // Overwrite the PREF_IM_PASSWORD and PREF_IM_ADDRESS already stored in shared
      // preferences.
      Constants.putString("im_password", password);
      Constants.putString("im_address", address);
      // CP provisioning always counts as signed in, so the signed-out check below never blocks it.
      signedOut = false;
    }

    if (Strings.isEmpty(address)) {
      // Don't bother kicking the service off if the IM address isn't in our preferences.
      // e.g. users who don't use IM will never trigger an auto-login.
      log.i("No IM address set");
    } else if (signedOut
        && (loginBundle == null || !loginBundle.getBoolean("user driven login"))) {
      // Don't auto start IM if the user signed out.
      log.i("User previously signed out");
    } else {
      log.i("Starting login as ", address);
      ResultReceiver imCallback = new ResultReceiver(userFeedbackHandler) {
        @Override
        protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
          // Dump out the login result so we can debug login problems
          ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
          log.i("Sign in returned ", result);
        };
      };

      context.startService(new Intent(context, AppService.class)
          .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.COMPLETE_LOGIN")
          .putExtra("receiver", imCallback).putExtra("user_name", address)
          .putExtra("password", password));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectionConfiguration createConnectionConfiguration(Bundle bundle) {
    log.i("createConnectionConfiguration ", bundle.keySet());

    String userName = bundle.getString("user_name");
    // Pull hostname from the username address.
    int indexOfHost = userName.lastIndexOf('@');
    String hostname = null;
    AndroidConnectionConfiguration connectionConfig = null;
    if (indexOfHost != -1) {
      hostname = userName.substring(indexOfHost + 1).toLowerCase(Locale.US); // make domain
                                                                             // lowercase, as
                                                                             // domains are case
                                                                             // insensitive
      long connStart = System.currentTimeMillis();
      try {
        // The 10000 timeout is logged alongside the elapsed milliseconds. If resolution throws,
        // connectionConfig stays null.
        connectionConfig = new AndroidConnectionConfiguration(hostname, 10000);
        long connDnsTime = System.currentTimeMillis() - connStart;
        log.i("Resolved DNS for ", hostname, " in ", connDnsTime, " of timeout ",
            10000, " with result ",
            connectionConfig.getHostAddresses());
      } catch (Exception e) {
        long connDnsTime = System.currentTimeMillis() - connStart;
        log.exception("Smack reported error after " + connDnsTime + " of timeout "
            + 10000 + " for domain " + hostname, e);
      }
    }
    // Null when the user name has no '@' or resolution failed.
    return connectionConfig;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void login(Connection connection, String standardResource, Bundle bundle)
      throws XMPPException {
    // Smack needs just the username part of the address:
    // user@domain -> user
    String userName = bundle.getString("user_name");
    String username = userName.substring(0, userName.lastIndexOf('@'));

    String password = bundle.getString("password");
    StaticPasswordFuture passwordCallback = new StaticPasswordFuture(password);

    log.i("login username: ", userName);
    ((AndroidXMPPConnection) connection).login(username, passwordCallback, "AccMobAnd-" + standardResource);
    log.i("Successfully logged in");
  }

  @Override
  public boolean shouldAutoAcceptRosterEntries() {
    log.d("shouldAutoAcceptRosterEntries");
    return false;
  }

  @Override
  public boolean supportsChatStates() {
    log.d("supportsChatStates");
    return true;
  }

  @Override
  public String textToLengthIndication(String text) {
    log.v("textToLengthIndication ", text.length());
    return "";
  }

  @Override
  public boolean canSendText(String text) {
    log.v("canSendText with length ", text.length());
    return !Strings.isEmpty(text);
  }

  @Override
  public boolean allowsSignout() {
    return true;
  }

  @Override
  public void onChatsResume() {
    log.d("onChatsResume");
  }

  @Override
  public boolean isJidForSmsNumber(String jid) {
    return jid.contains(atSmsServiceNameDot);
  }

  @Override
  public SimpleContactEntry jidToContactDisplayName(String jid) {

    SimpleContactEntry entry = null;

    // First of all check if this is a JID for integrated SMS. If it is, we can generate the display name
    // from the number in it. If not, look it up in the roster.
    if (isJidForSmsNumber(jid)) {
      // Make sure we have a valid local region code when formatting the number.
      phoneNumbers.refreshRegionCode();
      // The region code is refreshed so the number is formatted for the current locale.
      entry = SimpleContactEntry.fromNumber(jidToNumber(jid), phoneNumbers);

    } else {

      Uri rosterUri = IMUtils.getRosterUri(jid);
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = null;
      try {
        cursor =
            ManagedCursor.query(resolver, rosterUri, SimpleContactEntry.RosterQuery.PROJECTION);
        if (cursor != null && cursor.moveToFirst()) {
          entry =
              SimpleContactEntry.fromRosterEntry(cursor.getString(2),
                  cursor.getString(1));
        }
      } finally {
        CloseableUtils.safeClose(cursor);
      }
    }

    // Falls back to the nickname of a type 2 chat whose remote_jid matches, then to the bare JID.
    // The method never returns null.
    if (entry == null) {
      // Fall back to the nickname stored for a one-to-one chat, or the bare JID.
      String bareJid = IMUtils.bareJid(jid);
      String nickname = null;
      Cursor cursor = ManagedCursor.query(context.getContentResolver(),
          IMUtils.getChatUriForConversation(bareJid), new String[] {"nick"},
          "type = ? AND remote_jid = ?",
          new String[] {Integer.toString(2), bareJid}, null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          nickname = cursor.getString(cursor.getColumnIndex("nick"));
        }
      } finally {
        CloseableUtils.safeClose(cursor);
      }
      entry = new SimpleContactEntry(nickname != null ? nickname : bareJid, 0L);
    }
    return entry;
  }

  @Override
  public String imAddressToJid(String imAddress, boolean preserveResource) {
    // No resource handling required for plain IM.
    return imAddressToJid(imAddress);
  }

  @Override
  public boolean validateLoginAddress(String imAddress) {
    // We oughtn't to accept values which aren't even vaguely XMPP addresses
    return IMUtils.isValidXmppAddress(imAddress);
  }

  @Override
  public boolean validateImRecipient(IMRecipient recipient) {
    if (recipient.isSms()) {
      return IMUtils.isValidSmsNumber(recipient.getNumber());
    } else if (recipient.isGroupContact()) {
      // There isn't an address if the recipient is a group contact.
      return true;
    } else {
      return IMUtils.isValidXmppAddress(recipient.getAddress());
    }
  }

  @Override
  public InvalidRecipientReason getInvalidRecipientReason() {
    log.i("Recipient has an invalid chat address.");
    return InvalidRecipientReason.INVALID_ADDRESS;
  }

  @Override
  public Map<String, String> findPhoneNumbersForJidRosterEntries(
      List<JidRosterEntry> jidRosterEntries) {

    Map<String, String> phoneNumbers = new HashMap<String, String>();
    if (jidRosterEntries != null) {
      for (JidRosterEntry jidRosterEntry : jidRosterEntries) {
        phoneNumbers.putAll(
            KoinJavaComponent.get(ContactDisplayUtils.class).getPhoneNumbersToDisplay(jidRosterEntry.getContactId()));
      }
    }
    return phoneNumbers;
  }

  @Override
  public String conversationIdForJids(String[] remoteJids) {
    String result;
    // Returns null for a null, empty or multi-JID array. Only a single JID maps to a conversation
    // ID.
    if (remoteJids != null && remoteJids.length == 1) {
      if (IMHelper.isIntegratedSmsEnabled() && isJidForSmsNumber(remoteJids[0])) {
        // Return a canonicalised 'number'.
        result = canonicaliseNumberForConversationId(jidToNumber(remoteJids[0]));
      } else {
        result = remoteJids[0];
      }
    } else {
      result = null;
    }
    return result;
  }

  @Override
  public String conversationIdForJid(String remoteJid) {
    return conversationIdForJids(new String[] {remoteJid});
  }

  private final int smsPrefixLength;
  private final String atSmsServiceNameDot;

  @Override
  public String jidToNumber(String jid) {
    // Takes the characters from smsPrefixLength up to the first '@'. For example, with a prefix
    // length of 4, "abcd1234@x" gives "1234". Throws if there is no '@' or it comes before that
    // index.
    return jid.substring(smsPrefixLength, jid.indexOf('@'));
  }

  @Override
  public String[] jidsToNumbers(String[] jids) {
    String[] results = new String[jids.length];
    for (int i=0; i<jids.length; i++) {
      results[i] = jidToNumber(jids[i]);
    }
    return results;
  }

  @Override
  public boolean isConversationIdForSms(String conversationId) {
    // Just look for an '@' in the conversation id. SMS conversation ids
    // are plain numbers.
    return !conversationId.contains("@");
  }

  @Override
  public String[] jidsForConversationId(String conversationId) {
    // Group rooms are checked first so they never reach the SMS or single-JID branches.
    if (GroupChatManager.isGroupChatRoomId(conversationId)) {
      List<String> jids = GroupChatManager.getParticipantTableJids(context, conversationId);
      return jids.toArray(new String[jids.size()]);
    } else if (isConversationIdForSms(conversationId)) {
      return new String[] {smsNumberToJid(conversationId)};
    } else {
      return new String[] {conversationId};
    }
  }

  @Override
  public IMRecipient[] recipientsForConversationId(String conversationId) {
    String[] remoteJids = jidsForConversationId(conversationId);
    IMRecipient[] result = new IMRecipient[remoteJids.length];
    int i = 0;
    phoneNumbers.refreshRegionCode();
    for (String jid : remoteJids) {
      if (IMUtils.isValidSmsNumber(jid)) {
        result[i] = IMRecipient.fromSms(null, jid, phoneNumbers);
      } else if (isJidForSmsNumber(jid)) {
        result[i] = IMRecipient.fromSms(null, jidToNumber(jid), phoneNumbers);
      } else {
        // Otherwise it must be a proper jid.
        result[i] = IMRecipient.fromJid(null, jid);
      }
      i++;
    }
    return result;
  }

  @Override
  public boolean haveIMAddress() {
    // CP provisioning always reports an address, since it comes from the SipStore at login.
    return !isAddressBasedOnPhoneNumber() ? !Strings.isEmpty(Constants.getString("im_address", ""))
        : true;
  }

  @Override
  public boolean supportsForwarding() {
    return IMHelper.isIntegratedSmsEnabled();
  }

  @Override
  public String conversationIdForSmsNumber(String number) {
    // If we're sending an SMS message we want the number normalized in order to
    // be working robustly with the rest of the SMS logic.
    return canonicaliseNumberForConversationId(number);
  }

  @Override
  public String convertJidToJid(String fromJid, boolean isServer) {
    // No need to canonicalise for Plain IM.
    return fromJid;
  }

  @Override
  public String formImAddressFromURIPart(String uriPart) {
    return uriPart;
  }

  @Override
  public boolean showIMAddress() {
    return !isAddressBasedOnPhoneNumber();
  }

  @Override
  public String conversationIdForReceivedMessage(
      String[] toJids, String fromNumber, String localNumber) {

    // Make sure all the recipients canonicalise the same way, leave out the
    // local number, and sort the result.
    localNumber = canonicaliseNumberForConversationId(localNumber);
    fromNumber = canonicaliseNumberForConversationId(fromNumber);

    List<String> recipients = new ArrayList<String>();
    for (String toJid : toJids) {
      String toNumber = canonicaliseNumberForConversationId(toJid);
      if (!toNumber.equals(localNumber)) {
        recipients.add(toNumber);
      }
    }

    // If this is a 1-1 chat don't add in the 'from' number again if it's
    // already there.
    if (recipients.isEmpty()
        || (!(recipients.contains(fromNumber)) && !fromNumber.equals(localNumber))) {
      recipients.add(fromNumber);
    }

    // Sorting makes the ID independent of recipient order.
    Collections.sort(recipients);
    return TextUtils.join(",", recipients);
  }

  /**
   * Given a list of not-necessarily-canonical numbers this method will
   * canonicalise the resulting conversationId.
   * <p/>
   * You should use this when creating a new conversationId in code, to ensure
   * that only canonical versions are used.
   *
   * @param recipients the recipients of the group chat, not necessarily
   *                   canonical.
   */
  public String conversationIdFromList(List<String> recipients) {
    String result = "";
    // Sorts the caller's list in place. The id is ordered by the canonical numbers, as for
    // received messages. An empty list gives "".
    Collections.sort(recipients);
    List<String> canonical = new ArrayList<String>();
    for (String recipient : recipients) {
      canonical.add(canonicaliseNumberForConversationId(recipient));
    }
    Collections.sort(canonical);
    for (String recipient : canonical) {
      if (result.length() > 0) {
        result += ",";
      }
      result += recipient;
    }

    return result;
  }

  /**
   * Canonicalises an SMS number for use as a conversation id, since the
   * IMProvider is indexed by SMS number for SMS messages.
   * <p/>
   *
   * @param number a possibly non-canonical number.
   * @return a canonical version of the same number.
   */
  public String canonicaliseNumberForConversationId(String number) {
      // If the number is too short to ever be parseable just return it unchanged.
      if (number.length() < 7) {
          return number;
      } else {
          // Make sure we have a valid local region code when formatting the number.
          phoneNumbers.refreshRegionCode();

          return phoneNumbers.formatNumberAsE164(number);
      }
  }

  @Override
  public String imAddressToJid(String remoteJid) {
    return remoteJid;
  }

  @Override
  public String jidToImAddress(String jid) {
    return jid;
  }

  @Override
  public String smsNumberToJid(String remoteJid) {
    // Fills the template with the canonical number and with imDomain, or "" if no domain is set
    // yet.
    return context.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE, canonicaliseNumberForConversationId(remoteJid),
            imDomain == null ? "" : imDomain);
  }

  @Override
  public List<JidRosterEntry> getJidRosterEntries(String remoteJid) {

    ArrayList<JidRosterEntry> entries = new ArrayList<JidRosterEntry>();

    // With integrated SMS enabled, any ID without '@' is treated as a number, not a roster JID.
    if (IMHelper.isIntegratedSmsEnabled() && isConversationIdForSms(remoteJid)) {

      // Make sure our phone specific details are up-to-date before creating
      // the display info
      phoneNumbers.refreshRegionCode();

      // Create a suitable JidRosterEntry
      entries.add(JidRosterEntry.fromNumber(remoteJid, remoteJid, phoneNumbers));

    } else {

      Uri rosterUri = IMUtils.getRosterUri(remoteJid);
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = null;
      try {
        cursor = ManagedCursor.query(resolver, rosterUri, JidRosterEntry.RosterQuery.PROJECTION);
        while ((cursor != null) && cursor.moveToNext()) {
          entries.add(JidRosterEntry.fromRosterEntry(context, cursor));
        }
      } finally {
        CloseableUtils.safeClose(cursor);
      }
    }

    log.d("Found ", entries.size(), " roster entries for: ", remoteJid);

    return entries;
  }

  @Override
  public List<JidRosterEntry> getGroupParticipantsEntries(String chatRoom) {

    ArrayList<JidRosterEntry> entries = new ArrayList<JidRosterEntry>();

    if (IMHelper.isIntegratedSmsEnabled() && isConversationIdForSms(chatRoom)) {

      // Make sure our phone specific details are up-to-date before creating
      // the display info
      phoneNumbers.refreshRegionCode();

      // Create a suitable JidRosterEntry
      entries.add(JidRosterEntry.fromNumber(chatRoom, chatRoom, phoneNumbers));

    } else {

      // The room ID is appended as a URI path segment.
      Uri participantsUri = Uri.withAppendedPath(
          IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, chatRoom);
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = null;
      try {
        cursor = ManagedCursor.query(resolver, participantsUri,
            IMViewParticipantsFragment.ParticipantViewQuery.PROJECTION);
        while ((cursor != null) && cursor.moveToNext()) {
          entries.add(JidRosterEntry.fromParticipantEntry(context, cursor));
        }
      } finally {
        CloseableUtils.safeClose(cursor);
      }
    }

    log.d("Found ", entries.size(), " roster entries for: ", chatRoom);

    return entries;
  }
}
