package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.archive.IMArchiveManager;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.mms.MimeUtils;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.archive.ArchivedMessagePacketExtension;
import org.jivesoftware.smackx.archive.MessageArchivedPacketExtension;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.DeliveryReceipt;

public class XmppInboundProcessor extends InboundProcessor
{
  private static final Logger log = new Logger(XmppInboundProcessor.class);

  private final XmppImProcessor xmppImProcessor;
  private final IMArchiveManager archiveManager;
  private final GroupChatManager groupChatManager;
  protected final Handler handler;

  private static final String MMS_ID = "mms";
  private static final String FRAGMENT_ID = "fragment";
  private static final String CORRELATOR_ID = "correlator";
  public static final String GRP_MEMBERSHIP_ID = "groupmembership";
  public static final String ZOOM_ID = "zoom";
  private static final String STORED_TIME_PROPERTY = "archivedTime";

  // Matches group 1 = ID, group 2 = payload
  private static final Pattern MESSAGE_RE =
      Pattern.compile("([a-zA-Z0-9]+)\\.messaging\\.vendor\\.example:(.*)",
                      Pattern.DOTALL);

  // Matches group 1 = JID, group 2 = action
  private static final Pattern GRP_MEMBERSHIP_RE =
      Pattern.compile("JID=([^&]+)&Action=(joined|left|created|banned)",
                      Pattern.DOTALL);

  // Matches group 1 = XMPP ID, group 2 = SMPP ID
  private static final Pattern CORRELATOR_RE =
      Pattern.compile("XMPP_ID=([^&]+)&SMPP_ID=([^&]+)");

  // Matches group 1 = multipart ID, group 2 = number of parts, group 3 = this part, group 4 = fragment
  private static final Pattern FRAGMENT_MULTIPART_RE =
      Pattern.compile("MessageID=([^&]+)&MessageParts=([^&]+)&ThisPart=([^&]+)&Fragment=(.*)$",
                      Pattern.DOTALL);

  private static final Pattern FRAGMENT_SINGLEPART_RE =
      Pattern.compile("Fragment=(.*)$",
                      Pattern.DOTALL);

  // A concatenated SMS carries its part count in a single octet
  private static final int MAX_MESSAGE_PARTS = 255;

  // SMPP IDs are made of [A-F0-9] and form part of the error message
  private static final Pattern SMPP_ID_RE =
      Pattern.compile("id%3A([A-F0-9]+)\\+");

  public XmppInboundProcessor(final EngineContextInterface context,
                              final IMSystem imSystem,
                              final XmppImProcessor imProcessor,
                              final IMArchiveManager archiveManager,
                              final GroupChatManager groupChatManager,
                              final Handler handler)
  {
    super(context, imSystem, imProcessor);

    this.xmppImProcessor = imProcessor;
    this.archiveManager = archiveManager;
    this.groupChatManager = groupChatManager;
    this.handler = handler;
  }

  public void processMessage(ChatHolder chat, Message message)
  {

    // There are two types of wrapped message stanzas to handle:
    // 1. Nested Archived messages received as part of an MAM query, which are wrapped
    //    in an urn:xmpp:mam:tmp extension.
    // 2. Carbon copy messages, which are wrapped in a urn:xmpp:carbons.

    try
    {
      // We want to ignore a couple of possible error cases, as a result of e.g. a
      // malformed XML message. We must have a from address.
      if (message.getFrom() == null)
      {
        warnIgnoringMessage(message, "Ignoring message with no from ");
        return;
      }

      // If the IM system is not enabled or is signed out, then we should ignore the
      // message.
      if (!IMHelper.isEnabledAndSignedIn())
      {
        log.i("Ignoring message received when signed out");
        return;
      }

      String receivedJid = null;
      Message finalMessage = null;

      boolean fromArchive = false;
      boolean fromCarbons = false;

      PacketExtension archivedExt = message.getExtension("result", "urn:xmpp:mam:tmp");

      Carbon carbonEx = CarbonManager.getCarbon(message);

      if(archivedExt instanceof ArchivedMessagePacketExtension)
      {
        finalMessage = ((ArchivedMessagePacketExtension) archivedExt).getMessage();

        // Make sure the original stored time is preserved. It will be needed later when adding to
        // conversation history.
        Date date = ((ArchivedMessagePacketExtension) archivedExt).getDate();

        finalMessage.setProperty(STORED_TIME_PROPERTY, date);

        log.d("Received Archived Message: ", ((ArchivedMessagePacketExtension) archivedExt).getArchiveId());

        // We need to check if this is actual a group membership message

        String body = finalMessage.getBody();

        Matcher messageMatch = MESSAGE_RE.matcher(body);

        if ((messageMatch.matches() && (GRP_MEMBERSHIP_ID.equals(messageMatch.group(1)))))
        {
          // We have a group membership archive event

          String contents = messageMatch.group(2);

          Matcher groupMemberMatch = GRP_MEMBERSHIP_RE.matcher(contents);

          if (groupMemberMatch.matches())
          {
            String inviteJid = IMUtils.bareJid(groupMemberMatch.group(1));
            String eventType = groupMemberMatch.group(2);

            XMPPConnection connection = this.xmppImProcessor.mConnection;
            if ((connection != null) && (inviteJid.equals(IMUtils.bareJid(connection.getUser()))) && "created".equals(eventType))
            {
              groupChatManager.invitationDateReceived(finalMessage.getTo(), ((ArchivedMessagePacketExtension) archivedExt).getDate());
            }
          }

          return;
        }

        // An archived group chat invitation has no from address; record
        // the invitation date for its room.
        if(finalMessage.getFrom() == null)
        {
          PacketExtension userPE = finalMessage.getExtension("x", "jabber:x:conference");

          if(userPE instanceof GroupChatInvitation)
          {
            groupChatManager.invitationDateReceived(((GroupChatInvitation) userPE).getRoomAddress(),
                                                    ((ArchivedMessagePacketExtension) archivedExt).getDate());
            return;
          }
          else
          {
            // If we've got here, and there's still no from address, it's
            // one we haven't seen before, so print some noisy warnings.
            warnIgnoringMessage(finalMessage, "Ignoring archive message with no from");
            return;
          }
        }

        receivedJid = IMUtils.bareJid(finalMessage.getFrom());

        fromArchive = true;
      }
      else if (carbonEx != null)
      {
        // We have received a carbon copy message

        Forwarded forward = carbonEx.getForwarded();

        if (forward == null){
          warnIgnoringMessage(message, "Ignoring carbon message without a forward");
          return;
        }

        Packet packet = forward.getForwardedPacket();

        if (!(packet instanceof Message))
        {
          warnIgnoringMessage(message, "Ignoring forwarded carbon none message");
          return;
        }

        // Check for a delay extension from the hosting server and add it as a
        // property of the message in the same way as we do for an archived
        // message. It will then be used when adding to conversation history.

        Date delay = IMUtils.getDelay(message);

        finalMessage = (Message) packet;

        if (delay != null){
          finalMessage.setProperty(STORED_TIME_PROPERTY, delay);
        }

        if (finalMessage.getFrom() == null)
        {
          warnIgnoringMessage(finalMessage, "Ignoring carbon message with no from");
          return;
        }

        receivedJid = IMUtils.bareJid(finalMessage.getFrom());

        fromCarbons = true;
      }
      else{
        finalMessage = message;
        receivedJid = chat.getBareSenderJid(message);
      }

      PacketExtension messageArchivedExt = finalMessage.getExtension("archived", "jabber:client");

      if (!fromArchive && (messageArchivedExt != null) && (messageArchivedExt instanceof MessageArchivedPacketExtension))
      {
        String archivedId = ((MessageArchivedPacketExtension) messageArchivedExt).getArchivedId();
        archiveManager.messageWithArchiveIdReceived(archivedId);
      }

      String localJid = IMUtils.bareJid(finalMessage.getTo());

      final ContentResolver cr = context.getContentResolver();

      Message.Type messageType = finalMessage.getType();

      // Ignore MUC invitations and participant events. These are represented
      // as messages with embedded MUC user or conference extensions.
      if ((finalMessage.getExtension("x","http://jabber.org/protocol/muc#user") != null) || (finalMessage.getExtension("x","jabber:x:conference") != null))
      {
        log.i("Ignoring MUC message: ", finalMessage.getPacketID());
      }

      else if (fromArchive && !archiveManager.isMAMSupported())
      {
        log.i("Ignoring archived message as MAM not supported.");
      }
      else if (fromArchive && messageType == Message.Type.groupchat)
      {
        log.i("Ignoring group chat message from MAM");
      }
      else if (!IMHelper.isIntegratedSmsEnabled() && (imSystem.isJidForSmsNumber(localJid) || imSystem.isJidForSmsNumber(receivedJid)))
      {
        log.i("Ignoring SMS message because SMS not enabled");
      }
      else
      {
        String body = finalMessage.getBody();

        log.i("processMessage ", finalMessage.getPacketID(), " : ", chat.getBareSenderJid(finalMessage), " -> ", finalMessage.getTo());
        log.d("type ", messageType);
        log.d("chat ", chat.hashCode());

        String messageID = null;
        String messageContent = null;

        if (body != null)
        {
          Matcher ma = MESSAGE_RE.matcher(body);
          if (ma.matches())
          {
            messageID = ma.group(1);
            messageContent = ma.group(2);
          }
        }

        if (finalMessage.getTo().equalsIgnoreCase(chat.getFullSenderJid(finalMessage)) && !fromCarbons && !fromArchive && !GRP_MEMBERSHIP_ID.equals(messageID))
        {
          // A message sent to ourselves is only expected as a carbon copy,
          // from the archive or as a group membership message. Any other
          // such message is ignored.
          warnIgnoringMessage(finalMessage, "Ignoring unexpected inbound message");
          return;
        }

        if (GroupChatManager.isGroupChatRoomId(IMUtils.bareJid(finalMessage.getFrom())) && receivedJid.length() == 0)
        {
          // When creating a new MUC and changing the subject all newly joined
          // participants will receive a messages with no sender. Ignore these.

          warnIgnoringMessage(finalMessage, "Ignoring subject change message");
          return;
        }

        if (log.isLoggingDebug())
        {
          log.d("PacketID = ", finalMessage.getPacketID(), ", To = ", finalMessage.getTo(), ", From = ", finalMessage.getFrom());

          for (PacketExtension pe : finalMessage.getExtensions())
          {
            log.d(pe.getNamespace(), " ", pe.getElementName(), " ", pe.toXML());
          }
        }

        if (messageType == Message.Type.error)
        {
          // Let the IMProcessor update the status of the message and
          // notify the contacts event that the message status has changed
          processErrorMessage(finalMessage, receivedJid, cr);
        }

        else if (!Strings.isEmpty(body) &&
                ((messageType == Message.Type.chat) ||
                 (messageType == Message.Type.groupchat) ||
                 (messageType == Message.Type.normal)))
        {
          boolean isSms = imSystem.isJidForSmsNumber(localJid) || imSystem.isJidForSmsNumber(receivedJid);

          processNormalMessage(
              chat,
              finalMessage,
              messageID,
              messageContent,
              body,
              receivedJid,
              localJid,
              fromArchive,
              fromCarbons,
              isSms,
              cr);
        }
      }

      sendReceipt(chat, finalMessage);

      // Now check to see if this a delivery receipt

      DeliveryReceipt dr = (DeliveryReceipt)finalMessage.getExtension("received", "urn:xmpp:receipts");

      if (dr != null)
      {
        try
        {
          // The receipt id is our id prefix followed by the numeric message id
          String conversationId = dr.getId().substring(xmppImProcessor.idPrefix.length());

          log.i("Delivery receipt with id ", conversationId);

          long longid = Long.parseLong(conversationId);

          // Use that id to construct the content URI
          Uri messageUri = IMUtils.getChatUriForConversation(receivedJid, longid);

          ContentValues values = new ContentValues(1);
          values.put("delivery_state", 1);

          int count = cr.update(messageUri, values, null, null);

          log.d("delivery update count ", count);
        }
        catch (NumberFormatException | IndexOutOfBoundsException ex)
        {
          log.exception("failed to parse delivery receipt id " + dr.getId(), ex);
        }
      }
    }
    catch (Throwable t)
    {
      log.exception("processMessage failure", t);
    }
  }

  private void processNormalMessage(ChatHolder chat,
                                    Message message,
                                    String messageID,
                                    String messageContent,
                                    String body,
                                    String senderJid,
                                    String receiverJid,
                                    boolean fromArchive,
                                    boolean fromCarbons,
                                    boolean isSms,
                                    final ContentResolver cr)
      throws NoSuchFieldException, IllegalAccessException
  {
    if (messageID != null)
    {
      if (FRAGMENT_ID.equals(messageID) && body != null)
      {
        String parts[] = body.split("Fragment=", 2);
        String logString = parts.length != 0 ? parts[0] + "Fragment=###" : "";

        log.i("body " + logString);
      }
      else if (body != null && body.length() >= 1000)
      {
        log.i("body ", body.substring(0,1000), "...[truncated]");
      }
      else
      {
        log.i("body ", body);
      }

      if (CORRELATOR_ID.equals(messageID))
      {
        processCorrelator(senderJid, cr, messageContent);
      }
      else if (FRAGMENT_ID.equals(messageID))
      {
        processFragment(chat, message, senderJid, receiverJid, fromArchive,
                        fromCarbons, cr, messageContent);
      }
      else if (MMS_ID.equals(messageID))
      {
        processMms(chat, message, receiverJid, fromArchive, fromCarbons, cr,
                   messageContent);
      }
      else if (GRP_MEMBERSHIP_ID.equals(messageID))
      {
        processGroupMembership(chat, message, messageContent);
      }
      else if (ZOOM_ID.equals(messageID))
      {
        if (!fromCarbons)
        {
          final Date date = getDelayFromMessage(message, fromArchive, fromCarbons);

          handler.post(() -> {

            MeetingProcessor processor = context.getMeetingProcessor();

            if (processor != null)
            {
              processor.handleMessage(chat, messageContent, date);
            }
            else
            {
              log.w("No meeting processor. Message will not be handled.");
            }
          });
        }
        else
        {
          log.i("Ignoring Zoom message carbon.");
        }
      }
      else
      {
        log.e("Unknown Message Type ID: ", messageID);
      }
    }
    else
    {
      receiveMessage(chat, message, body, senderJid, receiverJid, fromArchive,
                     fromCarbons, isSms, false, cr);
    }
  }

  private void processGroupMembership(ChatHolder chat,
                                      Message message,
                                      String messageContent)
  {
    log.d("Got group membership ", messageContent);

    Matcher groupMemberMatch = GRP_MEMBERSHIP_RE.matcher(messageContent);

    if (groupMemberMatch.find())
    {
      // We've found what type of group message it is
      GroupChatManager.GroupMembershipMessageType messageType;
      try
      {
        messageType = GroupChatManager.GroupMembershipMessageType.valueOf(groupMemberMatch.group(2));
      }
      catch (IllegalArgumentException ex)
      {
        log.w("Unknown group membership type ", ex.getMessage());
        return;
      }

      Date delay = IMUtils.getDelay(message);
      Date now = new Date();
      Date date = (delay == null || delay.after(now)) ? now : delay;

      // In group membership message, we use the bare JID.
      String jid = IMUtils.bareJid(IMUtils.bareResource(message.getFrom()));

      groupChatManager.handleGroupMembershipMessage(
          messageType,
          jid,
          groupMemberMatch.group(1),
          chat.getMuc(),
          date,
          message.getPacketID(),
          delay != null);
    }
    else
    {
      log.e("Bad group hidden message " + messageContent);
    }
  }

  private void processMms(ChatHolder chat,
                          Message message,
                          String receiverJid,
                          boolean fromArchive,
                          boolean fromCarbons,
                          ContentResolver cr,
                          String messageContent)
      throws NoSuchFieldException, IllegalAccessException
  {
    receiveMessage(chat, message, messageContent, message.getFrom(),
                   receiverJid, fromArchive, fromCarbons, true, true, cr);
  }

  private void processFragment(ChatHolder chat,
                               Message message,
                               String senderJid,
                               String receiverJid,
                               boolean fromArchive,
                               boolean fromCarbons,
                               ContentResolver cr,
                               String messageContent)
      throws NoSuchFieldException, IllegalAccessException
  {
    Matcher matcher = FRAGMENT_MULTIPART_RE.matcher(messageContent);

    if (matcher.find())
    {
      // We've found a multi-part message
      String mpID = null;
      String messageStr;
      int numParts = -1;
      int partNum = -1;

      try
      {
        mpID = matcher.group(1);
        numParts = Integer.parseInt(matcher.group(2));
        partNum = Integer.parseInt(matcher.group(3));
        messageStr = matcher.group(4);

        if ((partNum > numParts) || (numParts < 1) || (partNum < 1) || (numParts > MAX_MESSAGE_PARTS))
        {
          log.e("Unexpected multi-part message number: mpId = ", mpID, ", numParts = ", numParts, ", partNum = ", partNum);
        }
        else if (numParts == 1)
        {
          receiveMessage(chat, message, messageStr, senderJid, receiverJid,
                         fromArchive, fromCarbons, true, false, cr);
        }
        else
        {
          // Parts are numbered from 1 on the wire,
          // but our array of strings is 0-based
          partNum--;

          // We need to fetch the parts stored so far.

          String parts[] = new String[numParts];
          boolean newMessage = true;
          int numPartsFound = 1;
          parts[partNum] = messageStr;

          // Becomes the item id of the stored message if earlier parts exist
          String xmppID = message.getPacketID();

          Cursor cursor = ManagedCursor.query(cr, IMUtils.getMessageFragmentUri(senderJid),
                                              new String[] { "part", "body", "item_id" },
                                              "multipart_id = ?", new String[] { mpID }, null);

          if (cursor != null)
          {
            try
            {
              while (cursor.moveToNext())
              {
                int storedPart = cursor.getInt(0);

                if ((storedPart < 0) || (storedPart >= numParts))
                {
                  log.w("Ignoring stored part ", storedPart, " outside of ", numParts, " parts for MP ID: ", mpID);
                  continue;
                }

                if (parts[storedPart] == null)
                {
                  numPartsFound++;
                }

                parts[storedPart] = cursor.getString(1);
                xmppID = cursor.getString(2);
                newMessage = false;
              }
            }
            finally
            {
              cursor.close();
            }
          }

          // After reassembling the message append ellipsis where parts are missing.
          String strippedMessage = combinePartsWithEllipsis(parts);

          if (numPartsFound == numParts)
          {
            // We're done with this MP message - delete all entries for this message

            int updateCount = cr.delete(IMUtils.getMessageFragmentUri(senderJid),
                                        "multipart_id = ?",
                                        new String[] { mpID });

            log.i("Deleted ", updateCount, " with MP ID: ", mpID, " for JID: ", senderJid);
          }
          else
          {
            addFragmentedMessage(senderJid, cr, xmppID, mpID, partNum, messageStr, System.currentTimeMillis());
          }

          if (newMessage)
          {
            receiveFragmentedMessage(chat, message, strippedMessage, xmppID, senderJid, cr);
          }
          else
          {
            updateFragmentedMessage(chat, message, strippedMessage, xmppID, senderJid, cr, numPartsFound == numParts);
          }
        }
      }
      catch (NumberFormatException ne)
      {
        log.e("Unexpected multi-part message format: mpId = ", mpID, ", numParts = ", numParts, ", partNum = ", partNum);
      }
    }
    else
    {
      matcher = FRAGMENT_SINGLEPART_RE.matcher(messageContent);

      if (matcher.find())
      {
        String messageStr = matcher.group(1);
        receiveMessage(chat, message, messageStr, senderJid, receiverJid,
                       fromArchive, fromCarbons, true, false, cr);
      }
      else
      {
        log.e("Failed to find fragment for message: PacketID = ", message.getPacketID(), ", From = ", message.getFrom(), ", To = ", message.getTo());
      }
    }
  }

  private void processCorrelator(String senderJid,
                                 ContentResolver cr,
                                 String messageContent)
  {
    Matcher matcher = CORRELATOR_RE.matcher(messageContent);

    if (matcher.matches())
    {
      String xmppIDMapped = matcher.group(1);
      String smppIDMapped = matcher.group(2);

      addCorrelator(senderJid,
                    cr,
                    xmppIDMapped,
                    smppIDMapped);
    }
    else
    {
      log.e("Correlator failed to match expected format from ", senderJid);
    }
  }

  private void addCorrelator(String JID,
                             ContentResolver cr,
                             String xmppId,
                             String smppId)
  {
    log.i("Added map for XMPP ID: ", xmppId, " SMPP ID: ", smppId, " for JID: ", JID);

    ContentValues corrValues = new ContentValues(3);
    corrValues.put("remote_jid", JID);
    corrValues.put("xmpp_id", xmppId);
    corrValues.put("smpp_id", smppId);
    cr.insert(IMUtils.getMessageMapUri(JID), corrValues);
  }

  private void warnIgnoringMessage(Message message,
                                   String warningStr)
  {
    String messageString = message.toXML();

    if (messageString != null && messageString.length() > 1000)
    {
      log.w(warningStr, messageString.substring(0,1000), "... [truncated]");
    }
    else
    {
      log.w(warningStr, messageString);
    }
  }

  private void receiveMessage(ChatHolder chat,
                              Message message,
                              String messageStr,
                              String senderJid,
                              String receiverJid,
                              boolean fromArchive,
                              boolean fromCarbons,
                              boolean isSms,
                              boolean isMms,
                              final ContentResolver cr)
    throws NoSuchFieldException, IllegalAccessException
  {
    String chatJid = ((fromArchive || fromCarbons) && IMUtils.bareJid(senderJid).equals(IMUtils.bareJid(xmppImProcessor.mConnection.getUser())))
                      ? receiverJid : senderJid;

    makeReceivedAnalytic(messageStr);

    String conversationId = (isMms) ?
        "" :
        chat.conversationIdForJid(chatJid);

    Map<String, Object> attachmentProperties = new HashMap<>();

    if (isMms)
    {
      String unpackedMessage = MimeUtils.unpackMimeBody(messageStr, attachmentProperties);

      if (attachmentProperties.isEmpty())
      {
        log.w("Received message of MMS type with no MIME parts, treating whole body as message text");
      }
      else
      {
        if ((attachmentProperties.get("bytes") != null) && IMProvider.attachmentStorageIsFull(context))
        {
          // If attachment storage is full then add a message string to the existing message and clear
          // the attachment properties

          unpackedMessage += " " + context.getString(R.string.attachment_storage_full_for_receive);
          attachmentProperties.clear();
        }

        messageStr = unpackedMessage;
      }

      if ((messageStr.length() == 0) && (attachmentProperties.get("bytes") == null))
      {
        // If we have extracted neither a message nor an attachment then don't bother
        // inserting a row into the message provider
        return;
      }
    }


    ContentValues cv = createReceivedMessage(getDelayFromMessage(message, fromArchive, fromCarbons).getTime(),
                                             messageStr,
                                             senderJid,
                                             conversationId,
                                             message.getPacketID(),
                                             fromArchive,
                                             fromCarbons,
                                             isSms);

    // Update the activity of the AugmentedChat object for this conversation.
    if (!isMms)
    {
      processChatMessage(chat, message);
    }

    // Get the URI for the Chat messages.
    Uri uri = IMUtils.getChatUriForConversation(conversationId);

    // Check if the message id for the received message exists in the database,
    // if it doesn't (no duplicate received) either add the message to the
    // provider, or correct the last message.
    boolean duplicateItem = false;

    boolean correctedMessage = processCorrection(message, cr, cv, uri);

    if (!correctedMessage)
    {
      // Check if the message ID already exists in the uri provided.
      duplicateItem = isDuplicateItem(cr, uri, message.getPacketID(), conversationId);

      if (!duplicateItem)
      {
        // If the message is not a duplicate add the message to the provider
        Uri newUri = cr.insert(uri, cv);

        if (isMms)
        {
          if (attachmentProperties.get("bytes") != null)
          {
            IMProvider.addAttachment(
                cr, (byte[])attachmentProperties.get("bytes"), (String)attachmentProperties.get("fileName"),
                (String)attachmentProperties.get("mimeType"), ContentUris.parseId(newUri));
          }
        }
      }
    }

    if (!fromArchive && !fromCarbons && !duplicateItem)
    {
      // If it is not from the archive or a carbon copy of an outgoing message,
      // and not a duplicate, handle the message notify for this message.

      imProcessor.handleMessageNotify(senderJid, conversationId);
    }
  }

  void receiveFragmentedMessage(ChatHolder chat,
                                Message message,
                                String messageStr,
                                String packetId,
                                String remoteID,
                                ContentResolver cr)
      throws NoSuchFieldException, IllegalAccessException
  {
    String conversationId = chat.conversationIdForJid(remoteID);

    ContentValues cv = createReceivedMessage(
        getDelayFromMessage(message, false, false).getTime(),
        messageStr,
        remoteID,
        conversationId,
        packetId,
        false,
        false,
        true);

    // Update the activity of the AugmentedChat object for this conversation.
    processChatMessage(chat, message);

    // Get the URI for the Chat messages.
    Uri uri = IMUtils.getChatUriForConversation(conversationId);

    // Add the message to the provider
    cr.insert(uri, cv);

    log.i("Added fragmented message: ", packetId);
  }

  void updateFragmentedMessage(ChatHolder chat,
                               Message message,
                               String messageStr,
                               String itemID,
                               String remoteID,
                               ContentResolver cr,
                               boolean anotherCorrection)
      throws NoSuchFieldException, IllegalAccessException
  {
    String conversationId = chat.conversationIdForJid(remoteID);

    ContentValues cv =
      createReceivedMessage(getDelayFromMessage(message, false, false).getTime(),
                            messageStr,
                            remoteID,
                            conversationId,
                            itemID,
                            false,
                            false,
                            true);

    // Update the activity of the AugmentedChat object for this conversation.
    processChatMessage(chat, message);

    // Get the URI for the Chat messages.
    Uri uri = IMUtils.getChatUriForConversation(conversationId);

    // Update the stored message in the provider rather than inserting a new one
    cr.update(uri, cv, "remote_id= ?", new String[] { itemID });

    log.i("Updated fragmented message: ", itemID);

    // If this was the last fragment of a multipart message, trigger the notification

    if (anotherCorrection)
    {
      imProcessor.handleMessageNotify(remoteID, conversationId);
    }
  }

  private Date getDelayFromMessage(Message message,
                                   boolean fromArchive,
                                   boolean fromCarbons)
  {
    // Unless modified below, the date for this message should be now
    Date date = new Date();
    Date delay;

    if (fromArchive || fromCarbons)
    {
      // If the message originally came from the archive (or it is a carbon copy of a
      // message sent from another client), then use the received date of the message
      // and not the current time

      delay = (Date) message.getProperty(STORED_TIME_PROPERTY);

      if ((delay != null) && (delay.getTime() < date.getTime()))
      {
        date = delay;
      }
    }
    else
    {
      // This may be a late delivered message. See if it has a
      // stamp in the usual place, and use that date, if it
      // is in the past.
      delay = IMUtils.getDelay(message);
      if ((delay != null) && (delay.getTime() < date.getTime()))
      {
        date = delay;
      }
    }

    return date;
  }

  private void sendReceipt(ChatHolder chat, Message message)
  {
    // If the message has a request for a delivery receipt, send one
    PacketExtension request = message.getExtension("request", "urn:xmpp:receipts");

    if (request != null)
    {
      // Construct an empty message, and just add the delivery receipt extension

      Message m = chat.createMessage();
      DeliveryReceipt dr = new DeliveryReceipt(message.getPacketID());
      m.addExtension(dr);

      try
      {
        if (log.isLoggingDebug())
        {
          log.d("sending delivery receipt for message ", message.getPacketID());
          log.d("xml ", m.toXML());
        }

        chat.sendMessage(m);
      }
      catch (XMPPException e)
      {
        log.exception("Failed to send receipt for message", e);
      }
    }
  }

  private void processErrorMessage(Message message,
                                   String receivedJid,
                                   ContentResolver cr)
  {
    XMPPError error = message.getError();

    log.i("Message: <PacketID = ", message.getPacketID(),
          ", From = ", message.getFrom(),
          ", To = ", message.getTo(),
          "> Error: ", error, " Code: ", error.getCode());

    // Process the error.
    String id = message.getPacketID();
    id = resolveErrorId(cr, id, error, receivedJid);


    imProcessor.processErrorMessage(
        message.getPacketID(),
        id,
        receivedJid,
        error.getCondition(),
        message.getThread(),
        cr);
  }

  private void processChatMessage(ChatHolder chat, Message message) throws NoSuchFieldException, IllegalAccessException
  {
    if (message.getType() == Message.Type.chat)
    {
      // It is a chat message, if the sender's JID has changed we need to
      // handle it.
      String fromJid = message.getFrom();
      String bareFromJid = IMUtils.bareJid(fromJid);
      String fullSenderJid = chat.getFullSenderJid(message);

      // Now check if the sender's JID has changed.
      if (!fromJid.equals(fullSenderJid))
      {
        String updateJid = fromJid;

        if (!bareFromJid.equals(fullSenderJid))
        {
          log.i("Change from specific resource ", fullSenderJid, " back to bareJid ", bareFromJid);
          updateJid = bareFromJid;
        }
        else
        {
          log.i("Change from bareJid to specific resource ", fromJid);
        }
        chat.updateParticipant(updateJid);
      }

      AugmentedChat augmentedChat = xmppImProcessor.chats.get(bareFromJid);

      if (augmentedChat == null)
      {
        log.i("Null chat for bare jid ", bareFromJid, " !");
      }
      else
      {
        augmentedChat.markAsActive();
      }
    }
  }

  private boolean processCorrection(Message message,
                                    ContentResolver cr,
                                    ContentValues cv,
                                    Uri uri)
  {
    boolean correctedMessage = message.getExtension("urn:xmpp:message-correct:0") != null;

    if (correctedMessage)
    {
      // Fetch the remote id of the latest message with direction 2, which is
      // the one being corrected

      Cursor cursor = ManagedCursor.query(
          cr,
          uri,
          new String[]{ "remote_id" },
          "dir=?",
          new String[]{String.valueOf(2)},
          "date desc limit 1");

      try
      {
        if (cursor != null && cursor.moveToFirst())
        {
          String correctId = cursor.getString(0);

          cv.put("edited", true);

          int updateCount = cr.update(uri,
                                      cv,
                                      "remote_id=?",
                                      new String[] { correctId });

          log.i("Correcting existing message ", correctId, " updated ", updateCount, " rows");
        }
        else
        {
          log.i("No message to correct, so treat as new message");
          correctedMessage = false;
        }
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }
    }

    return correctedMessage;
  }

  private String resolveErrorId(ContentResolver cr,
                                String id,
                                XMPPError error,
                                String fromJid)
  {
    // If there is no id then we have no idea what the message was!
    // Also, if there is any other id set, we should just return that
    // as long as it isn't the special smpp id.
    if (Strings.isEmpty(id))
    {
      // We don't know what message this was in reference to, so just log the error
      log.e("No id on XMPP error message: ", error, " with condition: ", error.getCondition());
      id = null;
    }
    else if ("fakexmpp_id".equals(id))
    {
      Matcher matcher = SMPP_ID_RE.matcher(error.getMessage());
      if (matcher.find())
      {
        String smppId = matcher.group(1);
        Cursor cursor = ManagedCursor.query(cr, IMUtils.getMessageMapUri(fromJid),
                                            new String[] { "xmpp_id" },
                                            "smpp_id = ?",
                                            new String[] { smppId}, null);

        id = null;

        if (cursor != null && cursor.moveToFirst())
        {
          id = cursor.getString(0);

          log.i("Found XMPP ID: ", id);
        }
        else
        {
          log.e("Failed to find XMPP ID for SMPP ID: ", smppId);
        }

        CloseableUtils.safeClose(cursor);
      }
      else
      {
        log.e("Failed to find SMPP ID in message");
        id = null;
      }
    }

    return id;
  }

  @Override
  protected boolean messageFromThisUser(String jid)
  {
    return (xmppImProcessor.mConnection.getUser() != null && IMUtils.bareJid(jid).equalsIgnoreCase(IMUtils.bareJid(xmppImProcessor.mConnection.getUser())));
  }
}
