package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.frontend.ContactDetailsActivity;
import com.cysadex.contacts.frontend.ContactEditActivity;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.App;
import com.cysadex.im.ContactDisplayResult;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Contact screens reached from chat: a chat participant's contact details, and adding a chat
 * address or SMS number to the contacts.
 */
public class IMContactsHelper
{
    private static final Logger log = new Logger(IMContactsHelper.class);

    private IMContactsHelper()
    {
    }

    /**
     * Shows the contact in ContactDetailsActivity. preventChat: a chat with them is already open
     * below; inhibitClickHandler: the chat address rows do nothing when clicked; readOnly: no
     * editing.
     */
    public static void viewContact(Activity activity,
                                   long contactId,
                                   boolean preventChat,
                                   boolean inhibitClickHandler,
                                   boolean readOnly)
    {
        Intent intent = detailsIntent(activity, contactId, preventChat, inhibitClickHandler, readOnly);
        if (intent != null)
        {
            activity.startActivity(intent);
        }
    }

    /**
     * Shows the contact behind a chat result: its own contact, else the contact holding its chat
     * address. The chat address goes along so the details screen treats it as a chat contact.
     */
    public static void viewContact(Activity activity,
                                   ContactDisplayResult result,
                                   boolean preventChat,
                                   boolean inhibitClickHandler,
                                   boolean readOnly)
    {
        Long contactId = result.getContactId();
        if ((contactId == null || contactId == 0) && result.getJid() != null)
        {
            ContactName contact = KoinJavaComponent.get(ChatAddressUtils.class).nameFromChatAddress(result.getJid());
            contactId = (contact != null) ? contact.getContactId() : null;
        }
        log.user("View contact ", contactId, " for chat result");

        if (contactId == null || contactId == 0)
        {
            new ToastDisplayer(activity).showToast(R.string.contact_not_found, Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = detailsIntent(activity, contactId, preventChat, inhibitClickHandler, readOnly);
        if (intent != null)
        {
            if (result.getJid() != null)
            {
                intent.putExtra("remote jid", result.getJid());
                intent.putExtra("nickname", result.getDisplayName());
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Adds the other party of a one to one conversation to the contacts: an SMS number through
     * the usual add-contact flow, a chat address as a new chat contact.
     */
    public static void addContact(ContactsHelper contactsHelper, Activity activity, String conversationId)
    {
        IMSystem imSystem = IMSystemHolder.getIMSystem();
        if (imSystem != null && imSystem.isConversationIdForSms(conversationId))
        {
            log.i("Add SMS number to contacts");
            try
            {
                contactsHelper.handleAddToContactPressed(activity, conversationId, -1, null, App.getAccountInterface());
            }
            catch (AccountException e)
            {
                log.i("Account error ", e);
                e.handle(activity);
            }
        }
        else
        {
            addIMContact(activity, conversationId);
        }
    }

    /**
     * Opens the new contact screen for a chat contact with the given chat address.
     */
    public static void addIMContact(Context context, String jid)
    {
        log.i("Add chat contact");
        Intent intent = new Intent(context, ContactEditActivity.class)
                .putExtra(ContactEditActivity.EXTRA_IM_CHAT_CONTACT, true)
                .putExtra("remote jid", jid)
                // Chat contacts aren't associated with a mailbox, so pass an invalid mailbox ID
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1L);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent detailsIntent(Activity activity,
                                        long contactId,
                                        boolean preventChat,
                                        boolean inhibitClickHandler,
                                        boolean readOnly)
    {
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(activity.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        if (lookupUri == null)
        {
            log.w("Contact ", contactId, " not found");
            new ToastDisplayer(activity).showToast(R.string.contact_not_found, Toast.LENGTH_SHORT);
            return null;
        }
        return new Intent(activity, ContactDetailsActivity.class)
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri", lookupUri.toString())
                .putExtra("prevent chat", preventChat)
                .putExtra("inhibit_click_handler", inhibitClickHandler)
                .putExtra("read only", readOnly);
    }
}
