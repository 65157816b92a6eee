package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.CreateMUCFromGroupContactResultReceiver;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *  Handles creation, editing, viewing, and starting new
 *  group chats with new Group Contacts.
 */
public class GroupContactHelper {
    private static final Logger log = new Logger(GroupContactHelper.class);

    private final Context context;

    /**
     * Must be a context that can show dialogs, such as an activity, for the dialog methods to
     * work.
     */
    public GroupContactHelper(Context context) {
        this.context = context;
    }

    /**
     * Show a dialog with a given title and message. The dialog will have an "OK"
     * button in it, and will be dismissed when this button is clicked.
     *
     * @param context The activity to use.
     */
    public void showErrorDialog(Context context, int messageTitle, int messageBody) {

        log.i("Show an error dialog, title: ", messageTitle, ", message: ", messageBody);

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
        errorDialog.setTitle(messageTitle);
        errorDialog.setMessage(messageBody);

        // The OK handler only logs. AlertDialog dismisses itself when a button is pressed.
        errorDialog.setPositiveButton(R.string.global_OK, (dialog, id) ->
            log.user("Clicked OK on error message dialog")
        );
        AlertDialog alertDialog = errorDialog.create();
        alertDialog.show(); // show the dialog
    }

    public void startViewGroupContactActivity (long groupContactId, boolean isReadOnly) {
        log.d("Firing Intent to GroupContactViewDetailsActivity");
        Intent intent = new Intent(context, GroupContactViewDetailsActivity.class);
        intent.putExtra("GROUP_CONTACT_ID", groupContactId);
        intent.putExtra("read only", isReadOnly);
        // CLEAR_TOP: if a GroupContactViewDetailsActivity is already in the task, the activities
        // above it are closed and it is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     *  This method checks if all the members of this group contact
     *  have a roster entry and if so starts a new activity for
     *  creating the new group contact. If not we show
     *  a dialog to alert the user and give them the opportunity to
     *  cancel the creation. If they proceed, a new activity
     *  will be created.
     */
    public void createGroupContact(String groupContactName, ArrayList<IMRecipient> members) {
        // The flag turns false at the first member without a roster entry. newMembers keeps the
        // matched members in their original order.
        boolean onlyContactsWithRosterEntry = true;
        ArrayList<IMRecipient> newMembers = new ArrayList<>(members.size());

        //Creates a new list of contacts with roster entries.
        for (IMRecipient member : members) {
            if (IMUtils.hasRosterEntry(context, member.getAddress())) {
                newMembers.add(member);
            }
            else {
                onlyContactsWithRosterEntry = false;
            }
        }

        if (onlyContactsWithRosterEntry) {
            startCreateGroupContactActivity(groupContactName, newMembers);
        } else {
            // The dialog receives the filtered list, so Continue creates the group with matched
            // members only, possibly none.
            showUnmatchedRecipientDialog(groupContactName, newMembers);
        }
    }

    /**
     * Displays a dialog containing information about roster entry errors and gives the user
     * the opportunity to proceed/cancel the creation of a new group contact.
     * If they choose to proceed the group contact will only be created
     * with contacts that have roster entries.
     */
    private void showUnmatchedRecipientDialog(final String groupContactName,
                                              final ArrayList<IMRecipient> members) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.group_contact_unmatched_recipient_dialog_title)
                .setMessage(R.string.group_contact_unmatched_recipient_dialog_message)
                .setPositiveButton(R.string.global_Continue, (dialog, id) -> {
                    startCreateGroupContactActivity(groupContactName, members);
                })
                .setNegativeButton(R.string.global_Cancel, (dialog, id) -> {
                    dialog.dismiss();
                }).show();
    }

    /**
     * Start an activity to create a Group Contact with no name or members.
     */
    public void startCreateGroupContactActivity() {
        // With both null, neither extra is added and the fragment starts with an empty recipient
        // list.
        startCreateGroupContactActivity(null,null);
    }



    /**
     * Start an activity to create a Group Contact
     *
     * @param groupContactName name of the new Group Contact
     */
    private void startCreateGroupContactActivity(String groupContactName,
                                                 ArrayList<IMRecipient> members) {
        AnalyticsAgent.logEvent("Group Contact creating");
        Intent intent = new Intent(context, GroupContactEditActivity.class);
        // This action must equal the one GroupContactEditFragment.onCreate checks for, or the
        // screen opens in edit mode.
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CONTACT");

        if (groupContactName != null) {
            intent.putExtra("GROUP_CONTACT_NAME", groupContactName);
        }

        if (members != null) {
            intent.putParcelableArrayListExtra("GROUP_CONTACT_MEMBER", members);
        }

        // This extra only chooses the toolbar title; the action decides the actual mode.
        intent.putExtra("GROUP_CONTACT_EDIT", false);
        context.startActivity(intent);
    }

    public void startEditGroupContactActivity(long groupContactId) {
        startEditGroupContactActivity(groupContactId, null);
    }

    /**
     * Start an activity for editing a group contact.
     *
     * @param groupContactId ID of the group contact to edit
     */
    private void startEditGroupContactActivity(long groupContactId, ArrayList<IMRecipient> members)
    {
        // go into edit group contact mode
        AnalyticsAgent.logEvent("Group Contact edit");
        Intent intent = new Intent(context, GroupContactEditActivity.class);
        // Any action other than the create action selects edit mode in the fragment.
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ACTION_EDIT_GROUP_CONTACT");
        intent.putExtra("GROUP_CONTACT_ID", groupContactId);

        if (members != null) {
            intent.putParcelableArrayListExtra("GROUP_CONTACT_MEMBER", members);
        }

        intent.putExtra("GROUP_CONTACT_EDIT", true);
        context.startActivity(intent);
    }

    /**
     * This method initialises and launches group chat creation with a group contact recipient.
     */
    public void startGroupChatWithGroupContact(Activity activity, long groupContactId) {

        AnalyticsAgent.logEvent("Group Contact start group chat");

        GroupContact groupContact = GroupContactManager.getGroupContact(context, groupContactId);
        ArrayList<IMRecipient> allRecipients = GroupContactManager
                .getGroupContactMembersAsIMRecipients(context, groupContactId);

        CreateMUCFromGroupContactResultReceiver createMUCReceiver =
                new CreateMUCFromGroupContactResultReceiver(new Handler(), activity, allRecipients);

        // Recipients are converted to JIDs and sent with the result receiver and the default
        // subject to AppService, which creates the chat.
        String[] remoteJids = IMUtils.jidsForRecipients(
                allRecipients.toArray(new IMRecipient[allRecipients.size()]),
                IMSystemHolder.getIMSystem());

        String defaultName = GroupChatManager
                .getNewGroupChatFromGroupContactDefaultSubject(groupContact.displayName);

        activity.startService(new Intent(activity, AppService.class)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CHAT")
                        .putExtra("receiver", createMUCReceiver)
                        .putExtra("remote jids", remoteJids)
                        .putExtra("subject", defaultName));
    }

    public void startGroupContactChooser(final IMRecipient recipientToAdd) {
        log.d("Showing group contact chooser");

        final Collection<GroupContact> groupContacts = GroupContactManager.getGroupContacts(context);
        // choices[0] is "create new", and choices[i + 1] is groupContactsArray[i]. With 2 group
        // contacts there are 3 choices, and picking position 2 selects groupContactsArray[1].
        final GroupContact[] groupContactsArray = groupContacts.toArray(new GroupContact[]{});

        CharSequence[] choices = new CharSequence[groupContactsArray.length + 1];
        choices[0] = context.getString(R.string.group_contact_create_new);

        for (int i = 0; i < groupContactsArray.length; i++) {
            choices[i + 1] = groupContactsArray[i].displayName;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.contacts_add_to_group_contact);
        // Row 0 is preselected and the listener is null, so the checked position is read only when
        // OK is pressed.
        builder.setSingleChoiceItems(choices, 0, null);
        builder.setPositiveButton(R.string.global_OK, (dialog, id) -> {
            int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            ArrayList<IMRecipient> members = new ArrayList<>();
            members.add(recipientToAdd);

            if (selected == 0) {
                log.user("Clicked Create New Group Contact");
                startCreateGroupContactActivity(null, members);
            } else {
                // Shift by one to undo the extra "create new" row.
                long groupContactId = groupContactsArray[selected - 1].id;
                log.user("Selected group contact: ", groupContactId);
                startEditGroupContactActivity(groupContactId, members);
            }
        });

        builder.setNegativeButton(R.string.global_Cancel, (dialog, id) -> {
            log.user("Clicked Cancel");
            dialog.dismiss();
        });

        builder.show();
    }

    public void deleteGroupContact(FragmentManager fragmentManager, long groupContactId, Activity activity) {
        // With an activity the dialog is built and shown directly. Otherwise a DialogFragment is
        // shown through the fragment manager.
        if(activity != null) {
            DeleteGroupContactDialog.buildDialog(activity, groupContactId, activity).show();

        } else {
            DeleteGroupContactDialog deleteGroupContactDialog
                    = DeleteGroupContactDialog.newInstance(groupContactId);
            deleteGroupContactDialog.show(fragmentManager, "DeleteGroupContactDialog");
        }
    }

    /**
     * Group contact recipients are replaced by their members, using getContactId as the group
     * contact ID. The result is a HashSet, so input order is not kept.
     */
    public Set<IMRecipient> unpackRecipients(Collection<IMRecipient> recipients) {
        Set<IMRecipient> unpackedRecipients = new HashSet<>();
        for (IMRecipient recipient : recipients) {
            if (recipient.isGroupContact()) {
                long gcId = recipient.getContactId();
                unpackedRecipients.addAll(GroupContactManager.getGroupContactMembersAsIMRecipients(context, gcId));
            } else {
                unpackedRecipients.add(recipient);
            }
        }
        return unpackedRecipients;
    }

    /**
     * Returns true at the first group contact recipient, and false for an empty collection.
     */
    public boolean doesRecipientsIncludeGroupContact(Collection<IMRecipient> recipients) {
        for (IMRecipient recipient : recipients) {
            if (recipient.isGroupContact()) {
                return true;
            }
        }
        return false;
    }
}
