/*
 * Represents a BG line as a contact, built either from a JSON directory entry or from rows of the
 * Android contacts data table. Both constructors fill the same name and number fields, which the
 * getters, the log summary and the chat-address logic then read. Only names, a work number and an
 * intercom number are exposed. Email, photo, addresses and other phone kinds are reported as
 * absent.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class BGContact extends Contact
{
  private String mPhoneNumber;
  /**
   * Directory number exactly as received in JSON. Only the JSON constructor sets it, and the chat
   * address is built from it.
   */
  private String mDirectoryNumber;
  private String mIntercomNumber;

  /**
   * Value that getSync1 reports and that the sync operation matches against the raw contact's
   * SYNC1 column to pick out BG contacts.
   */
  static final String SYNC1 = "BGLine";

  public BGContact(JSONObject json, PhoneNumbers phoneNumbers)
  {
    String fullName = json.optString("Name");
    if (fullName != null)
    {
      // Splits at the first space only, so "Ann Marie Smith" gives given name "Ann" and family
      // name "Marie Smith". A name without a space leaves the family name unset.
      String[] parts = fullName.split(" ", 2);
      mGivenName = parts[0];
      if (parts.length > 1)
      {
        mFamilyName = parts[1];
      }
    }
    mDirectoryNumber = json.optString("DirectoryNumber");
    mPhoneNumber = phoneNumbers.formatNumberToStore(mDirectoryNumber);
    mIntercomNumber = phoneNumbers.formatNumberToStore(json.optString("IntercomDialingCode"));
  }

  public BGContact(long rawContactId, Cursor phones)
  {
    // Reads every remaining row of the cursor. A later row of the same kind overwrites an earlier
    // one.
    mRawContactId = rawContactId;
    // Cursor columns: 2 = mimetype, 4 = phone number, 5 = given name / phone type, 6 = family name
    while ((phones != null) && phones.moveToNext())
    {
      final String mimetype = phones.getString(2);
      if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
      {
        mGivenName = phones.getString(5);
        mFamilyName = phones.getString(6);
      }
      else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
      {
        // Work-type rows give the main number and other-type rows give the intercom number. Rows
        // of any other phone type are ignored.
        int phoneType = phones.getInt(5);
        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        {
          mPhoneNumber = phones.getString(4);
        }
        else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
        {
          mIntercomNumber = phones.getString(4);
        }
      }
    }
  }

  @Override
  public String getSync1()
  {
    return SYNC1;
  }

  @Override
  public boolean isDeleted()
  {
    return false;
  }

  @Override
  public boolean isPhotoResolved()
  {
    return false;
  }

  @Override
  public String getNickname()
  {
    return null;
  }

  @Override
  public byte[] getPhoto()
  {
    return null;
  }

  @Override
  public String getPreferredEmail()
  {
    return null;
  }

  @Override
  public String getEmail1()
  {
    return null;
  }

  @Override
  public String getEmail2()
  {
    return null;
  }

  @Override
  public CPContactAddress getHomeAddress()
  {
    return null;
  }

  @Override
  public String getHomePhone()
  {
    return null;
  }

  @Override
  public String getPreferredPhone()
  {
    // Returns the label of the preferred number rather than a number, pointing at the work number.
    return "Work";
  }

  @Override
  public String getCellPhone()
  {
    return null;
  }

  @Override
  public String getFax()
  {
    return null;
  }

  @Override
  public String getJobTitle()
  {
    return null;
  }

  @Override
  public String getOrganization()
  {
    return null;
  }

  @Override
  public String getSms()
  {
    return null;
  }

  @Override
  public String getWorkPhone()
  {
    return mPhoneNumber;
  }

  @Override
  public String getOtherPhone()
  {
    return mIntercomNumber;
  }

  @Override
  public CPContactAddress getWorkAddress()
  {
    return null;
  }

  @Override
  public String getUID()
  {
    return mPhoneNumber;
  }

  @Override
  public String toFullString()
  {
    StringBuilder b = new StringBuilder();
    b.append("BG contact: ");
    // The name is hashed before logging, while the UID and the raw contact id are written as they
    // are.
    b.append(LogHasher.logHasher(mGivenName + " " + mFamilyName));
    b.append("|");
    b.append(getUID());
    b.append("|");
    b.append(mRawContactId);
    b.append("|prefP:");
    b.append(getPreferredPhone());
    return b.toString();
  }

  @Override
  public String getChatAddress()
  {
    final PPSData ppsData = KoinJavaComponent.get(SipStore.class).getPPSData();
    if (ppsData != null && IMHelper.isCommPortalProvisioningMethod() && !Strings.isEmpty(ppsData.imDomain) && !Strings.isEmpty(mDirectoryNumber))
    {
      // The chat address of a BG number is <directory number>@<IM domain>
      return (mDirectoryNumber + "@" + ppsData.imDomain).toLowerCase(Locale.US);
    }
    else
    {
      return null;
    }
  }

  @Override
  public Set<String> getPotentialChatAddresses(Context context)
  {
    // Adds the BG chat address, when there is one, to the superclass candidates and returns that
    // same set.
    final Set<String> superCandidateJIDs = super.getPotentialChatAddresses(context);
    String chatAddress = getChatAddress();
    if (chatAddress != null)
    {
      superCandidateJIDs.add(chatAddress);
    }
    return superCandidateJIDs;
  }
}
