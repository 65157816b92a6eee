package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Class containing functions for finding names/uris relating to phone numbers
 */
public class ContactNumberUtils
{
  private static final Logger log = new Logger(ContactNumberUtils.class);

  public ContactNumberUtils(Context context)
  {
    mContext = context;
    mContentResolver = context.getContentResolver();
  }

  /**
  * Return a list of contacts for the specified number. If there are no
  * matches for that number, and if extendedSearchForMatch is true then try
  * extending the search to recognise the number by formatting it differently.
  *
  * See declarations of ContactNameNumber, which tracks all the information
  * we currently need, for details of what we track for each matching contact.
  */
  public List<ContactNameNumber> namesFromNumber(String dialNumber, boolean extendedSearchForMatch)
  {
    // The exact lookup always runs first. The national-digits retry happens only when it found
    // nothing and the caller asked for the extended search.
    List<ContactNameNumber> names = namesFromNumber(dialNumber);

    if (names.isEmpty() && extendedSearchForMatch)
    {
      String formattedNumber = mPhoneNumbers.getNationalSignificantDigits(dialNumber);
      log.d("Formatting number ", dialNumber, " to ", formattedNumber);
      // The retry result replaces the empty list, whether or not it is empty too. It is cached
      // under the reformatted number, not under dialNumber.
      names = namesFromNumber(formattedNumber);
    }

    return names;
  }

  /**
  * Returns a list of contacts for the specified number. If no matches for that number the list is empty.
  *
  * @returns a list of matching contacts
  */
  public List<ContactNameNumber> namesFromNumber(String dialNumber)
  {
    List<ContactNameNumber> names = new ArrayList<>();

    // A null or empty number returns a new empty list and touches neither the cache nor the
    // contacts provider.
    if (dialNumber != null && !"".equals(dialNumber))
    {
      boolean cacheHit = false;
      log.d("non-empty dialNumber: ", dialNumber);

      // Retrieve the value from the cache, if it is there
      synchronized (sContactNumberNameMap)
      {
        if (sContactNumberNameMap.containsKey(dialNumber))
        {
          log.d("cache contains name value(s)");
          cacheHit = true;
          // On a hit the caller gets the very list object held in the cache, not a copy.
          names = sContactNumberNameMap.get(dialNumber);
        }
      }

      if (!cacheHit)
      {
        // Only hammer the Android DB if the cache was unable to provide an answer
        boolean androidContactMatchesFound = findAndroidContactMatches(dialNumber, names);
        // The LargeBGContacts are searched last, after the Android DB
        findLargeBGContactMatch(dialNumber, names);
        // Sort the names list using a ContactNameComparator
        Collections.sort(names, new ContactNameComparator());

        // The result is cached only when the Android query completed without error. A successful
        // but empty result is cached too, so later lookups for the number skip the provider until
        // clearCaches.
        if (androidContactMatchesFound)
        {
          synchronized (sContactNumberNameMap)
          {
            log.d("add key: ", dialNumber, " with values", names);
            // The cached list already holds any large BG match and is already sorted.
            sContactNumberNameMap.put(dialNumber, names);
          }
        }
      }
    }
    return names;
  }

  /**
  * Looks up a lookup URI for the specified number.
  * @returns the uri of the contact, or null if there is no matching contact
  */
  public Uri uriFromNumber(String number)
  {
    log.d("uriFromNumber: ", number);
    Uri uri = null;

    if (!Strings.isEmpty(number))
    {
      log.d("try to find a lookup key for the number: ", number);
      List<ContactNameNumber> names = namesFromNumber(number);

      if (!names.isEmpty())
      {
        log.d("found contact matching number ", number);
        // The first entry after sorting is used. Large BG entries have no id or lookup key, so if
        // one sorts first no URI is returned.
        ContactNameNumber firstContact = names.get(0);
        String contactLookupKey = firstContact.getContactLookupKey();
        Long contactId = firstContact.getContactId();

        if ((contactLookupKey != null) && (contactId != null))
        {
          uri = ContactsContract.Contacts.getLookupUri(contactId, contactLookupKey);
        }
      }
      else
      {
        log.d("did not find contact matching number ", number);
      }
    }

    return uri;
  }

  /**
  * Get a Long representing the ContactId for the specified number
  * @param dialNumber Number of which we want to get the Contact Id
  * @return Returns a Long representing the Contact Id of a contact matching this number
  * @throws ContactNotFoundException - if we cannot find a contact with a matching number
  */
  public Long contactIdFromNumber(String dialNumber) throws ContactNotFoundException
  {
    Uri contactUri = uriFromNumber(dialNumber);

    if (contactUri != null)
    {
      return mContactUtils.contactIdFromLookUpUri(contactUri);
    }

    throw new ContactNotFoundException();
  }

  /** 
   * Get a Long representing the ContactId for the specified number.
   * If the number is not found as given, its national significant digits are tried.
   */
  public Long contactIdFromNumberOrE164(String dialNumber)
  throws ContactNotFoundException
  {
    try
    {
      // If the national-digits retry also fails, its ContactNotFoundException propagates to the
      // caller.
      return contactIdFromNumber(dialNumber);
    }
    catch (ContactNotFoundException e)
    {
      log.d("Contact not found on first pass. Format from E164");
      String numberWithoutE164 = mPhoneNumbers.getNationalSignificantDigits(dialNumber);

      return contactIdFromNumber(numberWithoutE164);
    }
  }

  /**
  * Returns a formatted number and an optional name if matching contacts are found.
  * @param number Number that needs to be formatted
  * @return Returns a (hopefully) interesting formatted version of the number, using a name if possible
  */
  public String formatNumberAsPossibleName(String number)
  {
    String formattedNumber = formatNumberAsPossibleNameOrNull(number);

    if (formattedNumber == null)
    {
      formattedNumber = mPhoneNumbers.formatNumberToDisplay(number);
    }

    return formattedNumber;
  }

  /**
  * Returns a formatted number and an optional name if matching contacts are found.
  * @param number Number that needs to be formatted
  * @return Returns a (hopefully) interesting formatted version of the number, using a name if possible, or null if we don't know the number.
  */
  public String formatNumberAsPossibleNameOrNull(String number)
  {
    List<ContactNameNumber> possibleNames = namesFromNumber(number);
    String formattedNumber = KoinJavaComponent.get(ContactDisplayUtils.class).getContactNameDisplayString(possibleNames);

    // The phone type is appended only when exactly one contact matched. With several matches the
    // plain display string is returned.
    if (possibleNames.size() == 1)
    {
      // Just 1 possibility - see if contact has type and concatenate if so
      String phoneType = possibleNames.get(0).getType();

      if (!Strings.isEmpty(phoneType))
      {
        log.d("One matching contact with type - concatenate type string");
        formattedNumber = mContext.getString(R.string.contacts_type,
                                               formattedNumber,
                                               phoneType);
      }
    }

    return formattedNumber;
  }

  /**
  * Returns whether a number matches an Android contact
  * @param number Number to check for matching contact
  * @return Returns whether the number matches an Android contact
  */
  public boolean doesNumberMatchAndroidContact(String number)
  {
    return uriFromNumber(number) != null;
  }

  /**
   * The map is static, so this clears cached results for every instance. Entries otherwise stay
   * until this is called.
   */
  public static void clearCaches()
  {
    log.d("clearCaches");

    synchronized (sContactNumberNameMap)
    {
      sContactNumberNameMap.clear();
    }
  }

  private void findLargeBGContactMatch(String dialNumber, List<ContactNameNumber> names)
  {
    log.d("Searching for matching large BG contacts for ", dialNumber);

    // Only numbers in the EAS region are searched. LargeBGContactManager is queried with their
    // national significant digits.
    if (mPhoneNumbers.isNumberInEasRegion(dialNumber))
    {
      dialNumber = mPhoneNumbers.getNationalSignificantDigits(dialNumber);
      String name = LargeBGContactManager.findNameFromNationalNumber(mContext, dialNumber);

      if (name != null)
      {
        // No phone type, contact id or lookup key is set, and the entry is never a CommPortal
        // contact.
        names.add(new ContactNameNumber(name, null, null, null, false));
      }
      else
      {
        log.d("No BG contacts matched");
      }
    }
  }

  /**
  * Adds the Android contacts matching the number to the list.
  * @return true if the lookup completed without error, whether or not anything matched
  */
  private boolean findAndroidContactMatches(String dialNumber, List<ContactNameNumber> names)
  {
    log.d("Searching for matching Android contacts for ", LogHasher.logHasher(dialNumber));

    // Becomes true only if both the query and the cursor close succeed. The caller caches results
    // only in that case.
    boolean result = false;
    String username = mSipStore.getCPUsername();
    String formattedPersonalNumber;
    Uri lookupUri = mContactUtils.getLookupUriForNumber(dialNumber);
    Cursor c = null;

    final String[] PROJECTION = { PhoneLookup._ID,
                                  PhoneLookup.LOOKUP_KEY,
                                  PhoneLookup.TYPE,
                                  PhoneLookup.LABEL,
                                  PhoneLookup.DISPLAY_NAME,
                                  PhoneLookup.NUMBER
                                };

    List<String> foundContacts = new ArrayList<>();

    try
    {
      c = ManagedCursor.query(mContentResolver, lookupUri, PROJECTION);

      if (c != null)
      {
        if (c.moveToFirst())
        {
          do
          {
            String lookupKey = c.getString(c.getColumnIndex(PhoneLookup.LOOKUP_KEY));

            // Inside do-while, continue jumps to the moveToNext() condition, so a skipped row
            // still advances the cursor. A contact is added at most once, but its key is recorded
            // only after a number matches.
            if (foundContacts.contains(lookupKey))
            {
              continue;
            }

            String mobileNumber = c.getString(c.getColumnIndex(PhoneLookup.NUMBER));
            // Non-digits are stripped before E.164 formatting, for example "(555) 123-4567"
            // becomes "5551234567". Both sides are formatted the same way against the user's own
            // number, so only equal E.164 forms match.
            formattedPersonalNumber = mPhoneNumbers.formatNumberAsE164(dialNumber.replaceAll("\\D+", ""), username);
            // A row with a null NUMBER throws here. The catch below turns that into a failed
            // lookup, so nothing is cached.
            String formattedMobileNumber = mPhoneNumbers.formatNumberAsE164(mobileNumber.replaceAll("\\D+", ""), username);

            log.v("Found contact: ", lookupKey,
                  " storedNumber: ", LogHasher.logHasher(mobileNumber),
                  " dialNumber: ", LogHasher.logHasher(dialNumber));

            if (formattedPersonalNumber.equals(formattedMobileNumber))
            {
              foundContacts.add(lookupKey);

              String name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
              int type = c.getInt(c.getColumnIndex(PhoneLookup.TYPE));
              String label = c.getString(c.getColumnIndex(PhoneLookup.LABEL));

              String typeString = mContactUtils.getPhoneTypeAsString(type, label);
              Long contactId = c.getLong(c.getColumnIndex(PhoneLookup._ID));
              boolean isCommPortalContact = KoinJavaComponent.get(RawContactUtils.class).isCommPortalContact(contactId);

              log.d("Name ", LogHasher.logHasher(name), " matched number ", LogHasher.logHasher(dialNumber));

              names.add(new ContactNameNumber(name, typeString, contactId, lookupKey, isCommPortalContact));
            }
          }
          while (c.moveToNext());
        }
      }

      result = true;
    }
    catch (Exception e)
    {
      // Matches added before the failure stay in names.
      log.exception("Failed to lookup contact", e);
      result = false;
    }
    finally
    {
      try
      {
        if (c != null)
        {
          c.close();
        }
      }
      catch (Exception e)
      {
        log.exception("Failed to lookup contact", e);
        // A failure to close also counts as a failed lookup, even if the query itself completed.
        result = false;
      }
    }

    return result;
  }

  private final Context mContext;
  private final ContentResolver mContentResolver;
  private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
  private final SipStore mSipStore = KoinJavaComponent.get(SipStore.class);
  private final PhoneNumbers mPhoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
  /**
   * Keyed by the number exactly as passed in, with no normalisation. Every access synchronizes on
   * the map itself.
   */
  private static final HashMap<String, List<ContactNameNumber>> sContactNumberNameMap = new HashMap<String, List<ContactNameNumber>>();
}
