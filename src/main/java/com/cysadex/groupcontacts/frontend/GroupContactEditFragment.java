package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.contacts.Searchable;
import com.cysadex.contacts.frontend.ContactsListLoader;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.groupcontacts.GroupContactMember;
import com.cysadex.im.frontend.AbstractAddParticipantsFragment;
import com.cysadex.im.frontend.IMAddParticipantsAdapter;
import com.cysadex.im.frontend.IMParticipantsActivity;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Allows a user to create a new Group Contact or to edit the one.
 */
public class GroupContactEditFragment extends AbstractAddParticipantsFragment implements
        GroupContactSetNameDialogFragment.GroupContactSetNameDialogFragmentListener {
    private static final Logger log = new Logger(GroupContactEditFragment.class);

    /**
     * Empty defaults let onViewCreated subscribe and onDestroy dispose even when the activity is
     * not Searchable or the view was never created.
     */
    private Observable<String> searchObservable = Observable.empty();
    private Disposable searchDisposable = Disposables.empty();

    /* The ID of the group contact. */
    private long mGroupContactId;

    /* The name of the group contact. */
    private String mGroupContactName;

    /* true if this is creation of a new group contact, false if editing an existing
        group contact.
     */
    private boolean mIsNewGroupContact;

    /* true if we know that we're getting the group contact's name so that we can create
        the new group contact, false if we're just trying to set/change the group
        contact's name
     */
    private boolean mGettingNameAfterClickedDone;
    private String searchText = "";

    private GroupContactHelper mHelper;

    public static final String ACTION = "action";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Get the arguments - either from the activity if they're there,
        // or from the saved state of this fragment.
        Bundle activityArgs = ((IMParticipantsActivity) getActivity()).fragmentBundle;
        // Argument precedence is the activity's fragmentBundle, then savedInstanceState, then the
        // fragment arguments.
        Bundle args = activityArgs;
        if (args == null) {
            if (savedInstanceState != null) {
                args = savedInstanceState;
            } else {
                args = getArguments();
            }
        }

        ArrayList<IMRecipient> recipients =
                args.getParcelableArrayList("recipients");
        String action = args.getString(ACTION);

        // Both fields must be set before super.onCreate, which reads them.
        mConversationId = null; // this is needed in the super class.
        mIsForMeeting = false; // we don't create group meetings from group contacts

        // this will call through to AbstractAddParticipantsFragment#onCreate().
        super.onCreate(savedInstanceState);
        // Saved state is stored on the activity only when it had no bundle, so a later recreation
        // takes the first branch above.
        if (savedInstanceState != null && activityArgs == null) {
            ((IMParticipantsActivity) context).fragmentBundle = savedInstanceState;
        }

        mHelper = new GroupContactHelper(context);

        // Work out if we're in new group contact mode or editing existing group contact mode
        if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CONTACT".equals(action)) {
            mIsNewGroupContact = true;
            log.i("Start in New Group Contact mode");
            // Pick up the group contact name if it has been
            // passed to the activity
            mGroupContactName = args.getString("GROUP_CONTACT_NAME");
        } else {
            mIsNewGroupContact = false;
            // Pick up the ID of the group contact if it has been
            // passed to the activity
            mGroupContactId = args.getLong("GROUP_CONTACT_ID");
            log.i("Start in Edit mode, group contact ID: ", mGroupContactId);

            GroupContact groupContact = GroupContactManager.getGroupContact(context, mGroupContactId);
            // An unknown ID closes the activity and returns before initRecipients runs.
            if (groupContact == null) {
                // group contact not found
                getActivity().finish();
                return;
            } else {
                // get name and members of the group contact
                mGroupContactName = groupContact.displayName;
                // recipients passed in need to be added
                // to the ones from the group contact
                recipients.addAll(GroupContactManager
                        .getGroupContactMembersAsIMRecipients(context, mGroupContactId));
            }
        }

        // Initialize the list view with the list of recipients.
        initRecipients(recipients);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onViewCreated, so the activity's search stream is in place before
        // the subscription is made.
        if ( activity instanceof Searchable ) {
            searchObservable = ((Searchable) activity).searchObservable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set the toolbar to be invisible, since we want to use the activity's toolbar.
        toolbar.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each search term restarts loader 0. The field is set first because getContactsListLoader
        // reads searchText.
        searchDisposable = searchObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchText -> {
                    this.searchText = searchText;
                    getLoaderManager().restartLoader(0, null, this);
                });
    }

    @Override
    protected void createParticipantsAdapter() {
        mAdapter = new IMAddParticipantsAdapter(context, contactImageLoader, this, phoneNumbers, false, false, true);
        setListAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.d("Create options menu");

        inflater.inflate(R.menu.group_contact_edit_menu, menu);

        // A new group contact has nothing to delete.
        if (mIsNewGroupContact) {
            menu.removeItem(R.id.group_contact_edit_delete);
        }

        // "Set name" shows only for a new contact that has no name yet; otherwise "Change name" is
        // shown instead.
        if (mIsNewGroupContact && Strings.isEmpty(mGroupContactName)) {
            menu.removeItem(R.id.group_contact_edit_change_name);
        } else {
            menu.removeItem(R.id.group_contact_edit_set_name);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.d("onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.group_contact_edit_change_name:
                log.user("Change Group Contact name");
                showChangeGroupContactNameDialog(mGroupContactName);
                return true;
            case R.id.group_contact_edit_set_name:
                log.user("Set Group Contact name");
                // Passing null opens the dialog with no name filled in.
                showChangeGroupContactNameDialog(null);
                return true;
            case R.id.group_contact_edit_delete:
                log.user("Delete Group Contact");

                Bundle args = new Bundle(1);
                args.putLong("groupContactId", mGroupContactId);

                // Call dialog to confirm deletion, and then delete the group contact
                mHelper.deleteGroupContact(getFragmentManager(), mGroupContactId,getActivity());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showChangeGroupContactNameDialog(String newGroupContactName) {

        GroupContactSetNameDialogFragment.newInstance(this, newGroupContactName)
                .show(getFragmentManager(), "set_group_contact_name");
    }

    /**
     * Callback from GroupContactSetNameDialogFragment when the user clicks OK on that dialog.
     *
     * @param newGroupContactName The name the user entered.
     */
    @Override
    public void onSetGroupContactNamePositiveClick(String newGroupContactName) {
        mGroupContactName = newGroupContactName;

        // Saves only when the name was requested by the Done flow and is non-empty. Otherwise the
        // menu is rebuilt so "Set name" becomes "Change name", and the flag is cleared.
        if (mGettingNameAfterClickedDone && mGroupContactName != null && !"".equals(mGroupContactName)) {
            saveChangesAndFinish();
        } else {
            // This was just for setting the name
            getActivity().invalidateOptionsMenu();
            mGettingNameAfterClickedDone = false;
        }
    }

    /**
     * Callback from GroupContactSetNameDialogFragment when the user cancels that dialog.
     */
    @Override
    public void onSetGroupContactNameNegativeClick() {
        mGettingNameAfterClickedDone = false;
    }

    /**
     * Save the changes the user has made to the Group Contact (including the name) to the DB.
     */
    private void saveChangesAndFinish() {
        log.d("saveChangesAndFinish");
        // Both zeros are only placeholders. They are read only when saveSuccess is false, and
        // every branch that sets it false also sets both.
        int gcMessage = 0; // gcMessage contains the message if the creation or edit didn't work.
        int gcTitle = 0; // gcTitle contains the title if the creation or edit didn't work.
        boolean saveSuccess = true;

        if (mIsNewGroupContact) {
            // A null result means the insert failed.
            GroupContact newGC = GroupContactManager.createGroupContact(context, mGroupContactName);
            if (newGC == null) {
                saveSuccess = false;
                gcMessage = R.string.group_contact_create_error_dialog_message;
                gcTitle = R.string.group_contact_create_error_dialog_title;
            } else {
                // The group contact has been created and we use the newly generated groupContactId
                // to set the group contact's members.
                mGroupContactId = newGC.id;
            }
        } else {
            // Change the name of the existing group contact
            if (!GroupContactManager.setGroupContactDisplayName(context, mGroupContactId, mGroupContactName)) {
                saveSuccess = false;
                gcTitle = R.string.group_contact_edit_error_dialog_title;
                gcMessage = R.string.group_contact_edit_error_dialog_message;
            }
        }

        // Members are written only after the create or rename step succeeded.
        if (saveSuccess) {
            // we add/remove group contact's members
            GroupContactManager.setGroupContactMembers(
                    context, mGroupContactId, recipientsToMembers());
        }

        if (saveSuccess) {
            // The view activity is started with FLAG_ACTIVITY_CLEAR_TOP by the helper.
            getActivity().finish();
            mHelper.startViewGroupContactActivity(mGroupContactId, false);
        } else {
            // An error happened when we tried to save to the database:
            // show an error dialog with an OK button.
            mHelper.showErrorDialog(context, gcTitle, gcMessage);
        }

    }

    /**
     * Called when the "Add Selected" button is clicked.
     */
    @Override
    protected void onAddSelectedButtonClicked() {
        // If this group contact has participants
        if (mRecipients.size() > 0) {
            // With no recipients the click does nothing. With no name, the name dialog is shown
            // first, and the flag makes its OK button carry on into saving.
            if (Strings.isEmpty(mGroupContactName)) {
                mGettingNameAfterClickedDone = true;
                showChangeGroupContactNameDialog(null);
            } else {
                saveChangesAndFinish();
            }
        }
    }

    @Override
    protected ContactsListLoader getContactsListLoader(String phoneNumberToExclude) {
        // searchText is passed in here, which is why the loader is restarted whenever the search
        // text changes.
        return new ContactsListLoader(context, mCache, searchText, 0, false, true, true, false, false, false, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops loader restarts after the fragment is gone.
        searchDisposable.dispose();
    }

    @Override
    protected void refreshAddSelectedButton() {
        log.d("refreshAddSelectedButton with ",mRecipients.size(),", was ",mOriginalRecipientCount);

        // The label follows the plural rules, for example 3 recipients gives the "other" form with
        // 3. The button stays enabled even at 0.
        mAddSelectedButton.setText(
                getResources().getQuantityString(R.plurals.group_contact_edit_contact_count,
                        mRecipients.size(),
                        mRecipients.size()));
        mAddSelectedButton.setEnabled(true);
    }

    /**
     * Each member pairs a recipient's contact ID with its address, sized to the current recipient
     * count.
     */
    private HashSet<GroupContactMember> recipientsToMembers () {
        HashSet<GroupContactMember> members = new HashSet<>(mRecipients.size());
        for (IMRecipient recipient : mRecipients) {
            members.add(new GroupContactMember(recipient.getContactId(), recipient.getAddress()));
        }
        return members;
    }
}
