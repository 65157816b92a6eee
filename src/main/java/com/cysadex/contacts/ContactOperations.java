package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.cysadex.common.Constants;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.Arrays;

/**
  *  Helper class for storing data in the platform content provider.
 */
public class ContactOperations
{
  private static final Logger log = new Logger(ContactOperations.class);

  /**
   * ContactOperation for adding a new contact to the service provider.
   * @param contact The contact that is being added
   * @param accountName The name of the account in the Android contacts DB against which the contact is added
   * @param operation The operation to be performed on the contact
   * @param isSyncAdapter A flag to denote whether the caller is a sync adapter
   */
  ContactOperations(Contact contact, String accountName, BatchOperation operation, boolean isSyncAdapter)
  {
    this(operation, isSyncAdapter);
    // This must be read before the raw contact insert is added, so it is that insert's index in
    // the batch. For example, a batch already holding 3 operations gives 3. Data inserts
    // back-reference this index to get the new raw contact ID.
    mBackReference = operation.size();
    mIsNewContact = true;
    // mValues is reused. Here it carries raw contact columns, and every later add/update method
    // clears it before filling it.
    mValues.put(ContactsContract.RawContacts.SOURCE_ID, contact.getUID());
    mValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
    mValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
    mValues.put(ContactsContract.RawContacts.SYNC1, contact.getSync1());

    if (contact.isNamePreferred())
    {
      // Set only when preferred; otherwise the provider's default for NAME_VERIFIED applies.
      mValues.put("name_verified", 1);
    }

    // Build an insert CPO for the new raw contact.
    mBuilder = newInsertCpo(ContactsContract.RawContacts.CONTENT_URI, true).withValues(mValues);
    // Added directly, not through addInsertOp, so mUpdate stays false after this insert.
    operation.add(mBuilder.build());
  }

  /**
   * ContactOperation for updating an existing contact on the service provider.
   * @param contactId The Android raw contact ID of the updated contact
   * @param contact The contact that is being updated
   * @param operation The operation to be performed on the contact
   * @param isSyncAdapter A flag to denote whether the caller is a sync adapter
   */
  ContactOperations(long contactId, Contact contact, BatchOperation operation, boolean isSyncAdapter)
  {
    this(operation, isSyncAdapter);
    mIsNewContact = false;
    // Existing contacts get this ID written into each data insert, in place of a back reference.
    mRawContactId = contactId;
    mUpdate = false;

    // When the contact is not preferred, this constructor adds nothing to the batch.
    if (contact.isNamePreferred())
    {
      // Contact is flagged as preferred contact - update existing contact in platform contacts provider
      // Build a contact update CPO with just the name verified flag changed
      mValues.put("name_verified", 1);
      mBuilder = newUpdateCpo(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId), true);
      mBuilder.withValues(mValues);
      // This update does not set mUpdate, so hasPendingUpdates reflects only data operations added
      // later.
      operation.add(mBuilder.build());
    }
  }

  /**
   * True once this instance has added any data insert, update or delete.
   */
  boolean hasPendingUpdates()
  {
    return mUpdate;
  }

  void addName(String firstName, String lastName)
  {
    // Cleared before the checks so the size test below counts only the name fields.
    mValues.clear();

    if (!Strings.isEmpty(firstName))
    {
      log.v("add given name ", firstName);
      mValues.put(StructuredName.GIVEN_NAME, firstName);
    }

    if (!Strings.isEmpty(lastName))
    {
      log.v("add family name ", lastName);
      mValues.put(StructuredName.FAMILY_NAME, lastName);
    }

    // With both names empty, no StructuredName row is inserted.
    if (mValues.size() > 0)
    {
      mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
      addInsertOp();
    }
  }

  /**
  * Add an action to insert a nickname to the Contacts DB
  * @param nickname Nickname to be added
  */
  void addNickname(String nickname)
  {
    if (!Strings.isEmpty(nickname))
    {
      mValues.clear();
      log.v("add nickname ", nickname);
      mValues.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
      mValues.put(Nickname.NAME, nickname);
      addInsertOp();
    }
  }

  /**
  * Add an action to insert group membership to the Contacts DB
  * @param groupID ID of the group the contact is to be added to
  */
  void addGroupMembership(String groupID)
  {
    if (!Strings.isEmpty(groupID))
    {
      mValues.clear();
      log.v("add to group ", groupID);
      mValues.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
      mValues.put(GroupMembership.GROUP_ROW_ID, groupID);
      addInsertOp();
    }
  }

  void addJobAndOrg(String role, String organisation)
  {
    // An empty role and an empty organisation pass this null check but add no row, because of the
    // size test.
    if ((role != null) || (organisation != null))
    {
      mValues.clear();

      if (!Strings.isEmpty(role))
      {
        log.v("add job ", role);
        mValues.put(Organization.TITLE, role);
      }

      if (!Strings.isEmpty(organisation))
      {
        log.v("add organization ", organisation);
        mValues.put(Organization.COMPANY, organisation);
      }

      if (mValues.size() > 0)
      {
        mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        addInsertOp();
      }
    }
  }

  void addAddress(CPContactAddress address, int inType)
  {
    if (address != null)
    {
      // Address fields are written even when empty or null; only a null address is skipped.
      mValues.clear();
      log.v("add ", inType, " address ", address.toString());
      mValues.put(StructuredPostal.STREET, address.getStreet());
      mValues.put(StructuredPostal.POSTCODE, address.getPostalCode());
      mValues.put(StructuredPostal.REGION, address.getRegion());
      mValues.put(StructuredPostal.CITY, address.getLocality());
      mValues.put(StructuredPostal.COUNTRY, address.getCountry());
      mValues.put(StructuredPostal.TYPE, inType);
      mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
      addInsertOp();
    }
  }

  void addEmail(String email, int inType, boolean isPrimary)
  {
    if (!Strings.isEmpty(email))
    {
      mValues.clear();
      log.v("add ", inType, " email ", email);
      mValues.put(Email.DATA, email);
      mValues.put(Email.TYPE, inType);
      mValues.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

      if (isPrimary)
      {
        log.v("make default");
        mValues.put(Phone.IS_PRIMARY, 1);
      }

      addInsertOp();
    }
  }

  void addPhone(String phone, int inType, boolean isPrimary)
  {
    if (!Strings.isEmpty(phone))
    {
      mValues.clear();
      log.v("add type ", inType, " phone ", phone);
      mValues.put(Phone.NUMBER, phone);
      mValues.put(Phone.TYPE, inType);
      mValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

      if (isPrimary)
      {
        log.v("make default");
        mValues.put(Phone.IS_PRIMARY, 1);
      }

      addInsertOp();
    }
  }

  void addSms(String smsAddress)
  {
    if (!Strings.isEmpty(smsAddress))
    {
      mValues.clear();
      log.v("add SMS field contents ", smsAddress);
      mValues.put(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
      mValues.put(Note.NOTE, smsAddress);
      addInsertOp();
    }
  }

  void addChatAddress(String chatAddress)
  {
    if (!Strings.isEmpty(chatAddress))
    {
      mValues.clear();
      log.v("add chat address: ", chatAddress);
      // A custom MIME type, with the address stored in the generic data1 column.
      mValues.put(ContactsContract.Data.MIMETYPE, "vnd.com.cysadex.accession.android/im");
      mValues.put("data1", chatAddress);
      addInsertOp();
    }
  }

  /**
  * Set the photo for the given CP contact to the supplied value
  * @param newPhotoData Encoded picture data
  */
  void addPhoto(byte[] newPhotoData)
  {
    if (newPhotoData != null)
    {
      mValues.clear();
      log.v("add photo contents");
      mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
      mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhotoData);
      addInsertOp();
    }
  }

  void ensureUIDInDB(Uri androidUri, String oldUID, String newUID)
  {
    log.d("ensureUIDInDB");
    // Update the UID if it does not match the value retrieved from the Android Address Book
    mValues.clear();
    // Only SOURCE_ID is touched, and nothing is queued when the UIDs already match.
    updateIfNotEqual(RawContacts.SOURCE_ID, oldUID, newUID);

    if (mValues.size() > 0)
    {
      log.d("update UID from ", oldUID, " to ", newUID);
      addUpdateOp(androidUri);
    }
  }

  void cleanRawContact(Uri androidUri, boolean dirtyFlag)
  {
    log.d("cleanRawContact");

    if (androidUri != null)
    {
      log.d("have Uri");

      mValues.clear();
      // DIRTY=0 is written only when dirtyFlag was set. The CALLER_IS_SYNCADAPTER parameter on the
      // URI tells the provider the change comes from a sync adapter when mIsSyncAdapter is true.
      updateIfNotEqual(RawContacts.DIRTY, dirtyFlag ? "1" : "0", "0");

      if (mValues.size() > 0)
      {
        log.d("clean raw contact");
        addUpdateOp(androidUri);
      }
    }
  }

  void updateEmail(String oldEmail, String newEmail, int oldPreferred, int newPreferred, Uri androidUri)
  {
    log.d("updateEmail");
    mValues.clear();

    // An empty new email deletes the row at androidUri. An unchanged address with an unchanged
    // preference queues nothing.
    if (!Strings.isEmpty(newEmail))
    {
      log.v("update email");

      // Short circuit writing back to db if email is nothing but a duplicate
      if (!TextUtils.equals(newEmail, oldEmail) || (newPreferred != oldPreferred))
      {
        log.v("update email ", oldEmail, " to ", newEmail);
        mValues.put(Email.DATA, newEmail);
        mValues.put(Email.IS_PRIMARY, newPreferred);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete old email ", oldEmail);
      addDeleteOp(androidUri);
    }
  }

  void updateName(Uri androidUri, String oldGiven, String oldFamily, String newGiven,
                  String newFamily)
  {
    mValues.clear();
    updateIfNotEqual(StructuredName.GIVEN_NAME, oldGiven, newGiven);
    updateIfNotEqual(StructuredName.FAMILY_NAME, oldFamily, newFamily);

    if (mValues.size() > 0)
    {
      log.v("update name from ", oldGiven, " ", oldFamily, " to ", newGiven, " ", newFamily);
      addUpdateOp(androidUri);
    }
  }

  /*
  * Puts fresh in the content values for inserting with an update CPO only if the previous value
  * (which came from the DB) doesn't match the new one.
  */
  private void updateIfNotEqual(String field, String storedValue, String newValue)
  {
    // TextUtils.equals treats two nulls as equal. A null new value replacing a non-null one is
    // written as null, which clears that column.
    if (!TextUtils.equals(storedValue, newValue))
    {
      mValues.put(field, newValue);
    }
  }

  void updateJobAndOrg(String oldRole, String newRole, String oldOrganisation, String newOrganisation, Uri androidUri)
  {
    mValues.clear();

    // The organisation row is deleted only when both new values are empty; otherwise only the
    // changed fields are updated.
    if (Strings.isEmpty(newRole) && Strings.isEmpty(newOrganisation))
    {
      log.v("delete old job ", oldRole, " at ", oldOrganisation);
      addDeleteOp(androidUri);
    }
    else
    {
      updateIfNotEqual(Organization.TITLE, oldRole, newRole);
      updateIfNotEqual(Organization.COMPANY, oldOrganisation, newOrganisation);

      if (mValues.size() > 0)
      {
        log.v("update job and org ", oldRole, ",", oldOrganisation, " to ", newRole, ",",
              newOrganisation);
        addUpdateOp(androidUri);
      }
    }
  }

  void updateAddress(CPContactAddress address, String oldStreet, String oldPostcode,
                     String oldRegion, String oldLocality, String oldCountry, Uri androidUri)
  {
    mValues.clear();

    // && binds tighter than ||, so the row is deleted when address is null or all five fields are
    // empty. The else branch therefore always has a non-null address.
    if ((address == null) ||
        ((Strings.isEmpty(address.getStreet()))) &&
        (Strings.isEmpty(address.getPostalCode())) &&
        (Strings.isEmpty(address.getRegion())) &&
        (Strings.isEmpty(address.getLocality())) &&
        (Strings.isEmpty(address.getCountry())))
    {
      log.v("delete old address ", oldStreet, ", ", oldPostcode,
            ", ", oldRegion, ", ", oldLocality, ", ", oldCountry);
      addDeleteOp(androidUri);
    }
    else
    {
      updateIfNotEqual(StructuredPostal.STREET, oldStreet, address.getStreet());
      updateIfNotEqual(StructuredPostal.POSTCODE, oldPostcode, address.getPostalCode());
      updateIfNotEqual(StructuredPostal.REGION, oldRegion, address.getRegion());
      updateIfNotEqual(StructuredPostal.CITY, oldLocality, address.getLocality());
      updateIfNotEqual(StructuredPostal.COUNTRY, oldCountry, address.getCountry());

      if (mValues.size() > 0)
      {
        log.v("update address ", oldStreet, ", ", oldPostcode, ", ", oldRegion, ", ", oldLocality, ", ",
              oldCountry, " to ", address);
        addUpdateOp(androidUri);
      }
    }
  }

  void updateSms(String oldSms, String newSms, Uri androidUri)
  {
    log.d("updateSms");
    mValues.clear();

    if (!Strings.isEmpty(newSms))
    {
      log.v("update SMS Address");

      if (!TextUtils.equals(oldSms, newSms))
      {
        log.v("update SMS Address ", oldSms, " to ", newSms);
        mValues.put(Note.NOTE, newSms);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete SMS Address ", oldSms);
      addDeleteOp(androidUri);
    }
  }

  void updateChatAddress(String oldAddress, String newAddress, Uri androidUri)
  {
    log.d("updateChatAddress");
    mValues.clear();

    if (!Strings.isEmpty(newAddress))
    {
      log.v("update Chat Address");

      if (!TextUtils.equals(oldAddress, newAddress))
      {
        log.v("update Chat Address ", oldAddress, " to ", newAddress);
        mValues.put("data1", newAddress);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete Chat Address ", oldAddress);
      addDeleteOp(androidUri);
    }
  }

  void updatePhoto(byte[] oldPhotoData, byte[] newPhotoData, Uri androidUri)
  {
    log.d("updatePhoto");
    mValues.clear();

    // Only a null array deletes the photo; an empty array is treated as new data.
    if (newPhotoData != null)
    {
      log.v("update photo");

      // Arrays.equals compares contents and treats two nulls as equal. A null old photo with a new
      // one counts as changed.
      if (!Arrays.equals(oldPhotoData, newPhotoData))
      {
        log.v("update photo with new data");
        mValues.put(Photo.PHOTO, newPhotoData);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete photo");
      addDeleteOp(androidUri);
    }
  }

  void updateNickname(String oldNickname, String newNickname, Uri androidUri)
  {
    log.d("updateNickname");
    mValues.clear();

    if (!Strings.isEmpty(newNickname))
    {
      log.v("update nickname");

      if (!TextUtils.equals(oldNickname, newNickname))
      {
        log.v("update nickname ", oldNickname, " to ", newNickname);
        mValues.put(Nickname.NAME, newNickname);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete nickname ", oldNickname);
      addDeleteOp(androidUri);

    }
  }

  void updatePhone(String oldPhone, String newPhone, int oldPreferred, int newPreferred, Uri androidUri)
  {
    log.d("updatePhone");

    if (!Strings.isEmpty(newPhone))
    {
      mValues.clear();
      log.v("update phone number");

      // Short circuit writing back to db if phone number is nothing but a duplicate
      if (!TextUtils.equals(newPhone, oldPhone) || (newPreferred != oldPreferred))
      {
        // The guard skips building the varargs array and boxing the flags when verbose logging is
        // off.
        if (log.isLoggingVerbose())
        {
          log.v("update phone number ", oldPhone, " (", oldPreferred != 0, ") to ", newPhone, " (",
                newPreferred != 0, ")");
        }

        mValues.put(Phone.NUMBER, newPhone);
        mValues.put(Phone.IS_PRIMARY, newPreferred);
        addUpdateOp(androidUri);
      }
    }
    else
    {
      log.v("delete phone number ", oldPhone);
      addDeleteOp(androidUri);
    }
  }

  /**
   * Adds an insert CPO to the internal batch operation.
   * Only the first data operation for a contact allows yielding.
   */
  private void addInsertOp()
  {
    if (!mIsNewContact)
    {
      // A new contact has no raw contact ID yet. It receives it through the back reference below,
      // resolved when the batch is applied.
      mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
    }

    mBuilder = newInsertCpo(Data.CONTENT_URI, mYield);
    mBuilder.withValues(mValues);

    if (mIsNewContact)
    {
      mBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, mBackReference);
    }

    // Only the first operation from this instance may yield. Later ones keep yield off, so the
    // provider cannot pause in the middle of one contact's rows.
    mYield = false;
    mBatchOperation.add(mBuilder.build());
    mUpdate = true;
  }

  /**
  * Adds an update CPO to the internal batch operation
  * @param uri URI for the item to be updated
  */
  private void addUpdateOp(Uri uri)
  {
    mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
    mYield = false;
    mBatchOperation.add(mBuilder.build());
    mUpdate = true;
  }

  /**
  * Adds a delete CPO to the internal batch operation
  * @param uri URI of the item to be deleted
  */
  private void addDeleteOp(Uri uri)
  {
    mBuilder = newDeleteCpo(uri, mYield);
    mYield = false;
    mBatchOperation.add(mBuilder.build());
    mUpdate = true;
  }

  /**
   * Builds an insert CPO for the given URI.  If this code is running
   * as a sync adapter, add the appropriate QUERY_PARAMETER to ensure
   * that it's treated appropriately.
   * @param uri The URI for the content to be inserted
   * @param yieldAllowed  If true, the ContentProvider may suspend update while other threads are waiting
   * @return CPO builder
   */
  private ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yieldAllowed)
  {
    return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yieldAllowed);
  }

  /*
   * Builds an update CPO for the given URI.  If this code is running
   * as a sync adapter, add the appropriate QUERY_PARAMETER to ensure
   * that it's treated appropriately.
   * @param uri The URI for the content to be updated
   * @param yieldAllowed  If true, the ContentProvider may suspend update while other threads are waiting
   * @return CPO builder
   */
  private ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yieldAllowed)
  {
    return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yieldAllowed);
  }

  /**
   * Builds a delete CPO for the given URI.  If this code is running
   * as a sync adapter, add the appropriate QUERY_PARAMETER to ensure
   * that it's treated appropriately.
   * @param uri The URI for the content to be deleted
   * @param yieldAllowed  If true, the ContentProvider may suspend update while other threads are waiting
   * @return CPO builder
   */
  private ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yieldAllowed)
  {
    return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yieldAllowed);
  }

  public static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncAdapter)
  {
    // The parameter is always appended, with "false" as well as "true".
    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(isSyncAdapter)).build();
  }

  /**
  * Add the appropriate QUERY_PARAMETER to the specified URI to ensure
  * that it's treated appropriately if this code is running as a sync adapter.
  */
  private Uri addCallerIsSyncAdapterParameter(Uri uri)
  {
    return addCallerIsSyncAdapterParameter(uri, mIsSyncAdapter);
  }

  /**
  * A private constructor that just initializes values that do not depend
  * upon whether the ContactOperations is for a new or existing contact.
  * @param operation A batch operation
  * @param isSyncAdapter A flag to denote whether the caller is a sync adapter
  */
  private ContactOperations(BatchOperation operation, boolean isSyncAdapter)
  {
    mValues = new ContentValues();
    // The first operation this instance builds through addInsertOp, addUpdateOp or addDeleteOp
    // allows yielding.
    mYield = true;
    mBatchOperation = operation;
    mIsSyncAdapter = isSyncAdapter;
  }

  /**
   * Holds only the most recently built operation; each add method replaces it.
   */
  private ContentProviderOperation.Builder mBuilder;
  private boolean mUpdate;
  private final ContentValues mValues;
  private int mBackReference;
  private long mRawContactId;
  private boolean mIsNewContact;
  private boolean mYield;
  private final BatchOperation mBatchOperation;
  private final boolean mIsSyncAdapter;
}
