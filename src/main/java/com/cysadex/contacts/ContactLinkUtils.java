package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.BatchOperation;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import static org.koin.java.KoinJavaComponent.get;

/**
 * Contains utility methods to modify the phone's contacts database to allow the Android phone
 * to directly link and separate contacts on request (e.g. from our UI).
 *
 */
public class ContactLinkUtils
{
  private static final Logger log = new Logger(ContactLinkUtils.class);

  private final RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;

  /**
   * Selects every raw contact aggregated under one contact id. INDEX_ID is the position of _ID in
   * PROJECTION.
   */
  private interface SeparateContactQuery
  {
    Uri URI = ContactsContract.RawContacts.CONTENT_URI;
    String[] PROJECTION = new String[]{ContactsContract.RawContacts._ID};
    String SELECTION = ContactsContract.RawContacts.CONTACT_ID + " = ?";

    int INDEX_ID = 0;
  }

  private final ContentResolver contentResolver;
  private final ContactUtils contactUtils = get(ContactUtils.class);

  public ContactLinkUtils(Context context)
  {
    this.contentResolver = context.getContentResolver();
    removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();
  }

  /**
   * Get a list of all the raw contact IDs for the contact with the given contact ID.
   */
  private List<Long> getRawContacts(Long contactId)
  {
    // An unknown contact id or a null cursor gives an empty list, so link and unlink then write no
    // exceptions.
    List<Long> rawContacts = new ArrayList<>();

    String[] selectionArgs = new String[]{String.valueOf(contactId)};

    try (Cursor cursor = ManagedCursor.query(contentResolver,
                                             SeparateContactQuery.URI,
                                             SeparateContactQuery.PROJECTION,
                                             SeparateContactQuery.SELECTION,
                                             selectionArgs,
                                             null))
    {
      while (cursor != null && cursor.moveToNext())
      {
        rawContacts.add(cursor.getLong(SeparateContactQuery.INDEX_ID));
      }
    }

    return rawContacts;
  }

  /**
   * Given a look-up-key, mark all of the contact's raw contacts as to be kept separate.
   */
  public void unlinkContact(Uri lookupKey)
  {
    log.i("Separating contact with key: ", lookupKey);

    try
    {
      // If the look-up key cannot be resolved, the exception is logged below and nothing is
      // written.
      Long contactId = contactUtils.contactIdFromLookUpUri(lookupKey);

      // Work out the candidate contacts; we will take them one in turn and mark them as
      // never to be merged with each other.
      List<Long> tryContacts = getRawContacts(contactId);
      // A contact with one raw contact has no pairs, so the batch executes with no operations.
      BatchOperation batch = new BatchOperation(contentResolver, "unlink contact");

      // Keep looping on a new group of duplicate candidates
      for (Long candidate1 : new ArrayList<>(tryContacts))
      {
        // Remove each candidate so that by the time we're done we've considered all possible
        // pairings of raw contacts.
        tryContacts.remove(candidate1);

        // The outer loop iterates a copy, so removing candidate1 from tryContacts is allowed. The
        // inner loop then only sees candidates after it, giving each unordered pair once. For
        // example, raw contacts A, B and C give A-B, A-C and B-C.
        for (Long candidate2 : tryContacts)
        {
          // Mark the two contacts as to never be merged.
          ContactMergeManager.setException(candidate1, candidate2,
                                           ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE,
                                           batch);
          // Unfavourite this contact
          removeContactFromFavouriteUseCase
              .execute(lookupKey.toString())
              .subscribe();
        }

        // Don't let the batch grow too large
        batch.maybeExecute();
      }
      // Flushes whatever maybeExecute left in the batch.
      batch.execute();
    }
    catch (Exception e)
    {
      log.e("Unable to unlink contact with look-up key: ", lookupKey, " due to: ", e);
    }
  }

  /**
   * Given two look-up-keys, mark them as duplicates of each other.
   * The provided two contacts will become a single linked contact
   */
  public void linkContact(Uri lookupKey1, Uri lookupKey2)
  {
    log.i("Linking contacts with keys: ", lookupKey1, " and ", lookupKey2);

    try
    {
      Long contact1 = contactUtils.contactIdFromLookUpUri(lookupKey1);
      Long contact2 = contactUtils.contactIdFromLookUpUri(lookupKey2);

      List<Long> rawContacts1 = getRawContacts(contact1);
      List<Long> rawContacts2 = getRawContacts(contact2);

      BatchOperation batch = new BatchOperation(contentResolver, "link contact");

      // Consider each pairing of raw contacts and mark them as duplicates.
      for (Long rawContact1 : rawContacts1)
      {
        // Every raw contact of the first contact is paired with every raw contact of the second.
        // For example, 2 and 3 raw contacts give 6 KEEP_TOGETHER exceptions. Pairs within one side
        // already share a contact id and are not written.
        for (Long rawContact2 : rawContacts2)
        {
          ContactMergeManager.setException(rawContact1, rawContact2,
                                           ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER,
                                           batch);

          // Unfavourite this contact
          removeContactFromFavouriteUseCase.execute(lookupKey1.toString()).subscribe();
          removeContactFromFavouriteUseCase.execute(lookupKey2.toString()).subscribe();
        }

        // Don't let the batch grow too large
        batch.maybeExecute();
      }

      // Flushes whatever maybeExecute left in the batch.
      batch.execute();
    }
    catch (Exception e)
    {
      log.e("Unable to link contact with keys: ", lookupKey1, " and ", lookupKey2, " due to: ", e);
    }
  }
}
