package com.cysadex.im;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.koin.java.KoinJavaComponent;

/**
 * Collection of static helper functions for use in the cysadex.im packages
 */
public class IMUtils
{
	/**
	 * Each copy call allocates one buffer of this size (64 KiB) and reuses it for every read.
	 */
	public static final int FILE_READING_BUFFER_SIZE = 65536;

	private static final Logger log = new Logger(IMUtils.class);

	/*
	 * Matches the general form of an XMPP address: an optional local part followed by '@',
	 * the domain, and an optional '/' followed by the resource.
	 */
	private static final Pattern sXmppAddressPattern =
		Pattern.compile("^(?:([^@/<>'\"]+)@)?([^@/<>'\"]+)(?:/([^<>'\"]*))?$");

	/**
	 *  Private constructor to prevent utility class instantiation.
	 */
	private IMUtils()
	{
		;
	}

	/**
	 * Strip a JID of its resource string and normalise the case.
	 * @param jid the jid in the form user@host.com/resource
	 * @return the jid in the form user@host.com
	 */
	public static String bareJid(String jid) {
		return StringUtils.parseBareAddress(jid).toLowerCase(Locale.ENGLISH);
	}

	public static String bareResource(String jid) {
	    return StringUtils.parseResource(jid).toLowerCase(Locale.ENGLISH);
	}

	/**
   * Helper method to return the URI-encoded bare JID.
   *
   * @param jid
   * @return
   */
  private static String encodedJid(String jid) {
    // The JID is stripped and lower-cased before encoding, so every resource of one contact yields
    // the same path segment. Uri.encode escapes '@' and '/', so the JID stays a single segment.
    return Uri.encode(bareJid(jid));
  }

	/**
	 * Convenience method to get the corresponding URI to the IMProvider's CH Contact
	 * History content, for the given remote address.
	 *
	 * @param address the remote address
	 * @return the content URI
	 */
	public static Uri getChatUri(String address)
	{
		// The address is reduced to its bare JID, so messages from any resource of a contact share
		// one history URI.
		String remoteJid = encodedJid(address);
		Uri contentUri = Uri.withAppendedPath(IMProvider.CONTACT_HISTORY_CONTENT_URI, remoteJid);
		return contentUri;
	}

	/**
	 * Convenience method to get the corresponding URI to the IMProvider's CH Contact
	 * History content, for the given remote address and row id.
	 *
	 * @param address the remote address
	 * @param id the row id
	 * @return the content URI
	 */
	public static Uri getChatUri(String address, long id)
	{
		Uri contentUri = getChatUri(address);
		Uri rowUri = ContentUris.withAppendedId(contentUri, id);
		return rowUri;
	}

	/**
    * Convenience method to get the corresponding URI to the IMProvider's CONVERSATION          
    * Content, for the given remote address.                                                    
    *                                                                                           
    * @param conversationId the remote address                                                  
    * @return the content URI                                                                   
    */
    public static Uri getChatUriForConversation(String conversationId)
    {
        // withAppendedPath treats the segment as already encoded. Unlike the JID-based URIs, the
        // conversation id is appended without escaping.
        Uri contentUri = Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI, conversationId);
        return contentUri;
    }

    /**
     * This returns a Uri with the ids comma-separated, which can be used by the
     * IMProvider to query for multiple conversations by ID.
     * 
     * @param conversationIds
     * @return
     */
    public static Uri getChatUriForConversations(String[] conversationIds)
    {
        // Ids are joined with ",", so {"a", "b"} becomes ".../a,b". The comma is the separator, so
        // an id containing a comma cannot be told apart from two ids.
        String idString = TextUtils.join(",", conversationIds);
        return Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI, idString);
    }

    /**
     * Get a Uri pointing to a particular ChatHistory entry in the View (rather than table) for
     * this conversationId.  SQLite will not allow inserts to a view.
     * 
     * @param conversationId the conversation id
     * @return A Uri into the group chat conversation view
     */
    public static Uri getChatUriForConversationView(String conversationId)
    {
        // The URI points at a view, so it can only be used for reads.
        Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI,
        		conversationId);
        return contentUri;
    }
    
	/**
	 * Convenience method to get the corresponding URI to the IMProvider's Conversation 
	 * Content, for the given conversation id and row id.
	 *
	 * @param conversationId the conversation id
	 * @param id the row id
	 * @return the content URI
	 */
	public static Uri getChatUriForConversation(String conversationId, long id)
	{
		Uri contentUri = getChatUriForConversation(conversationId);
		Uri rowUri = ContentUris.withAppendedId(contentUri, id);
		return rowUri;
	}

	/**
	 * Convenience method to get the corresponding URI to the IMProvider's attachment content
	 * for fetching attachments locally against the chat they are associated with
	 *
	 * @param itemId the chat item row id
	 * @return the content URI
	 */
	public static Uri getAttachmentUri(long itemId)
	{
		Uri contentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, itemId);
		return contentUri;
	}

	/**
	 * Convenience method to get the corresponding URI to the IMProvider's attachment content
	 * for fetching attachments locally against the im they are associated with
	 *
	 * @param imId the im row id
	 * @return the content URI
	 */
	public static Uri getAttachmentUriForIm(long imId)
	{
		Uri contentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_FOR_IM_CONTENT_URI, imId);
		return contentUri;
	}

	/**
	 * Convenience method to get the corresponding URI to the IMProvider's
	 * Roster Content, for the given remote address.
	 *
	 * @param address the remote address
	 * @return the content URI
	 */
  public static Uri getRosterUri(String address)
	{
		Uri contentUri = Uri.withAppendedPath(IMProvider.ROSTER_CONTENT_URI, encodedJid(address));
		return contentUri;
	}

	public static Uri getMessageMapUri(String address)
	{
		Uri contentUri = Uri.withAppendedPath(IMProvider.MESSAGE_MAP_CONTENT_URI, encodedJid(address));
		return contentUri;
	}

	public static Uri getMessageFragmentUri(String address)
	{
		Uri contentUri = Uri.withAppendedPath(IMProvider.MESSAGE_FRAGMENT_CONTENT_URI, encodedJid(address));
		return contentUri;
	}

	/**
	 * Get the avatar bitmap associated with the given JID
	 * @param context
	 * @param jid
	 * @return the avatar bitmap associated with the given jid, or
	 *         null iff there is no avatar stored
	 */
	public static Bitmap getChatContactAvatar(Context context, String jid)
	{
		// The selection matches the user column against jid exactly as passed. Unlike
		// getChatContactAvatarHash, the JID is not stripped or lower-cased first.
		String[] projection = new String[] { "avatar" };
		String[] args = new String[1];
		args[0] = jid;
		Cursor cursor = null;
		Bitmap avatarBmp = null;
		try
		{
			cursor = ManagedCursor.query(context.getContentResolver(),
	                       IMProvider.ROSTER_CONTENT_URI,
	                       projection,
	                       "user=?",
	                       args,
	                       null);
			if (cursor != null && cursor.moveToFirst())
			{
				// Returns null both when there is no row and when the avatar column is null.
				byte[] avatarData = cursor.getBlob(0);
				if (avatarData != null)
				{
					avatarBmp = BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length);
				}
			}
		}
		finally
		{
			CloseableUtils.safeClose(cursor);
		}
		return avatarBmp;
	}

	public static String getChatContactAvatarHash(Context context, String jid)
	{
		String[] projection = new String[] { "avatar_hash" };
		Cursor cursor = null;
		String avatarHash = null;
		try
		{
			// Goes through getRosterUri, so the JID is reduced to its lower-cased bare form before
			// the lookup.
			cursor = context.getContentResolver().query(getRosterUri(jid),
					projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				avatarHash = cursor.getString(0);
			}
		}
		finally
		{
			CloseableUtils.safeClose(cursor);
		}
		return avatarHash;
	}

	/**
	 * Whether a Roster Entry for this id exists in the DB.
	 * This should be called from a background thread, it is slow.
	 * @param context
	 * @param jid
	 * @return true if DB contains an entry for jid, else false.
	 */
	public static boolean hasRosterEntry(Context context, String jid)
	{
		boolean hasContact = false;
		Cursor cursor = null;
		try
		{
			cursor = ManagedCursor.query(context.getContentResolver(),
					getRosterUri(jid),
					new String[] { "user" });
			// Only the existence of a row matters; none of its columns are read.
			hasContact = (cursor != null && cursor.moveToFirst());
		}
		finally
		{
			CloseableUtils.safeClose(cursor);
		}
		return hasContact;
	}


	/**
	 * Get the presence information associated with the given jid
	 *
	 * @param context The context to execute the query with
	 * @param jid The jid to lookup
	 * @return A LocalizedPresence object giving the presence for the given jid, or null iff the
	 * presence was not recorded in the database
	 */
	public static LocalizedPresence getPresence(Context context, String jid)
	{
		LocalizedPresence localPresence = null;
		Cursor cursor = null;

		// Returns null without querying when IM is not enabled and signed in, as well as when no
		// row exists.
		if (IMHelper.isEnabledAndSignedIn(false))
		{
			String[] projection = new String[] {"presence_type",
												"presence_mode",
												"presence_status",
		                                        "entry_type"};

			try
			{
				cursor = ManagedCursor.query(context.getContentResolver(),
											 getRosterUri(jid),
											 projection);
				if (cursor != null && cursor.moveToFirst())
				{
					// Column indices follow the projection order, so the two must be changed
					// together.
					int presenceType = cursor.getInt(0);
					int mode = cursor.getInt(1);
					String status = cursor.getString(2);
					int entryType = cursor.getInt(3);

					localPresence = LocalizedPresence.derivePresence(context, presenceType, mode, status, entryType);
				}
			}
			finally
			{
				CloseableUtils.safeClose(cursor);
			}
		}
		return localPresence;
	}

	/**
	 * Return a map of all presence information held in the roster keyed by
	 * jid
	 * @param context
	 * @return The presence information keyed by jid
	 */
	public static Map<String, LocalizedPresence> getAllPresence(Context context)
	{
		Map<String, LocalizedPresence> localPresence = null;
		Cursor cursor = null;

		if (IMHelper.isEnabledAndSignedIn(false))
		{
			String[] projection = new String[] {
					"user",
					"presence_type",
					"presence_mode",
					"presence_status",
					"entry_type" };
			// Rows whose entry_type is 1 are left out of the map.
			String selection = "(entry_type<>?)";
			String[] selectionArgs = new String[] { String.valueOf(1) };
			try
			{
				cursor = ManagedCursor.query(context.getContentResolver(),
				                             IMProvider.ROSTER_CONTENT_URI,
				                             projection,
				                             selection,
				                             selectionArgs,
				                             null);
				if (cursor != null)
				{
					// The map is pre-sized to the row count.
					localPresence = new HashMap<String, LocalizedPresence>(cursor.getCount());
					while (cursor.moveToNext())
					{
						LocalizedPresence lp = LocalizedPresence.derivePresence(context,
								cursor.getInt(1),
								cursor.getInt(2),
								cursor.getString(3),
								cursor.getInt(4));
						// The key is the stored user value. If two rows share a user, the later
						// row overwrites the earlier one.
						localPresence.put(cursor.getString(0), lp);
					}
				}
			}
			finally
			{
				CloseableUtils.safeClose(cursor);
			}
		}

		// The method never returns null. It gives an empty map when signed out or when the query
		// returns no cursor.
		if (localPresence == null)
		{
			localPresence = new HashMap<String, LocalizedPresence>(0);
		}
		return localPresence;
	}
	/**
	 * Map android and RFC 3921 presence values to string names for db
	 *
	 * @param state
	 * @param mode
	 * @param status
	 * @return A PresenceLevel object giving the interpreted presence from the given inputs
	 */
	public static PresenceLevel mapPresence(Presence.Type state, Presence.Mode mode, String status)
	{
		PresenceLevel outputState;

		// Any type other than available is treated as offline, whatever the mode or status.
		if (state != Presence.Type.available)
		{
			outputState = PresenceLevel.PRESENCE_OFFLINE;
		}
		else
		{
			if ((mode == Presence.Mode.away) || (mode == Presence.Mode.xa))
			{
				// A null status is treated as empty in the away and xa branches, so the mode alone
				// decides.
				String lowerCaseStatus = (status == null) ? "" : status.toLowerCase(Locale.ENGLISH);

				// Matching is by case-insensitive prefix, and the first match wins. A status such
				// as "on the phone - back soon" still matches, and the order of these checks
				// decides between overlapping prefixes.
				if (lowerCaseStatus.startsWith(PresenceLevel.PRESENCE_ONPHONE.status.toLowerCase(Locale.ENGLISH)))
				{
					outputState = PresenceLevel.PRESENCE_ONPHONE;
				}
				else if (lowerCaseStatus.startsWith(PresenceLevel.PRESENCE_MEETING.status.toLowerCase(Locale.ENGLISH)))
				{
					outputState = PresenceLevel.PRESENCE_MEETING;
				}
				else if (lowerCaseStatus.startsWith(PresenceLevel.PRESENCE_AWAY.status.toLowerCase(Locale.ENGLISH)))
				{
					outputState = PresenceLevel.PRESENCE_AWAY;
				}
				else if (lowerCaseStatus.startsWith(PresenceLevel.PRESENCE_BUSY.status.toLowerCase(Locale.ENGLISH)))
				{
					outputState = PresenceLevel.PRESENCE_BUSY;
				}
				else if (mode == Presence.Mode.away)
				{
					outputState = PresenceLevel.PRESENCE_AWAY;
				}
				else if (mode == Presence.Mode.xa)
				{
					/*
					 *  Update here to conform to RFC 3921; extended away is status of not-present.
					 *  We have had to use the status field to differentiate between extended away
					 *  presence (for which we use RFC 3921 value), and offline presence (for which
					 *  we made up our own status string).
					 */
					if (lowerCaseStatus.startsWith(PresenceLevel.PRESENCE_OFFLINE.status.toLowerCase(Locale.ENGLISH)))
					{
						outputState = PresenceLevel.PRESENCE_OFFLINE;
					}
					else
					{
						outputState = PresenceLevel.PRESENCE_BUSY;
					}
				}
				else
				{
					outputState = PresenceLevel.PRESENCE_UNDEFINED;
				}
			}
			else if (mode == Presence.Mode.dnd)
			{
				// An available presence with mode chat, available or null falls through to online.
				outputState = PresenceLevel.PRESENCE_DND;
			}
			else
			{
				outputState = PresenceLevel.PRESENCE_ONLINE;
			}
		}

		return outputState;
	}

	/**
	 * Applies text formatting to indicate an edited or amended IM, by showing the
	 * text in italic.
	 * @param textView
	 */
	static public void highlightEditedText(TextView textView, boolean isUrl, Typeface tf)
	{
		if (isUrl)
		{
			textView.setTypeface(tf, Typeface.ITALIC);
		}
		else
		{
			textView.setTypeface(tf, Typeface.NORMAL);
		}
	}

	/**
	 * Generic code to process the results of a batchUpdate on an IMProvider.
	 * @param logger The logger to log with
	 * @param results The results of the batch update to log - must not
	 *                be null
	 */
	static public void logBatchUpdateResults(Logger logger,
	                                         ContentProviderResult[] results)
	{
		// The loop runs only when debug logging is on, but results must still be non-null whenever
		// it does.
		if(logger.isLoggingDebug())
		{
			for(ContentProviderResult result : results)
			{
				// Insert results carry a uri; update and delete results carry only a count.
				logger.d("result ", (result.uri != null) ? result.uri : result.count);
			}
		}
	}

	/**
	 * Convenience method for creating intent to launch the Chat tab
	 * @param context
	 * @return the intent to start the chat tab
	 */
	public static Intent getChatsIntent(Context context)
	{
		Intent intent = LauncherActivity.getTabIntent(context, TabEnum.CHAT);
		intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.IM_NOTIF");
		return intent;
	}

	/**
	 * Returns the DraftDbId for a group chats parsing within editTexts
	 * @param group
	 * @param resource
	 * @return
	 */
	public static String getDraftIdentifier(String group, String resource)
	{
		String identifier = group+"_"+resource;
		return identifier.replace('/', '_');
	}

	/**
	 * Log an analytic to indicate a message failed
	 *
	 * @param context The context to execute the query with
	 * @param result The result of initiating the chat connection
	 * @param messageLength The length of the message that was attempted to be sent
	 * @param attachmentType The type of attachment included with the message
	 */
	public static void sendMessageFailedAnalytic(Context context, ChatConnectionResult result,
	                                             long messageLength, AttachmentType attachmentType)
	{
		AnalyticsParams params = result.toAnalytic(context);
		sendMessageFailedAnalytic(messageLength, attachmentType, params);
	}

	/**
	 * Log an analytic to indicate a message failed
	 *
	 * @param messageLength The length of the message that was attempted to be sent
	 * @param attachmentType The type of attachment included with the message
	 */
	public static void sendMessageFailedAnalytic(long messageLength,
	                                             AttachmentType attachmentType,
	                                             String reason, long errorTime)
	{
		// Sized for err, st, len and dir; a med entry may be added as well.
		AnalyticsParams params = new AnalyticsParams(4);
		params.put("err", reason);
		params.put("st", errorTime);
		sendMessageFailedAnalytic(messageLength, attachmentType, params);
	}

  private static void sendMessageFailedAnalytic(long messageLength,
                                               AttachmentType attachmentType,
                                               AnalyticsParams params) {
    // A null attachment type, or any type other than audio, video or image, adds no med entry.
    if (attachmentType != null) {
      switch (attachmentType) {
        case AUDIO:
          params.put("med", "audio");
          break;
        case VIDEO:
          params.put("med", "video");
          break;
        case IMAGE:
      params.put("med", "image");
      break;
        default:
          break;
      }
    }
    // len and dir are always added, and dir is always "out".
    params.put("len", messageLength);
    params.put("dir", "out");
    AnalyticsAgent.logEvent("Msg failed", params);
  }
	
	/**
	 * Combines contact names into a string, or returns the original query if there are none.
	 * @param oldQuery The original query to use when opening a picker to select a different combination
	 * of contacts.
	 * @param callResultList The CallResults for the set of contacts being picked from.
	 * @return The string to present to the UI.
	 */
	public static <T extends ContactDisplayResult> String getDisplayName(String oldQuery,
		List<T> callResultList) {
	  // A null or empty list leaves oldQuery unchanged. Two or more names are joined as "A, B, C".
	  String newQuery = oldQuery;
	  if (callResultList != null)
	  {
	    if (callResultList.size() == 1)
	    {
	      newQuery = callResultList.get(0).getDisplayName();
	    }
	    else if  (callResultList.size() > 1)
	    {
	      String names = "";
	      for (T callResult : callResultList)
	      {
	        if (names.length() > 0)
	        {
	          names += ", ";
	        }
	        names += callResult.getDisplayName();
	      }
	      newQuery = names;
	    }
	  }
	  
	  return newQuery;
	}

 
	public static boolean isValidImRecipient(IMRecipient recipient)
	{
		return IMSystemHolder.getIMSystem().validateImRecipient(recipient);
	}
  
	/**
	 * A null address stays null. An address that already contains '@' is only trimmed, not
	 * lower-cased.
	 */
	public static String normalizeAddress(String address) {
		String normalized = null;
		if (address != null) {
			normalized = address.trim();
		}
		// Check in case we've only been provided a username.
		if (normalized != null && !normalized.contains("@")) {
			String lastImAddressFromSettings = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastLoggedInImAddress");        
			String domain = null;
			if (!Strings.isEmpty(lastImAddressFromSettings) && lastImAddressFromSettings.contains("@")) {
				domain = lastImAddressFromSettings.substring(lastImAddressFromSettings.indexOf('@') + 1);
			}
			// An empty domain (no saved address, or nothing after its '@') falls back to the PPS
			// IM domain.
			if (Strings.isEmpty(domain)) {
				PPSData ppsData = KoinJavaComponent.get(SipStore.class).getPPSData();
				if (ppsData != null) {
					domain = ppsData.imDomain;
				}
				else {
					domain = "";
				}
			}
			
			// With no domain from either source, the trimmed username is returned unchanged.
			if (!Strings.isEmpty(domain)) {
				normalized = normalized + "@" + domain;
			}
		}
		return normalized;
	}
	
	/**
	 * Get the timestamp from a message, sent as a delay tag.
	 * @param message The message we are receiving
	 * @return The Date the message was delivered, or null if no delay tag was set
	 */
	public static Date getDelay(Message message)
	{
		Date date = null;
		// Attempt to get the delay information via "delay" on the message
		PacketExtension ext = message.getExtension("delay", "urn:xmpp:delay");
		// The instanceof check also covers a missing extension. The XEP-0203 "urn:xmpp:delay"
		// stamp is preferred over the legacy XEP-0091 "jabber:x:delay" one.
		if (ext instanceof DelayInfo)
		{
			date = ((DelayInfo)ext).getStamp();
		}
		// If that failed, attempt to get the delay information via "x" on the
		// message - some IM implementations do use this
		if (date == null)
		{
			ext = message.getExtension("x", "jabber:x:delay");
			if (ext instanceof DelayInformation)
			{
				date = ((DelayInformation)ext).getStamp();
			}
		}
		return date;
	}
	
	/**
   * Returns the total unread count across the IM chat conversations
   * @param context
   * @return
   */
	public static int getUnreadCount(Context context)
	{
	  int count = 0;
	  // Returns 0 when not enabled and signed in.
	  if (IMHelper.isEnabledAndSignedIn())
    {
      Cursor cursor = null; 
      try {
        // Sums the count column over every chat-list row with a non-zero count.
        cursor = ManagedCursor.query(context.getContentResolver(), IMProvider.CHAT_LIST_CONTENT_URI,
            new String[] { "count" }, "count<>0", null, null);
        if (cursor != null)
        {
          while (cursor.moveToNext())
          {
            count += cursor.getInt(0);
          }
        }
      }
      catch (Exception e)
      {
        // Any failure is logged, and the sum gathered so far is returned.
        log.i("Exception when reading count :", e);
      }
      finally
      {
        CloseableUtils.safeClose(cursor);
      }
    }
	  return count;
	}

	/**
	 * Delete the contact specified by remoteJid from your IM Roster.
	 * 
	 * @param context
	 * @param remoteJid
	 * @param callback
	 */
	public static void deleteContact(Context context, String remoteJid, ResultReceiver callback) 
	{
		// The removal runs in AppService. The result arrives later through the callback, not on
		// return from this method.
		Intent i = new Intent(context, AppService.class);
		i.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.REMOVE_FROM_ROSTER");
		i.putExtra("receiver", callback);
		i.putExtra("remote jid", remoteJid);
		context.startService(i);
	}

	public static boolean isValidSmsNumber(String destinationNumber)
	{
		// Accepts one optional leading '+' and then digits only. "+15551234" passes and "555-1234"
		// does not. Native-only numbers are rejected even when their format is valid.
		return (!Strings.isEmpty(destinationNumber)) &&
				destinationNumber.matches("[+]?[0-9]+") &&
				!CallHelper.isNativeOnlyNumber(destinationNumber);
	}

	public static boolean isValidXmppAddress(String address)
	{
		boolean result = false;
		// address must be non-null, because Pattern.matcher throws on null.
		Matcher m = sXmppAddressPattern.matcher(address);
		if (m.matches())
		{
			// Group 1 is the local part, group 2 the domain and group 3 the resource, matching the
			// pattern's capture order.
			String local = m.group(1);
			String domain = m.group(2);
			String resource = m.group(3);
			// Resources are permitted by the regex, but are rejected here.
			result =
				(local != null) &&
				(domain != null) &&
				(resource == null) &&
				!address.contains(" ") &&
				(domain.contains(".")) &&
				(local.length() < 1024) &&
				(domain.length() < 1024);
		}
		return result;
	}

	/**
	 * Given an array of IMRecipients, returns an array of just the Jids
	 */
	public static String[] jidsForRecipients(IMRecipient[] recipients, IMSystem imSystem)
	{
		// Output order and length match the input, one JID per recipient.
		String[] jids = new String[recipients.length];
		int jidNum = 0;
		for (IMRecipient recipient : recipients)
		{
			jids[jidNum] = recipient.getJid(imSystem);
			jidNum++;
		}
		return jids;
	}

	/**
	 * Wipe the current IM account.
	 */
	public static void deleteAccount()
	{
		// The previous address is logged before it is blanked.
		log.i("Delete IM account, was: ", Constants.getString("im_address", ""));
		Constants.putString("im_password", "");
		Constants.putString("im_address", "");
		Constants.putBoolean("signed out", false);
	}

  public static void copyFileFromInputStream(InputStream input,
      OutputStream fileOutputStream) throws IOException {
    try {
      byte[] buffer = new byte[FILE_READING_BUFFER_SIZE];
      int read;
      int totalRead = 0;

      // Copying stops at end of stream, when read returns -1.
      while ((read = input.read(buffer)) > 0) {
        totalRead += read;
        fileOutputStream.write(buffer, 0, read);
      }

      fileOutputStream.flush();

      // totalRead is used only for this log line.
      log.i("Copied ", totalRead, " bytes");
    } catch (IOException e) {
      // The IOException is logged and passed on, so the caller can tell a partial copy from a
      // full one. Neither stream is closed here; both stay with the caller.
      log.d("failed to copy file from input", e);
      throw e;
    }
  }

  /**
   * Returns the list of recipients for a given group conversation, filtered for only enterprise
   * contacts if requested
   * 
   * @param context
   * @param conversationId The conversationId for the conversation to query for
   * @param queryForEnterprise If true, there will only be enterprise contacts
   * returned
   * @return A list of IMRecipient objects
   */
  public static ArrayList<IMRecipient> getConversationRecipients(Context context,
      String conversationId, boolean queryForEnterprise) {
    ArrayList<IMRecipient> resultArray = new ArrayList<IMRecipient>();

    final Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI,
        conversationId);
    final String[] projection = JidRosterEntry.ParticipantQuery.PROJECTION;
    Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, projection);
    try {
      // Recipients keep the cursor's row order. A null cursor gives an empty list.
      while ((cursor != null) && cursor.moveToNext()) {
        JidRosterEntry entry = JidRosterEntry.fromParticipantEntry(context, cursor);
        // With queryForEnterprise false every participant is kept; otherwise only entries with
        // isABuddy set are kept.
        if (!queryForEnterprise || entry.isABuddy) {
        	resultArray.add(IMRecipient.fromJid(entry.getDisplayName(), entry.getJid()));
		}
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return resultArray;
  }
}
