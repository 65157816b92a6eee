package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * Common base class for the various classes which handle stanzas received from the IM server
 */
public abstract class InboundProcessor
{
	private final static Logger log = new Logger(InboundProcessor.class);

	protected final EngineContextInterface context;
	protected final IMSystem imSystem;
	protected final IMProcessor imProcessor;

	public InboundProcessor(EngineContextInterface context, IMSystem imSystem,
			IMProcessor imProcessor)
	{
		this.context = context;
		this.imSystem = imSystem;
		this.imProcessor = imProcessor;
	}

	/**
	 * Combine an array of message parts into a single string. Any non-null elements are simply
	 * appended to the message. Where we have one or more null elements consecutively, these are
	 * replaced with a single ellipsis ("...") - this reflects the fact that these missing
	 * fragments are from third-party users, and allows us to indicate this in the message body.
	 * 
	 */
	protected String combinePartsWithEllipsis(String[] parts)
	{
		// Runs of nulls collapse to a single ellipsis. For example, {"a", null, null, "b", null}
		// gives "a…b…", and an empty array gives "".
		StringBuilder combinedBody = new StringBuilder();
		boolean lastPartWasMissing = false;
		for (String part : parts)
		{
			if (part == null)
			{
				if (!lastPartWasMissing)
				{
					lastPartWasMissing = true;
					combinedBody.append(context.getResources().getString(
							R.string.chat_ellipsis));
				}
			}
			else
			{
				combinedBody.append(part);
				lastPartWasMissing = false;
			}
		}
		return combinedBody.toString();
	}

	/**
	 * Adds a new fragment to the Fragment table, corresponding to a given
	 * message fragment received over IM
	 *
	 * @param jid
	 * @param contentResolver
	 * @param itemId
	 * @param multipartId
	 * @param partNum
	 * @param fragment
	 * @param timeStampMillis
	 */
	protected void addFragmentedMessage(String jid,
			ContentResolver contentResolver, String itemId, String multipartId, int partNum,
			String fragment, long timeStampMillis)
	{
		log.i("Added fragment: ", partNum, " for MP ID: ", multipartId, " for JID: ",  jid);
		// Sized for the six columns put below.
		ContentValues fragmentMap = new ContentValues(6);
		fragmentMap.put("remote_jid", jid);
		fragmentMap.put("item_id", itemId);
		fragmentMap.put("multipart_id", multipartId);
		fragmentMap.put("part", partNum);
		fragmentMap.put("body", fragment);
		fragmentMap.put("timestamp", timeStampMillis);

		// The row goes under the URI for the bare JID, but remote_jid stores jid exactly as
		// passed.
		contentResolver.insert(IMUtils.getMessageFragmentUri(jid), fragmentMap);
	}

	/**
	 * Method to determine whether this message comes from "us" or from the name behind this IM
	 * or Group Chat (ie. the other person in a 1-to-1 IM exchange).
	 *
	 * This is something which differs between Google client, VMR_GC client and VMR client, so
	 * abstracted into here.
	 *
	 * @param jid The JID from the sender of the message
	 * @return Whether this message comes from the current user
	 */
	protected abstract boolean messageFromThisUser(String jid);

	/**
	 * Logs the length of the received message and the "Received a message" event to analytics.
	 * @param body The message body
	 */
	protected void makeReceivedAnalytic(String body)
	{
		// body must be non-null.
		final int messageLength = body.length();
		log.i("Received message len ", messageLength);
		AnalyticsAgent.logEvent("IM receive message", "message length", messageLength);
	}

	/**
	 * Creates a ContentValues object to be inserted into the Chat table for an XMPP message that has been received by the client.
	 *
	 * NB. This doesn't insert it into the database - it is up to the implementing class to do this if so desired. This has been
	 * factored out for GC developers, to allow for other processing before inserting into the DB
	 *
	 * @param timeMillis the time the message was sent or retrieved in Millis since the Unix Epoch
	 * @param body the XMPP message body
	 * @param remoteJid the remote party's JID
	 * @param conversationId the conversation ID
	 * @param attachmentId the remote unique identifier of the message
	 * @param hasDate whether the message should be marked as acknowledged
	 * @param acknowledge whether the message has been acknowledged or not
	 * @param isUrl whether the message is an attachment
	 * @return The value that will be inserted into the DB
	 */
	protected ContentValues createReceivedMessage(long timeMillis, String body, String remoteJid, String conversationId, String attachmentId, boolean hasDate, boolean acknowledge, boolean isUrl)
	{
		ContentValues contentValues = new ContentValues(9);
		// Messages flagged isUrl get type 5; all others get type 0.
		int imType = isUrl ? 5 : 0;

		contentValues.put("remote_jid", remoteJid);
		contentValues.put("conversation_id", conversationId);
		contentValues.put("type", imType);

		// Messages from the current user get dir 1 and delivery_state 1. Others get dir 2 and no
		// delivery_state.
		if (messageFromThisUser(remoteJid))
		{
			contentValues.put("dir", 1);
			contentValues.put("delivery_state", 1);
		}
		else
		{
			contentValues.put("dir", 2);
		}

		contentValues.put("text", body);
		contentValues.put("date", timeMillis);

		// By default auto-acknowledge messages from us on message arrival, allowing
		// group chat developers to override for platforms where we need to perform
		// additional processing before the acknowledgement can be sent.
		if (hasDate || acknowledge ||
		    IMHelper.isGroupChatEnabled()
		        && GroupChatManager.isGroupChatRoomId(conversationId)
		        && messageFromThisUser(remoteJid))
		{
			contentValues.put("acked", 1);
		}
		else
		{
			contentValues.put("acked", 0);
		}

		// This acknowledges the conversation's existing items straight away, even though these
		// values have not been inserted yet.
		if (acknowledge)
		{
			imProcessor.acknowledgeChatItemsForConversation(conversationId, true);
		}

		// remote_id is the value isDuplicateItem later searches for.
		contentValues.put("remote_id", attachmentId);

		return contentValues;
	}

  protected boolean isDuplicateItem(ContentResolver resolver, Uri remoteJidUri, String remoteId, String conversationId)
  {
    boolean duplicate = false;
    // A null remoteId never counts as a duplicate, so such messages are always stored.
    if (remoteId != null)
    {
      // Check for duplicate messages - we detect these by looking for existing ones
      // with the same remote ID.  (Note we don't care if the client sent us the
      // duplicate (e.g. the same message sent from two different devices), or whether
      // it's just the result of how we handled an IQ exchange (typted error, followed
      // by an XMPP delivery receipt).  Either way, we don't want to add it to the DB
      // twice.
      Cursor cursor = null;
      try
      {
        // The search covers only rows under remoteJidUri, so the same remote ID under another URI
        // is not detected.
        cursor = ManagedCursor.query(resolver,
                                     remoteJidUri,
                                     new String[] { "remote_id" },
                                     "remote_id=?",
                                     new String[] { remoteId },
                                     null);
        if ((cursor != null) && cursor.moveToFirst())
        {
          log.w("Detected duplicate message, remote ID ", remoteId, ", conversation ID ", conversationId);
          duplicate = true;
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
    return duplicate;
  }

}
