package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.share.ShareInfo;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a conversation in IMActivity. The intent carries the conversation type
 * ("conversation_summary_type"), and then either the contact ("contact_id", plus the preferred
 * chat address as "edited jid") or the conversation ID ("conversation id"), with any known
 * recipients, message text or shared content.
 */
public class IMConversationHelper
{
    private static final Logger log = new Logger(IMConversationHelper.class);

    private IMConversationHelper()
    {
    }

    /**
     * A one to one conversation with a contact; IMActivity finds the contact's chat address and
     * SMS numbers itself. recipients and conversationId may be null.
     */
    public static void showWithContact(Context context,
                                       long contactId,
                                       List<IMRecipient> recipients,
                                       String conversationId)
    {
        Intent intent = conversationIntent(context, IMConversationType.ONE_TO_ONE_WITH_CONTACT, recipients, conversationId);
        putContactId(intent, contactId);
        start(context, intent);
    }

    /**
     * A one to one conversation with a contact, using the given chat address of theirs.
     */
    public static void showWithContact(Context context, long contactId, String chatAddress)
    {
        Intent intent = conversationIntent(context, IMConversationType.ONE_TO_ONE_WITH_CONTACT, null, null);
        putContactId(intent, contactId);
        intent.putExtra("edited jid", chatAddress);
        start(context, intent);
    }

    /**
     * A one to one conversation with an address or number that is not a contact.
     */
    public static void showNoContact(Context context, List<IMRecipient> recipients, String conversationId)
    {
        start(context, conversationIntent(context, IMConversationType.ONE_TO_ONE_NO_CONTACT, recipients, conversationId));
    }

    /**
     * The group chat in the given room; recipients may be null.
     */
    public static void showForGroupChat(Context context, ArrayList<IMRecipient> recipients, String room)
    {
        start(context, conversationIntent(context, IMConversationType.GROUP_CHAT, recipients, room));
    }

    /**
     * An existing conversation, opened with body ready to send.
     */
    public static void showWithConversationId(Activity activity,
                                              List<IMRecipient> recipients,
                                              String conversationId,
                                              String body)
    {
        Intent intent;
        Long contactId = IMCurrentChatsHelper.getContactIdFromConversationId(conversationId);
        if (GroupChatManager.isGroupChatRoomId(conversationId))
        {
            intent = conversationIntent(activity, IMConversationType.GROUP_CHAT, recipients, conversationId);
        }
        else if (contactId != null && contactId != 0)
        {
            intent = conversationIntent(activity, IMConversationType.ONE_TO_ONE_WITH_CONTACT, recipients, conversationId);
            putContactId(intent, contactId);
        }
        else
        {
            intent = conversationIntent(activity, IMConversationType.ONE_TO_ONE_NO_CONTACT, recipients, conversationId);
        }
        if (body != null)
        {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        start(activity, intent);
    }

    /**
     * Opens the conversation of the given type, unless preventChat says the chat is already open
     * below the calling screen: then that screen is closed to return to it.
     */
    public static void maybeShow(Context context,
                                 boolean preventChat,
                                 IMConversationType conversationType,
                                 Long contactId,
                                 List<IMRecipient> recipients,
                                 String conversationId)
    {
        if (preventChat)
        {
            log.i("Chat prevented, return to the existing chat");
            if (context instanceof Activity)
            {
                ((Activity) context).finish();
            }
            return;
        }

        if (conversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT)
        {
            showWithContact(context, (contactId != null) ? contactId : 0, recipients, conversationId);
        }
        else
        {
            start(context, conversationIntent(context, conversationType, recipients, conversationId));
        }
    }

    /**
     * The chat with the contact of the call shown in the in-call overlay, opened over whatever is
     * on screen.
     */
    public static void showConversationFromOverlay(Context context, long contactId)
    {
        if (contactId == 0)
        {
            log.w("No contact to chat with from the overlay");
            return;
        }
        Intent intent = conversationIntent(context, IMConversationType.ONE_TO_ONE_WITH_CONTACT, null, null);
        putContactId(intent, contactId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The conversation with the contact or chat address chosen for a share; IMActivity sends the
     * shared file or text once it is connected to the service.
     */
    public static void showWithContactForShare(Activity activity, ShareInfo shareInfo)
    {
        Intent intent;
        String jid = shareInfo.getJid();
        if (shareInfo.getContactId() != 0)
        {
            intent = conversationIntent(activity, IMConversationType.ONE_TO_ONE_WITH_CONTACT, null, null);
            putContactId(intent, shareInfo.getContactId());
            intent.putExtra("edited jid", jid);
        }
        else
        {
            ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();
            recipients.add(IMRecipient.fromJid(null, jid));
            IMSystem imSystem = IMSystemHolder.getIMSystem();
            String conversationId = (imSystem != null) ? imSystem.conversationIdForJid(jid) : jid;
            intent = conversationIntent(activity, IMConversationType.ONE_TO_ONE_NO_CONTACT, recipients, conversationId);
        }
        intent.putExtra("share info", shareInfo);
        start(activity, intent);
    }

    private static Intent conversationIntent(Context context,
                                             IMConversationType conversationType,
                                             List<IMRecipient> recipients,
                                             String conversationId)
    {
        log.i("Show conversation ", conversationId, " of type ", conversationType);
        Intent intent = new Intent(context, IMActivity.class)
                .putExtra("conversation_summary_type", conversationType);
        if (conversationId != null)
        {
            intent.putExtra("conversation id", conversationId);
        }
        if (recipients != null)
        {
            intent.putParcelableArrayListExtra(IMActivity.EXTRA_RECIPIENTS, new ArrayList<IMRecipient>(recipients));
        }
        return intent;
    }

    /**
     * IMActivity reads the contact ID with getIntExtra.
     */
    private static void putContactId(Intent intent, long contactId)
    {
        intent.putExtra("contact_id", (int) contactId);
    }

    private static void start(Context context, Intent intent)
    {
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
