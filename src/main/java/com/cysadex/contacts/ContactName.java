package com.cysadex.contacts;

import static com.cysadex.log.LogHasher.logHasher;

/**
 * Special name which includes some context to distinguish between contacts coming from
 * CommPortal and all others.
 */
public class ContactName
{
  /**
   * All fields are final. mContactId may be null.
   */
  protected final String mName;
  protected final Long mContactId;
  protected final boolean mIsCommPortal;

  public ContactName(String name, Long contactId, boolean isCommPortal)
  {
    mName = name;
    mContactId = contactId;
    mIsCommPortal = isCommPortal;
  }

  public String getName()
  {
    return mName;
  }

  public Long getContactId()
  {
    return mContactId;
  }

  public boolean isCommPortal()
  {
    return mIsCommPortal;
  }

  @Override
  public String toString()
  {
    // The name is hashed so logs do not hold it in plain text. The id is logged as is, and
    // isCommPortal is not shown.
    return "<ContactName name: " + logHasher(mName) +
        " id: " + mContactId + ">";
  }
}
