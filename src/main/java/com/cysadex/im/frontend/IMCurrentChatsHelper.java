package com.cysadex.im.frontend;

import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.JidRosterEntry;

import java.util.List;

/**
 * Helpers for the rows of the current chats list.
 */
public class IMCurrentChatsHelper
{
    private IMCurrentChatsHelper()
    {
    }

    /**
     * The contact behind a one to one conversation (a chat address or an SMS number), found the
     * way the chat list finds it: through the roster entries for the conversation. Null for group
     * chats, and when no contact, or more than one, matches.
     */
    public static Long getContactIdFromConversationId(String conversationId)
    {
        IMSystem imSystem = IMSystemHolder.getIMSystem();
        if (conversationId == null || imSystem == null || GroupChatManager.isGroupChatRoomId(conversationId))
        {
            return null;
        }

        List<JidRosterEntry> entries = imSystem.getJidRosterEntries(conversationId);
        if (entries != null && entries.size() == 1)
        {
            JidRosterEntry entry = entries.get(0);
            if (!entry.multipleContacts && entry.isContact())
            {
                return entry.getContactId();
            }
        }
        return null;
    }
}
