/*
 * Extends ContactName with a phone-type label and a contact lookup key, both set once in the
 * constructor and only read afterwards.
 */
package com.cysadex.contacts;

import com.cysadex.log.LogHasher;

/**
 * Subclass that also keeps track of phone type, for use by ContactNumberUtils class.
 */
public class ContactNameNumber extends ContactName
{
  public ContactNameNumber(String displayName, String type, Long contactId, String contactLookupKey, boolean isCommPortalContact)
  {
    super(displayName, contactId, isCommPortalContact);
    mType = type;
    mContactLookupKey = contactLookupKey;
  }

  public String getType()
  {
    return mType;
  }

  public String getContactLookupKey()
  {
    return mContactLookupKey;
  }

  @Override
  public String toString()
  {
    // The name goes through LogHasher, but the id and type are printed as they are.
    return "<ContactNameNumber name: " + LogHasher.logHasher(mName) + " id: " + mContactId + " type: " + mType + ">";
  }

  private final String mType;
  /**
   * May be null, as for large BG matches; uriFromNumber then builds no lookup URI.
   */
  private final String mContactLookupKey;
}
