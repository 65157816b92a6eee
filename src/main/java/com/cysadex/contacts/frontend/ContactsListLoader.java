/*
 * Loads the contacts list for a loader on a background thread, filtered by flags fixed when the
 * loader is built. The nested Cache keeps the last unsearched result with the seven flags that
 * produced it, and returns it to any later unsearched request with the same flags, so loaders
 * given one Cache share that list. loadInBackground checks the contacts permission, reads through
 * the cache, then narrows the list by search text and excluded contact. deliverResult acts on the
 * permission result recorded by that load, and onStartLoading replays the last delivered list
 * instead of loading again.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader for the contacts list, with options as to which contacts are included.
 */
public class ContactsListLoader extends ContactsFilterLoader {
  private static final Logger log = new Logger(ContactsListLoader.class);

  /**
   * Holds one contact query result keyed on seven flags; a search text never reads or fills it.
   */
  public static class Cache {
    private final ContactsInterface contactsInterface;

    private List<ContactsListData> mData;
    private boolean mLastOnlyWithNumbers;
    private boolean mLastOnlyWithChatAddresses;
    private boolean mLastOnlyWithChatablePresence;
    private boolean mLastOnlyWithMeetablePresence;
    private boolean mLastWithGroupContacts;
    private boolean mLastWithLargeBGContacts;
    private boolean mLastGreyOutMergedContacts;

    public Cache(ContactsInterface contactsInterface) {
      this.contactsInterface = contactsInterface;
    }

    public List<ContactsListData> get(boolean onlyWithNumbers, boolean onlyWithChatAddresses,
                                      boolean onlyWithChatablePresence, boolean onlyWithMeetablePresence,
                                      boolean withGroupContacts, boolean withLargeBGContacts,
                                      boolean greyOutMergedContacts, String searchText) {
      synchronized (this) {
        // A hit needs no search text, a stored list and all seven flags equal to the stored ones;
        // a call that differs only in withGroupContacts, for example, goes to contactsInterface
        // again.
        if (Strings.isEmpty(searchText) && mData != null && onlyWithNumbers == mLastOnlyWithNumbers &&
                onlyWithChatAddresses == mLastOnlyWithChatAddresses &&
                onlyWithChatablePresence == mLastOnlyWithChatablePresence &&
                onlyWithMeetablePresence == mLastOnlyWithMeetablePresence &&
                withGroupContacts == mLastWithGroupContacts &&
                withLargeBGContacts == mLastWithLargeBGContacts &&
                greyOutMergedContacts == mLastGreyOutMergedContacts) {
          return mData;
        }
      }
      // The query runs outside the lock so other callers are not held while it runs; the lock is
      // taken again only to store the result.
      List<ContactsListData> data = contactsInterface.getAllContactsArray(onlyWithNumbers, onlyWithChatAddresses,
              onlyWithChatablePresence, onlyWithMeetablePresence,
              withGroupContacts, withLargeBGContacts, greyOutMergedContacts, searchText);

      synchronized (this) {
        // Only unsearched results are stored, since the key has no search text; a searched list is
        // returned but leaves the earlier entry in place.
        if (searchText == null || searchText.isEmpty()) {
          mData = data;
          mLastOnlyWithNumbers = onlyWithNumbers;
          mLastOnlyWithChatAddresses = onlyWithChatAddresses;
          mLastOnlyWithChatablePresence = onlyWithChatablePresence;
          mLastOnlyWithMeetablePresence = onlyWithMeetablePresence;
          mLastWithGroupContacts = withGroupContacts;
          mLastWithLargeBGContacts = withLargeBGContacts;
          mLastGreyOutMergedContacts = greyOutMergedContacts;
        }
      }

      return data;
    }

    /**
     * Clearing mData is enough, because the hit test needs it non-null, so the next get queries
     * again whatever the flags.
     */
    public synchronized void invalidate() {
      mData = null;
    }
  };

  private final Cache cache;
  private final long excludeContactId;
  private final boolean onlyShowContactsWithNumbers;
  private final boolean showGroupContacts;
  private final boolean showLargeBGContacts;
  private final boolean greyOutMergedContacts;
  private final boolean onlyShowContactsWithChatAddresses;
  private final boolean onlyShowContactsWithChatablePresence;
  private final boolean onlyShowContactsWithMeetablePresence;
  private List<ContactsListData> cachedResult;
  /**
   * Written by each loadInBackground and read by deliverResult, so delivery follows the permission
   * seen by the latest load.
   */
  private boolean haveContactsPermission;
  private final PermissionsHelper permissionsHelper;

  public ContactsListLoader(Context context, Cache cache,
                            String searchText,
                            long excludeContactId,
                            boolean onlyShowContactsWithNumbers,
                            boolean onlyShowContactsWithChatAddresses,
                            boolean onlyShowContactsWithChatablePresence,
                            boolean onlyShowContactsWithMeetablePresence,
                            boolean showGroupContacts,
                            boolean showLargeBGContacts,
                            boolean greyOutMergedContacts) {
    super(context, searchText);
    this.cache = cache;
    this.excludeContactId = excludeContactId;
    this.onlyShowContactsWithNumbers = onlyShowContactsWithNumbers;
    this.onlyShowContactsWithChatAddresses = onlyShowContactsWithChatAddresses;
    this.onlyShowContactsWithChatablePresence = onlyShowContactsWithChatablePresence;
    this.onlyShowContactsWithMeetablePresence = onlyShowContactsWithMeetablePresence;
    this.showGroupContacts = showGroupContacts;
    this.showLargeBGContacts = showLargeBGContacts;
    this.greyOutMergedContacts = greyOutMergedContacts;
    permissionsHelper = new PermissionsHelper(context, null);
  }

  /**
   * Generate a list of contacts, with options as to which contacts are included.
   * @return A list of the contacts, or an empty list without the contacts permission.
   */
  @Override
  public List<ContactsListData> loadInBackground() {
    List<ContactsListData> result = new ArrayList<>();

    // Kept in the field because deliverResult, called after this method returns, decides from it
    // whether to deliver or log out.
    haveContactsPermission = permissionsHelper.haveContactPermissions();

    if (haveContactsPermission) {
      log.d("loadInBackground");
      result = cache.get(onlyShowContactsWithNumbers, onlyShowContactsWithChatAddresses,
                         onlyShowContactsWithChatablePresence, onlyShowContactsWithMeetablePresence,
                         showGroupContacts, showLargeBGContacts, greyOutMergedContacts, prefix);

      // Filter by search text and the excluded contact.
      if (!Strings.isEmpty(prefix) || excludeContactId != 0) {
        log.d("checking search text against contact display names");
        // An excludeContactId of 0 means none is excluded; with no search text and no excluded id
        // the list is returned unfiltered, which can be the very list the Cache holds.
        result = filterContacts(result, excludeContactId);
      }
    } else {
      log.e("It is not possible to get a list of contacts as we do not have the contacts " +
            "permission. This must have been revoked by the user.");
    }

    return result;
  }

  @Override
  public void deliverResult(List<ContactsListData> data) {
    // When the last load saw no permission, nothing is delivered or kept in cachedResult, and the
    // log-out runs instead.
    if (haveContactsPermission) {
      // Kept only for delivered lists, so onStartLoading can replay it without another query.
      cachedResult = data;
      super.deliverResult(data);
    } else {
      // Without the contacts permission, force a log out.
      permissionsHelper.forceLogOut();
    }
  }

  /**
   * Handles a request to start the LoaderThread. Called whenever the loader
   * goes from stopped state to started state, but only needs to call forceLoad()
   * if there is no cached result.
   */
  @Override
  protected void onStartLoading() {
    // A replay goes through deliverResult again, so it is still gated on the permission flag from
    // the most recent load.
    if (cachedResult != null) {
      log.d("onStartLoading deliver cached result");
      deliverResult(cachedResult);
    } else {
      log.d("onStartLoading forceLoad");
      forceLoad();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Stopping before dropping cachedResult means the next start finds no cached list and forces a
    // fresh load.
    onStopLoading();
    cachedResult = null;
  }
}
