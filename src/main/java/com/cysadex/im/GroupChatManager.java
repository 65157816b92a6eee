package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;

/**
 * Manages group chat.
 */

public class GroupChatManager implements InvitationListener
{
  private final Context context;
  private final ToastDisplayer toaster;

  private XMPPConnection mConnection;
  private final HashMap<String, MultiUserChat> mMUCs = new HashMap<String, MultiUserChat>();
  private final XmppImProcessor mImProcessor;
  private final GroupMembershipManager mGroupMembershipManager;
  
  private static final Logger log = new Logger(GroupChatManager.class);

  public static final String CHATROOM_ID_PREFIX = "chatroom-";
  private static final int MAX_GROUP_CHAT_SUBJECT_LEN = 60;

  public static boolean isGroupChatRoomId(String theirBareJid)
  {
    // A null id is not a room id.
    return theirBareJid != null && theirBareJid.startsWith(CHATROOM_ID_PREFIX);
  }

  GroupChatManager(Context context, XmppImProcessor xmppImProcessor)
  {
    this.context = context;
    mImProcessor = xmppImProcessor;

    toaster = new ToastDisplayer(context);

    mGroupMembershipManager = new GroupMembershipManager(this);
  }

  /**
   * The invitation listener is moved from the old connection to the new one, so invitations are
   * not handled twice on a reused connection. Null removes it.
   */
  public void setConnection(XMPPConnection connection)
  {
    log.i("setConnection was: ", mConnection, ", now: ", connection);

    mGroupMembershipManager.setConnection(connection);

    if (mConnection != null)
      MultiUserChat.removeInvitationListener(mConnection, this);

    if (connection != null)
      MultiUserChat.addInvitationListener(connection, this);

    mConnection = connection;
  }

  /**
   * Forget all tracked MUCs and their listeners.
   */
  public void reset()
  {
    log.i("Reset GroupChatManager - remove all existing MUCs and listeners");
    mMUCs.clear();
    mMucListeners.clear();
  }

  /**
   * Invoked when an invitation is received.
   */
  @Override
  public void invitationReceived(Connection conn, String room, String inviter, String reason,
      String password, Message message)
  {
    log.i("invitationReceived to ", room);

    if (!IMHelper.isGroupChatEnabled())
    {
      log.i("group IM not enabled, ignoring invitation");
      return;
    }

    // A room that is already tracked is not joined again.
    if (mMUCs.get(room) != null)
    {
      log.d("Ignoring duplicate invitation ", room);
      return;
    }

    // The invitation's delay stamp, if present, becomes the history start for the join.
    MultiUserChat muc = new MultiUserChat(mConnection, room);
    Date date = IMUtils.getDelay(message);

    joinRoom(room, muc, true /* create roster entry */, date);
  }

  /**
   * Notify GroupChatManager about a chatroom from the roster.
   * @param roomId - room ID jid from roster, e.g. chatroom-12345678@conference.example
   */
  public void joinRoomFromRoster(String roomId)
  {
    // Any Throwable is caught so roster processing continues when one room fails.
    try
    {
      mGroupMembershipManager.chatRoomReceivedFromRoster(roomId);
    }
    catch (Throwable t)
    {
      log.e("Failed to join room: ", t);
    }
  }

  /**
   * Join a chatroom from the roster, unless it is still being created.
   */
  public void joinRoomFromRoster(String roomId, Date date)
  {
    // Rooms at status 0 are still being created and are skipped. A tracked MUC object is reused so
    // its listeners stay attached.
    if (mConnection == null)
      return;

    int status = getGroupChatStatus(context, roomId);
    log.i("joinRoomFromRoster: ", roomId, " status ", status);
    if (status == 0)
    {
      log.i("joinRoomFromRoster ignoring room during creation");
      return;
    }

    MultiUserChat muc = mMUCs.get(roomId);
    if (muc == null)
      muc = new MultiUserChat(mConnection, roomId);

    joinRoom(roomId, muc, false /* no roster entry */, date);
  }

  /**
   * Joins the specified room, then either starts tracking it or, if we are no longer
   * an owner, leaves it.
   */
  private void joinRoom(String room, MultiUserChat muc, boolean createRosterEntry, Date date)
  {
    // Rules: when no invitation date is given and our last item in this room was not a leave or
    // removal, history is fetched from the later of the last stored message and the last subject
    // change or join. Otherwise it is fetched from now. Example: a last message at 10:00 and a
    // subject change at 10:05 give history since 10:05.
    boolean isForbidden = false;
    String myJid = mConnection.getUser();
    boolean alreadyJoined = muc.isJoined();
    if (alreadyJoined)
    {
      log.i("joinRoom - already joined to MUC ", room);
    }
    else
    {
      try
      {
        DiscussionHistory history = new DiscussionHistory();

        Date historyDate = date;
        if (historyDate != null)
          log.i("Invitation date was specified");
        else
        {
          if (!lastGroupItemWasLeftOrRemovedFromRoom(room))
          {
            historyDate = lastHistoryDateForRoom(room); // null if not in local DB
            log.i("Last item was not left or removed from room");
          }
        }
        if (historyDate == null)
        {
          log.i("Timestamp is null, use time now");
          historyDate = new Date();
        }

        history.setSince(historyDate);
        log.i("Join MUC ", room, " with history since ", historyDate);
        muc.join(myJid, null, history, SmackConfiguration.getPacketReplyTimeout());
        log.i("Joined MUC ", room, " with history since ", historyDate);
      }
      catch (XMPPException e)
      {
        // A 403 keeps muc non-null so the ownership check below still runs, and isForbidden makes
        // any leave there record a removal (type 11) rather than a left item (type 5).
        if ((e.getXMPPError() != null) && (e.getXMPPError().getCode() == 403))
        {
          log.i("Have been banned from chat: ", e.getXMPPError());
          isForbidden = true;
        }
        else
        {
          log.exception("joinRoom - join exception", e);

          // muc not valid
          muc = null;
        }
      }
      catch (Exception e)
      {
        log.exception("joinRoom - exception", e);

        // muc not valid
        muc = null;
      }
    }

    if (muc != null)
    {
      String bareMyJid = IMUtils.bareJid(mConnection.getUser());
      List<String> theirOwnerJids = getOwnerJids(muc);
      // A null list means the owner fetch failed, and it is handled the same as not being an
      // owner, so the room is left. A client stays only in rooms where it is an owner, which is
      // why invite() grants ownership first.
      if ((theirOwnerJids != null) && theirOwnerJids.contains(bareMyJid))
      {
        // We are an owner, so we were either invited to the chatroom, or we are
        // rejoining after an app restart
        addNewMuc(muc, false /* not active */, muc.getSubject(), createRosterEntry);

        addListeners(muc);

        // getOwnerJids returns a new list, so it is safe for updateParticipantsForRoom to remove
        // entries from it.
        updateParticipantsForRoom(room, muc, date, theirOwnerJids, false);
      }
      else
      {
        log.i("Leaving chat since no longer an owner");
        leaveRoom(muc, isForbidden, true /* record leaving */);
      }
    }
  }

  /**
   * Update the group chat participant table for a room that we have been invited to or
   * have joined. Participants not already in the table are added, and participants who
   * have left are removed.
   * @param roomId
   * @param muc
   * @param date Date to give to group items created from participant status
   * @param participantJids List of current participant Jids
   */
  private void updateParticipantsForRoom(String roomId, MultiUserChat muc, Date date,
                                         List<String> participantJids, boolean forceRemove)
  {
    log.i("Updating participants for room: ", roomId);

    if (participantJids == null)
      return;

    List<String> participantsInTable =  getParticipantTableJids(context, roomId);
    List<String> extraParticipants = new ArrayList<String>();

    for (String participantInTable : participantsInTable)
    {
      if (participantJids.contains(participantInTable))
      {
        // This jid is already in the table, so we don't need to bother with it again
        participantJids.remove(participantInTable);
      }
      else
      {
        // This participant is no longer in the room. Put them in an "extras" list that will be
        // checked at the end to see whether they should be removed
        extraParticipants.add(participantInTable);
      }
    }

    if (date == null)
      date = new Date(); // use the current time

    log.i("Participants in the room: ", participantJids);
    for (String participantInRoom : participantJids)
    {
      handleParticipantInRoom(muc, participantInRoom, date);
    }

    log.i("Participants no longer in the room: ", extraParticipants);
    for (String participantNotInRoom : extraParticipants)
    {
      handleParticipantNotInRoom(muc, participantNotInRoom, forceRemove);
    }
  }


  /**
   * Handle a jid that we find in a chat room
   * @param muc
   * @param jid
   * @param date
   */
  private void handleParticipantInRoom(MultiUserChat muc, String jid, Date date)
  {
    String bareMyJid = IMUtils.bareJid(mConnection.getUser());

    getGroupChatStatus(muc);

    if (bareMyJid.equals(jid))
    {
      // A status of 2 already rules out 0, so only a room marked left gets the joined item.
      if ((getGroupChatStatus(muc) != 0) &&
          (getGroupChatStatus(muc) == 2))
      {
        // Add an entry for us, so that we will display "you have joined this group" in the chat,
        // but only if we are currently marked as left - i.e. we are joining from invitation
        String subject = null;
        try
        {
          RoomInfo info = MultiUserChat.getRoomInfo(mConnection, muc.getRoom());
          subject = info.getSubject();
        }
        catch (XMPPException e)
        {
          log.e("Failed to get subject on joining", e);
        }
        addGroupItem(jid, subject, muc, 2, date);

        setGroupChatStatus(muc, 1);
      }
    }
    else
    {
      boolean exists = isParticipantInParticipantsTable(muc, jid);
      if (!exists || (getParticipantStatus(muc, jid) != 4))
      {
        addParticipantToParticipantsTable(muc, jid, 4);
      }
    }
  }


  /**
   * Handle a jid that we find in our participants table but does not match anyone in the chat room
   * @param muc
   * @param jid
   * @param force whether to remove the participant from the rooms regardless of status.
   *  Used in the case of a ban message.
   */
  private void handleParticipantNotInRoom(MultiUserChat muc, String jid, boolean force)
  {
    String bareMyJid = IMUtils.bareJid(mConnection.getUser());

    if (!bareMyJid.equals(jid))
    {
      if (force || (getParticipantStatus(muc, jid) == 4))
      {
        removeParticipantFromParticipantsTable(muc, jid);
      }
    }
  }

  /**
   * The map entry is added before the database write. A failed roster entry is only logged, and
   * the room stays tracked.
   */
  private void addNewMuc(MultiUserChat muc, boolean isActive, String subject, boolean shouldCreateRosterEntry)
  {
    // if we are already tracking this muc, do nothing
    if (mMUCs.containsKey(muc.getRoom())) return;

    log.i("Track new muc: ", muc.getRoom(), ", ", muc);

    mMUCs.put(muc.getRoom(), muc);

    addMucToDatabase(muc, isActive, subject);

    if (shouldCreateRosterEntry)
    {
      try
      {
        log.i("creating roster entry for ", muc.getRoom(), " to tell server that this client is in this chat");
        mConnection.getRoster().createEntry(muc.getRoom(), muc.getRoom(), null /*group*/);
      }
      catch (Exception e)
      {
        log.exception("addNewMuc - createEntry exception", e);
      }
    }
  }

  /**
   * These are the listener instances registered on one room, kept so the same objects can be
   * removed later.
   */
  static class ListenerHolder
  {
    public MucSubjectUpdatedListener subjectUpdatedListener;
    public MucInvitationRejectionListener invitationRejectionListener;
    public MucMessageListener mucMessageListener;
    public MucParticipantStatusListener mucParticipantStatusListener;
    public MucUserStatusListener mucUserStatusListener;
  }

  private final Map<String, ListenerHolder> mMucListeners = new HashMap<String, ListenerHolder>();

  /**
   * Listeners are created at most once per room. The holder keeps the exact instances so
   * removeListeners can detach them, and it is keyed by room name, so a second MultiUserChat
   * object for the same room gets none.
   */
  private void addListeners(MultiUserChat muc)
  {
    ListenerHolder listeners = mMucListeners.get(muc.getRoom());
    if (listeners != null)
      return;

    listeners = new ListenerHolder();
    listeners.subjectUpdatedListener = new MucSubjectUpdatedListener(muc);
    listeners.invitationRejectionListener = new MucInvitationRejectionListener(muc);
    listeners.mucMessageListener = new MucMessageListener(muc);
    listeners.mucParticipantStatusListener = new MucParticipantStatusListener(muc);
    listeners.mucUserStatusListener = new MucUserStatusListener(muc);
    mMucListeners.put(muc.getRoom(), listeners);

    muc.addSubjectUpdatedListener(listeners.subjectUpdatedListener);
    muc.addInvitationRejectionListener(listeners.invitationRejectionListener);
    muc.addMessageListener(listeners.mucMessageListener);
    muc.addParticipantStatusListener(listeners.mucParticipantStatusListener);
    muc.addUserStatusListener(listeners.mucUserStatusListener);
  }

  private void removeListeners(MultiUserChat muc)
  {
    ListenerHolder listeners = mMucListeners.get(muc.getRoom());
    if (listeners == null)
      return;

    muc.removeSubjectUpdatedListener(listeners.subjectUpdatedListener);
    muc.removeInvitationRejectionListener(listeners.invitationRejectionListener);
    muc.removeMessageListener(listeners.mucMessageListener);
    muc.removeParticipantStatusListener(listeners.mucParticipantStatusListener);
    muc.removeUserStatusListener(listeners.mucUserStatusListener);

    mMucListeners.remove(muc.getRoom());
  }

  private Date lastHistoryDateForRoom(String chatRoomId)
  {
    Date lastMessageDate = lastMessageDateForRoom(chatRoomId);
    Date lastChangeDate = lastSubjectChangeOrJoinDateForRoom(chatRoomId);

    if (lastMessageDate == null)
    {
      return (lastChangeDate == null)? null : lastChangeDate;
    }
    else if (lastChangeDate == null)
    {
      return lastMessageDate;
    }
    else
    {
      if (lastChangeDate.after(lastMessageDate))
        return lastChangeDate;
      return lastMessageDate;
    }
  }

  /**
   * @return date of last message we have in this conversation
   */
  public Date lastMessageDateForRoom(String theirBareJid)
  {
    Date lastDate = null;
    // Deleted messages are skipped. The newest one by date gives the result, and null means none
    // are stored.
    Cursor cursor = ManagedCursor.query(context.getContentResolver(),
      Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI, theirBareJid),
      null /*projection*/,
      "deleted=0",
      null /*whereArgs*/,
      "date DESC" /*sortOrder*/);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        lastDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        log.d("lastMessageDateForRoom for ", theirBareJid, " got ", lastDate, " text ", text);
      }
      cursor.close();
    }
    return lastDate;
  }

  /**
   * @return date of last subject change and group join we have in this conversation
   */
  public Date lastSubjectChangeOrJoinDateForRoom(String chatRoomId)
  {
    Date lastDate = null;
    // Types 6 and 7 are subject changes and type 2 is our own join item. Only the newest one is
    // read.
    Cursor cursor = ManagedCursor.query(context.getContentResolver(),
      Uri.withAppendedPath(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, chatRoomId),
      null /*projection*/,
      "type_id = 6 OR type_id = 7 OR type_id = 2",
      null /*whereArgs*/,
      "date DESC" /*sortOrder*/);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        lastDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));

        int typeIdColumnIndex = cursor.getColumnIndex("type_id");
        int typeId = cursor.getInt(typeIdColumnIndex);
        log.d("lastSubjectChangeDateForRoom for ", chatRoomId, " got ", lastDate, " type ", typeId);
      }
      cursor.close();
    }
    return lastDate;
  }

  /**
   * Return whether the most recent group chat item for the specified chat
   * was a left/removed item.
   */
  public boolean lastGroupItemWasLeftOrRemovedFromRoom(String theirBareJid)
  {
    // Types 5, 9 and 11 are the left and removed items written by leaveRoom and
    // handleGroupMembershipMessage.
    boolean ret = false;
    Cursor cursor = ManagedCursor.query(context.getContentResolver(),
      Uri.withAppendedPath(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, theirBareJid),
      null /*projection*/,
      null, /*whereClause*/
      null /*whereArgs*/,
      "date DESC" /*sortOrder*/);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        int typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
        if ((typeId == 5) ||
            (typeId == 9) ||
            (typeId == 11))
        {
          ret = true;
        }
      }
      cursor.close();
    }
    return ret;
  }

  private void addMucToDatabase(MultiUserChat muc, boolean isActive, String subject)
  {
    boolean exists = false;
    ContentResolver cr = context.getContentResolver();

    Cursor cursor = ManagedCursor.query(cr,
      Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, muc.getRoom()),
      null /*projection*/);
    if (cursor != null)
    {
      exists = cursor.getCount() > 0;
      cursor.close();
    }

    String theirSubject = muc.getSubject();
    if ((theirSubject == null) || (theirSubject.length() == 0))
    {
      theirSubject = subject;
      if (subject != null)
      {
        log.i("addMucToDatabase - replaced null from muc.getSubject() with ", subject);
      }
      else
      {
        log.i("addMucToDatabase - null suggestedSubject!");
      }
    }

    // A new row is stored as status 2 unless we created the room. The subject falls back to the
    // caller's value when the MUC reports none, and notifications start at 0 (not muted).
    if (!exists)
    {
      log.d("addMucToDatabase - new conversation id ", muc.getRoom(), " subject ", muc.getSubject());

      ContentValues values = new ContentValues(4);

      values.put("group_chat_id", muc.getRoom());
      values.put("subject_id", theirSubject);
      values.put("notifications_id", 0);

      // Only record as "active" (status=0) if we created the room.
      // If we are joining from invitation, we set it inactive until we join the room and get details.
      if (isActive)
        values.put("status", 0);
      else
        values.put("status", 2); // not active

      cr.insert(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, values);
    }
    else
    {
      // if there is a new subject for the already existing conversation, record it
      if (theirSubject != null)
        recordSubjectChange(muc, "", theirSubject);
    }
  }

  private class MucSubjectUpdatedListener implements SubjectUpdatedListener
  {
    private final MultiUserChat mMuc;

    public MucSubjectUpdatedListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void subjectUpdated(String subject, String from)
    {
      String bareFrom = IMUtils.bareResource(from);
      try
      {
        recordSubjectChange(mMuc, bareFrom, subject);
      }
      catch (Exception e)
      {
        log.exception("subjectUpdated failed recordSubjectChange", e);
      }
    }
  }

  /**
   * Order matters: an unchanged subject returns first, a null subject returns next, and only then
   * is an item chosen. An item is type 7 when we made the change and type 6 when someone else did.
   * A change sent by the chatroom itself, or with no sender, adds no item. Every path that passes
   * the first two checks stores the subject.
   */
  private void recordSubjectChange(MultiUserChat muc, String bareFrom, String subject)
  {
    String oldSubject = getGroupChatSubject(context, muc.getRoom());

    if ((oldSubject != null) && (subject != null) && oldSubject.equals(subject))
    {
      log.i("recordSubjectChange for ", muc.getRoom(), ", ignore unchanged subject: ", oldSubject);
      return;
    }

    if (subject == null)
    {
      log.i("recordSubjectChange for ", muc.getRoom(), ", ignore null subject");
      return;
    }

    boolean supress = (getGroupChatStatus(muc) == 0) || oldSubject == null;
    if (supress)
      log.i("recordSubjectChange for ", muc.getRoom(), ", suppress because room creation in progress: ", subject);
    else
    {
      if (Strings.isEmpty(bareFrom))
      {
        // Without the sender we can't attribute the change, so no item is added.
        // The subject is still stored below.
        log.w("recordSubjectChange for ", muc.getRoom(), ", suppress (unknown sender): ", subject);
      }
      else
      {
        String bareMyJid = IMUtils.bareJid(mConnection.getUser());
        String bareFromJid = IMUtils.bareJid(bareFrom);

        if (bareMyJid.equals(bareFromJid))
        {
          // They are us so we changed the subject
          log.i("recordSubjectChange for ", muc.getRoom(), ", we changed the subject: ", subject);
          addGroupItem(context, bareMyJid, null, subject, muc, 7, new Date(), null);
        }
        else if (bareFromJid.startsWith(CHATROOM_ID_PREFIX))
        {
          // The chatroom itself is the sender, so suppress the item.
          log.i("recordSubjectChange for ", muc.getRoom(), ", suppress because sender is chatroom: ", subject);
        }
        else // this is not our subject change
        {
          log.i("recordSubjectChange for ", muc.getRoom(), ", ", bareFromJid, " changed the subject: ", subject);
          addGroupItem(context, bareFromJid, null, subject, muc, 6, new Date(), null);
        }
      }
    }

    // it's a change
    setGroupChatSubject(muc, subject);
  }

  /**
   * Return the group chat subject string in a safe, HTML-escaped form.
   */
  public static String getGroupChatSubjectHtmlEscaped(Context context, String conversationId)
  {
    String subject = getGroupChatSubject(context, conversationId);
    if (subject == null)
    {
      subject = "";
    }
    return TextUtils.htmlEncode(subject);
  }

  public static String getGroupChatSubject(Context context, String conversationId)
  {
    String subject = "";

    Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, conversationId);
    try (Cursor cursor =
         ManagedCursor.query(context.getContentResolver(), contentUri, null /*projection*/))
    {
      if (cursor != null && cursor.moveToFirst())
      {
          subject = cursor.getString(cursor.getColumnIndex("subject_id"));
      }
    }

    log.i("getGroupChatSubject for ", conversationId, " got ", LogHasher.logHasher(subject));

    return subject;
  }

  private void setGroupChatSubject(MultiUserChat muc, String subject)
  {
    log.i("setGroupChatSubject on conversation id ", muc.getRoom(), " subject ", subject);

    ContentValues values = new ContentValues(1);
    values.put("subject_id", subject);
    Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, muc.getRoom());
    context.getContentResolver().update(contentUri, values, null, null);
  }

  public static String getNewGroupChatDefaultSubject(Context context)
  {
    String groupChatName = context.getString(R.string.im_group_chat_default_subject_prefix);
    return getNewGroupChatSubject(groupChatName);
  }

  public static String getNewGroupChatFromGroupContactDefaultSubject(String groupContactName)
  {
    return getNewGroupChatSubject(groupContactName);
  }

  /**
   * Example: "Team" on 7 March gives "Team 03 07". The result is cut to 60 characters, so a
   * 58-character name keeps only one character of the date.
   */
  private static String getNewGroupChatSubject(String groupChatName)
  {
    // Locale.US keeps the digits ASCII whatever the device locale.
    SimpleDateFormat sdf = new SimpleDateFormat("MM dd", Locale.US);
    String date = sdf.format(new Date());

    String subject = groupChatName + ' ' + date;

    if (subject.length() > MAX_GROUP_CHAT_SUBJECT_LEN)
      subject = subject.substring(0, MAX_GROUP_CHAT_SUBJECT_LEN);

    return subject;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // group chat status

  private void setGroupChatStatus(MultiUserChat muc, int status)
  {
    setGroupChatStatus(muc.getRoom(), status);
  }

  private void setGroupChatStatus(String roomId, int status)
  {
    ContentValues values = new ContentValues(1);
    values.put("status", status);
    Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    context.getContentResolver().update(contentUri, values, null, null);
  }

  private int getGroupChatStatus(MultiUserChat muc)
  {
    String id = muc.getRoom();
    return getGroupChatStatus(context, id);
  }

  /**
   * A room with no row reads as 2, so unknown rooms are inactive and count as left in leaveRoom.
   */
  private static int getGroupChatStatus(Context context, String id)
  {
    int status = 2;
    Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, id);
    Cursor cursor =
        ManagedCursor.query(context.getContentResolver(), contentUri, null /*projection*/);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
        status = cursor.getInt(cursor.getColumnIndex("status"));
      cursor.close();
    }

    return status;
  }

  //////////////////////////////////////////////////////////////////////////////
  // muc message listener

  private class MucMessageListener implements PacketListener
  {
    final MultiUserChat muc;

    MucMessageListener(MultiUserChat muc)
    {
      this.muc = muc;
    }

    @Override
    public void processPacket(Packet packet)
    {
      // Only Message packets are passed on, each wrapped in a new ChatHolder for this room.
      if (!(packet instanceof Message))
      {
        log.i("Ignoring multi-user chat packet as not message");
        return;
      }

      Message message = (Message) packet;

      ChatHolder holder = new ChatHolder(muc);
      mImProcessor.processMessage(holder, message);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // muc participant status listener

  private class MucParticipantStatusListener implements ParticipantStatusListener
  {
    final MultiUserChat mMuc;

    MucParticipantStatusListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void kicked(String occupant, String actor, String reason)
    {
    }

    @Override
    public void ownershipGranted(String occupant)
    {
      // The occupant is reduced to a bare jid so it matches the jids stored in the participants
      // table.
      String bareOccupant = IMUtils.bareJid(IMUtils.bareResource(occupant));
      log.i("MemberListener - ownershipGranted for occupant - ", bareOccupant);
      handleParticipantInRoom(mMuc, bareOccupant, new Date());
    }

    @Override
    public void nicknameChanged(String occupant, String newNickname)
    {
    }

    @Override
    public void adminRevoked(String occupant)
    {
      log.i("MemberListener - adminRevoked participant - ", occupant);
    }

    @Override
    public void adminGranted(String occupant)
    {
      log.i("MemberListener - admin granted participant - ", occupant);
    }

    @Override
    public void voiceRevoked(String occupant)
    {
    }

    @Override
    public void voiceGranted(String occupant)
    {
    }

    @Override
    public void ownershipRevoked(String occupant)
    {
      String bareOccupant = IMUtils.bareJid(IMUtils.bareResource(occupant));
      log.i("MemberListener - ownershipRevoked for occupant - ", bareOccupant);
      // Losing ownership is handled as leaving, with forced removal of the table row.
      handleParticipantNotInRoom(mMuc, bareOccupant, true);
    }

    @Override
    public void membershipRevoked(String occupant)
    {
    }

    @Override
    public void membershipGranted(String occupant)
    {
    }

    @Override
    public void moderatorRevoked(String occupant)
    {
    }

    @Override
    public void moderatorGranted(String occupant)
    {
    }

    @Override
    public void left(String occupant)
    {
      log.i("MemberListener - left participant - ", occupant);
    }

    @Override
    public void joined(String occupant)
    {
      String bareOccupant = IMUtils.bareJid(IMUtils.bareResource(occupant));
      log.i("MemberListener - joined for occupant - ", bareOccupant);
      handleParticipantInRoom(mMuc, bareOccupant, new Date());
    }

    @Override
    public void banned(String occupant, String by, String reason)
    {
      log.i("MemberListener - banned participant - ", occupant);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // muc invitation rejection listener

  private class MucInvitationRejectionListener implements InvitationRejectionListener
  {
    private final MultiUserChat mMuc;

    public MucInvitationRejectionListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void invitationDeclined(String invitee, String reason)
    {
      log.i("invitationDeclined by ", invitee, " reason ", reason);

      // remove the invitee from the participants table
      Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, mMuc.getRoom()), invitee);
      context.getContentResolver().delete(uri, null, null);

      toaster.showToast(ResourceVariants.get(R.string.im_participant_rejected_invite), invitee, Toast.LENGTH_SHORT);

      try
      {
        mMuc.revokeMembership(invitee);
      }
      catch (XMPPException e)
      {
        log.exception("muc.revokeMembership() failed", e);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // muc user status listener

  private class MucUserStatusListener implements UserStatusListener
  {
    final MultiUserChat mMuc;

    MucUserStatusListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void banned(String actor, String reason)
    {
      log.i("Banned from ", mMuc);
      leaveRoom(mMuc, true, false);
    }

    @Override
    public void adminGranted()
    {
    }

    @Override
    public void adminRevoked()
    {
    }

    @Override
    public void kicked(String actor, String reason)
    {
    }

    @Override
    public void membershipGranted()
    {
    }

    @Override
    public void membershipRevoked()
    {
    }

    @Override
    public void moderatorGranted()
    {
    }

    @Override
    public void moderatorRevoked()
    {
    }

    @Override
    public void ownershipGranted()
    {
    }

    @Override
    public void ownershipRevoked()
    {
    }

    @Override
    public void voiceGranted()
    {
    }

    @Override
    public void voiceRevoked()
    {
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  // group membership message type

  public enum GroupMembershipMessageType
  {
    created, joined, left, banned
  }

  /**
   * Handle a group membership message received in a group chat, adding the
   * matching group item.
   */
  public void handleGroupMembershipMessage(GroupMembershipMessageType type, String fromBareJid, String aboutBareJid,
                                           MultiUserChat muc, Date date, String messageID, boolean alreadyHandled)
  {
    String participantBareJid = fromBareJid;

    log.i("Handling group membership message for muc ", muc, ", type: ", type, " from: ", fromBareJid,
          " about: ", aboutBareJid);

    String myJid = mConnection.getUser();
    if (myJid == null)
    {
      log.w("No jid for this user; may not parse messages about this user correctly");
    }

    boolean fromUs = (myJid != null) && fromBareJid.equals(IMUtils.bareJid(myJid));
    // With no jid of our own, neither flag can be true, so messages about us are handled as if
    // about others.
    boolean aboutUs = (myJid != null) && aboutBareJid.equals(IMUtils.bareJid(myJid));

    if (GroupMembershipMessageType.created.equals(type))
    {
      log.d("Ignoring created message");
      return;
    }

    int itemType;
    if (GroupMembershipMessageType.banned.equals(type))
    {
      if (aboutUs)
      {
        if (!alreadyHandled)
          leaveRoom(muc, true, false);

        itemType = 9;
      }
      else
      {
        itemType = fromUs ? 10 : 8;
        updateParticipantsForRoom(muc.getRoom(), muc, date, getOwnerJids(muc), true /* force removal */);
      }
    }
    else
    {
      if (aboutUs)
      {
        log.d("Ignoring group membership message about this user");
        return;
      }

      if (GroupMembershipMessageType.joined.equals(type))
      {
        itemType = 1;
        participantBareJid = aboutBareJid;
      }
      else if (GroupMembershipMessageType.left.equals(type))
      {
        itemType = 4;
        participantBareJid = aboutBareJid;
      }
      else
      {
        // Any other type gets -1, which the check below skips, so no item is added.
        itemType = -1;
      }
    }

    if (itemType > 0)
    {
      addGroupItem(context, participantBareJid, aboutBareJid, muc.getSubject(), muc, itemType, date, messageID);
    }
  }

  /**
   * Add an "x joined/left" line in the group chat to inform you about x joining/leaving
   * the group.
   * The messageID is the ID of the XMPP message for the event.
   * The objectJid is the participant the event is about.
   */
  public static void addGroupItem(Context context, String participantBareJid, String objectJid, String groupChatSubject,
                                  MultiUserChat muc, int type, Date date, String messageID)
  {
    // This only logs a non-bare jid. The row is written anyway, with acked 0 and the date in epoch
    // milliseconds.
    checkBareJid(participantBareJid);

    ContentResolver cr = context.getContentResolver();
    ContentValues values = new ContentValues(7);
    values.put("group_chat_id", muc.getRoom());
    values.put("type_id", type);
    values.put("participant_jid_id", participantBareJid);
    values.put("acked", 0);
    values.put("date", date.getTime());
    values.put("subject", groupChatSubject);
    values.put("msg_id", messageID);
    values.put("object_jid", objectJid);
    cr.insert(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, values);
  }

  /**
   * Add an entry to the group item table.
   */
  public void addGroupItem(String participantBareJid, String groupChatSubject, MultiUserChat muc, int type, Date date)
  {
    addGroupItem(context, participantBareJid, null /*objectJid*/, groupChatSubject, muc, type, date, null /*no messageID */);
  }

  void handleNonRespondingInvitees(String groupId)
  {
    MultiUserChat muc = mMUCs.get(groupId);
    // Only a tracked room still at status 0 moves to 1.
    if (muc == null) return;

    // change group chat status to NORMAL if CREATING
    if (getGroupChatStatus(muc) == 0)
    {
      // set group chat status to NORMAL
      setGroupChatStatus(muc, 1);
    }
  }

  void addGroupItemTableEntriesForNonRespondingInvitees(String groupId)
  {
    MultiUserChat muc = mMUCs.get(groupId);
    if (muc == null) return;

    // create group item for participants invited but haven't ACKed yet
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, groupId);
    try (Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri,
                                             IMDBDefinition.ParticipantsTable.PROJECTION))
    {
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          // Column 2 of ParticipantsTable.PROJECTION is read as the participant status, and only
          // rows at status 1 get a type 3 item.
          long deliveryStatusIndex = cursor.getInt(2);
          if (deliveryStatusIndex == 1)
          {
            // Create new entry for a participant that hasn't responded to the invitation
            Date date = new Date();
            String participantBareJid = cursor.getString(cursor.getColumnIndex("remote_bare_jid_id"));
            String subject = muc.getSubject();
            addGroupItem(context, participantBareJid, null /*objectJid*/, subject, muc, 3, date, null /*messageID */);
          }
        }
      }
    }
  }

  private void setStatusForNonRespondingInvitees()
  {
    ContentValues values = new ContentValues(1);
    values.put("status_id", 3);
    Uri contentUri = IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI;
    context.getContentResolver().update(contentUri, values, "status_id=1", null);
  }


  // Retrieve a list of the bare jids of the current participants in a given room
  public static List<String> getParticipantTableJids(Context context, String roomId)
  {
    List<String> retVal = new ArrayList<String>();
    Cursor cursor =
      ManagedCursor.query(context.getContentResolver(),
                          Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, roomId), /*uri*/
                          null /*projection*/);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        retVal.add(cursor.getString(cursor.getColumnIndex("remote_bare_jid_id")));
      }
      cursor.close();
    }
    return retVal;

  }

  public boolean isParticipantInParticipantsTable(MultiUserChat muc, String bareJid)
  {
    return isParticipantInParticipantsTable(context, muc.getRoom(), bareJid);
  }

  public static boolean isParticipantInParticipantsTable(Context context, String roomId, String bareJid)
  {
    checkBareJid(bareJid);

    boolean exists = false;
    Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, roomId), bareJid);
    Cursor cursor =
      ManagedCursor.query(context.getContentResolver(), uri, null /*projection*/);
    if (cursor != null)
    {
      exists = cursor.moveToFirst();
      cursor.close();
    }
    return exists;
  }

  /**
   * An existing row is updated in place, so a jid has at most one row per room from this path.
   */
  private void addParticipantToParticipantsTable(MultiUserChat muc, String bareJid, int status)
  {
    checkBareJid(bareJid);

    boolean exists = isParticipantInParticipantsTable(muc, bareJid);

    if (exists)
    {
      // just update instead of insert here
      updateMucParticipantStatus(muc, bareJid, status);
      return;
    }

    log.i("addParticipantToParticipantsTable - adding ", bareJid, " to ", muc.getRoom(), " with status ", status);

    ContentResolver cr = context.getContentResolver();
    ContentValues values = new ContentValues(3);
    values.put("group_chat_id", muc.getRoom());
    values.put("remote_bare_jid_id", bareJid);
    values.put("status_id", status);
    cr.insert(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, values);
  }

  private void removeParticipantFromParticipantsTable(MultiUserChat muc, String bareJid)
  {
    log.i("removeParticipantFromParticipantsTable - removing ", bareJid, " from ", muc.getRoom());

    checkBareJid(bareJid);

    ContentResolver cr = context.getContentResolver();
    Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom()), bareJid);
    cr.delete(uri, null, null);
  }

  private int getParticipantStatus(MultiUserChat muc, String bareJid)
  {

    // A jid with no row reads as 0.
    int status = 0;
    Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom()), bareJid);
    try (Cursor cursor =
      ManagedCursor.query(context.getContentResolver(), uri, null /*projection*/))
    {
      if (cursor != null)
      {
        if (cursor.moveToFirst())
          status = cursor.getInt(cursor.getColumnIndex("status_id"));
      }
    }
    return status;
  }

  private void updateMucParticipantStatus(MultiUserChat muc, String bareJid, int updatedStatus)
  {
    // Equal status skips the write.
    if (getParticipantStatus(muc, bareJid) == updatedStatus)
      return; // small optimisation as this method is called more than once per status change

    log.i("updateMucParticipantStatus - setting ", bareJid, " in ", muc.getRoom(), " to ", updatedStatus);

    checkBareJid(bareJid);

    ContentValues values = new ContentValues(1);
    values.put("status_id", updatedStatus);

    Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom()), bareJid);

    context.getContentResolver().update(uri, values, null, null);
  }

  //////////////////////////////////////////////////////////////////////////////
  // group chat actions

  public MultiUserChat createRoom(String subject)
  {
    // Rules: failures of create and of the configuration submit are only logged, and creation
    // continues. The room is tracked as active (status 0) with a roster entry and a type 0 item,
    // and a created message is broadcast. Receivers ignore created messages, and the status stays
    // 0 until handleNonRespondingInvitees moves it to 1.
    MultiUserChat muc;
    String room = null;
    String myJid = mConnection.getUser();

    // try up to 10 random names until one isn't in use at the server
    for (int createCount = 0; createCount < 10; ++createCount)
    {
      room = CHATROOM_ID_PREFIX + StringUtils.randomString(8);
      room = getCanonicalRoomName(room);
      if (room == null)
      {
        log.d("createRoom - no room name!");
        return null;
      }

      if (roomDoesNotExistAtServer(room))
      {
        log.d("Room doesn't exist so name is valid: ", room);
        break;
      }
    }

    muc = new MultiUserChat(mConnection, room);
    try
    {
      muc.create(myJid);
    }
    catch (XMPPException e)
    {
      log.exception("createRoom: " + room + " - create exception", e);
    }

    try
    {
      // An empty "submit" form takes the server's default room configuration.
      Form form = new Form("submit");
      muc.sendConfigurationForm(form);
    }
    catch (XMPPException e)
    {
      log.exception("createRoom: " + room + " - sendConfigurationForm exception", e);
    }

    // set subject
    setSubject(muc, subject);

    // make entry in DB
     String newGroupChatRoomName = muc.getRoom();
     log.i("createRoom - setting subject for room ", newGroupChatRoomName, " to ", subject);
     addGroupItem(IMUtils.bareJid(myJid), subject, muc, 0, new Date());

    addNewMuc(muc, true /* active */, subject, true /* create roster entry */);

    // send out notification of created group
    sendGroupMembershipMessage(muc, IMUtils.bareJid(mConnection.getUser()), GroupMembershipMessageType.created);

    return muc;
    }

  public void inviteParticipantsToRoom(MultiUserChat muc, String[] bareJids)
  {
    if (!muc.isJoined())
    {
      log.e("inviteParticipantsToRoom - not joined to: ", muc.getRoom());
    }

    addListeners(muc);

    for (String bareJid : bareJids)
    {
      addParticipantToParticipantsTable(muc, bareJid, 1);
    }

    for (String bareJid : bareJids)
    {
      invite(muc, bareJid);
    }
  }

  /**
   * @param roomName should already be in canonical name format
   * @return whether no room with the specified JID exists at the server
   */
  boolean roomDoesNotExistAtServer(String roomName)
  {
    try
    {
      // Any XMPPException counts as "does not exist", so a failed lookup lets the name be used.
      RoomInfo info = MultiUserChat.getRoomInfo(mConnection, roomName);
      return info == null;
    }
    catch (XMPPException e)
    {
      log.d("No existing chat room found for: " + roomName, e);
      return true;
    }
  }

  /**
   * Record the date at which we received an invitation from another client.
   */
  public void invitationDateReceived(String from, Date date)
  {
    mGroupMembershipManager.chatRoomDateReceived(from, date);
  }

  /**
   * Informs group chat manager that the archive query has completed
   */
  public void archiveQueryComplete()
  {
    mGroupMembershipManager.archiveQueryComplete();
  }

  /**
   * Informs group chat manager whether archiving is supported
   */
  public void archiveSupported(boolean value)
  {
    mGroupMembershipManager.setArchiveSupported(value);
  }

  /*
   * Convert a room name into a canonical room name by adding on a mucDomain.
   * Will be null if there is no mucDomain
   * For example, room name "room1" may become "room1@conference.example"
   */
  private String getCanonicalRoomName(String roomName)
  {
    // Only a name with '@' after its first character counts as already canonical. The first
    // advertised MUC service is used. Null is returned when there is no service, when the lookup
    // fails, or on a NullPointerException during it.
    String room = roomName;
    // if the caller has already supplied a full room name, don't do anything
    if (room.indexOf('@') > 0) return room;

    // get muc service list from the server
    Collection<String> mucDomains;

    // get the room name
    try
    {
      mucDomains = MultiUserChat.getServiceNames(mConnection);
      Iterator<String> it = mucDomains.iterator();
      if (it.hasNext())
      {
        room += ("@" + it.next());
      }
      else
      {
        log.e("getCanonicalRoomName - " + room + " no service!");
        room = null; // unable to find mucDomain!
      }
    }
    catch (XMPPException | NullPointerException e)
    {
      log.exception("getCanonicalRoomName - failed to get service names", e);
      room = null;
    }

    return room;
  }

  /**
   * This only logs. Null, empty and non-bare jids are all let through unchanged.
   */
  private static void checkBareJid(String jid)
  {
    if ((jid == null) || (jid.length() == 0))
      return;

    String bare = IMUtils.bareJid(jid);
    if (!bare.equals(jid))
    {
      log.e("Jid not bare : " + jid);
    }
  }

  /**
   * Invite the specified user to the specified group chat.
   * Invitees are made owners, since a client leaves any room in which it is not an owner.
   * @param muc
   * @param bareInviteeJid
   */
  private void invite(MultiUserChat muc, String bareInviteeJid)
  {
    log.i("Inviting ", bareInviteeJid, " to ", muc.getRoom());

    checkBareJid(bareInviteeJid);

    try
    {
      muc.grantOwnership(bareInviteeJid);
    }
    catch (XMPPException e)
    {
      log.exception("invite - exception", e);
    }

    muc.invite(bareInviteeJid, "");
    // Direct invitation (XEP-0249)
    Message directInvitation = new Message(bareInviteeJid);
    directInvitation.addExtension(new GroupChatInvitation(muc.getRoom()));
    mConnection.sendPacket(directInvitation);

    sendGroupMembershipMessage(muc, bareInviteeJid, GroupMembershipMessageType.joined);

  }

  /**
   * Broadcast a group membership event to all the participants in the given group chat.
   */
  private void sendGroupMembershipMessage(MultiUserChat muc, String bareJid, GroupMembershipMessageType action)
  {
    try
    {
      Message message = muc.createMessage();
      String actionString = "&Action=" + action;
      message.setBody("groupmembership.messaging.vendor.example:" + "JID=" + bareJid + actionString);
      muc.sendMessage(message);
    }
    catch (XMPPException e)
    {
      log.e("Error sending group membership message", e);
    }
  }

  /**
   * Revoke our ownership of the given chat and leave it.
   * Returns true if we were able to successfully revoke ownership and leave the room.
   */
  private boolean revokeOwnershipAndLeave(MultiUserChat muc)
  {
    // leave() is not attempted if revoking ownership throws.
    boolean revokeLeaveSuccess = true;
    String myJid = mConnection.getUser();
    try
    {
      log.i("Revoke ownership for ", muc.getRoom(), " ", myJid);
      muc.revokeOwnership(myJid);
      muc.leave();
    }
    catch (XMPPException e)
    {
      revokeLeaveSuccess = false;
      log.exception("Exception while revoking ownership and leaving " + muc.getRoom(), e);
    }
    return revokeLeaveSuccess;
  }

  /**
   * Deletes the group chat room, sending a "left" message if you are active in the room.
   * @param roomId
   */
  public void deleteRoom(String roomId)
  {
    // The room is left (and possibly destroyed) before its row is deleted, while leaveRoom can
    // still read its status.
    boolean isActive = isGroupChatActive(context, roomId);
    log.i("Delete room ", roomId, " is active ", isActive);
    leaveRoom(roomId, isActive); // sends a "left" message only if active

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    context.getContentResolver().delete(uri, null, null);
  }

  public static boolean isGroupChatActive(Context context, String roomId)
  {
    int status = getGroupChatStatus(context, roomId);
    // Statuses 0 and 1 are both active. A room still being created counts, so deleting it sends a
    // left message.
    return ((status == 1) || (status == 0));
  }

  public static boolean isConversationMuted(Context context, String roomId)
  {
    // Ids without the chatroom prefix are never muted. A stored notifications value of 1 means
    // muted.
    boolean mute = false;

    // get "is muted" status
    if (isGroupChatRoomId(roomId))
    {
      Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
      Cursor cursor = ManagedCursor.query(context.getContentResolver(),
                                          contentUri, null /*projection*/);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int status = cursor.getInt(cursor.getColumnIndex("notifications_id"));
          mute = (status == 1);
        }
        cursor.close();
      }
    }
    return mute;
  }

  /**
   * Any non-zero status is logged to analytics as a mute.
   */
  public static void setGroupChatShowNotifications(Context context, String roomId, int status)
  {
    ContentValues values = new ContentValues(1);
    values.put("notifications_id", status);
    Uri contentUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    context.getContentResolver().update(contentUri, values, null, null);

    // Record whether muting or unmuting (only used for analytics)
    if (status == 0)
    {
      AnalyticsAgent.logEvent("IM unmute group chat");
    }
    else
    {
      AnalyticsAgent.logEvent("IM mute group chat");
    }
  }

  public boolean setGroupChatSubject(String muc, String subject)
  {
    MultiUserChat groupChat = mMUCs.get(muc);
    return setSubject(groupChat, subject);
  }

  /**
   * This returns false for a null MUC or a failed change.
   */
  public boolean setSubject(MultiUserChat muc, String subject)
  {
    if (muc != null)
    {
      try
      {
        muc.changeSubject(subject);
        return true;
      }
      catch (XMPPException e)
      {
        log.exception("muc.changeSubject() failed", e);
      }
    }
    return false;
  }


  /**
   * Leave the group chat with the specified room, optionally sending a message to
   * the other participants to inform them.
   * @return whether it fully succeeded
   */
  public boolean leaveRoom(String roomId, boolean sendGroupMembershipMessage)
  {
    // An untracked room is only marked as status 2 in the database, and false is returned.
    MultiUserChat muc = mMUCs.get(roomId);
    if (muc != null)
    {
      log.i("leaveRoom for ", roomId);

      if (sendGroupMembershipMessage)
        sendGroupMembershipMessage(muc, IMUtils.bareJid(mConnection.getUser()), GroupMembershipMessageType.left);

      return leaveRoom(muc, false /*leave not ban*/, true);
    }
    else
    {
      log.i("leaveRoom for ", roomId, ", not in room");
      setGroupChatStatus(roomId, 2);
    }
    return false;
  }

  private boolean removeRoomFromRoster(String roomId)
  {
    boolean success = true;
    try
    {
      RosterEntry entry = mConnection.getRoster().getEntry(roomId);
      if (entry != null)
      {
        log.i("Remove ", roomId, " from roster");
        mConnection.getRoster().removeEntry(entry);
      }
    }
    catch (XMPPException e)
    {
      log.exception("Failed to remove " + roomId + " from roster", e);
      success = false;
    }
    return success;
  }


  /**
   * @param wasBanned whether we are leaving because we were banned from the room
   * @param recordLeaving whether to add a left/removed item to the group chat
   * @return true only if we revoked our ownership and left a room that has other owners
   */
  private boolean leaveRoom(MultiUserChat muc, boolean wasBanned, boolean recordLeaving)
  {
    // Rules: a room already at status 2 is only untracked. Listeners come off before the roster
    // entry is removed and go back on if that removal fails, leaving the status unchanged. When
    // not banned, we destroy the room if the owner list is empty or holds only us; otherwise we
    // revoke our ownership and leave. A null owner list means the fetch failed, so neither
    // happens, yet the item and status 2 are still written. When banned, the room is neither
    // destroyed nor left here.
    boolean ret = false;
    synchronized (muc)
    {
      log.i("Begin synchronized leaveRoom for ", muc.getRoom());
      if (getGroupChatStatus(muc) != 2)
      {
        removeListeners(muc);

        if (removeRoomFromRoster(muc.getRoom()))
        {
          String bareMyJid = IMUtils.bareJid(mConnection.getUser());

          if (!wasBanned)
          {
            // leaving chat
            List<String> bareOwnerJids = getOwnerJids(muc);
            if (bareOwnerJids != null)
            {
              if (bareOwnerJids.isEmpty() || ((bareOwnerJids.size() == 1) && bareOwnerJids.get(0).equals(bareMyJid)))
              {
                // we are the only owner so destroy chat
                try
                {
                  muc.destroy(null, null);
                }
                catch (Exception e)
                {
                  // stop being an owner and leave instead
                  revokeOwnershipAndLeave(muc);
                }
              }
              else
              {
                // there are other owners - stop being an owner and leave
                ret = revokeOwnershipAndLeave(muc);
              }
            }
          }

          if (recordLeaving)
          {
            // record that we left or were removed in the history list
            int type;
            if (!wasBanned)
              type = 5;
            else
              type = 11;
            addGroupItem(bareMyJid, null, muc, type, new Date());
          }

          // set status to left
          setGroupChatStatus(muc, 2);
        }
        else
        {
          // We failed to remove the chat room from the roster, so re-add our listeners
          addListeners(muc);
        }
      }
      log.i("End synchronized leaveRoom for ", muc.getRoom());
    }

    log.i("Stop tracking muc: ", muc.getRoom(), ", ", muc);
    // This runs on every path, even when the room was already at status 2 or the roster removal
    // failed, so the room is always untracked afterwards.
    mMUCs.remove(muc.getRoom());

    return ret;
  }

  /**
   * @return A list of the bare jids of this chat's current owners
   */
  private List<String> getOwnerJids(MultiUserChat muc)
  {
    // A null return means the fetch failed and differs from an empty list. Callers treat null as
    // "unknown": joinRoom leaves, updateParticipantsForRoom does nothing and leaveRoom skips
    // destroying. A 404 means the room is gone at the server.
    List<String> ownerList = new ArrayList<String>();

    try
    {
      Collection<Affiliate> owners = muc.getOwners();

      if (owners != null)
      {
        for (Affiliate affiliate : owners)
        {
          // Ignore empty jids when calculating the owners
          String jid = affiliate.getJid();
          // Affiliates without a jid are dropped, so they cannot stop us counting as the only
          // owner.
          if (jid != null && !jid.isEmpty())
          {
            ownerList.add(jid);
          }
        }
      }

      log.i("Chatroom ", muc.getRoom(), " has owners: ", ownerList);
    }
    catch (XMPPException e)
    {
      XMPPError error = e.getXMPPError();
      if (error != null && error.getCode() == 404)
      {
        log.e("Failed to get list of owner JIDs for chatroom that does not exist at the server: ",
              muc.getRoom());
      }
      else
      {
        log.exception("Failed to get list of owner JIDs for chatroom " + muc.getRoom(), e);
      }
      ownerList = null;
    }
    return ownerList;
  }

  public MultiUserChat getMUCForConversationId(String conversationId)
  {
    return mMUCs.get(conversationId);
  }

  /**
   * Ban the MUC participant from the given MUC
   * @param roomID - The MUC to ban them from
   * @param participantBareJid - the bare jid of the participant to ban
   * @param participantName - the display name of the participant
   */
  public void banParticipant(String roomID, String participantBareJid, String participantName)
  {
    // Can't ban ourself
    if (participantBareJid.startsWith(IMUtils.bareJid(mConnection.getUser())))
    {
      log.e("User has attempted to ban themselves from group chat.");
      return;
    }

    MultiUserChat muc = getMUCForConversationId(roomID);

    log.i("Banning participant ", participantBareJid, " from ", muc);

    boolean success = false;

    if (muc != null)
    {
      try
      {
        try
        {
            // Order: ownership is revoked, then the ban is broadcast, then the ban is applied. If
            // any of these throws, invite() grants ownership again and also sends a joined
            // broadcast.
            muc.revokeOwnership(participantBareJid);

            sendGroupMembershipMessage(muc, participantBareJid, GroupMembershipMessageType.banned);

            muc.banUser(participantBareJid, "");
            success = true;
        }
        catch (XMPPException ex)
        {
          log.e("Failed to ban member: ", ex);
          // restore their ownership
          invite(muc, participantBareJid);
        }
      }
      catch (IllegalStateException ex)
      {
        log.e("Failed to ban member: ", ex);
      }
    }

    // This also covers a room we do not track. The UI receives the intent with the display name.
    if (!success)
    {
      // Let the UI show an error
      Intent banErrorIntent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SHOW_BAN_FAILED_ERROR");
      banErrorIntent.putExtra("participant name", participantName);
      context.sendBroadcast(banErrorIntent);
    }
  }

}
