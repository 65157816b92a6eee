package com.cysadex.im;

import android.content.Context;
import android.os.AsyncTask;

import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Thread for looking up the details needed to update the
 * UI for an IM message.
 *
 */
public class IMContactLookup extends AsyncTask<String, Void, AbstractContactDetails>
{
    // Log
    private static final Logger log = new Logger(IMContactLookup.class);

    private final Context context;
    private final ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    private final AbstractContactDetails result;

    public IMContactLookup(Context context, AbstractContactDetails result)
    {
        log.d("ContactLookup");
        this.context = context;
        this.result = result;
    }

    /**
     * Runs both steps on the calling thread instead of going through execute(). onPostExecute
     * therefore runs on that same thread too.
     */
    public void executeSynchronously(String chatAddress)
    {
        doInBackground(chatAddress);
        this.onPostExecute(result);
    }

    @Override
    protected AbstractContactDetails doInBackground(String... params)
    {
        log.d("doInBackground");

        // params[0] is the chat address and must be present. params[1] is optional and is a
        // fallback name used only when no contact name is found.
        String chatAddress = params[0];
        String defaultName = null;
        if (params.length > 1)
        {
            defaultName = params[1];
        }

        // In the rare situation where we're sent a bad stanza, we don't have a chat address
        // That's not worth crashing over
        if (!Strings.isEmpty(chatAddress))
        {
            List<ContactName> contactNames = KoinJavaComponent.get(ChatAddressUtils.class).namesFromChatAddress(chatAddress);

            // If we have a contact name(s), take the id of the first one, in case we start a call
            if (!contactNames.isEmpty())
            {
                // result is the object passed to the constructor. It is filled in place and the
                // same instance is returned and then updated.
                result.id = contactNames.get(0).getContactId();
            }

            // Name precedence is the contact display name, then defaultName, then the raw chat
            // address.
            result.name = contactDisplayUtils.getContactNameDisplayString(contactNames);

            // If we can't find a display name from our Contact name table, fall back to other alternatives
            if (Strings.isEmpty(result.name))
            {
                log.d("Didn't find contact for chatAddress ", chatAddress, " in database");

                if (!Strings.isEmpty(defaultName))
                {
                    log.d("Using default name");
                    result.name = defaultName;
                }
                else
                {
                    log.d("Using chat address");
                    result.name = chatAddress;
                }
            }
        }
        else
        {
            // With a null or empty address the name is cleared and id is left as it was.
            result.name = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(AbstractContactDetails result)
    {
        log.d("onPostExecute");
        result.updateContactDetails(context);
    }

}
