package com.cysadex.contacts.frontend;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class stores contact data as required for the UI to use and display in
 * lists of contacts.  It may format that data, for example the
 * {@link #displayNumbers} field stores versions of the phone numbers that have been
 * formatted for display.
 */
public class ContactsListData
{
  /**
   * The type decides which accessors are valid. getId() throws for LARGE_BG_CONTACT, and
   * getAndroidLookupKey() throws for everything except ANDROID_CONTACT.
   */
  public enum Type
  {
    ANDROID_CONTACT,
    GROUP_CONTACT,
    LARGE_BG_CONTACT,
    FAVOURITES,
  }

  private final Type mContactType;

  /** Contact ID, not valid for LARGE_BG_CONTACT contacts */
  private final long mId;

  /** Android lookup key, this only applies to ANDROID_CONTACT contacts */
  private final String mLookupKey;

  private final String mDisplayName;
  private final String mJid;

  /** Phone numbers */
  private List<String> mNumbers;

  private List<String> displayNumbers;

  /** True if this contact should be shown merged with other contact entities */
  private final boolean mMarkMerged;

  /** Presence */
  private LocalizedPresence mPresence;

  private static final Logger log = new Logger(ContactsListData.class);

  public ContactsListData(long android_id, String android_key, String displayName,
                          String jid, boolean markMerged)
  {
    this(Type.ANDROID_CONTACT, android_id, android_key, displayName, jid, markMerged);
  }

  public ContactsListData(long id, String displayName)
  {
    this(Type.GROUP_CONTACT, id, null, displayName, null, false);
  }

  public ContactsListData(String displayName)
  {
    // -1 is stored but never returned, because getId() throws for this type.
    this(Type.LARGE_BG_CONTACT, -1L, null, displayName, null, false);
  }

  public ContactsListData(Type contactType)
  {
    // Contacts built from a type alone have ID -1, an empty name and no lookup key. getId()
    // returns -1 for them unless the type is LARGE_BG_CONTACT.
    this(contactType, -1L, null, "", null, false);
  }

  private ContactsListData(Type contactType, long id, String android_key, String displayName,
                           String jid, boolean markMerged)
  {
    mContactType = contactType;
    mId = id;
    mLookupKey = android_key;
    mDisplayName = displayName;
    mJid = jid;
    mMarkMerged = markMerged;

    mNumbers = new ArrayList<String>();
    displayNumbers = new ArrayList<String>();
  }

  public long getId()
  {
    if (mContactType == Type.LARGE_BG_CONTACT)
    {
      throw new IllegalStateException();
    }

    return mId;
  }

  public String getAndroidLookupKey()
  {
    if (mContactType != Type.ANDROID_CONTACT)
    {
      throw new IllegalStateException();
    }

    return mLookupKey;
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  /**
   * Set presence for the contact the data struct represents.
   */
  public void setPresence(LocalizedPresence presence)
  {
    mPresence = presence;
  }

  /**
   * Returns the presence on the contact the data struct represents,
   * null if no associated presence.
   */
  public LocalizedPresence getPresence()
  {
    return mPresence;
  }

  /**
   * Return whether two or more contact entities should be shown merged
   * together in a single item in the contacts lists.
   */
  public boolean isMarkedMerged()
  {
    return mMarkMerged;
  }

  public String getJid()
  {
    return mJid;
  }

  public List<String> getNumbers()
  {
    return mNumbers;
  }

  /**
   * Set the contacts numbers and compute and store formatted versions of the numbers for display
   * @param aNumbers the phone numbers
   * @param phoneNumbers used to format the numbers for display
   */
  public void setNumbers(List<String> aNumbers, PhoneNumbers phoneNumbers)
  {
    // The caller's list is stored by reference, so later changes to it affect number matching. A
    // null list throws on size() below.
    mNumbers = aNumbers;

    /**
     * Parse the phone numbers, reformatting each number for display
     * and keeping only its digits.
     */
    displayNumbers = new ArrayList<>(mNumbers.size());
    for (String number : mNumbers)
    {
      if (number != null)
      {
        String reformattedNumber = phoneNumbers.formatNumberToDisplay(number);
        reformattedNumber = PhoneNumbers.formatDigitsOnly(reformattedNumber);

        // Don't add empty numbers to the search list
        if (!Strings.isEmpty(reformattedNumber))
        {
          displayNumbers.add(reformattedNumber);
        }
      }
      else
      {
        log.e("Unexpected null number, array size ", mNumbers.size());
      }
    }
  }

  /**
   * Set the contact's raw numbers.
   */
  public void setRawNumbers(List<String> aNumbers)
  {
    // displayNumbers is left untouched, so it may still hold entries derived from the previous
    // numbers.
    mNumbers = aNumbers;
  }

  /**
   * Do the numbers data we hold match the search string.
   *
   * @param searchString Search string that should be present in a
   *                     stripped down version of the phone number to
   *                     match.
   */
  public boolean matchStrippedNumberSearchString(String searchString)
  {
    boolean match = false;
    // An empty search string never matches.
    int searchStringLength = searchString.length();

    if (searchStringLength > 0)
    {
      Iterator<String> rawNums = mNumbers.iterator();
      String strippedRawNum;
      while (rawNums.hasNext())
      {
        // Raw numbers keep '+' when stripped, so a search containing '+' can match here. The
        // digits-only display forms are checked second, so the formatted form of a number can also
        // match.
        strippedRawNum = PhoneNumbers.formatDigitsAndPlusOnly(rawNums.next());
        if (strippedRawNum.contains(searchString))
        {
          match = true;
          break;
        }
      }

      if (!match)
      {
        Iterator<String> prettyNums = displayNumbers.iterator();
        while (prettyNums.hasNext())
        {
          String prettyNum = prettyNums.next();
          if (prettyNum.contains(searchString))
          {
            match = true;
            break;
          }
        }
      }
    }

    return match;
  }

  public boolean isGroupContact()
  {
    return mContactType == Type.GROUP_CONTACT;
  }

  public Type getType()
  {
    return mContactType;
  }

  @Override
  public String toString()
  {
    // Name and numbers are hashed for logging. The ID, presence and lookup key are printed as they
    // are.
    return (isGroupContact() ? "Group " : "") +
      "Contact ID:" + mId +
      " name:" + LogHasher.logHasher(mDisplayName) +
      " numbers:" + LogHasher.logHasher(mNumbers) +
      " merged:" + mMarkMerged +
      " presence:" + mPresence +
      " key:" + mLookupKey;
  }
}
