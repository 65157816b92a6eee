package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import static org.koin.java.KoinJavaComponent.get;

/*
 * This provides a central point for logic relating to native contacts which uses Android UI elements, hence is a
 * (client side) helper rather than a contacts util. This means that it may need an activity or android context.
 * Where it needs just the context it stores the context the class is constructed with, and includes checks where it
 * requires an activity rather than just a context to assert that if an activity has been supplied as an argument it is
 * not null.
 */
public class ContactsHelper
{
  private static final Logger log = new Logger(ContactsHelper.class);

  private final ContactEditUtils contactEditUtils = get(ContactEditUtils.class);
  private final ContactNumberUtils contactNumberUtils = get(ContactNumberUtils.class);
  private final ContactUtils contactUtils = get(ContactUtils.class);
  private final RawContactUtils rawContactUtils = get(RawContactUtils.class);

  private final Context context;
  private final ToastDisplayer toaster;

  public ContactsHelper(Context aContext)
  {
    context = aContext;
    toaster = new ToastDisplayer(context);
  }

  //
  // Methods for checking whether contacts can be added or linked.
  //

  public boolean  canAddMoreContacts(AccountManagementInterface accountManagement)
  {
    // Capacity counts only CP contacts against the mailbox limit. At num == max the list is full.
    int max = getMaxNumContacts(accountManagement);
    int num = contactEditUtils.countCPContacts();

    log.d("Have ", num, " and allowed ", max);

    return  (num < max);
  }

  public int getMaxNumContacts(AccountManagementInterface accountManagement)
  {
    log.d("getMaxNumContacts");
    // Don't really want a maximum, but not having a maximum will probably annoy
    // more people than it helps, so cap it somewhere.
    int maxNumContacts = 1000;

    ContentValues mbData = accountManagement.getMailboxData();

    if (mbData != null)
    {
      // When mailbox data exists, its cos_max_num_contacts value always replaces the default.
      maxNumContacts = mbData.getAsInteger("cos_max_num_contacts");
      log.d("Max num contacts: ", maxNumContacts);
    }
    return maxNumContacts;
  }

  //
  // Methods for creating contacts
  //

  public void handleNewContactPressed(Activity activity, AccountManagementInterface accountManagement)
                                                                                         throws AccountException
  {
    // -1: no message type
    handleAddToContactPressed(activity, null, -1, null, accountManagement);
  }

  /**
   * With contacts integration, this opens ContactEditActivity unless the limit is reached.
   * Otherwise it hands off to the native contacts app. number and chatDisplayName may be null.
   * messageType 2 adds a work-fax number type, and -1 means none.
   */
  public void handleAddToContactPressed(Activity activity,
                                        String number,
                                        int messageType,
                                        String chatDisplayName,
                                        AccountManagementInterface accountManagement)
                                                                            throws AccountException
  {
    log.d("handleAddToContactPressed");
    // Check to see if we can add more Contacts. Display onscreen info if we can't
    if (accountManagement.isContactsIntegrationAllowed())
    {
      if (!canAddMoreContacts(accountManagement))
      {
        log.d("Too many contacts already");
        // The limit is read again here only to show it in the toast.
        String msg = context.getString(R.string.contacts_already_at_maximum,
                                       context.getString(R.string.BRAND_NAME),
                                       getMaxNumContacts(accountManagement));
        new ToastDisplayer(context).showToast(msg, Toast.LENGTH_LONG);
        AnalyticsAgent.logEvent("Contact creating", "Max exceeded", Boolean.TRUE.toString());
      }
      else
      {
        // Launch the Comm Portal edit contact activity
        log.d("Room for more contacts");
        log.d("Using ContactEditActivity to create new contact");
        Intent intent = new Intent(context, ContactEditActivity.class);

        if (number != null)
        {
          log.v("Adding number to intent: ", number);
          intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumber", number);
        }

        // Message type 2 is a fax
        if (messageType == 2)
        {
          log.d("Message is fax, adding number type as a fax");
          intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumberType",
                          ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        }

        if (chatDisplayName != null)
        {
          // We have a chat display name so add it as contact given name(s)
          log.d("Name found: ", chatDisplayName);
          if (chatDisplayName.contains(" "))
          {
            // The chatDisplayName contains a space so split into given and family names
             String givenName = chatDisplayName.split(" ", 2)[0];
             String familyName = chatDisplayName.split(" ", 2)[1];
             intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactGivenName", givenName);
             intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactFamilyName", familyName);
          }
          else
          {
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactGivenName", chatDisplayName);
          }
        }

        // Both paths log "Max exceeded" as false. The last pair records whether the native app was
        // used.
        AnalyticsAgent.logEvent("Contact creating", "Max exceeded", Boolean.FALSE.toString(), "Native", Boolean.FALSE.toString());
        safeStartActivity(activity, intent);
      }
    }
    else
    {
      log.d("Use native contact application to add contact");
      Intent intent = new Intent();

      // With a number, insert-or-edit lets the user add it to an existing contact. Without one,
      // only a new contact can be created.
      if (number != null)
      {
        log.v("Adding number to external intent: ", number);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
      }
      else
      {
        log.v("No number therefore must be adding a new contact");
        intent.setAction(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
      }

      AnalyticsAgent.logEvent("Contact creating", "Max exceeded", Boolean.FALSE.toString(), "Native", Boolean.TRUE.toString());
      safeStartActivity(activity, intent);
    }
  }

  //
  // Linking and unlinking methods:
  //

  public static AlertDialog buildUnlinkContactDialog(Context callingContext,
                                                     final Uri aSeparatedContactLookupUri,
                                                     final Activity activity)
  {
    // The activity is preferred as the dialog context when one is given.
    Context dialogContext = (activity != null) ? activity : callingContext;
    AlertDialog alertDialog = new AlertDialog.Builder(dialogContext)
      .setTitle(R.string.contacts_unlink_contact)
      .setMessage(R.string.contacts_unlink_contact_confirm)
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface aDialog)
        {
          log.user("Dismissing unlink contact dialog via back button");
          AnalyticsAgent.logEvent("Contact unlink", "Action completed", "Cancelled");
        }
      })
      .setNegativeButton(R.string.global_Cancel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          log.user("Cancelled unlink of contact: ", aSeparatedContactLookupUri);
          AnalyticsAgent.logEvent("Contact unlink", "Action completed", "Cancelled");
        }
      })
      .setPositiveButton(R.string.contacts_unlink_contact_action, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface aDialog, int aWhich)
        {
          log.user("Confirmed unlink: ", aSeparatedContactLookupUri);
          // Remove the link
          get(ContactLinkUtils.class).unlinkContact(aSeparatedContactLookupUri);

          // The activity is finished only after the unlink has been requested, and only when an
          // activity was supplied.
          if (activity != null)
          {
            log.v("Finishing activity after separation");
            activity.finish();
          }
        }
      }).create();
    return alertDialog;
  }

  //
  // Intent launching
  //

  public void handleViewContactPressed(Activity activity, String number,
                                       AccountManagementInterface accountManagement) throws AccountException
  {
    Uri uri = contactNumberUtils.uriFromNumber(number);
    if (uri != null)
    {
      startContactDetailsActivity(activity, uri, accountManagement);
    }
    else
    {
      toaster.showToast(R.string.contact_cannot_view_deleted, Toast.LENGTH_LONG);
    }
  }

  public void startContactDetailsActivity(Activity activity, Uri uri, AccountManagementInterface accountManagement)
                                                                            throws AccountException
  {
    // A null accountManagement also falls back to the native viewer.
    if ((accountManagement == null) || !accountManagement.isContactsTabAllowed())
    {
      // User doesn't have a CommPortal Contacts tab or accountManagement is null.
      // View the native contact details instead.
      log.d("Viewing native contact");
      viewNativeContact(activity, uri);
    }
    else
    {
      log.d("Firing Intent to ContactDetailsActivity");
      Intent detailsIntent = new Intent(context, ContactDetailsActivity.class);
      detailsIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri", uri.toString());
      safeStartActivity(activity, detailsIntent);
    }
  }

  public void editContact(Activity activity, Uri lookupUri)
  {
    try
    {
      // This throws ContactNotFoundException if the contact no longer exists. That case is handled
      // below with a toast.
      long contactId = contactUtils.contactIdFromLookUpUriAndCheckExists(lookupUri);

      if (rawContactUtils.isCommPortalContact(contactId))
      {
        log.i("Editing CommPortal contact");
        Intent editIntent = new Intent(context, ContactEditActivity.class);
        editIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri", lookupUri.toString());
        AnalyticsAgent.logEvent("Contact edit");
        safeStartActivity(activity, editIntent);
      }
      else
      {
        log.i("Editing native contact");
        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        // Native edit uses the contact ID URI, not the lookup URI.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        editIntent.setData(uri);
        safeStartActivity(activity, editIntent);
      }
    }
    catch (ContactNotFoundException e)
    {
      // The contact we were viewing was deleted elsewhere.
      log.w("Contact being edited was deleted elsewhere");
      new ToastDisplayer(context).showToast(R.string.contact_not_found, Toast.LENGTH_SHORT);
    }
  }

  public void viewNativeContact(Activity activity, Uri uri)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);

    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Null", "");

    log.i("Open native contact viewer: ", uri);

    safeStartActivity(activity, intent);

    AnalyticsAgent.logEvent("Contact more details");
  }

  /**
   * Returns true only when integration is allowed and one of these holds: a CommPortal raw contact
   * exists for the current mailbox number, checkIfCanAdd is set and capacity remains, or a chat
   * raw contact exists. An AccountException always yields false.
   */
  public boolean isCommPortalContactEditable(Uri contactLookupUri, AccountManagementInterface accountManagement, boolean checkIfCanAdd)
  {
    boolean isEditable = false;
    boolean integrationAllowed;
    Long cpRawContactId = null;
    Long chatRawContactId = null;
    String primaryNum = accountManagement.getCurrentMailbox().getAsString("number");

    try
    {
      integrationAllowed = accountManagement.isContactsIntegrationAllowed();
      if (integrationAllowed)
      {
        // Find the raw contact ID for our Comm Portal contact, but suppress the exception if there isn't one for this account.
        try
        {
          cpRawContactId = rawContactUtils.getCommPortalContactRawId(contactLookupUri, primaryNum);
        }
        catch (ContactNotEditableException e)
        {
          // 0 marks "no CommPortal contact" and is treated the same as null below.
          cpRawContactId = 0L;
        }

        // Find the raw contact ID for our Chat contact, but suppress the exception if there isn't one for this account.
        try
        {
          chatRawContactId = rawContactUtils.getChatContactRawId(contactLookupUri, primaryNum);
        }
        catch (ContactNotEditableException e)
        {
          chatRawContactId = null;
        }
      }
    }
    catch (AccountException e)
    {
      // No account / mailbox yet, so can't check. Assume that it isn't.
      integrationAllowed = false;
    }

    if (integrationAllowed)
    {
      // Contacts integration is allowed.
      if (((cpRawContactId != null) && (cpRawContactId.intValue() != 0)) || (checkIfCanAdd && canAddMoreContacts(accountManagement)))
      {
        // There is an existing Comm Portal contact in this Comm Portal account, or we can create one
        isEditable = true;
      }
      else if (chatRawContactId != null)
      {
        // There is a chat contact.
        isEditable = true;
      }
    }

    return isEditable;
  }

  public boolean isCommPortalContactDeletable(Uri contactLookupUri, AccountManagementInterface accountManagement)
  {
    boolean isDeletable = false;
    // Passing false means deletion needs an existing CP or chat raw contact; spare capacity alone
    // doesn't count. Business-group contacts are never deletable.
    isDeletable = isCommPortalContactEditable(contactLookupUri, accountManagement, false);
    if (isDeletable)
    {
      // Check if it is a BG contact
      isDeletable = !isBGContact(contactLookupUri);
    }

    return isDeletable;
  }

  private boolean isBGContact(Uri contactLookupUri)
  {
    boolean isBGContact = false;

    long contactId;

    try
    {
      // If the lookup fails, the contact counts as not BG, so it stays deletable.
      contactId = contactUtils.contactIdFromLookUpUri(contactLookupUri);
      isBGContact = rawContactUtils.isBusinessGroupRawContact(contactId);
    }
    catch (ContactNotFoundException e)
    {
      // If we can't resolve the contact ID, treat it as not a BG contact. This should not happen.
      log.d("Contact ID not found in lookup URI");
    }

    return isBGContact;
  }

  //
  // Utility functions
  //

  private void safeStartActivity(Activity activity, Intent intent)
  {
    // For paranoia's sake, rather than risk a crash check to ensure the activity context is not null when we call
    // startActivity as if it is null we end up with a crash that is not so user friendly as the user doing something
    // but the app silently doing nothing.
    if (activity != null)
    {
      activity.startActivity(intent);
    }
    else
    {
      log.e("Unable to start activity because of null activity context");
    }
  }
}
