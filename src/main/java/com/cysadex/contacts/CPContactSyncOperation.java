/*
 * Adapts the generic contact sync to one server mailbox. It names the contacts collection, treats
 * the server as full at a per-mailbox contact limit, and finds and clears pending contacts through
 * the shared ContactCorrelator. It also kicks the mailbox manager to push changes and flags local
 * deletions in shared preferences. The engine constructor loads the mailbox data and correlator
 * once, while the context-only constructor leaves them null, so isServerFull, the pending-contact
 * methods and updateServer need the first constructor.
 */
package com.cysadex.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.WorkRequestManager;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/// <summary>
/// Class CPContactSyncOperation is an extension of ContactSyncOperation that is
/// specific to CommPortal account/sync
/// </summary>
public class CPContactSyncOperation extends ContactSyncOperation
{

  private static final Logger log = new Logger(CPContactSyncOperation.class);

  private final ContactCorrelator contactCorrelator;
  private final Context context;
  private final EngineContextInterface engineContext;
  private final ContentValues mMailboxData;
  private final long mMailboxId;
  private static final String ALL_CONTACTS = "allcontacts";

  public CPContactSyncOperation(EngineContextInterface engineContext,
                                Contact[] contacts,
                                long mailboxId,
                                String accountName)
    throws AccountException
  {
    super(R.string.contacts, ALL_CONTACTS, true, contacts, accountName);

    this.engineContext = engineContext;
    // The engine context is itself a Context, so getContext returns the engine context here.
    this.context = engineContext;
    mMailboxId = mailboxId;
    // Mailbox data is read once; isServerFull later reads the contact limit from it.
    mMailboxData = this.engineContext.getDb().getMailboxDataContentValues(mailboxId);
    WorkRequestManager workRequestManager = engineContext.getMailboxManager().findWorkRequestManager();
    log.d("Have work request manager");

    this.contactCorrelator = workRequestManager.getContactCorrelator();
  }

  /**
   * Constructor without an engine; the mailbox data and contact correlator are left unset.
   */
  public CPContactSyncOperation(Context context, String accountName)
  {
    super(R.string.contacts, ALL_CONTACTS, true, accountName);

    this.context = context;
    this.engineContext = null;
    mMailboxData = null;
    this.contactCorrelator = null;
    mMailboxId = -1;
  }

  @Override
  public Context getContext()
  {
    return context;
  }

  @Override
  public boolean isServerFull()
  {
    log.d("see if server is full");

    // Example: with a limit of 200, exactly 200 contacts already count as full, since the check
    // uses >=.
    int cos_max_num_contacts = mMailboxData.getAsInteger("cos_max_num_contacts");
    return (mContacts.length >= cos_max_num_contacts);
  }

  @Override
  Contact getPendingContact(Contact contact)
  {
    return contactCorrelator.findMatchingContact(contact);
  }

  @Override
  void completePendingContact(Contact pendingContact)
  {
    contactCorrelator.removeContact(pendingContact);
  }

  @Override
  void updateServer()
  {
    engineContext.getMailboxManager().kick(mMailboxId, 3072L);
  }

  @Override
  void deletedLocalContact()
  {
    // Record that a contact has been deleted locally
    SharedPreferences sharedPreferences =
      context.getSharedPreferences("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted", Context.MODE_PRIVATE);
    // apply() writes asynchronously. This method only ever sets the flag to true.
    sharedPreferences.edit().putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted", true).apply();
  }

  @Override
  Contact createContact(Long rawContactId, String uid, Cursor c)
  {
    // Each raw contact chosen by getSelection is built as a CPContact from its id, UID and data
    // cursor.
    return new CPContact(rawContactId, uid, c);
  }

  @Override
  String getSelection()
  {
    // Only raw contacts without a sync1 value are selected.
    return ContactsContract.RawContacts.SYNC1 + " is null";
  }

  @Override
  String[] getSelectionArgs()
  {
    // The selection has no placeholders, so no arguments are needed.
    return null;
  }
}
