package com.cysadex.im;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;

/**
 * This class manages chat room joining. Without enhanced joining, chat rooms
 * are joined immediately when they are received from the roster. With
 * enhanced joining (the server supports MAM and the branding enables it),
 * a chat room is joined once both the room and the date to join it from
 * have been received, or when the archive query completes.
 */
public class GroupMembershipManager
{
    private static final Logger log = new Logger(GroupMembershipManager.class);

    // Whether the server supports MAM.
    private boolean mServerSupportsMAM;

    // The server can send us a roster of chatrooms before we have a date
    // to join them from. Store these chatroom names to be joined when the
    // date arrives or the MAM query completes.
    private final Set<String> mChatRoomsToJoin = new HashSet<String>();

    // Similarly, a date to join from can arrive before the chat room itself
    // is received from the roster. In this case we're going to need
    // to join when we receive the chat room.
    private final Map<String, Date> mDateToJoinChatRoom = new HashMap<String, Date>();
    private final Object mLock = new Object();

    private final boolean mBrandingSupportsEnhancedJoin;
    private XMPPConnection mConnection;
    private final GroupChatManager mGroupChatManager;

    /**
     * enhancedJoiningSupported() needs mBrandingSupportsEnhancedJoin, which this constructor fixes
     * at false, so every room received from the roster is joined at once with a null date and
     * nothing is ever stored.
     */
    public GroupMembershipManager(GroupChatManager groupChatManager)
    {
        log.i("Created GroupMembershipManager");

        mGroupChatManager = groupChatManager;

        // Enhanced joining is disabled.
        mBrandingSupportsEnhancedJoin = false;

        // Until we have indication otherwise we will assume that MAM is
        // supported.
        mServerSupportsMAM = true;
    }

    // Records whether the server supports MAM. If enhanced joining is not
    // in use, any stored chat rooms are joined straight away.
    public void setArchiveSupported(boolean archiveSupported)
    {
        log.d("Archive supported ", archiveSupported);

        // Stays null while enhanced joining is still in use; stored rooms then wait for their date
        // or for archiveQueryComplete().
        List<String> roomsToJoin = null;
        synchronized (mLock)
        {
            // Record this latest state.
            mServerSupportsMAM = archiveSupported;

            if (!enhancedJoiningSupported())
            {
                // Copy and clear under the lock, then join outside it, so joinRoomFromRoster()
                // never runs while mLock is held and each stored room is joined once only.
                roomsToJoin = new ArrayList<String>(mChatRoomsToJoin);
                mChatRoomsToJoin.clear();
            }
        }

        if ((roomsToJoin != null) && !roomsToJoin.isEmpty())
        {
            log.i("Joining some chat rooms ", roomsToJoin.size());
            for (String chatRoom : roomsToJoin)
            {
                joinChatRoom(chatRoom, null);
            }
        }
    }

    public void archiveQueryComplete()
    {
        // Join any chat rooms stored while waiting for the archive query.
        List<String> roomsToJoin;
        synchronized (mLock)
        {
            roomsToJoin = new ArrayList<String>(mChatRoomsToJoin);
            mChatRoomsToJoin.clear();
        }

        if (!roomsToJoin.isEmpty())
        {
            log.i("Archive query complete, joining ", roomsToJoin.size());
            for (String chatRoom : roomsToJoin)
            {
                joinChatRoom(chatRoom, null);
            }
        }
    }

    // Indicates that we've seen a chat room from the roster.
    public void chatRoomReceivedFromRoster(String chatRoom)
    {
        log.d("Chat room received from roster ", chatRoom);
        if (enhancedJoiningSupported())
        {
            Date timestamp = null;
            boolean joining = false;

            synchronized (mLock)
            {
                // remove() rather than get(), so a stored date is used for one join only. If the
                // date came first, join now with it; otherwise keep the room until its date
                // arrives.
                timestamp = mDateToJoinChatRoom.remove(chatRoom);

                if (timestamp == null)
                {
                    log.d("Storing chatroom ", chatRoom);
                    mChatRoomsToJoin.add(chatRoom);
                }
                else
                {
                    log.d("Joining chatroom ", chatRoom, " with date ", timestamp);
                    joining = true;
                }
            }

            if (joining)
            {
                joinChatRoom(chatRoom, timestamp);
            }
        }
        else
        {
            // Not using enhanced joining. Join straight away.
            joinChatRoom(chatRoom, null);
        }
    }

    // Indicates that we've received the date from which to join a chat room.
    public void chatRoomDateReceived(String chatRoom, Date date)
    {
        log.d("Chat room date received ", chatRoom, " date: ", date);
        if (enhancedJoiningSupported())
        {
            boolean joining = false;

            synchronized (mLock)
            {
                // True only if the room was waiting, and it is taken out of the set so it is not
                // joined a second time. If the room was not waiting, a later date for the same
                // room replaces any earlier stored one.
                joining = mChatRoomsToJoin.remove(chatRoom);

                // If we're not going to join it now, store this timestamp
                // so that we can join it later.
                if (!joining)
                {
                    mDateToJoinChatRoom.put(chatRoom, date);
                }
            }

            if (joining)
            {
                joinChatRoom(chatRoom, date);
            }
        }
    }

    // Clears the stored state when the connection changes.
    public void setConnection(XMPPConnection connection)
    {
        synchronized (mLock)
        {
            log.i("setConnection was: ", mConnection, ", now: ", connection);

            // Compared by reference. Passing the same connection again keeps the stored rooms and
            // dates; a new one drops state that belonged to the old connection.
            if (mConnection != connection)
            {
                log.i("Clearing maps on connection change; ", mChatRoomsToJoin.size(), " cleared");
                // Until we know otherwise we assume that the
                // server supports MAM.
                mServerSupportsMAM = true;
                mChatRoomsToJoin.clear();
                mDateToJoinChatRoom.clear();
            }

            mConnection = connection;
        }
    }

    private void joinChatRoom(String room, Date since)
    {
        mGroupChatManager.joinRoomFromRoster(room, since);
    }

    /**
     * Determines whether we should do enhanced joining or not.
     */
    private boolean enhancedJoiningSupported()
    {
        // Java locks are reentrant, so this can be called from inside setArchiveSupported()'s
        // synchronized block.
        synchronized(mLock)
        {
            return mServerSupportsMAM && mBrandingSupportsEnhancedJoin;
        }
    }
}
