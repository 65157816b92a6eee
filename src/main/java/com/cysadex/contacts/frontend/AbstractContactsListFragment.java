package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.favourites.interactor.GetFavouritesSingleUseCase;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveGroupContactFromFavouriteUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteGroupNameUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteJidUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteNameUseCase;
import com.cysadex.favourites.interactor.UpdateFavouritePresenceUseCase;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * The base contacts list fragment.
 *
 * This base fragment provides the basic functionality that each contacts fragment needs,
 * such as loading the data from the database and providing it in an adapter. Each contacts list
 * fragment then customises this behaviour using the protected/unimplemented methods in this
 * fragment.
 */
public abstract class AbstractContactsListFragment extends LoggedInFragment
        implements ContactsChangeListener, PresenceChangeListener,
                   LoaderManager.LoaderCallbacks<List<ContactsListData>> {

    private static final Logger log = new Logger(AbstractContactsListFragment.class);

    // Configuration:
    protected long excludeContactId; // Set excludeContactId before your activity is created if you
    // don't want to show that contact.

    private boolean mShowFavourites;

    public void setShowFavourites(boolean showFavourites) {
        mShowFavourites = showFavourites;
        // Before the adapter exists, the value is only stored. It is applied when onLoadFinished
        // calls setContents.
        if (mAdapter != null) {
            mAdapter.showFavourites(showFavourites);
            mAdapter.notifyDataSetChanged();
        }
    }

    abstract boolean onlyShowContactsWithNumbers();

    abstract boolean onlyShowContactsWithChatAddresses();

    abstract boolean showGroupContacts();

    abstract boolean showLargeBGContacts();

    abstract boolean greyOutMergedContacts();

    // View elements:
    private ListView mContactList;
    private View mNoContactsText;

    // Data/services
    private IDContactImageLoader imageLoader;
    protected ContactsListDataArrayAdapter mAdapter;
    private boolean mIsLoaderRunning;
    private boolean mRestartLoaderOnLoadFinished;

    protected ContactsHelper contactsHelper;
    private ContactsListLoader.Cache mCache;
    protected ContactsSyncInterface contactsSyncInterface;
    private ContactsChangeReceiver contactsChangeReceiver;
    private PresenceObserver presenceObserver;

    protected GroupContactHelper groupContactHelper;

    // Work items of the contact syncs currently in progress.
    private final Set<String> mContactSyncInProgress = new HashSet<>();
    private final MaxLocalBroadcastReceiver contactsSyncInProgressReceiver =
            new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_SYNC_IN_PROGRESS") {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The set holds work item names, so a duplicate start is stored once, and an
                    // end for an unknown name has no effect.
                    if (intent.getBooleanExtra("in_progress", false)) {
                        mContactSyncInProgress.add(intent.getStringExtra(
                                                       "work_item_name"));
                    } else {
                        mContactSyncInProgress.remove(intent.getStringExtra(
                                                          "work_item_name"));
                    }

                    log.i("Contact sync work items: ", mContactSyncInProgress);
                }
            };

    // This attribute is used for persistence across activity destruction/recreation
    boolean mContactsIntegrationAllowed;

    // This attribute is used to decide whether to update the list of contacts the next time
    // the service connects. It handles a slow service connection: if the service is still not
    // connected on resume, the contact list is refreshed once it connects.
    private boolean mGetDataOnServiceConnection;

    protected boolean reloadContactDataWhenResumed; // Some contact loading happens asynchronously, so we need to
    // record that and reload when the GUI's resumed.

    /*
     * Helpers and use cases
     */
    protected final ContactUtils contactUtils = KoinJavaComponent.get(ContactUtils.class);

    protected final ContactDisplayUtils contactDisplayUtils =
            KoinJavaComponent.get(ContactDisplayUtils.class);

    protected final ChatLookupUtils chatLookupUtils = KoinJavaComponent.get(ChatLookupUtils.class);

    private GetFavouritesSingleUseCase getFavouritesSingleUseCase;

    private RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;

    private RemoveGroupContactFromFavouriteUseCase removeGroupContactFromFavouriteUseCase;

    private UpdateFavouriteGroupNameUseCase updateFavouriteGroupNameUseCase;

    private UpdateFavouriteNameUseCase updateFavouriteNameUseCase;

    private UpdateFavouriteJidUseCase updateFavouriteJidUseCase;

    private UpdateFavouritePresenceUseCase updateFavouritePresenceUseCase;

    private View progressContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Subscribe to search query if parent has it
        if (activity instanceof Searchable) {
            // This must happen before onViewCreated, which subscribes to whatever observable is
            // set here.
            searchObservable = ((Searchable) activity).searchObservable();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        restoreInstanceState(savedInstanceState);
    }

    private String searchText = "";

    /**
     * Activities that are not Searchable leave this empty, so the search text stays empty and no
     * search reload ever happens.
     */
    private Observable<String> searchObservable = Observable.empty();

    private Disposable searchDisposable = Disposables.empty();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.contacts_list_activity, container, false);

        progressContainer = rootView.findViewById(R.id.progressContainer);

        // Iterating through all the views and storing a reference to them
        mContactList = rootView.findViewById(R.id.contactList);
        mNoContactsText = rootView.findViewById(R.id.no_contacts_text);

        mContactList.setBackgroundColor(getResources().getColor(R.color.LIST_BKG_COLOR));

        mContactList.setOnItemClickListener((parentView, view, position, id) -> {
            ContactsListData data = mAdapter.getItem(position);

            // Items that are null or of any other type are ignored.
            if (data != null) {
                String displayName = getContactDisplayName(position);

                switch (data.getType()) {
                case ANDROID_CONTACT:
                    Uri contactUri = getAndroidContactUri(position);
                    log.user("Short click on contact ", contactUri);
                    handleUserShortClickOnContact(contactUri);
                    break;

                case GROUP_CONTACT:
                    long contactId = getContactId(position);
                    log.user("Short click on group contact ", LogHasher.logHasher(displayName), ", ID: ",
                                contactId);
                    handleUserShortClickOnGroupContact(contactId);
                    break;

                case LARGE_BG_CONTACT:
                    log.user("Short click on large BG contact ", LogHasher.logHasher(displayName));
                    handleUserShortClickOnLargeBGContact(view, data);
                    break;

                default:
                    break;
                }
            }
        });

        // Show the fast scroll bar when scrolling the list
        mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The fast scroll bar is hidden only at the top of the list. onLoadFinished turns
                // it on for a non-empty list, and the next scroll event applies this rule again.
                if (firstVisibleItem == 0) {
                    // If we've scrolled back to the top, hide the fast scroll bar
                    mContactList.setFastScrollAlwaysVisible(false);
                    mContactList.setVerticalScrollBarEnabled(false);
                    mContactList.setFastScrollEnabled(false);
                } else {
                    mContactList.setFastScrollAlwaysVisible(true);
                    mContactList.setVerticalScrollBarEnabled(true);
                    mContactList.setFastScrollEnabled(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }
        });

        if (contextMenuSupported()) {
            log.d("Adding context menu");
            registerForContextMenu(mContactList);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscribe to search intent
        searchDisposable = searchObservable
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(searchText -> {
            this.searchText = searchText;
            loadContactData(false, true, "searchChanged");
        });

        // Initialise use cases
        getFavouritesSingleUseCase = new GetFavouritesSingleUseCase();
        removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();
        removeGroupContactFromFavouriteUseCase = new RemoveGroupContactFromFavouriteUseCase();
        updateFavouriteGroupNameUseCase = new UpdateFavouriteGroupNameUseCase();
        updateFavouriteNameUseCase = new UpdateFavouriteNameUseCase();
        updateFavouriteJidUseCase = new UpdateFavouriteJidUseCase();
        updateFavouritePresenceUseCase = new UpdateFavouritePresenceUseCase();
    }

    @Override
    public void onDestroyView() {
        // Stop listening for search changes
        searchDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Define the various helper classes
        if (imageLoader != null) {
            imageLoader.onDestroy();
        }
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        groupContactHelper = new GroupContactHelper(parent);
        imageLoader = new IDContactImageLoader(parent, new Handler(), ImageSize.SMALL);
        mAdapter = new ContactsListDataArrayAdapter(parent, imageLoader,
                                                    R.layout.contacts_list_entry, this);

        // Set the adapter on the list
        mContactList.setAdapter(mAdapter);
    }

    /**
     * Activity lifecycle - Stop any resources used by this activity and clean up listeners
     * (called on completion of the activity lifecycle)
     */
    @Override
    public void onDestroy() {
        contactsSyncInProgressReceiver.unregister();
        // The handler is set to null here, so nothing may post to it after onDestroy.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        if (imageLoader != null) {
            imageLoader.onDestroy();
            imageLoader = null;
        }

        if (mAdapter != null) {
            // The adapter is cleared before it is destroyed, so the list holds no items from a
            // destroyed adapter.
            mAdapter.clear();
            mAdapter.destroy();
        }

        if (contactsChangeReceiver != null) {
            contactsChangeReceiver.unregister();
            contactsChangeReceiver = null;
        }

        if (presenceObserver != null) {
            presenceObserver.unregister();
            presenceObserver = null;
        }

        super.onDestroy();
    }

    /**
     * Restores the state of the activity from a saved value.
     *
     * Call this from onCreate with the Bundle argument if you want to preserve state over Activity
     * destruction/recreation.
     */
    private void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            // The value defaults to false when the key is absent. onServiceConnected overwrites it
            // with the account's current value.
            mContactsIntegrationAllowed = inState.getBoolean("contacts integration allowed",
                                                             false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Remember whether contacts integration is allowed across recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("contacts integration allowed", mContactsIntegrationAllowed);
    }

    /**
     * Activity lifecycle - Called every time the GUI is going to be interacted with
     */
    @Override
    public void onResume() {
        if (accountInterface != null) {
            // If we don't have an engine service then don't try to do anything that will
            // end up invoking it.
            loadContactData(reloadContactDataWhenResumed, false, "onResume");
            reloadContactDataWhenResumed = false;
        }

        if (contactsSyncInterface != null) {
            log.i("Got interface - maybe update contacts");
            contactsSyncInterface.refreshContactList(false);
            mGetDataOnServiceConnection = false;
        } else {
            log.i("Wait until connected to get data");
            // When this flag is set, onServiceConnected asks for a contact list refresh once the
            // service is available.
            mGetDataOnServiceConnection = true;
        }

        if (mAdapter != null) {
            mAdapter.refreshFavourites();
        }

        super.onResume();
    }

    @Override
    public void onContactsUpdated() {
        log.i("onContactsUpdated: resumed=", isResumed());

        // No reload is done while the activity is finishing. When the fragment is not resumed, the
        // reload is deferred to the next onResume.
        if (parent.isFinishing()) {
            return;
        }

        // Re-load data now if the screen is currently on, otherwise when next resumed.
        if (isResumed()) {
            loadContactData(true, false, "onContactsUpdated");
        } else {
            reloadContactDataWhenResumed = true;
        }
    }

    @Override
    public void onPresenceUpdated() {
        log.i("onPresenceUpdated: resumed=", isResumed());

        // Don't re-load data if the activity has been destroyed
        if (!isAdded() || isRemoving() || parent.isFinishing()) {
            return;
        }

        // Re-load data now if the screen is currently on, otherwise when next resumed.
        if (isResumed()) {
            loadContactData(true, false, "onPresenceUpdated");
        } else {
            reloadContactDataWhenResumed = true;
        }
    }

    protected long getContactId(int index) {
        log.d("getContactId");

        // The index must refer to an existing adapter item with non-null data.
        ContactsListData data = mAdapter.getItem(index);
        return data.getId();
    }

    protected Uri getAndroidContactUri(int index) {
        log.d("getAndroidContactUri");

        ContactsListData data = mAdapter.getItem(index);
        // The lookup URI is built from both the contact ID and the lookup key, so the contact can
        // still be found if its ID changes.
        return ContactsContract.Contacts.getLookupUri(data.getId(), data.getAndroidLookupKey());
    }

    protected String getContactDisplayName(int index) {
        ContactsListData data = mAdapter.getItem(index);
        return data.getDisplayName();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);

        // Save important services so that the subclasses can make queries.
        contactsHelper = contactsInterface.getHelper();
        contactsSyncInterface = ((LocalBinderInterface) binder).getContactsSyncInterface();

        // The cache must exist before loadContactData runs below, because a full reload
        // invalidates it.
        mCache = new ContactsListLoader.Cache(contactsInterface);

        // Fetch whether or not the user has contacts integration allowed
        try {
            mContactsIntegrationAllowed = accountInterface.isContactsIntegrationAllowed();

            // Work items already in progress are seeded here, before the broadcast receiver is
            // registered, so syncs started earlier are also tracked.
            mContactSyncInProgress.addAll(contactsSyncInterface.getContactSyncWorkItemsInProgress());
        } catch (AccountException e) {
            log.w("Account error");
            e.handle(parent);
        }

        // Set a receiver up so that we're notified when the contacts cache is updated.
        contactsChangeReceiver = new ContactsChangeReceiver(this);

        presenceObserver = new PresenceObserver(getActivity(), this);

        contactsChangeReceiver.register();
        contactsSyncInProgressReceiver.register();

        if (mGetDataOnServiceConnection) {
            log.d("Fetch contacts data after slow service connection");
            contactsSyncInterface.refreshContactList(false);
        }
        // Connecting always triggers a full reload, whether or not a refresh was requested above.
        loadContactData(true, false, "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // Only the sync interface is cleared here. loadContactData checks contactsInterface, not
        // this field.
        contactsSyncInterface = null;
    }

    /**
     * Logs the search request and reports it as handled.
     */
    public boolean onSearchRequested() {
        log.user("Pressed search");
        // Returning true reports the search request as handled.
        return true;
    }

    /*
     * Data Loading methods.
     */

    /**
     * Call this method to load the data for the list.
     * Pass true as fullReload to invalidate the cache so the data is reloaded from the database.
     * Pass true as destroyLoader to destroy any running loader before starting a new one.
     * Only one loader runs at a time; a request made while one is running restarts it once
     * it finishes.
     */
    protected void loadContactData(boolean fullReload, boolean destroyLoader, String reason) {
        // Only one loader (ID 0) runs at a time. A request made while it runs only sets a flag, so
        // any number of requests during one load collapse into a single restart when that load
        // finishes.
        log.i("loadContactData because ", reason, " (fullReload=", fullReload, ")");

        if (fullReload) {
            log.i("Invalidate cache");
            // The cache is invalidated before the added and connected checks, so even a request
            // that starts no load makes the next load read fresh data from the database.
            mCache.invalidate();
        }

        // Invalidate and cancel any current loader/create a new one.
        if (isAdded()) {
            synchronized (AbstractContactsListFragment.this) {
                if (contactsInterface == null) {
                    // Ignore attempts to reload the contacts if we're not connected
                    return;
                }
                if (destroyLoader) {
                    log.i("Destroy loader");
                    // Destroying the running load means its results are never delivered, for
                    // example results for an old search text. Clearing the flag lets the restart
                    // below start the new load at once instead of waiting.
                    getLoaderManager().destroyLoader(0);
                    mIsLoaderRunning = false;
                }

                if (!mIsLoaderRunning) {
                    mIsLoaderRunning = true;
                    log.i("Restart loader");
                    getLoaderManager().restartLoader(0, null, this);
                } else {
                    // We should restart the loader after finishing the current one.
                    log.i("Flag loader to restart after finishing");
                    // Setting this flag again has no further effect, because onLoadFinished
                    // restarts only once however many requests arrived.
                    mRestartLoaderOnLoadFinished = true;
                }
            }
        }
    }

    @Override
    public Loader<List<ContactsListData>> onCreateLoader(int id, Bundle args) {
        log.i("onCreateLoader ", id);

        // Only show large BG contacts when searching on an account that supports over 10k lines
        boolean shouldShowLargeBGContacts =
                !searchText.isEmpty() && accountInterface.supportOver10kLines() &&
                showLargeBGContacts();

        // Init and return the loader.
        return new ContactsListLoader(parent,
                                      mCache,
                                      searchText,
                                      excludeContactId,
                                      onlyShowContactsWithNumbers(),
                                      onlyShowContactsWithChatAddresses(),
                                      false,
                                      false,
                                      showGroupContacts(),
                                      shouldShowLargeBGContacts,
                                      greyOutMergedContacts());
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsListData>> contactsLoader) {
        log.i("onLoaderReset ", contactsLoader.getId());
    }

    @Override
    public void onLoadFinished(Loader<List<ContactsListData>> contactsLoader,
                               List<ContactsListData> contactsList) {
        // contactsList is assumed non-null. An empty list shows the no-contacts text and disables
        // fast scroll.
        log.i("onLoadFinished with ", contactsList.size(), " contacts, id=", contactsLoader.getId());

        // The favourites pass runs on an I/O thread after every finished load. It does not delay
        // the list update below, and it does not change what this load shows.
        syncFavouritesWithContactChanges();

        mAdapter.setContents(contactsList, mShowFavourites);
        progressContainer.setVisibility(View.GONE);

        // If required, show the no contacts message.
        if (contactsList.isEmpty()) {
            mNoContactsText.setVisibility(View.VISIBLE);
            mContactList.setFastScrollEnabled(false);
            mContactList.setFastScrollAlwaysVisible(false);
        } else {
            mNoContactsText.setVisibility(View.GONE);
            mContactList.setFastScrollEnabled(true);
            mContactList.setFastScrollAlwaysVisible(true);
        }

        // This must run under the same lock as loadContactData. Otherwise a request made between
        // the flag check and the flag update could be lost, or could start a second loader.
        synchronized (this) {
            // See if a new load request has come in while we have been loading.
            if (mRestartLoaderOnLoadFinished) {
                log.i("Restart loader");
                // The loader keeps running for the new request.
                mIsLoaderRunning = true;

                // Now clear the flag and restart the loader.
                mRestartLoaderOnLoadFinished = false;
                getLoaderManager().restartLoader(0, null, this);
            } else {
                // The running flag is cleared only when no request is pending, so the next
                // loadContactData starts a load immediately.
                mIsLoaderRunning = false;
            }
        }
    }

    private void syncFavouritesWithContactChanges() {
        // The order matters. Favourites whose contact is gone are dropped first, so later steps
        // never see them. Each update step swallows its own error and passes the favourite on. An
        // error from any other step ends the whole pass silently, and favourites not yet processed
        // are left until the next load.
        getFavouritesSingleUseCase.execute()
                .subscribeOn(Schedulers.io())
                .flattenAsFlowable(favourites -> favourites)
                .flatMapMaybe(favourite -> removeIfContactMissing(favourite))
                .flatMapSingle(favourite -> updateJidIfMissing(favourite))
                .flatMapSingle(favourite -> updatePresenceIfDifferent(favourite))
                .flatMapCompletable(favourite -> updateOrDeleteFavourite(favourite))
                .onErrorComplete()
                .subscribe();
    }

    /**
     * The cursor lookup is made only for its ContactNotFoundException, and the cursor itself is
     * not used. Favourites with no lookup URI are passed on without a check.
     */
    private Maybe<Favourite> removeIfContactMissing(Favourite favourite) {
        try {
            if (favourite.getLookupUri() != null) {
                // Only favourites with a lookup URI can be checked
                Uri lookupUri = Uri.parse(favourite.getLookupUri());
                Cursor cursor = contactDisplayUtils.getContactDetailsCursor(lookupUri);
                if (cursor != null) {
                    cursor.close();
                }
            }

            return Maybe.just(favourite);
        } catch (ContactNotFoundException e) {
            log.w("Removing unfound contact from favourites " +
                            favourite.getName() + ", URI = " + favourite.getLookupUri());
            // The removal completes before the empty result, so the removed favourite is not
            // processed by any later step.
            return removeContactFromFavouriteUseCase.execute(favourite.getLookupUri())
                    .andThen(Maybe.empty());
        }
    }

    private Single<Favourite> updatePresenceIfDifferent(Favourite favourite) {
        if (favourite.getJid() != null) {
            LocalizedPresence presence = IMUtils.getPresence(getActivity(), favourite.getJid());

            // We know we have a non null JID so if presence is null then it is unknown
            if (presence == null ||
                    favourite.getPresenceLevel() == null ||
                    favourite.getPresenceLevel() != presence.level) {
                return updateFavouritePresenceUseCase
                        .execute(favourite.getJid(),
                                presence == null ? null : presence.level)
                        .onErrorComplete()
                        .toSingle(() -> favourite);
            }
        }

        return Single.just(favourite);
    }

    private Single<Favourite> updateJidIfMissing(Favourite favourite) {
        // Group favourites never get a JID here. Only contact favourites that have no JID yet are
        // looked up.
        if (!favourite.isGroup() && favourite.getJid() == null) {
            String jid = chatLookupUtils
                    .chatAddressFromContactId(favourite.getContactId());

            // Store the contact's current chat address as the favourite's JID
            return updateFavouriteJidUseCase.execute(favourite.getLookupUri(), jid)
                    .onErrorComplete()
                    .toSingle(() -> favourite);
        }

        return Single.just(favourite);
    }

    private CompletableSource updateOrDeleteFavourite(Favourite favourite) {
        if (!favourite.isGroup()) {
            // Contact favourites are always looked up by their lookup URI. Group favourites are
            // matched by group ID instead.
            Uri lookupUri = Uri.parse(favourite.getLookupUri());

            String contactDisplayName = contactDisplayUtils.getDisplayNameOrNull(lookupUri);

            // A contact whose display name is null is removed from favourites rather than renamed.
            if (contactDisplayName == null) {
                // The contact has no name so there's no point in keeping them as a favourite
                log.w("Removing contact with no display name " + LogHasher.logHasher(favourite.getName()) +
                        ", URI = " + favourite.getLookupUri());

                return removeContactFromFavouriteUseCase.execute(favourite.getLookupUri());
            } else if (!contactDisplayName.equals(favourite.getName())) {
                log.i("Updating favourite name from " + LogHasher.logHasher(favourite.getName()) +
                        " to " + contactDisplayName);

                return updateFavouriteNameUseCase
                        .execute(favourite.getLookupUri(), contactDisplayName);
            }

            return Completable.complete();
        } else {
            GroupContact groupContact = GroupContactManager.
                    getGroupContact(getActivity(), favourite.getGroupId());

            // A group that is no longer found is removed from favourites by group ID. A group
            // whose name has changed is renamed using the current group contact's ID and display
            // name.
            if (groupContact == null) {
                log.w("Removing missing group contact " + LogHasher.logHasher(favourite.getGroupName()) +
                        ", group ID = " + favourite.getGroupId());

                return removeGroupContactFromFavouriteUseCase.execute(favourite.getGroupId());
            } else if (!groupContact.displayName.equals(favourite.getGroupName())) {
                log.i("Updating favourite group name from " + LogHasher.logHasher(favourite.getGroupName()) +
                        " to " + LogHasher.logHasher(groupContact.displayName));

                return updateFavouriteGroupNameUseCase
                        .execute(groupContact.id, groupContact.displayName);
            }

            return Completable.complete();
        }
    }

    protected abstract void handleUserShortClickOnLargeBGContact(View view, ContactsListData data);

    protected abstract void handleUserShortClickOnContact(Uri contactUri);

    protected abstract void handleUserShortClickOnGroupContact(long contactId);

    protected abstract boolean contextMenuSupported();

    // Pending callbacks and messages on this handler are cleared on destroy
    private Handler mHandler = new Handler();
}
