/*
 * Syncs BG line contacts. It selects raw contacts tagged with the BG SYNC1 value and rebuilds each
 * one as a BGContact. It drops the contact whose number is the mailbox's own. It can also ask the
 * app service to add each contact's chat address to the IM roster. The roster setting is read once
 * at construction, so a change only takes effect in a new operation.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

public class BGContactSyncOperation extends ContactSyncOperation
{
  private final EngineContextInterface context;
  private static final Logger log = new Logger(BGContactSyncOperation.class);
  private static final String BG_LINE_GROUP = "bglines";
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
  private final boolean shouldIncludeBGContactsInRoster;

  public BGContactSyncOperation(EngineContextInterface engineContext, Contact[] contacts, String user)
  {
    super(R.string.contacts_bg_line, BG_LINE_GROUP, false, contacts, user);
    context = engineContext;
    shouldIncludeBGContactsInRoster = IMHelper.includeBGContactsInIMRoster();
  }

  @Override
  public Context getContext()
  {
    return context;
  }

  @Override
  boolean excludeContact(Contact contact)
  {
    // Prevent the mailbox number itself appearing in the contacts.
    String workPhoneE164 = contact.getWorkPhone();
    // The stored work number is converted to CommPortal format so it can be compared with the
    // mailbox number. A contact whose number does not match is kept.
    String workPhone = phoneNumbers.formatNumberToSendToCommPortal(workPhoneE164);
    return (mMailboxNumber.equals(workPhone));
  }

  @Override
  void maybeAddToImRoster(Contact contact)
  {
    if (!shouldIncludeBGContactsInRoster)
    {
      return;
    }

    final String chatAddress = contact.getChatAddress();
    if (chatAddress == null)
    {
      log.i("No chat address for this contact, don't add to the contact to the roster");
      return;
    }

    log.i("Ensuring JID ", LogHasher.logHasher(chatAddress), " is added to the roster. Family name: ", LogHasher.logHasher(contact.getFamilyName()), ", Given name:", LogHasher.logHasher(contact.getGivenName()), ", Full name: ", LogHasher.logHasher(contact.getFullName()));

    // We don't wait for the response; failures are only logged.
    ResultReceiver receiver = new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        // The result code is used as an index into the ChatConnectionResult values, so the service
        // must report an ordinal of that enum.
        ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
        if (!result.isSuccess())
        {
          log.w("Failed to add JID ", LogHasher.logHasher(chatAddress), " to roster ", result);
        }
      }
    };

    // The request goes to AppService with the chat address as the remote JID and the full name as
    // the nickname. The receiver travels inside the intent so the result can be sent back.
    Intent imIntent = new Intent(context, AppService.class)
      .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ADD_TO_ROSTER")
      .putExtra("receiver", receiver)
      .putExtra("remote jid", chatAddress)
      .putExtra("nickname", contact.getFullName());
    context.startService(imIntent);
  }

  @Override
  String[] getSelectionArgs()
  {
    return new String[] {BGContact.SYNC1};
  }

  @Override
  Contact createContact(Long rawContactId, String group, Cursor cursor)
  {
    // The group argument is not used; all data comes from the cursor rows.
    return new BGContact(rawContactId, cursor);
  }

  @Override
  String getSelection()
  {
    // Together with getSelectionArgs, this matches raw contacts whose SYNC1 equals
    // BGContact.SYNC1.
    return RawContacts.SYNC1 + " = ?";
  }

}
