/*
 * Represents one server contact as a set of string fields plus a home and a work address. It can
 * be filled from a JSON object, from the data rows of an Android raw contact, from a list of
 * ContactData entries via fromData, or directly through the all-fields constructor. Phone and
 * email preferences are held as labels ("Home", "Work", "Cell", "Fax", "Other"; "Email1",
 * "Email2") rather than values, and the preferred-phone and preferred-email getters drop a label
 * whose field is empty. The cursor-based paths share fetchDataFromRawContactId, which dispatches
 * each data row by MIME type to helpers that read fixed column positions of
 * ContactsDataQuery.PROJECTION.
 */
package com.cysadex.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/// <summary>
/// CPContact is a class for the representation of the contact objects used in CommPortal.
/// </summary>
public class CPContact extends Contact
{
  private static final Logger log = new Logger(CPContact.class);

  /**
   * Builds a contact from a known raw contact id and UID, then reads c as data rows from its
   * current position to the end. mDeleted is never assigned here, so it stays false.
   */
  public CPContact(Long rawContactId, String uid, Cursor c)
  {
    mRawContactId = rawContactId;
    mUID = uid;
    fetchDataFromRawContactId(c);
  }

  /**
   * Builds a contact from a JSON object. optString yields an empty string for an absent key, so
   * missing text fields become "" rather than null. Only the five phone fields pass through
   * formatter.formatNumberToStore; names, emails, SMS and preference labels are stored as read.
   */
  public CPContact(JSONObject o, PhoneNumbers formatter)
  {
    mUID = o.optString("UID");
    mGivenName = o.optString("GivenName");
    mFamilyName = o.optString("FamilyName");
    mNickname = o.optString("Nickname");
    mJobTitle = o.optString("JobTitle");
    mOrganization = o.optString("Organization");
    mHomePhone = formatter.formatNumberToStore(o.optString("HomePhone"));
    mWorkPhone = formatter.formatNumberToStore(o.optString("WorkPhone"));
    mCellPhone = formatter.formatNumberToStore(o.optString("CellPhone"));
    mFax = formatter.formatNumberToStore(o.optString("Fax"));
    mOtherPhone = formatter.formatNumberToStore(o.optString("OtherPhone"));
    mPreferredPhone = o.optString("PreferredPhone");
    mEmail1 = o.optString("Email1");
    mEmail2 = o.optString("Email2");
    mPreferredEmail = o.optString("PreferredEmail");
    mSms = o.optString("SMS");
    mDeleted = false;

    // An address is parsed only when its key holds a JSON object; otherwise that address stays
    // null.
    JSONObject homeAddressJSON = o.optJSONObject("HomeAddress");
    JSONObject workAddressJSON = o.optJSONObject("WorkAddress");

    mHomeAddress = ((homeAddressJSON != null) ?
                    CPContactAddress.fromJson(o.optJSONObject("HomeAddress")) :
                    null);
    mWorkAddress = ((workAddressJSON != null) ?
                    CPContactAddress.fromJson(o.optJSONObject("WorkAddress")) :
                    null);

    // Need to determine whether the preferred phone/email actually has a value,
    // in case the info from the user is incomplete.
    mPreferredPhone = getPreferredPhone();
    // Example: PreferredEmail "Email2" with an empty Email2 leaves mPreferredEmail as "". Both
    // getters read the fields set above, so these two calls must stay last.
    mPreferredEmail = getPreferredEmail();
  }

  /// <summary>
  /// Reads a contact from the current row of a raw contacts cursor.
  /// If the contact isn't deleted, its data rows are read as well.
  /// </summary>
  /// <param name="c">Cursor</param>
  public CPContact(Context context, Cursor c)
  {
    // Indexes are looked up by name, so the cursor row must include the DELETED, SOURCE_ID and _ID
    // columns.
    int deleter_index = c.getColumnIndex(ContactsContract.RawContacts.DELETED);
    int sourceId_index = c.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID);
    int _index = c.getColumnIndex(ContactsContract.RawContacts._ID);

    // The contact counts as deleted only when the flag equals exactly 1.
    mDeleted = (c.getInt(deleter_index) == 1);

    mUID = c.getString(sourceId_index);
    mRawContactId = c.getLong(_index);

    // A deleted contact keeps only its UID, raw contact id and deleted flag; names, phones, emails
    // and addresses stay null.
    if (!mDeleted)
    {
      log.d("Contact is not deleted, finding other data");

      // Points at the data directory under this raw contact, so the query returns only this
      // contact's data rows.
      Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, mRawContactId),
                                     ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

      // try-with-resources closes the data cursor even if reading throws. The projection fixes the
      // column order that the fetch helpers index into.
      try (Cursor dataCursor = ManagedCursor.query(context.getContentResolver(),
                                                   uri,
                                                   ContactsDataQuery.PROJECTION))
      {
        fetchDataFromRawContactId(dataCursor);
      }
    }
  }

  /**
   * Builds a contact from ContactData entries, first looking up the server UID for androidId. When
   * androidId is null or no raw contact row matches, the UID stays "". Each field takes the value
   * of the last entry of its kind, so with two home numbers the later one wins. Preference labels
   * are stored unchecked here and are validated only by the getters.
   */
  public static CPContact fromData(Context context, Long androidId, ArrayList<ContactData> data)
  {
    log.d("createCPContactFromData");
    String uid = "";

    if (androidId != null)
    {
      Uri contactsUri;
      contactsUri = ContactsContract.RawContacts.CONTENT_URI;
      String[] projection = new String[] {ContactsContract.RawContacts.SOURCE_ID};
      String[] selectionArgs = new String[] {androidId.toString()};

      // Queries only SOURCE_ID for the raw contact whose _ID equals androidId, passing the id as a
      // selection argument rather than inside the selection text.
      try (Cursor c = ManagedCursor.query(context.getContentResolver(),
                                          contactsUri,
                                          projection,
                                          ContactsContract.RawContacts._ID + " = ?",
                                          selectionArgs, null))
      {
        // The null check covers a query that returns no cursor. moveToFirst is false on an empty
        // result, and then uid keeps its "" default.
        if ((c != null) && (c.moveToFirst()))
        {
          uid = c.getString(0);
        }
        log.d("CommPortal id found: ", uid);
      }
    }

    // Every text field starts as "", so kinds absent from data reach the constructor as empty
    // strings, while both addresses stay null.
    String givenName = "";
    String familyName = "";
    String nickname = "";
    String jobTitle = "";
    String organization = "";
    String homePhone = "";
    String workPhone = "";
    String cellPhone = "";
    String fax = "";
    String otherPhone = "";
    String preferredPhone = "";
    String email1 = "";
    String email2 = "";
    String preferredEmail = "";
    String sms = "";
    CPContactAddress homeAddress = null;
    CPContactAddress workAddress = null;

    for (ContactData d : data)
    {
      log.d("process detail ", d);

      if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        int type = d.getType();
        String value = d.getValue();
        boolean isPrimary = d.isDefault();

        log.d("adding phone number with type and value: ", type, ", ", value);

        String valueType;

        // Maps the Android phone type both to a field and to the label used as the preference.
        // Both fax types share "Fax", and any other type, such as pager or main, falls into
        // "Other".
        switch (type)
        {
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
        {
          valueType = "Home";
          homePhone = value;
          break;
        }

        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
        {
          valueType = "Work";
          workPhone = value;
          break;
        }

        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
        {
          valueType = "Cell";
          cellPhone = value;
          break;
        }

        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
        {
          valueType = "Fax";
          fax = value;
          break;
        }

        default:
        {
          valueType = "Other";
          otherPhone = value;
          break;
        }
        }

        // Each primary number overwrites preferredPhone, so the last primary entry in the list
        // wins.
        if (isPrimary)
        {
          log.d("preferred phone is ", valueType);
          preferredPhone = valueType;
        }
      }
      else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        int type = d.getType();
        String value = d.getValue();
        boolean isPrimary = d.isDefault();

        log.d("adding email with type and value: ", type, ", ", value);

        // Only Email1 and Email2 are supported: a work email is Email1, any other is Email2.
        if (ContactsContract.CommonDataKinds.Email.TYPE_WORK == type)
        {
          email1 = value;

          if (isPrimary)
          {
            log.d("preferred email is ", "Email1");
            preferredEmail = "Email1";
          }
        }
        else
        {
          email2 = value;

          if (isPrimary)
          {
            log.d("preferred email is ", "Email2");
            preferredEmail = "Email2";
          }
        }
      }
      else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        log.d("have structured name");
        givenName = d.getGivenName();
        familyName = d.getFamilyName();
      }
      else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        log.d("have nickname");
        nickname = d.getValue();
      }
      else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        log.d("have SMS field contents");
        sms = d.getValue();
      }
      else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        log.d("have organization");
        jobTitle = d.getValue(0);
        organization = d.getValue(1);
      }
      else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(d.getMimetype()))
      {
        int type = d.getType();
        log.d("have postal address of type: ", type);

        // The values are passed in the order 0, 4, 1, 2, 3, not in index order; reordering them
        // would move address parts into the wrong constructor parameters.
        CPContactAddress address =
          new CPContactAddress(d.getValue(0),
                               d.getValue(4),
                               d.getValue(1),
                               d.getValue(2),
                               d.getValue(3));

        // Only TYPE_HOME goes to the home address. Every other type, including TYPE_OTHER, becomes
        // the work address, unlike getAddressData, which drops types other than home and work.
        if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
        {
          homeAddress = address;
        }
        else
        {
          workAddress = address;
        }
      }
    }

    // The given androidId becomes mRawContactId, and mDeleted stays false.
    return new CPContact(uid,
                         givenName,
                         familyName,
                         nickname,
                         jobTitle,
                         organization,
                         homePhone,
                         workPhone,
                         cellPhone,
                         fax,
                         otherPhone,
                         preferredPhone,
                         email1,
                         email2,
                         preferredEmail,
                         sms,
                         androidId,
                         homeAddress,
                         workAddress);
  }

  /**
   * Stores every argument exactly as given, without formatting numbers or checking preference
   * labels; null arguments stay null.
   */
  public CPContact(String uid,
                   String givenName,
                   String familyName,
                   String nickname,
                   String jobTitle,
                   String organization,
                   String homePhone,
                   String workPhone,
                   String cellPhone,
                   String fax,
                   String otherPhone,
                   String preferredPhone,
                   String email1,
                   String email2,
                   String preferredEmail,
                   String sms,
                   Long rawContactId,
                   CPContactAddress homeAddress,
                   CPContactAddress workAddress)
  {
    mUID = uid;
    mGivenName = givenName;
    mFamilyName = familyName;
    mNickname = nickname;
    mJobTitle = jobTitle;
    mOrganization = organization;
    mHomePhone = homePhone;
    mWorkPhone = workPhone;
    mCellPhone = cellPhone;
    mFax = fax;
    mOtherPhone = otherPhone;
    mPreferredPhone = preferredPhone;
    mEmail1 = email1;
    mEmail2 = email2;
    mPreferredEmail = preferredEmail;
    mSms = sms;
    mRawContactId = rawContactId;
    mHomeAddress = homeAddress;
    mWorkAddress = workAddress;
  }

  /**
   * Walks the rows with moveToNext, which on a fresh cursor starts at the first row; from any
   * other position only the later rows are read. A null cursor leaves every field untouched. Rows
   * are dispatched on the MIME type in column 2, rows of other kinds are skipped, and a later row
   * of the same kind overwrites an earlier one.
   */
  private void fetchDataFromRawContactId(Cursor dataCursor)
  {
    // Extract all the data rows of the contact; column indexes are those of ContactsDataQuery.PROJECTION.
    while (dataCursor != null && dataCursor.moveToNext())
    {
      String mimeType = dataCursor.getString(2);

      if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mGivenName = dataCursor.getString(5);
        mFamilyName = dataCursor.getString(6);
      }
      else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mNickname = dataCursor.getString(4);
      }
      else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mSms = dataCursor.getString(4);
      }
      else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        // For organization rows the job title comes from column 7, while the organization name
        // uses column 4, the value column of the other kinds.
        mJobTitle = dataCursor.getString(7);
        mOrganization = dataCursor.getString(4);
      }
      else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getEmailData(dataCursor);
      }
      else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getPhoneNumberData(dataCursor);
      }
      else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getAddressData(dataCursor);
      }
    }
  }

  private void getAddressData(Cursor dataCursor)
  {
    // Column 5 holds the address type. Columns 7 to 11 are passed in the order 7, 10, 9, 8, 11,
    // which must stay aligned with the CPContactAddress constructor parameters.
    int type = dataCursor.getInt(5);
    CPContactAddress address =
      new CPContactAddress(dataCursor.getString(7),
                           dataCursor.getString(10),
                           dataCursor.getString(9),
                           dataCursor.getString(8),
                           dataCursor.getString(11));

    // Addresses of any type other than home or work are dropped, and a later address of the same
    // type replaces an earlier one.
    if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
    {
      mHomeAddress = address;
    }
    else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
    {
      mWorkAddress = address;
    }
  }

  /**
   * Stores the number from column 4 in the field for its type from column 5. When the primary flag
   * in column 3 is 1, it records that field's label as mPreferredPhone. Example: a mobile row with
   * flag 1 sets mCellPhone and sets mPreferredPhone to "Cell".
   */
  private void getPhoneNumberData(Cursor dataCursor)
  {
    int type = dataCursor.getInt(5);
    String cpname;
    String number = dataCursor.getString(4);

    // Only home, work, mobile, fax and other numbers are supported.
    switch (type)
    {
    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
    {
      mHomePhone = number;
      cpname = "Home";
      break;
    }

    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
    {
      mWorkPhone = number;
      cpname = "Work";
      break;
    }

    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
    {
      mCellPhone = number;
      cpname = "Cell";
      break;
    }

    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
    {
      mFax = number;
      cpname = "Fax";
      break;
    }

    default:
    {
      mOtherPhone = number;
      cpname = "Other";
      break;
    }
    }

    int isPrimary = dataCursor.getInt(3);

    if (isPrimary == 1)
    {
      mPreferredPhone = cpname;
    }
  }

  /**
   * Uses the same columns as getPhoneNumberData: value 4, type 5, primary flag 3. Example: a home
   * email marked primary lands in mEmail2 and sets mPreferredEmail to "Email2".
   */
  private void getEmailData(Cursor dataCursor)
  {
    // Only Email1 and Email2 are supported: a work email is Email1, any other is Email2.
    if (dataCursor.getInt(5) == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
    {
      mEmail1 = dataCursor.getString(4);

      if (dataCursor.getInt(3) == 1)
      {
        mPreferredEmail = "Email1";
      }
    }
    else
    {
      mEmail2 = dataCursor.getString(4);

      if (dataCursor.getInt(3) == 1)
      {
        mPreferredEmail = "Email2";
      }
    }
  }

  @Override
  public String getUID()
  {
    return mUID;
  }

  @Override
  public String getNickname()
  {
    return mNickname;
  }

  @Override
  public String getJobTitle()
  {
    return mJobTitle;
  }

  @Override
  public String getOrganization()
  {
    return mOrganization;
  }

  @Override
  public String getChatAddress()
  {
    // CommPortal contacts have no chat address
    return null;
  }

  @Override
  public String getHomePhone()
  {
    return mHomePhone;
  }

  @Override
  public String getWorkPhone()
  {
    return mWorkPhone;
  }

  @Override
  public String getCellPhone()
  {
    return mCellPhone;
  }

  @Override
  public String getFax()
  {
    return mFax;
  }

  @Override
  public String getOtherPhone()
  {
    return mOtherPhone;
  }

  /**
   * Returns the stored label, or "" when the label names a field that Strings.isEmpty reports as
   * empty. Example: label "Fax" with an empty mFax gives "", while label "Cell" with a number
   * gives "Cell". A label outside the five known ones is returned unchanged, and mPreferredPhone
   * itself is not modified here.
   */
  @Override
  public String getPreferredPhone()
  {
    log.d("getPreferredPhone");
    String preferredPhone = mPreferredPhone;

    // A preferred phone type that has no number can't be preferred, so nothing
    // is returned for it.
    if ((("Work".equals(preferredPhone)) && (Strings.isEmpty(getWorkPhone()))))
    {
      log.d("no work phone number - can't be preferred");
      preferredPhone = "";
    }
    else if ((("Home".equals(preferredPhone)) && (Strings.isEmpty(getHomePhone()))))
    {
      log.d("no home phone number - can't be preferred");
      preferredPhone = "";
    }
    else if ((("Cell".equals(preferredPhone)) && (Strings.isEmpty(getCellPhone()))))
    {
      log.d("no mobile phone number - can't be preferred");
      preferredPhone = "";
    }
    else if ((("Fax".equals(preferredPhone)) && (Strings.isEmpty(getFax()))))
    {
      log.d("no fax phone number - can't be preferred");
      preferredPhone = "";
    }
    else if ((("Other".equals(preferredPhone)) && (Strings.isEmpty(getOtherPhone()))))
    {
      log.d("no other phone number - can't be preferred");
      preferredPhone = "";
    }

    return preferredPhone;
  }

  @Override
  public String getEmail1()
  {
    return mEmail1;
  }

  @Override
  public String getEmail2()
  {
    return mEmail2;
  }

  @Override
  public String getPreferredEmail()
  {
    log.d("getPreferredEmail");
    String preferredEmail = mPreferredEmail;

    // See getPreferredPhone() above for details.  We only support Email1 and Email2.
    if ((("Email1".equals(preferredEmail)) && (Strings.isEmpty(getEmail1()))))
    {
      log.d("no email1 - can't be preferred");
      preferredEmail = "";
    }
    else if ((("Email2".equals(preferredEmail)) && (Strings.isEmpty(getEmail2()))))
    {
      log.d("no email2 - can't be preferred");
      preferredEmail = "";
    }

    return preferredEmail;
  }

  @Override
  public String getSms()
  {
    return mSms;
  }

  @Override
  public boolean isDeleted()
  {
    return mDeleted;
  }

  @Override
  public byte[] getPhoto()
  {
    // No photo data is kept for these contacts, so this always returns null.
    return null;
  }

  @Override
  public CPContactAddress getHomeAddress()
  {
    return mHomeAddress;
  }

  @Override
  public CPContactAddress getWorkAddress()
  {
    return mWorkAddress;
  }

  @Override
  public String toFullString()
  {
    // Builds one pipe-separated debug line. Names, nickname, job title, organization, phone
    // numbers and emails go through LogHasher.logHasher. The UID, raw contact id, deleted flag,
    // preference labels, both addresses in string form and the SMS text are appended as they are.
    return "CP contact: " +
           LogHasher.logHasher(mGivenName + " " + mFamilyName) + "(" + LogHasher.logHasher(mNickname) + ")|" +
           mUID + "|" +
           mRawContactId + "|" +
           "del:" + mDeleted + "|" +
           LogHasher.logHasher(mJobTitle) + "," + LogHasher.logHasher(mOrganization) + "|" +
           LogHasher.logHasher(mWorkPhone) + "|" +
           LogHasher.logHasher(mCellPhone) + "|" +
           LogHasher.logHasher(mHomePhone) + "|" +
           LogHasher.logHasher(mOtherPhone) + "|" +
           LogHasher.logHasher(mFax) + "|" +
           "prefP:" + mPreferredPhone + "|" +
           LogHasher.logHasher(mEmail1) + "|" +
           LogHasher.logHasher(mEmail2) + "|" +
           "prefE:" + mPreferredEmail + "|" +
           "addrH:" + mHomeAddress + "|" +
           "addrW:" + mWorkAddress + "|" +
           mSms;
  }

  // We override getPotentialChatAddresses to include the SMS number
  @Override
  public Set<String> getPotentialChatAddresses(Context context)
  {
    // Starts from the base class's set and adds the SMS value lower-cased with Locale.US, so the
    // added entry does not depend on the device's default locale. An empty SMS adds nothing.
    Set<String> potentialChatAddresses = super.getPotentialChatAddresses(context);

    if (!Strings.isEmpty(getSms()))
    {
      potentialChatAddresses.add(getSms().toLowerCase(Locale.US));
    }

    return potentialChatAddresses;
  }

  @Override
  public String getSync1() { return null; }

  @Override
  public boolean isPhotoResolved() { return false; }

  // Instance variables.
  private String mNickname;
  private String mJobTitle;
  private String mOrganization;
  private String mHomePhone;
  private String mWorkPhone;
  private String mCellPhone;
  private String mFax;
  private String mOtherPhone;
  /**
   * Holds the label of a phone field, not a number; read it through getPreferredPhone so that a
   * label whose field is empty comes back as "".
   */
  private String mPreferredPhone;
  private String mEmail1;
  private String mEmail2;
  /**
   * Holds "Email1" or "Email2" as a label; getPreferredEmail drops the label when the named field
   * is empty.
   */
  private String mPreferredEmail;
  private String mSms;
  /**
   * True only for a raw contact read with DELETED equal to 1; every other constructor leaves it
   * false.
   */
  private boolean mDeleted;
  /**
   * Final and set by every constructor. It may be "" when it comes from fromData or from a JSON
   * object without a UID key.
   */
  private final String mUID;

  private CPContactAddress mHomeAddress;
  private CPContactAddress mWorkAddress;
}
