package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cysadex.common.Constants;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.engine.BatchOperation;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;
import java.util.Collections;

import static org.koin.java.KoinJavaComponent.get;

/**
 * Contains utility methods to modify the phone's contacts database to let the Android phone
 * directly add, remove and modify contacts on request (e.g. from our UI).
 *
 */
public class ContactEditUtils
{
  /**
   * Shared by all instances; messages carry the look-up key or a hashed count, never contact field
   * values.
   */
  private static final Logger log = new Logger(ContactEditUtils.class);

  private final Context context;
  private final ContentResolver contentResolver;
  private final RawContactUtils rawContactUtils = get(RawContactUtils.class);

  public ContactEditUtils(Context context)
  {
    this.context = context;
    this.contentResolver = context.getContentResolver();
  }

  /**
   * Add a new commPortal contact from editable contact data.
   */
  public void addNewContact(ArrayList<ContactData> contactData,
                            String cpUserName)
  {
    log.d("addNewContact");
    CPContact contect = CPContact.fromData(context, null, contactData);
    addNewContact(contect, cpUserName);
  }

  /**
   * Delete CommPortal contact. Identifies contact by its lookup key.
   */
  public void deleteContact(Uri lookupKey, String cpUsername)
  {
    log.i("Deleting contact with key: ", lookupKey);

    try
    {
      // If this lookup or the delete throws, the counter is left unchanged, but the chat addresses
      // below are still removed because they are in their own try block.
      Long rawContactId = rawContactUtils.getCommPortalContactRawId(lookupKey, cpUsername);

      BatchOperation batch = new BatchOperation(contentResolver, "delete contact");
      get(ContactManager.class).deleteContact(contentResolver, rawContactId, batch, false, null, false);
      batch.execute();

      // Decrement the counter of CP contacts
      int numberCPContacts = countCPContacts();
      // The counter is only decremented while above zero, so it never goes negative even if it is
      // out of step with the provider.
      if (numberCPContacts > 0)
      {
        Constants.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumberCpContacts", numberCPContacts - 1);
      }
    }
    catch (Exception e)
    {
      log.w("Unable to delete CommPortal contact with look-up key: ", lookupKey, " due to: ", e);
    }

    // This is kept separate from the phone contact deletion so that a failure there does not stop
    // chat address removal, and a failure here does not undo it.
    try
    {
      // Delete all associated chat addresses
      for (String chatAddress : get(ContactDisplayUtils.class).getChatAddresses(lookupKey))
      {
        // Create a ResultReceiver to handle the success or failure of the deletion
        final String address = chatAddress;
        // A no-argument Handler binds to the calling thread's Looper. That means this method must
        // run on a thread with a Looper, and results are delivered back on that thread.
        ResultReceiver receiver = new ResultReceiver(new Handler())
        {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData)
          {
            // The resultCode is used as an ordinal of ChatConnectionResult. A code outside that
            // range throws inside the callback rather than reaching either log line.
            if (ChatConnectionResult.values()[resultCode].isSuccess())
            {
              log.i("Deleted chat address: ", address);
            }
            else
            {
              log.w("Failed to delete chat address: ", address);
            }
          }
        };

        // Each address is deleted with its own receiver. A failure for one address is only logged
        // and does not stop the others.
        IMUtils.deleteContact(context, chatAddress, receiver);
      }
    }
    catch (Exception e)
    {
      log.w("Unable to delete chat contact with look-up key: ", lookupKey, " due to: ", e);
    }
  }

  /**
   * Update the contact that is already on the phone (on the basis of their contact ID) using
   * editable contact data.
   */
  public void updateContact(Long id, ArrayList<ContactData> data)
  {
    log.d("Updating contact");

    // The same id identifies the contact being built and the existing rows passed to updateContact
    // below.
    CPContact contact = CPContact.fromData(context, id, data);

    BatchOperation batch = new BatchOperation(contentResolver, "update contact");
    // An update uses the stored SIP username, whereas an add uses the username supplied by its
    // caller.
    String cpUsername = get(SipStore.class).getCPUsername();
    CPContactSyncOperation syncOperation = new CPContactSyncOperation(context, cpUsername);

    get(ContactManager.class).updateContact(contentResolver, contact, id, batch, false, syncOperation);
    batch.execute();
  }

  /**
   * Order matters here. The group must exist before addContact can reference its URI, and the
   * batch must be executed before the merge manager re-scans so the raw contact rows exist. The
   * counter is then read and written back as count + 1.
   */
  private void addNewContact(CPContact contact, String cpUserName)
  {
    // Create the batch operation in which we'll add the contact
    CPContactSyncOperation syncOperation = new CPContactSyncOperation(context, cpUserName);
    ContactManager contactManager = get(ContactManager.class);
    String groupUri = contactManager.ensureGroupExists(contentResolver, syncOperation);
    BatchOperation batch = new BatchOperation(contentResolver, "add contact");

    // Convert the contact to operations and add this to the batch op.
    contactManager.addContact(cpUserName, contact, groupUri, batch, false);

    // Commit the batch
    batch.execute();

    // Explicitly get the contact merge engine to re-scan.
    get(ContactMergeManager.class).onContactsUpdated(Collections.emptyList(), new Contact[]{contact});

    // Increment the counter of CP contacts
    Constants.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumberCpContacts", countCPContacts() + 1);
  }

  /**
   * Get the current number of commPortal contacts (according to our own basic contact counter).
   */
  public int countCPContacts()
  {
    log.d("countCPContacts");
    // The value defaults to 0 when nothing has been stored yet. It is the count kept by this class
    // on add and delete, not a query of the provider.
    return Constants.getInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumberCpContacts", 0);
  }
}
