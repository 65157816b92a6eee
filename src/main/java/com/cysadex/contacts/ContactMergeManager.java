/*
 * Keeps an in-memory mirror of the contacts provider's aggregation exceptions and indexes raw
 * contacts by full name and by potential chat address, so raw contacts that share either one are
 * marked to be kept together. When a key leaves a shared name or address, the remaining members
 * are set back to automatic. The constructor starts a private looper thread. Every read and write
 * of the maps runs on that thread, either through posted runnables or through the content
 * observer, which rereads the exceptions whenever the provider reports a change. Callers pass
 * changed contacts and deleted raw IDs to onContactsUpdated, which queues any provider updates
 * into a batch and applies them.
 */
package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.content.ContentProviderOperation.newUpdate;
import static com.cysadex.log.LogHasher.logHasher;
import static com.cysadex.util.Strings.isEmpty;

/**
 * This class looks at the current contacts and generates batch operations to set and clear
 * exception links between raw contacts that share a common name or chat address.
 */
public class ContactMergeManager
{
  private static final Logger log = new Logger(ContactMergeManager.class);

  /**
   * The column order here fixes the cursor indexes read in updateException: 0 is the type, 1 and 2
   * are the two raw contact IDs.
   */
  private static final String[] AGGREGATION_PROJECTION = new String[]
      {
          AggregationExceptions.TYPE,
          AggregationExceptions.RAW_CONTACT_ID1,
          AggregationExceptions.RAW_CONTACT_ID2
      };

  private static final String[] RAW_CONTACTS_PROJECTION = new String[]
      {
          RawContacts._ID
      };

  //
  // Utility methods to update the content resolver.
  //

  /**
   * Generate a batch operation setting the aggregation exception type between two
   * raw contact entries.
   */
  public static void setException(long c1, long c2,
                                  int type,
                                  BatchOperation batchOperation)
  {
    // Aggregation exceptions are written as an update on their content URI, carrying both raw IDs
    // and the type in the values.
    ContentProviderOperation.Builder builder =
        newUpdate(AggregationExceptions.CONTENT_URI);
    ContentValues values = new ContentValues();
    values.put(AggregationExceptions.RAW_CONTACT_ID1, c1);
    values.put(AggregationExceptions.RAW_CONTACT_ID2, c2);
    values.put(AggregationExceptions.TYPE, type);

    builder.withValues(values);
    // With an expected count of 1, applying the batch fails if this update affects any other
    // number of rows.
    builder.withExpectedCount(1);
    batchOperation.add(builder.build());
  }


  //
  // Merge state held for a single raw contact.
  //
  private static class Key
  {
    /**
     * Holds the name and chat addresses last indexed for one raw contact, so a later update can
     * tell whether the indexes must be redone.
     */
    private final long id;
    private Set<String> chatAddresses;
    private String name;

    public Key(Contact contact)
    {
      id = contact.getRawContactID();
    }

    /**
     * True when the stored and new names are both empty, or when they are equal; a null stored
     * name against a non-empty new one gives false.
     */
    public boolean isNameValid(Contact contact)
    {
      String newName = contact.getFullName();
      return (isEmpty(name) && isEmpty(newName)) || (name != null && name.equals(newName));
    }

    public void updateName(Contact contact)
    {
      this.name = contact.getFullName();
    }

    /**
     * Compares as sets, so order does not matter. For example, stored {a, b} against new {b, a} is
     * valid, but stored {a} against new {a, b} fails the size check.
     */
    public boolean isChatValid(Context context, Contact contact)
    {
      Set<String> newChatAddresses = contact.getPotentialChatAddresses(context);

      boolean currentlyEmpty = chatAddresses == null || chatAddresses.isEmpty();
      boolean newlyEmpty = newChatAddresses == null || newChatAddresses.isEmpty();

      if (currentlyEmpty && newlyEmpty)
      {
        return true;
      }
      else if (chatAddresses == null || newChatAddresses == null)
      {
        return false;
      }
      else
      {
        if (chatAddresses.size() != newChatAddresses.size())
        {
          return false;
        }
        else
        {
          for (String cAddress : newChatAddresses)
          {
            if (!chatAddresses.contains(cAddress))
            {
              return false;
            }
          }
          return true;
        }
      }
    }

    public void updateChat(Context context, Contact contact)
    {
      this.chatAddresses = contact.getPotentialChatAddresses(context);
    }

    public String toString()
    {
      // Name and addresses pass through logHasher before they reach the log output.
      return "<MergeKey: " + logHasher(name) + ":" + this.id + ":" + logHasher(chatAddresses) + ">";
    }
  }

  /**
   * Symmetric map: raw ID to (other raw ID to exception type). Each pair is stored under both IDs,
   * and the automatic type is stored as a missing entry rather than a value.
   */
  private final Map<Long, Map<Long, Integer>> mExceptions = new HashMap<>();
  /**
   * Raw ID to its Key, for every raw contact that has been indexed since creation and not yet
   * removed.
   */
  private final Map<Long, Key> mContacts = new HashMap<>();
  /**
   * Name and chat-address indexes; each set holds every Key currently sharing that value, and
   * empty sets are removed.
   */
  private final Map<String, Set<Key>> mNameIndex = new HashMap<>();
  private final Map<String, Set<Key>> mChatIndex = new HashMap<>();

  /**
   * The access to this must be synchronized and it should not be captured externally.
   */
  private Handler mHandler = null;

  /**
   * The master resolver.
   */
  private final ContentResolver mResolver;

  /**
   * The observer looking for updates to the exceptions.
   */
  private final ContentObserver mObserver;

  private final Context context;

  /**
   * The file to save logs to.
   */
  private final RollingLogFile contactLog;

  public ContactMergeManager(Context context)
  {
    log.i("Creating merge manager");

    this.context = context;
    contactLog = ContactManager.getRollingLogFile(context);

    // Create the handler thread.
    Thread thread = new Thread("ContactMergeManager")
    {
      public void run()
      {
        // The Handler created next binds to this thread's looper, so the looper must be prepared
        // first.
        Looper.prepare();
        // Publishing mHandler under the instance lock and notifying wakes the constructor, which
        // is waiting for it below.
        synchronized (ContactMergeManager.this)
        {
          mHandler = new Handler();
          ContactMergeManager.this.notifyAll();
        }
        Looper.loop();
      }
    };
    thread.start();

    // Wait for the handler to have been created.
    synchronized (this)
    {
      // Looping on the null check guards against spurious wakeups; interrupts are swallowed, so
      // the constructor does not return until the handler exists.
      while (mHandler == null)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          // Ignore interruption.
        }
      }
    }

    mResolver = context.getContentResolver();
    mObserver = new ContentObserver(mHandler)
    {
      @Override
      public void onChange(boolean selfChange)
      {
        // Delegates to the two-argument form so both callback variants run the same reread.
        this.onChange(selfChange, null);
      }

      @Override
      public void onChange(boolean selfChange, Uri uri)
      {
        log.d("Notified of updated aggregations: ", uri);
        // Runs on the handler thread, because the observer was created with mHandler.
        performAggregationsQuery();
      }
    };

    // Perform the initial read of aggregation exceptions.
    mHandler.post(() -> {
      // Setup the initial change observer.
      mResolver.registerContentObserver(AggregationExceptions.CONTENT_URI, true, mObserver);

      // Run the initial setup.
      log.i("Updating aggregations on initial launch with uri: ", AggregationExceptions.CONTENT_URI);
      // The exceptions are loaded before the raw contact check, so merge decisions made later
      // start from the provider's current state.
      performAggregationsQuery();
      // At this point mContacts has been filled only by runnables posted before this one, so this
      // mainly drops keys for raw contacts that are already gone.
      performRawContactsQuery();
    });
  }

  /**
   * Update the local state representing the given set of exception.
   */
  private void updateException(Cursor cursor)
  {
    long c1 = cursor.getLong(1); // RAW_CONTACT_ID1
    long c2 = cursor.getLong(2); // RAW_CONTACT_ID2
    int type = cursor.getInt(0); // TYPE

    // Rows that pair a raw contact with itself are skipped.
    if (c1 != c2)
    {
      Map<Long, Integer> e1 = mExceptions.get(c1);
      Map<Long, Integer> e2 = mExceptions.get(c2);

      // 0 is the automatic type, meaning no exception, so both directions are removed and empty
      // inner maps are dropped.
      if (type == 0)
      {
        if (e1 != null)
        {
          e1.remove(c2);
          if (e1.isEmpty())
          {
            mExceptions.remove(c1);
          }
        }

        if (e2 != null)
        {
          e2.remove(c1);
          if (e2.isEmpty())
          {
            mExceptions.remove(c2);
          }
        }
      }
      else
      {
        // Any other type is recorded in both directions; a later row for the same pair overwrites
        // the earlier type.
        if (e1 == null)
        {
          e1 = new HashMap<>();
          mExceptions.put(c1, e1);
        }
        if (e2 == null)
        {
          e2 = new HashMap<>();
          mExceptions.put(c2, e2);
        }

        e1.put(c2, type);
        e2.put(c1, type);
      }
    }
  }

  /**
   * Read all the current exceptions into the map.
   */
  private void performAggregationsQuery()
  {
    // mExceptions is rebuilt from the provider rows, so pairs no longer present are dropped.
    try (Cursor cursor = ManagedCursor.query(mResolver,
                                             AggregationExceptions.CONTENT_URI,
                                             AGGREGATION_PROJECTION))
    {
      if (cursor != null)
      {
        // Clearing only after a non-null cursor is returned means a failed query leaves the
        // previous mirror in place.
        mExceptions.clear();
        int l = 0;
        while (cursor.moveToNext())
        {
          updateException(cursor);
          l++;
        }

        contactLog.log("Found: ", l, " aggregation exceptions");
      }
    }
  }

  /**
   * Form a small-state of all keyed raw contacts, and use this to clean-up the related states.
   */
  private void performRawContactsQuery()
  {
    try (Cursor cursor = ManagedCursor.query(mResolver,
                                             RawContacts.CONTENT_URI,
                                             RAW_CONTACTS_PROJECTION))
    {
      if (cursor != null)
      {
        Set<Long> rawcontacts = new HashSet<>(cursor.getCount());
        while (cursor.moveToNext())
        {
          rawcontacts.add(cursor.getLong(0));
        }

        contactLog.log("Found: ", rawcontacts.size(), " raw contacts");

        // Remove any non-existant contacts from the current entries.
        Set<Long> deleted = new HashSet<>(mContacts.keySet());
        // Set difference of known keys and provider rows. For example, keys {3, 4, 7} against
        // provider IDs {3, 7} leave {4} to remove.
        deleted.removeAll(rawcontacts);
        removeKeys(deleted);
      }
    }
  }

  /**
   * Attempt to merge the given key with any existing instances with the same key.
   */
  private void mergeName(Key key, BatchOperation batch)
  {
    // Empty names are never indexed, so unnamed contacts are not linked by name.
    if (!isEmpty(key.name))
    {
      Set<Key> similarKeys = mNameIndex.get(key.name);
      // The first key for a name only creates the set. Each later key is merged against all
      // earlier ones: if keys 5 and 9 share a name, adding 9 queues keep-together for the pair (5,
      // 9).
      if (similarKeys == null)
      {
        similarKeys = new HashSet<>();
        mNameIndex.put(key.name, similarKeys);
      }
      else
      {
        merge(similarKeys, key.id, batch);
      }
      similarKeys.add(key);
    }
  }

  /**
   * Remove the given key from the map of all similar keys.
   */
  private void removeName(Key key, BatchOperation batch)
  {
    // The name looked up is the one stored in the key, so callers must remove it before updateName
    // replaces it.
    Set<Key> similarKeys = mNameIndex.get(key.name);
    if (similarKeys != null)
    {
      similarKeys.remove(key);
      // With a null batch, as from removeKeys, the key only leaves the index and no exceptions are
      // changed for the remaining keys.
      if (similarKeys.isEmpty())
      {
        mNameIndex.remove(key.name);
      }
      else if (batch != null)
      {
        unmerge(similarKeys, key.id, batch);
      }
    }
  }

  /**
   * Attempt to merge the given key with any existing instances with the same key.
   */
  private void mergeChats(Key key, BatchOperation batch)
  {
    // Each non-empty address is indexed separately, so a key can be merged with different groups
    // through different addresses.
    for (String chatAddress : key.chatAddresses)
    {
      if (!isEmpty(chatAddress))
      {
        Set<Key> similarKeys = mChatIndex.get(chatAddress);
        if (similarKeys == null)
        {
          similarKeys = new HashSet<>();
          mChatIndex.put(chatAddress, similarKeys);
        }
        else
        {
          merge(similarKeys, key.id, batch);
        }
        similarKeys.add(key);
      }
    }
  }

  /**
   * Remove the given key from the map of all similar keys.
   */
  private void removeChats(Key key, BatchOperation batch)
  {
    // Reads the addresses still stored in the key, so this must run before updateChat.
    for (String chatAddress : key.chatAddresses)
    {
      Set<Key> similarKeys = mChatIndex.get(chatAddress);
      if (similarKeys != null)
      {
        similarKeys.remove(key);
        if (similarKeys.isEmpty())
        {
          mChatIndex.remove(chatAddress);
        }
        else if (batch != null)
        {
          unmerge(similarKeys, key.id, batch);
        }
      }
    }
  }

  /**
   * Attempt to merge the given contact with each of the individual entries.
   */
  private void merge(Set<Key> other, long recordId, BatchOperation batch)
  {
    mergeOp(other, recordId, batch, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
  }

  /**
   * Attempt to unmerge the given contact with each of the individual entries.
   */
  private void unmerge(Set<Key> other, long recordId, BatchOperation batch)
  {
    mergeOp(other, recordId, batch, ContactsContract.AggregationExceptions.TYPE_AUTOMATIC);
  }

  /**
   * Handle a merge/unmerge operation, storing the current operation in a batch if applied.
   */
  private void mergeOp(Set<Key> other, long recordId,
                       BatchOperation batch,
                       int proposedType)
  {
    // Exceptions already recorded for recordId, used to skip pairs that need no change.
    Map<Long, Integer> exceptions = mExceptions.get(recordId);
    if (other.isEmpty())
    {
      contactLog.log("No matching contacts to merge with: ", recordId);
    }

    for (Key o : other)
    {
      Integer existingType = null;
      if (exceptions != null)
      {
        existingType = exceptions.get(o.id);
      }
      // Only used for the log lines; it may be null if recordId has no key.
      Key b = mContacts.get(recordId);

      // A keep-separate exception, such as one set when a contact is unlinked, is never overridden
      // by a merge or an unmerge.
      if (existingType != null
          && existingType == ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
      {
        contactLog.log("Ignoring merge of A: ", o, " and B: ", b, "(", recordId, ") - as marked separate");
      }
      else if (existingType != null && existingType == proposedType)
      {
        contactLog.log("Ignoring merge of A: ", o, " and B: ", b, "(", recordId, ") - already present");
      }
      else if (o.id == recordId)
      {
        contactLog.log("Ignoring merge of A: ", o, " and B: ", b, "(", recordId, ") - identical");
      }
      else
      {
        String expectedAction =
            (proposedType ==
                ContactsContract.AggregationExceptions.TYPE_AUTOMATIC) ? "unmerged" : "merged";
        contactLog.log("Set merge of A: ", o, " and B: ", b, "(", recordId, ") to: ", proposedType, " - ", expectedAction);

        // After queueing the update, the local mirror is changed at once in both directions, so
        // later pairs in the same batch see it before the observer rereads.
        setException(o.id, recordId, proposedType, batch);

        Map<Long, Integer> to = mExceptions.get(o.id);
        // Unmerging removes the pair from both maps, matching how updateException treats type 0.
        if (proposedType == ContactsContract.AggregationExceptions.TYPE_AUTOMATIC)
        {
          if (exceptions != null)
          {
            exceptions.remove(o.id);
            if (exceptions.isEmpty())
            {
              mExceptions.remove(recordId);
            }
          }

          if (to != null)
          {
            to.remove(recordId);
            if (to.isEmpty())
            {
              mExceptions.remove(o.id);
            }
          }
        }
        else
        {
          if (exceptions == null)
          {
            exceptions = new HashMap<>();
            mExceptions.put(recordId, exceptions);
          }

          if (to == null)
          {
            to = new HashMap<>();
            mExceptions.put(o.id, to);
          }

          exceptions.put(o.id, proposedType);
          to.put(recordId, proposedType);
        }
      }
    }
  }

  /**
   * Remove the given collection of deleted contact entries.
   */
  private void removeKeys(Collection<Long> deleted)
  {
    // Removal passes a null batch, so deleted raw contacts only leave the indexes and no
    // aggregation updates are queued for them.
    int deletions = 0;
    for (Long d : deleted)
    {
      Key key = mContacts.get(d);
      if (key != null)
      {
        // Counts only IDs that had a key, so unknown IDs in the collection are ignored.
        removeName(key, null);
        removeChats(key, null);
        mContacts.remove(d);
        deletions++;
      }
    }

    log.i("Removed ", deletions, " contact merge entries");
  }

  /**
   * Perform any merge/unmerge and execute them immediately.
   */
  public void onContactsUpdated(final List<Long> deletedRawContactIds,
                                final Contact[] contacts)
  {
    // All work runs on the handler thread, so callers return at once and the changes happen later,
    // in posting order.
    mHandler.post(() -> {
      try
      {
        contactLog.log("Updating merge state for: ", contacts.length, " modified contacts and ", deletedRawContactIds.size(), " deleted contacts");

        // Deletions are handled first, so a deleted raw contact is no longer in the indexes when
        // the modified contacts are merged.
        removeKeys(deletedRawContactIds);

        // Snap the current raw contact ids, keyed by the id of the master record.
        BatchOperation batch = new BatchOperation(mResolver, "merge contact");
        for (Contact contact : contacts)
        {
          Long rawContactID = contact.getRawContactID();
          // Contacts with no raw contact ID are skipped.
          if (rawContactID != null)
          {
            Key changeState = mContacts.get(rawContactID);
            if (changeState == null)
            {
              log.v("Initial merge update for: ", contact);
              changeState = new Key(contact);
              mContacts.put(changeState.id, changeState);
              changeState.updateName(contact);
              changeState.updateChat(context, contact);
              mergeName(changeState, batch);
              mergeChats(changeState, batch);
            }
            else if (!(changeState.isNameValid(contact) && changeState.isChatValid(context, contact)))
            {
              // A changed name or address set removes the key from every index, possibly unmerging
              // former matches, and then reindexes it with the new values.
              contactLog.log("Invalidation merge update for: ", contact);
              removeName(changeState, batch);
              removeChats(changeState, batch);
              changeState.updateName(contact);
              changeState.updateChat(context, contact);
              mergeName(changeState, batch);
              mergeChats(changeState, batch);
            }
            else
            {
              log.v("No merge update for: ", contact);
            }
          }
          // Called once per contact, so the batch can be applied part-way through a large update.
          batch.maybeExecute();
        }

        // The size is taken before execute, because both log lines report the same count.
        int count = batch.size();
        contactLog.log("Executing: ", count, " merge batch operations");
        batch.execute();
        contactLog.log("Executed: ", count, " merge batch operations");
      }
      catch (SQLiteException e)
      {
        // Always report the full stack for these exceptions.
        log.exception("Hit exception applying contact changes: ", e);
      }
    });
  }
}
