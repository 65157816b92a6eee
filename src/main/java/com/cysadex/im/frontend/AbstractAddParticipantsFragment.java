/*
 * Lets the user pick conversation recipients from a searchable contacts list, holding the picks in
 * an ordered set and working out whether the selection is SMS or IM. Once the service connects, a
 * contacts cache is built and loader 0 starts; each search-box change and each presence update
 * restarts that loader, and onLoadFinished pushes the results into the adapter. Select and
 * deselect calls change the set, recompute the SMS/IM mode and then call the subclass hook that
 * refreshes the add-selected button. Subclasses supply the loader, assign mAdapter and act on the
 * button.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.android.InputMethod;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.contacts.frontend.ContactsListLoader;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.log.Logger;
import com.cysadex.util.tinted.TintedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Fragment class for the add participants list fragment (used in the select participants or add
 * participants screens). This inherits from IMParticipantsFragment and adds the search filter bar
 * and the selection of recipients.
 */
public abstract class AbstractAddParticipantsFragment extends IMParticipantsFragment
        implements LoaderManager.LoaderCallbacks<List<ContactsListData>>, IMRecipientPickerSelectionListener,
        PresenceChangeListener
{
    /**
     * Whether the selection is SMS; it only has meaning while mIsSmsDetermined is true.
     */
    public boolean mIsSms;
    public boolean mIsSmsDetermined;
    /**
     * Exists only while the service is connected, so presence updates skip reloading when it is
     * null.
     */
    protected ContactsListLoader.Cache mCache;

    private PresenceObserver presenceObserver;

    protected IMAddParticipantsAdapter mAdapter;
    /**
     * Null while the search box is empty; onCreateLoader turns null into an empty filter.
     */
    private String mFilterString;
    protected Button mAddSelectedButton;
    /**
     * Insertion order is kept so the first element is the earliest pick, which
     * updateIsSmsDetermined relies on; membership checks rebuild recipients from a jid, number or
     * group id and rely on them matching stored entries under the set's equality.
     */
    protected final LinkedHashSet<IMRecipient> mRecipients = new LinkedHashSet<IMRecipient>();
    /**
     * Counted after the set has dropped duplicates, so a starting list [a, a, b] gives 2.
     */
    protected int mOriginalRecipientCount;
    private Activity mActivity;
    /**
     * When set, and no meeting or share flag is set, the mode is forced to SMS.
     */
    protected boolean mNumbersOnly;
    // When selecting meeting invitees only IM recipients are allowed.
    protected boolean mIsForMeeting;

    protected boolean mIsForFileShare;

    protected boolean mIsForTextShare;

    protected Toolbar toolbar;
    private LinearLayout contactsSearchToolbar;
    private TintedImageView searchBack;

    private static final Logger log = new Logger( AbstractAddParticipantsFragment.class );

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Unregistered and dropped in onDestroy.
        presenceObserver = new PresenceObserver(context, this);
        checkIsFileShare();
        checkIsTextShare();

        setHasOptionsMenu(true);
    }

    private void checkIsFileShare()
    {
        // Fragment arguments must be supplied; only whether a shared-file URI is present matters.
        Uri sharedFile = getArguments().getParcelable("shared file");
        if (sharedFile != null)
        {
            mIsForFileShare = true;
        }
    }

    private void checkIsTextShare()
    {
        if (getArguments().getString("shared text") != null)
        {
            mIsForTextShare = true;
        }
    }

    /**
     * Replaces the whole selection; the mode it computes reads the meeting, share and numbers-only
     * flags, so those must already be set.
     */
    protected void initRecipients(ArrayList<IMRecipient> recipients)
    {
        mRecipients.clear();
        mRecipients.addAll(recipients);
        updateIsSmsDetermined();
        mOriginalRecipientCount = mRecipients.size();

        log.i("Add Participants starts with: ",
                Arrays.toString(recipients.toArray(new IMRecipient[recipients.size()])),
                ", conversation ID ", mConversationId,
                " is for meeting ", mIsForMeeting,
                " is for file share", mIsForFileShare,
                " is for text share", mIsForTextShare);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Read from the launching intent before the superclass call, so the id is already in place
        // while that call runs.
        mConversationId = getActivity().getIntent().getStringExtra("conversation id");

        super.onActivityCreated(savedInstanceState);
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ((TextView) noItems().findViewById(R.id.emptyText)).setText(ResourceVariants.get(R.string.you_have_no_im_contacts));
    }

    @Override
    public void onDestroy()
    {
        if (presenceObserver != null)
        {
          log.d("PresenceObserver to destroy");
          presenceObserver.unregister();
          presenceObserver = null;
        }
      super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);
        // The cache wraps the contacts interface that becomes available on connection; initLoader
        // reuses an existing loader 0 rather than starting a second one.
        mCache = new ContactsListLoader.Cache(contactsInterface);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        super.onServiceDisconnected(className);
        mCache = null;
    }

    /**
     * True when the jid's IM form or the SMS form of any of the contact's numbers is selected,
     * e.g. a contact with two numbers where only one was picked still counts.
     */
    public boolean isContactSelected(HashMap<String, String> contactNumbers, String jid)
    {
        log.d("isContactSelected");

        if (jid != null)
        {
            IMRecipient person = IMRecipient.fromJid(null, jid);
            if (mRecipients.contains(person))
            {
                return true;
            }
        }

        // Only the map's values are used as numbers; its keys are ignored.
        for (String phoneNumber: contactNumbers.values())
        {
            IMRecipient person = IMRecipient.fromSms(null, phoneNumber, phoneNumbers);
            if (mRecipients.contains(person))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isGroupContactSelected(long groupContactId)
    {
        IMRecipient groupContact = IMRecipient.fromGroupContact(null, groupContactId);
        return mRecipients.contains(groupContact);
    }

    private boolean recipientIsSelected(IMRecipient recipient)
    {
        log.d("recipientIsSelected");
        if (mRecipients.contains(recipient))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        log.d("onSaveInstanceState");
        super.onSaveInstanceState(state);
        // There might have been changes already made to the recipients list that
        // we need to preserve, so re-save them into the bundle.
        state.putParcelableArrayList("recipients",
                new ArrayList<IMRecipient>(mRecipients));

        // Left out of the bundle when there is no conversation.
        if (mConversationId != null)
        {
            state.putString("conversation id", mConversationId);
        }
        state.putBoolean("is meeting", mIsForMeeting);
        state.putBoolean("with numbers only", mNumbersOnly);
    }

    /**
     * The check keeps duplicates from being logged and from changing the mode; the button is
     * refreshed either way.
     */
    public void selectRecipient(IMRecipient recipient)
    {
        log.d("selectRecipient");
        if (!recipientIsSelected(recipient))
        {
            log.user("Add participant: ", recipient);
            mRecipients.add(recipient);
            updateIsSmsDetermined();
        }

        refreshAddSelectedButton();
    }

    /**
     * Display a modal warning, containing text corresponding to the provided reasons.
     */
    void showWarning(List<InvalidRecipientReason> reasons)
    {
       // The host activity must be a FragmentActivity or this cast fails.
       InvalidRecipientReason.showWarning((FragmentActivity) mActivity, reasons);
       return;
    }

    /**
     * Removes the IM form and every SMS form; forms not in the set are ignored. If the earliest
     * pick is removed, the mode follows the next remaining pick, or becomes undetermined when the
     * set empties.
     */
    public void deselectContact(HashMap<String, String> contactNumbers, String jid)
    {
        log.user("Remove contact with: ", contactNumbers, " and ", jid);

        if (jid != null)
        {
            IMRecipient person = IMRecipient.fromJid(null, jid);
            mRecipients.remove(person);
        }

        for (String phoneNumber: contactNumbers.values())
        {
            log.d("remove", phoneNumber);
            IMRecipient person = IMRecipient.fromSms(null, phoneNumber, phoneNumbers);
            mRecipients.remove(person);
        }
        updateIsSmsDetermined();
        refreshAddSelectedButton();
    }

    public void deselectGroupContact(long groupContactId)
    {
        log.user("Remove group contact with ID: ", groupContactId);

        IMRecipient groupContact = IMRecipient.fromGroupContact(null, groupContactId);
        mRecipients.remove(groupContact);
        updateIsSmsDetermined();
        refreshAddSelectedButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.im_add_participants_list, null);

        // Create the "add selected" button and sort out click handling, then refresh its state
        // from the current list of pending participants.
        mAddSelectedButton = (Button) view.findViewById(R.id.addSelectedButton);
        // The button must exist before this abstract refresh runs.
        mAddSelectedButton.setOnClickListener(v -> onAddSelectedButtonClicked());
        refreshAddSelectedButton();

        // Keep the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputSearch = view.findViewById(R.id.invite_participants_list_search);

        // mFilterNoted limits the analytics event to once per non-empty search: typing "ab" logs
        // it once, and clearing then typing "c" logs it again.
        inputSearch.addTextChangedListener(new TextWatcher() {
            private boolean mFilterNoted = false;
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
                mFilterString = s.toString();
                // Both the empty text set here and the null set below give the same empty filter
                // in onCreateLoader, so the order of these steps does not change the query.
                getLoaderManager().restartLoader(0, null, AbstractAddParticipantsFragment.this);
                if (s.length() == 0)
                {
                    mFilterNoted = false;
                    mFilterString = null;
                    log.user("Filter reset");
                }
                else if (!mFilterNoted)
                {
                    log.user("Filter contacts");
                    AnalyticsAgent.logEvent("IM filter contacts");
                    mFilterNoted = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        toolbar = view.findViewById(R.id.invite_participants_activity_toolbar);
        setupToolbar();
        contactsSearchToolbar = view.findViewById(R.id.invite_participants_contacts_search_toolbar);
        searchBack = view.findViewById(R.id.invite_participants_activity_search_arrow_back);
        // The back arrow in the search bar puts the normal toolbar back.
        searchBack.setOnClickListener(v -> {
            hideSearchToolbar();
        });
        return view;
    }

    private void hideSearchToolbar() {
        contactsSearchToolbar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Share flows replace the title with the brand name.
        if (mIsForFileShare || mIsForTextShare) {
            toolbar.setTitle(R.string.BRAND_NAME);
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu_invite_participants, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    // Handle menu item clicks.
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the search item is handled here: it swaps the toolbar for the search bar, focuses
        // the field and shows the keyboard, returning true to consume the event.
        if (menuItem.getItemId() != R.id.invite_participants_menu_search) {
            return super.onOptionsItemSelected(menuItem);
        }
        toolbar.setVisibility(View.GONE);
        contactsSearchToolbar.setVisibility(View.VISIBLE);
        inputSearch.requestFocus();
        InputMethod.showSoftInput(getActivity(), inputSearch);

        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        log.d("onListItemClick");
        // A row click acts as a tap on its checkbox.
        v.findViewById(R.id.selectedCheckBox).performClick();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The only entry, so onContextItemSelected does not check which item was chosen.
        menu.add(R.string.contacts_view_contact);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Don't respond if this fragment isn't the visible one
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The menu info position indexes straight into the adapter's contents.
        ContactsListData entry = mAdapter.getItem(info.position);

        if (entry.isGroupContact())
        {
            new GroupContactHelper(getActivity()).startViewGroupContactActivity(entry.getId(), true);
        }
        else
        {
            IMContactsHelper.viewContact(getActivity(), entry.getId(), true, true, mIsForMeeting);
        }
        return false;
    }

    /**
     * Meetings, file shares and text shares force IM. If we're only allowed to select
     * numbers, force SMS. Otherwise SMS or IM is determined by the first selected
     * recipient, and is undetermined while nobody is selected.
     */
    private void updateIsSmsDetermined()
    {
        // The order of checks gives meetings and shares priority over numbers-only, so with both
        // mNumbersOnly and mIsForMeeting set the mode is IM.
        if (mIsForMeeting)
        {
            log.d("selecting meeting invitees - IM only");
            mIsSmsDetermined = true;
            mIsSms = false;
        }
        else if (mIsForFileShare)
        {
            log.d("Sharing a file - IM only");
            mIsSmsDetermined = true;
            mIsSms = false;
        }
        else if (mIsForTextShare)
        {
            log.d("Sharing a text - IM only");
            mIsSmsDetermined = true;
            mIsSms = false;
        }
        else if (mNumbersOnly)
        {
            log.d("selecting numbers - SMS only");
            mIsSmsDetermined = true;
            mIsSms = true;
        }
        else
        {
          log.d("not selecting meeting invitees - allow SMS or IM");
          mIsSmsDetermined = false;
          mIsSms = false;

          // Only the first element is read: picking an SMS number and then an IM contact leaves
          // mIsSms true, and an empty set stays undetermined.
          for (IMRecipient recipient : mRecipients) {
            mIsSmsDetermined = true;
            mIsSms = recipient.isSms();
            break;
          }
        }
    }

    @Override
    public Loader<List<ContactsListData>> onCreateLoader(int arg0, Bundle arg1) {
        log.i("onCreateLoader ", arg0);
        // The list stays hidden until onLoadFinished shows it, animated only when the fragment is
        // resumed.
        setListShown(false);
        String filter = mFilterString == null ? "" : mFilterString;
        return getContactsListLoader(filter);
    }

    protected abstract ContactsListLoader getContactsListLoader(String filterString);

    @Override
    public void onLoadFinished(Loader<List<ContactsListData>> loader,
            List<ContactsListData> cursor) {
        log.i("onLoadFinished ", loader.getId(), " with ", cursor.size(), " contacts");

        // mAdapter must have been assigned by the subclass before any load completes.
        mAdapter.setContents(cursor);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsListData>> loader) {
        // Clear the adapter so that it no longer uses the old results.
        log.i("onLoaderReset ", loader.getId());
        mAdapter.setContents(new ArrayList<ContactsListData>());
    }

    @Override
    public void onAddressSelected(IMRecipient aData)
    {
        // Forwards the picker's chosen address to the adapter.
        mAdapter.onAddressSelected(aData);
    }

    @Override
    public void onAddressNotSelected()
    {
        if (mAdapter != null)
        {
            mAdapter.onAddressNotSelected();
        }
    }
    @Override
    public void onPresenceUpdated()
    {
        log.i("Presence updated - restart loader? added:", isAdded(), " removing:", isRemoving());

        // Reloads only while attached and not being removed, clearing the cache first.
        if (isAdded() && !isRemoving())
        {
            if (mCache != null)
            {
                mCache.invalidate();
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Subclass action for the add-selected button.
     */
    protected abstract void onAddSelectedButtonClicked();

    /**
     * Subclass hook called after each selection change and once the button is created.
     */
    protected abstract void refreshAddSelectedButton();
}
