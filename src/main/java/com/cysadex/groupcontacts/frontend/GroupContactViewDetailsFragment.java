/*
 * Shows one group contact: a header with its name and initials, a list of its members with
 * presence, chat and meeting buttons, and a toolbar menu for favourite, rename, delete and edit.
 * onActivityCreated reads the group id and a read-only flag from the activity's intent and loads
 * the group, finishing the activity if the group is absent. It then starts loader 0, whose member
 * lists fill the adapter; presence changes restart that same loader. The favourite state is read
 * asynchronously into isFavourite and the menu icon, and is switched through the add and remove
 * use cases, all held in one CompositeDisposable. Renaming goes through
 * GroupContactSetNameDialogFragment with this fragment as listener, and updateDisplay re-reads the
 * group from GroupContactManager.
 */
package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Utils;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.favourites.interactor.AddContactToFavouriteUseCase;
import com.cysadex.favourites.interactor.GetOneGroupFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveGroupContactFromFavouriteUseCase;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMContactsHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMParticipantsFragment;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.vm.exceptions.AccountException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * The following class will display the Group Contact Details view.
 */
public class GroupContactViewDetailsFragment extends IMParticipantsFragment
        implements GroupContactSetNameDialogFragment.GroupContactSetNameDialogFragmentListener,
        LoaderManager.LoaderCallbacks<List<ContactsListData>>,
        PresenceChangeListener {
    private static final Logger log = new Logger(GroupContactViewDetailsFragment.class);
    /**
     * Null only when the group could not be found. updateDisplay replaces it with a fresh copy
     * from GroupContactManager each time it runs.
     */
    private GroupContact mGroupContact;
    private GroupContactHelper groupContactHelper;
    /**
     * Exists only while the service is bound; the meeting button ignores clicks while it is null.
     */
    private MeetingHelper meetingHelper;
    /**
     * Taken from the group at activity creation; onStart uses it to choose the empty-list message.
     */
    private boolean mGroupContactHasMembers;
    private GroupContactViewDetailsAdapter mAdapter;
    private PresenceObserver presenceObserver;
    /**
     * Set to true by toggleFavouriteButtonOff, which shows the fave_on icon, and to false by
     * toggleFavouriteButtonOn, which shows fave_off. The next menu click removes the favourite
     * when true and adds it when false.
     */
    private boolean isFavourite;
    /**
     * Stays null in read-only mode, because the menu is not inflated there.
     */
    private MenuItem favouriteItem;
    private GetOneGroupFavouriteUseCase getOneGroupFavouriteUseCase;
    private AddContactToFavouriteUseCase addContactToFavouriteUseCase;
    private RemoveGroupContactFromFavouriteUseCase removeGroupContactFromFavouriteUseCase;
    /**
     * Created in onActivityCreated and cleared in onDestroy, so pending favourite calls stop with
     * the fragment.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * When true, the options menu is not built, and contact views opened from the list get the
     * flag passed on.
     */
    private boolean readOnly;

    @BindView(R.id.group_container)
    View groupContainer;

    @BindView(R.id.group_name)
    TextView groupNAme;

    @BindView(R.id.group_details_chat_button)
    LinearLayout chatButton;

    @BindView(R.id.group_details_meeting_button)
    LinearLayout meetingButton;

    @BindView(R.id.group_details_toolbar)
    Toolbar toolbar;

    @BindView(R.id.group_initials)
    TextView groupInitials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupContactHelper = new GroupContactHelper(getActivity());
        // Registers this fragment for presence changes, which arrive in onPresenceUpdated.
        presenceObserver = new PresenceObserver(context, this);
    }

    @Override
    public void onDestroy() {
        if (presenceObserver != null) {
            log.d("PresenceObserver to destroy");
            // Unregistering stops presence callbacks from restarting the loader after the fragment
            // is gone.
            presenceObserver.unregister();
            presenceObserver = null;
        }

        // Disposes pending favourite lookups, so their callbacks do not set icons on a destroyed
        // fragment.
        compositeDisposable.clear();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Refreshes the header on every resume, so a rename or deletion saved while the screen was
        // not in front shows up, or closes it.
        updateDisplay();

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        LocalBinderInterface binder = (LocalBinderInterface) service;
        // The binder is cast to LocalBinderInterface and used to build the meeting helper.
        meetingHelper = new MeetingHelper(getActivity(), binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);

        // Dropping the helper makes the meeting button do nothing until the service reconnects.
        meetingHelper = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        addContactToFavouriteUseCase = new AddContactToFavouriteUseCase();
        getOneGroupFavouriteUseCase = new GetOneGroupFavouriteUseCase();
        removeGroupContactFromFavouriteUseCase = new RemoveGroupContactFromFavouriteUseCase();
        compositeDisposable = new CompositeDisposable();

        // A missing extra counts as not read-only.
        readOnly = activity.getIntent().getBooleanExtra("read only", false);
        // Extract Group Contact
        long id = activity.getIntent().getLongExtra("GROUP_CONTACT_ID", 0);
        // A missing id extra defaults to 0. Any id the manager cannot resolve leads to the finish
        // below.
        mGroupContact = GroupContactManager.getGroupContact(getActivity(), id);

        if (mGroupContact == null) {
            log.e("Group Contact not found, finishing.");
            activity.finish();
            // Returning here skips starting the loader, so onCreateLoader never reads a null
            // group.
            return;
        }

        // Find out whether the Group Contact has members, so we can show an appropriate empty
        // message in the participants list
        mGroupContactHasMembers = mGroupContact.hasMembers();

        // Loader id 0 is also the one onPresenceUpdated restarts, and this fragment receives its
        // callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only show the "no members" message when the group contact has no members
        TextView empty = (TextView) noItems().findViewById(R.id.emptyText);
        // When the group has members, the empty view shows no text. An empty result in that case,
        // for example a search with no match, shows no message.
        CharSequence message = mGroupContactHasMembers ?
                "" : getActivity().getString(R.string.group_contact_view_no_members);
        empty.setText(message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.d("Create options menu");
        if (!readOnly) {
            inflater.inflate(R.menu.group_contact_view_menu, menu);
            favouriteItem = menu.findItem(R.id.contact_group_details_favourite);
            // The icon and isFavourite are settled only after the asynchronous lookup returns.
            toggleFavouriteButton();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addOrRemoveFavourite() {
        if (isFavourite) {
            // The icon switches at once, without waiting for the use case to finish. isFavourite
            // flips with it: true becomes false here, and false becomes true in the other branch.
            compositeDisposable.add(removeGroupContactFromFavouriteUseCase.execute(mGroupContact.id).subscribe());
            toggleFavouriteButtonOn();
        } else {
            // The new favourite carries the group's display name and id; every other constructor
            // argument is null except the true flag.
            Favourite favourite = new Favourite(null, null, null, null, null, true, mGroupContact.displayName, mGroupContact.id, null);
            compositeDisposable
                .add(addContactToFavouriteUseCase.execute(favourite).subscribe());
            toggleFavouriteButtonOff();
        }
    }

    private void toggleFavouriteButton() {
        // The lookup runs on the io scheduler and its result is delivered on the main thread,
        // because the callbacks change the menu icon. A found favourite gives fave_on and
        // isFavourite true. An error or an empty completion gives fave_off and false.
        compositeDisposable
            .add(getOneGroupFavouriteUseCase.execute(mGroupContact.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    favourite -> { toggleFavouriteButtonOff(); },
                    error -> { toggleFavouriteButtonOn(); },
                    this::toggleFavouriteButtonOn
                ));
    }

    /**
     * Despite the name, this marks the group as a favourite and shows the filled fave_on icon.
     */
    private void toggleFavouriteButtonOff() {
        isFavourite = true;
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_on));
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        favouriteItem.setIcon(drawable);
    }

    /**
     * Despite the name, this marks the group as not a favourite and shows the fave_off icon.
     */
    private void toggleFavouriteButtonOn() {
        isFavourite = false;
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_off));
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        favouriteItem.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.d("onOptionsItemSelected");

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.contact_group_details_favourite:
                log.user((isFavourite ? "Remove " : "Add ") + mGroupContact + " as favourite (group) contact");
                addOrRemoveFavourite();
                break;
            case R.id.group_contact_view_change_name:
                log.user("Change Group Contact name");
                showChangeGroupContactNameDialog(mGroupContact.displayName);
                break;

            case R.id.group_contact_view_delete:
                log.user("Delete Group Contact");

                Bundle args = new Bundle(1);
                args.putLong("groupContactId", mGroupContact.id);

                // Deletion is left to the helper. Once the group is gone, the next updateDisplay
                // fails to find it and finishes the activity.
                groupContactHelper.deleteGroupContact(getFragmentManager(), mGroupContact.id, getActivity());
                break;

            case R.id.group_contact_view_edit:
                log.user("Edit Group Contact");
                groupContactHelper.startEditGroupContactActivity(mGroupContact.id);
                break;

            default:
                // Leave items not handled here to the superclass
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSetGroupContactNamePositiveClick(String displayName) {
        // The in-memory copy is changed first and then stored. updateDisplay then reads the group
        // back from the manager, so the header shows the stored name.
        mGroupContact.displayName = displayName;
        GroupContactManager.setGroupContactDisplayName(getActivity(), mGroupContact.id, mGroupContact.displayName);
        updateDisplay();
    }

    /**
     * Nothing to undo: the name changes only on confirm.
     */
    @Override
    public void onSetGroupContactNameNegativeClick() {
    }

    private void showChangeGroupContactNameDialog(String name) {
        // This fragment is both listener and target of the dialog, so the result returns here even
        // after the dialog is recreated.
        GroupContactSetNameDialogFragment
                .newInstance(this, name)
                .show(getFragmentManager(), "set_group_contact_name");
    }

    private void updateDisplay() {
        log.d("updateDisplay");
        // The group contact may no longer exist, so handle it not being found here.
        mGroupContact = (mGroupContact == null) ?
                null : GroupContactManager.getGroupContact(getActivity(), mGroupContact.id);
        // Finishes when the group was already missing or can no longer be found by id. Otherwise
        // the title, header name and initials all come from the stored display name.
        if (mGroupContact == null) {
            log.i("Group Contact not found, finishing.");
            getActivity().finish();
        } else {
            getActivity().setTitle(mGroupContact.displayName);
            groupNAme.setText(mGroupContact.displayName);
            groupInitials.setText(Utils.initialsFromName(mGroupContact.displayName));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked position indexes the adapter's current rows, and the member opens with the
        // same read-only flag as this screen.
        ContactsListData data = mAdapter.getItem(position);
        long contactId = data.getId();

        IMContactsHelper.viewContact(getActivity(), contactId, false, false, readOnly);
    }

    @Override
    protected void createParticipantsAdapter() {
        // Passing this fragment lets the adapter inflate rows with the activity's inflater.
        mAdapter = new GroupContactViewDetailsAdapter(context, contactImageLoader, this);
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // ButterKnife binds the header, button and toolbar fields from this view. They are used by
        // setupToolbar, updateDisplay and handleActionButtons, so all of those rely on
        // onCreateView having run.
        View v = inflater.inflate(R.layout.im_view_participants_list, null);

        ButterKnife.bind(this, v);

        setupToolbar();

        // Keep the virtual keyboard hidden
        Activity activity = getActivity();
        // Keeps the keyboard hidden while this screen is shown.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        chatButton.setOnClickListener((view) -> {
            // The group chat starts only when isChatSignedOut returns false; when it returns true,
            // it has already shown the sign-in dialog.
            if (!isChatSignedOut()) {
                groupContactHelper.startGroupChatWithGroupContact(getActivity(), mGroupContact.id);
            }
        });
        meetingButton.setOnClickListener((view) -> {
            // Meeting invites need the bound service, so clicks before the service connects are
            // ignored.
            if (meetingHelper != null) {
                meetingHelper.createMeetingInviteFromGroupContact(mGroupContact.id);
            }
        });

        return v;
    }

    private boolean isChatSignedOut() {
        // Reports signed out only when the account allows IM but IM is not both enabled and signed
        // in. An AccountException is handed to its own handler, and the result stays false.
        boolean signedOut = false;

        try {
            if (accountInterface.isIMAllowed() && !IMHelper.isEnabledAndSignedIn()) {
                signedOut = true;
            }
        } catch (AccountException e) {
            e.handle(getActivity());
        }

        if (signedOut) {
            log.d("Chat account offline, asking user to log in");

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_chat_offline_title)
                .setMessage(context.getString(R.string.dialog_chat_offline_message,
                        KoinJavaComponent.get(BrandingUtils.class).getName()))
                .setOnCancelListener(dialog -> log.user("Dismissed dialog via back button"));

            // The button that opens the launcher's chat tab for sign-in is added only when the
            // "signed out" constant is true; otherwise the dialog offers no button.
            if (Constants.getBoolean("signed out", false)) {
                builder.setNegativeButton(R.string.meeting_sign_into_chat, (dialog, which) -> {
                    log.user("Selected Sign into Chat");
                    context.startActivity(LauncherActivity.getTabIntent(context, TabEnum.CHAT));
                });
            }
            builder.create().show();
        }
        return signedOut;
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Sets a fixed toolbar title, while the action bar's own title display is turned off
        // above.
        toolbar.setTitle("View group contact");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow acts like the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    // Overridden from LoaderManager.LoaderCallbacks<List<ContactsListData>>

    @Override
    public Loader<List<ContactsListData>> onCreateLoader(int id,
                                                         Bundle args) {
        log.i("onCreateLoader ", id);

        // The list is hidden while members load and shown again in onLoadFinished.
        setListShown(false);

        // The search text is trimmed, so "  ann " filters as "ann". Without a search field, the
        // filter is empty.
        String filterString = inputSearch == null ? "" : inputSearch.getText().toString().trim();

        return new GroupContactMemberLoader(context, mGroupContact.id, filterString);
    }

    @Override
    public void onLoadFinished(Loader<List<ContactsListData>> loader,
                               List<ContactsListData> data) {
        log.i("onLoadFinished ", loader.getId(), " size ", data.size());

        // Reading data.size() in the log line above assumes the loader never delivers null.
        mAdapter.setContents(data);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        handleActionButtons();
    }

    /**
     * Hides the buttons if the list of the group is empty,
     * otherwise shows them.
     */
    private void handleActionButtons() {
        // A count of zero hides both buttons. This also happens when the search filter leaves no
        // rows, even though the group itself has members.
        if (mAdapter.getCount() <= 0) {
            meetingButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
        } else {
            meetingButton.setVisibility(View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsListData>> loader) {
        log.i("onLoaderReset ", loader.getId());

        // Clears the rows so the adapter holds nothing from a loader that has been reset.
        mAdapter.setContents(null);
    }

    // PresenceChangeListener

    @Override
    public void onPresenceUpdated() {
        log.i("Presence updated - restart loader? added:",
                isAdded(), " removing:", isRemoving());
        // Restarts only while the fragment is attached and not being removed, and only once the
        // group is loaded, because onCreateLoader reads the group's id.
        if (isAdded() && !isRemoving() && mGroupContact != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { }
}
