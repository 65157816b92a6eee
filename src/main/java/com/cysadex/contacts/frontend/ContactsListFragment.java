/*
 * Shows the contacts list, together with favourites, group contacts and large BG contacts, and
 * builds and handles the context and options menus for those rows. Helpers are created in
 * onActivityCreated, and the meeting helper, mailbox number and display-options receiver are set
 * up in onServiceConnected. onCreateContextMenu decides which items to show for the pressed row
 * and stores that contact's priority phone number, SMS number, email address and phone type in
 * fields. onContextItemSelected then reads those fields, so it relies on the menu having just been
 * built for the same contact. A shared-preferences flag, checked on resume, on connection and on
 * contact updates, triggers a dialog telling the user that contacts were deleted.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Banana;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactPriorityUtils;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ContextMenuRecyclerView;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.List;

import static com.cysadex.log.LogHasher.logHasher;
import static org.koin.core.parameter.DefinitionParametersKt.parametersOf;
import static org.koin.java.KoinJavaComponent.get;

/**
 * Fragment that displays the contacts list, along with favourites, group
 * contacts and large BG contacts.
 */
public class ContactsListFragment extends AbstractContactsListFragment
{
    private static final Logger log = new Logger(ContactsListFragment.class);
    /**
     * Resolved from the Koin container when the fragment is constructed, so it is ready before any
     * lifecycle callback runs.
     */
    private final ContactPriorityUtils contactPriorityUtils = get(ContactPriorityUtils.class);
    /**
     * The call, SMS, email helpers and toaster are only assigned in onActivityCreated, and the
     * menu handlers below use them without null checks.
     */
    private CallHelper callHelper;
    private SMSHelper smsHelper;
    private EmailHelper emailHelper;
    private MeetingHelper meetingHelper;
    private ToastDisplayer toaster;

    /**
     * These priority values describe only the contact whose context menu was built most recently;
     * addContextMenuItems fills them, or onCreateContextMenu for a large BG contact, and the
     * item-selected handlers read them.
     */
    private String mPriorityPhoneNumber;
    private String mPrioritySmsNumber;
    private String mPriorityEmailAddress;
    /**
     * Type label of the priority phone number, taken from index 0 of the getPriorityData result;
     * it titles the call item and is appended to the display name passed to a call.
     */
    private String mPriorityPhoneType;
    /**
     * Own number from the mailbox data, read when the service connects; it stays null if the
     * mailbox data or its "number" entry is missing. It is passed to the chat-address check and to
     * DeleteContactDialog.
     */
    private String mMailboxNumber;

    // Set when a contact's context menu could not be built because the
    // contact was not found.  The next short click is then ignored, since
    // the list is being reloaded and will have moved.
    private boolean mClickAbsorbed;

    /**
     * Non-null only between registration in onServiceConnected and
     * unregisterOptionsChangedReceiver, which clears it.
     */
    private ContactsDisplayOptionsReceiver displayOptionsChangedReceiver;

    /**
     * Turns on the favourites strip and declares that this fragment adds options menu items, which
     * makes the framework call onCreateOptionsMenu for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setShowFavourites(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The helpers need the parent activity, so they are built here rather than in onCreate;
        // CallHelper and SMSHelper come from Koin with the parent passed as a definition
        // parameter.
        super.onActivityCreated(savedInstanceState);

        // Create the EmailHelper that lets the user send email from
        // this tab
        emailHelper = new EmailHelper(parent);

        callHelper = get(CallHelper.class, null, () -> parametersOf(parent));
        smsHelper = get(SMSHelper.class, null, () -> parametersOf(parent));

        toaster = new ToastDisplayer(parent);

        //Set the click listener on favourites
        mAdapter.getFavouritesAdapter().onItemClick().subscribe(data -> {
            if (data.isGroup()) {
                groupContactHelper.startViewGroupContactActivity(data.getContactId(), false);
            } else {
                contactsHelper.startContactDetailsActivity(getActivity(), data.getLookupUri(), accountInterface);
            }
        });
    }

    /**
     * The deletion check needs accountInterface to get the maximum contact count, so it is skipped
     * until that is set; onServiceConnected runs the same check once the connection arrives.
     */
    @Override
    public void onResume()
    {
        // Recheck whether the list needs changing
        if (accountInterface != null)
        {
            log.i("onResume");
            checkForContactDeletion();
        }
        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);

        // Create the meeting helper, which allows sending a meeting invite from the
        // contacts fragment
        meetingHelper = new MeetingHelper(parent, (LocalBinderInterface)service);

        // Try to get our number from the mailbox. This may return null.
        ContentValues mailboxData = accountInterface.getMailboxData();

        if (mailboxData != null)
        {
            // ContentValues.getAsString gives null when the key is absent, leaving the number
            // null.
            mMailboxNumber = mailboxData.getAsString("number");
        }

        // Register to receive display options changed broadcasts
        displayOptionsChangedReceiver = new ContactsDisplayOptionsReceiver();
        // Paired with the unregister call in onServiceDisconnected, so each connection registers a
        // receiver and each disconnection removes it.
        displayOptionsChangedReceiver.register();

        // Check to see if we need to tell the user some contacts have been silently deleted
        checkForContactDeletion();

        // Only now have we bound to a service and got the display options will we know
        // whether to show the required options, so invalidate the options menu to
        // get it to be shown if necessary
        parent.invalidateOptionsMenu();
    }

    /**
     * Dropping the meeting helper hides the meeting menu items and makes the meeting handlers do
     * nothing until the service connects again.
     */
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        meetingHelper = null;
        unregisterOptionsChangedReceiver();

        super.onServiceDisconnected(className);
    }

    @Override
    public void onDestroy()
    {
        // The fragment can be destroyed while still connected, so the receiver is also removed
        // here; after a disconnect this call does nothing.
        unregisterOptionsChangedReceiver();

        super.onDestroy();
    }

    /**
     * Clearing the field after unregistering makes a second call, for example from onDestroy after
     * onServiceDisconnected, a no-op.
     */
    private void unregisterOptionsChangedReceiver()
    {
        if (displayOptionsChangedReceiver != null)
        {
            displayOptionsChangedReceiver.unregister();
            displayOptionsChangedReceiver = null;
        }
    }

    /**
     * Reloads the contact data whenever the local broadcast announcing changed display options
     * arrives, so filters such as onlyShowContactsWithNumbers take effect.
     */
    class ContactsDisplayOptionsReceiver extends MaxLocalBroadcastReceiver
    {
        ContactsDisplayOptionsReceiver()
        {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_DISPLAY_OPTIONS_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            log.i("Received contacts display options changed broadcast");
            loadContactData(true, false, "Received contacts display options changed broadcast");
        }
    }

    /**
     * A contacts update may have set the deletion flag, so the check runs again after the base
     * class handling.
     */
    @Override
    public void onContactsUpdated()
    {
        log.i("onContactsUpdated");
        super.onContactsUpdated();

        // Recheck whether we need to tell the user that some contacts have been deleted
        checkForContactDeletion();
    }

    /**
     * Check the shared preferences flag to see whether some contacts have been
     * silently deleted, and if so tell the user and clear the flag
     */
    private void checkForContactDeletion()
    {
        log.d("checkForContactDeletion");
        // The same string names both the private preferences file and the boolean key inside it;
        // the flag reads as false when it was never written.
        SharedPreferences prefs = parent.getSharedPreferences("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted",
                                                              Context.MODE_PRIVATE);
        boolean contactDeleted = prefs.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted", false);
        if (contactDeleted)
        {
            log.d("tell user about silent contact deletion");
            // The transaction is put on the back stack before show commits it, so the dialog is
            // tied to back navigation.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            SilentContactDeletionDialog deletionDiag =
                    SilentContactDeletionDialog.newInstance(contactsHelper.getMaxNumContacts(accountInterface));
            deletionDiag.setTargetFragment(this, 0);
            // DialogFragment.show commits a transaction and can throw, for example after the
            // activity state is saved; the toast then shows the same message with the brand name
            // and maximum count.
            try
            {
                deletionDiag.show(ft, "SilentContactDeletionDialog");
            }
            catch (Exception e)
            {
                log.w("Got exception", e, " trying to show dialog");
                ToastDisplayer toaster = new ToastDisplayer(getActivity());
                toaster.showToast(getString(R.string.contacts_deleted_excess,
                                            getString(R.string.BRAND_NAME),
                                            contactsHelper.getMaxNumContacts(accountInterface)),
                                  Toast.LENGTH_LONG);
            }

            // The flag is cleared on both paths, so the user is told once per deletion event;
            // apply writes it asynchronously.
            prefs.edit().putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted", false).apply();
        }
    }

    /**
     * Check to see whether we should only display contacts that have a phone number
     * associated with them
     *
     * @return true if we should only display contacts with phone numbers
     */
    boolean onlyShowContactsWithNumbers()
    {
        // Check the database to see whether we should only display contacts with phone numbers
        ContentValues mailboxData = null;
        // Returns false when there is no account interface or no mailbox data; otherwise the
        // only_show_contacts_with_numbers value decides, defaulting to false.
        boolean onlyShow = false;

        if (accountInterface != null)
        {
            mailboxData = accountInterface.getMailboxData();
        }

        if (mailboxData != null)
        {
            log.d("Check database to see whether we should only display ",
                                                       "contacts with phone numbers");
            onlyShow = DBUtils.getValBool(mailboxData,
                                          "only_show_contacts_with_numbers",
                                          false);
        }

        return onlyShow;
    }

    /**
     * Fixed answers to the base class's list hooks for this tab: merged contacts are not greyed,
     * contacts without chat addresses stay listed, and group and large BG contacts are shown.
     */
    boolean greyOutMergedContacts()
    {
        return false;
    }

    boolean onlyShowContactsWithChatAddresses()
    {
        return false;
    }

    boolean showGroupContacts(){
        return true;
    }

    boolean showLargeBGContacts(){
        return true;
    }

    /*
     * Add any menu items specific to the Contacts tab
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        log.d("Creating menu bar");
        menuInflater.inflate(R.menu.contact_list_menu, menu);

        // The search item is only touched when the inflated menu contains it.
        if (menu.findItem(R.id.main_menu_search) != null)
        {
            menu.findItem(R.id.main_menu_search).setVisible(true);
        }

        // Creating a group contact is offered only with group contacts enabled, and vCard import
        // only when contacts integration is allowed.
        menu.findItem(R.id.contact_list_add_group_contact).setVisible(IMHelper.isGroupContactsEnabled());
        menu.findItem(R.id.contact_list_import).setVisible(mContactsIntegrationAllowed);
    }

    @Override
    protected void handleUserShortClickOnContact(Uri uri)
    {
        // Only the flag is reset here, so exactly one click after a failed context menu is dropped
        // and later clicks open details as usual.
        if (mClickAbsorbed)
        {
            // This click has been absorbed after a failed context menu, so should be ignored
            mClickAbsorbed = false;
        }
        else
        {
            try
            {
                contactsHelper.startContactDetailsActivity(getActivity(), uri, accountInterface);
            }
            catch (AccountException e)
            {
                log.e("Account error ", e);
                // The AccountException handles the error itself against the parent activity.
                e.handle(parent);
            }
        }
    }

    @Override
    protected void handleUserShortClickOnGroupContact(long contactId)
    {
        groupContactHelper.startViewGroupContactActivity(contactId, false);
    }

    @Override
    protected void handleUserShortClickOnLargeBGContact(View view, ContactsListData contactData)
    {
        // A tap on a large BG contact opens the view's context menu, whose call, SMS and add items
        // are the only actions for such rows.
        getActivity().openContextMenu(view);
    }

    @Override
    protected boolean contextMenuSupported() {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
    {
        log.d("onCreateContextMenu");

        super.onCreateContextMenu(menu, view, menuInfo);
        ContactsListData contactData = null;
        // Main-list rows supply AdapterContextMenuInfo and favourites rows
        // RecyclerContextMenuInfo; which one applies also decides below how the contact URI is
        // built.
        boolean fromListAdapter = menuInfo instanceof AdapterContextMenuInfo;
        if (fromListAdapter) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
            contactData = mAdapter.getItem(info.position);
        } else if(menuInfo instanceof ContextMenuRecyclerView.RecyclerContextMenuInfo) {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                    (ContextMenuRecyclerView.RecyclerContextMenuInfo)menuInfo;
            contactData = mAdapter.getFavouritesAdapter().getContactListData(info.getPosition());
        }


        // No menu is built when the row could not be resolved or is of the FAVOURITES type.
        if (contactData != null && contactData.getType() != ContactsListData.Type.FAVOURITES) {
            MenuInflater inflater = parent.getMenuInflater();
            String contactName = contactData.getDisplayName();
            menu.setHeaderTitle(contactName);

            switch (contactData.getType()) {
                case ANDROID_CONTACT:
                    log.user("Show context menu for contact ", logHasher(contactName));
                    Uri contactUri;
                    // Main-list rows combine the contact ID and lookup key into a lookup URI,
                    // while favourites keep a whole URI string in the lookup key field, so it is
                    // parsed as it is.
                    if (fromListAdapter) {
                        contactUri = ContactsContract.Contacts.getLookupUri(contactData.getId(),
                                contactData.getAndroidLookupKey());
                    } else {
                        contactUri = Uri.parse(contactData.getAndroidLookupKey());
                    }

                    inflater.inflate(R.menu.contact_list_context_menu, menu);
                    try {
                        // If the contact has vanished, the list is reloaded, the inflated items
                        // are cleared so no menu appears, and the next short click is absorbed
                        // because the rows will have moved.
                        addContextMenuItems(menu, contactUri);
                    } catch (ContactNotFoundException e) {
                        // Refresh the list and tell the user that they need to try again
                        log.e("Failed to populate context menu items ", e);
                        loadContactData(true, false, "Failed to populate context menu items");
                        menu.clear();

                        // Absorb the next short click because the list will have moved
                        mClickAbsorbed = true;
                        toaster.showToast(R.string.contact_not_found, Toast.LENGTH_LONG);
                    }
                    break;

                case GROUP_CONTACT:
                    log.user("Show context menu for group contact ", contactName);
                    inflater.inflate(R.menu.contact_list_group_context_menu, menu);
                    addGroupContextMenuItems(menu, contactData.getId());
                    break;

                case LARGE_BG_CONTACT:
                    log.user("Show context menu for large BG contact ", contactName);
                    inflater.inflate(R.menu.contact_list_large_bg_context_menu, menu);
                    // The SMS item is hidden when smsHelper reports SMS as unsupported.
                    menu.findItem(R.id.large_bg_contact_context_menu_sms).setVisible(smsHelper.supportsSms());
                    // Large BG contacts are called and texted on their first number
                    mPriorityPhoneNumber = contactData.getNumbers().get(0);
                    break;

                default:
                    break;
            }
        }
    }

    private void addContextMenuItems(ContextMenu menu, Uri contactUri)
                                                         throws ContactNotFoundException
    {
        // Some menu items have to be shown or greyed out before the user
        // sees them, so get some details about the contact (for simplicity
        // we only support one context menu for each contact - if the contact
        // has two phone numbers we sort them in priority order and offer the
        // first one)

        // First put the data in a cursor to help with sorting
        String[] priorityPhoneNumber;
        String[] prioritySmsNumber;
        String[] priorityEmail;
        // The same cursor is read three times with different type orderings; try-with-resources
        // closes it once all three lookups are done, even if one throws.
        try (Cursor contactDataCursor = contactDisplayUtils.getContactDetailsCursor(contactUri)) {
            final int[] orderedPhoneTypes = ContactDataComparator.ORDERED_PHONE_TYPES;
            final int[] orderedSmsTypes = ContactDataComparator.ORDERED_SMS_TYPES;
            final int[] orderedEmailTypes = ContactDataComparator.ORDERED_EMAIL_TYPES;

            priorityPhoneNumber = contactPriorityUtils.getPriorityData(contactDataCursor,
                    Phone.CONTENT_ITEM_TYPE,
                    orderedPhoneTypes);
            prioritySmsNumber = contactPriorityUtils.getPriorityData(contactDataCursor,
                                                                     Phone.CONTENT_ITEM_TYPE,
                                                                     orderedSmsTypes);
            priorityEmail = contactPriorityUtils.getPriorityData(contactDataCursor,
                    Email.CONTENT_ITEM_TYPE,
                    orderedEmailTypes);
        }

        // Save the priority data for the user selection event handler
        mPriorityPhoneType = priorityPhoneNumber[0];
        // Each result is a two-element array, index 0 the type label and index 1 the value; the
        // code below treats a null value as the contact having no data of that kind.
        mPriorityPhoneNumber = priorityPhoneNumber[1];
        mPrioritySmsNumber = prioritySmsNumber[1];
        mPriorityEmailAddress = priorityEmail[1];

        // Get the individual context menu items so that they can be set up
        MenuItem callItem = menu.findItem(R.id.contacts_context_menu_call);
        MenuItem chatItem = menu.findItem(R.id.contacts_context_menu_integrated_chat);
        MenuItem smsItem = menu.findItem(R.id.contacts_context_menu_sms);
        MenuItem emailItem = menu.findItem(R.id.contacts_context_menu_email);
        MenuItem editItem = menu.findItem(R.id.contacts_context_menu_edit_contact);
        MenuItem delItem = menu.findItem(R.id.contacts_context_menu_delete_contact);
        MenuItem gcMenuItem = menu.findItem(R.id.contacts_context_menu_meeting);
        MenuItem addToGroupContactMenuItem = menu.findItem(R.id.contacts_context_menu_add_to_group_contact);

        // Set the labels to the type of phone number
        if (mPriorityPhoneNumber != null) {
            log.d("Add context menu options for ", logHasher(mPriorityPhoneNumber));

            if (mPriorityPhoneType != null)
            {
                callItem.setTitle(getString(R.string.contacts_call_phone, mPriorityPhoneType));
            }
            else
            {
                callItem.setTitle(getString(R.string.contacts_call_phone_no_type));
            }
        }

        // Visibility is decided apart from the title: the title is only set when there is a
        // number, and the item shows only if calling is possible and a number exists.
        setCallMenuItemVisibility(callItem);

        // Show the standard SMS option only if the contact has a phone number, integrated
        // SMS is off and SMS is supported.
        if (mPriorityPhoneNumber != null && !IMHelper.isIntegratedSmsEnabled())
        {
            // Index 0 of the SMS result titles the item; without a type label the generic title is
            // used.
            if (prioritySmsNumber[0] != null)
            {
                smsItem.setTitle(getString(R.string.contacts_sms_phone, prioritySmsNumber[0]));
            }
            else
            {
                smsItem.setTitle(getString(R.string.contacts_sms_phone_no_type));
            }
            smsItem.setVisible(smsHelper.supportsSms());
        }
        else
        {
            smsItem.setVisible(false);
        }

        // Show the integrated chat option if integrated SMS is on and signed in and the
        // contact has a phone number, or if the contact has a chat address and IM is on
        // and signed in.
        boolean hasChatAddress = contactDisplayUtils.hasChatAddress(contactUri, mMailboxNumber);
        // For example, integrated SMS enabled and signed in plus a phone number shows the item
        // even when hasChatAddress is false; with neither a number nor a chat address it stays
        // hidden.
        chatItem.setVisible((IMHelper.isIntegratedSmsEnabledAndSignedIn() && mPriorityPhoneNumber != null)
                             || (hasChatAddress && IMHelper.isEnabledAndSignedIn()));

        // Make the Email menu item visible if there is a valid
        // email address and we have email client available
        if ((mPriorityEmailAddress != null) && !EmailHelper.getEmailApplications(parent.getPackageManager()).isEmpty()) {
            log.d("Add context menu options for ", logHasher(mPriorityEmailAddress));

            if (priorityEmail[0] != null)
            {
                emailItem.setTitle(getString(R.string.contacts_email, priorityEmail[0]));
            }
            else
            {
                emailItem.setTitle(getString(R.string.contacts_email_no_type));
            }
            emailItem.setVisible(true);
        }
        else
        {
            emailItem.setVisible(false);
        }

        // These defaults hide both edit and delete when the contact is found in no account, which
        // the catch below leaves unchanged.
        boolean isCommPortalContact = false;
        boolean isEditable = false;
        boolean isDeletable = false;

        try {
            RawContactUtils rawContactUtils = get(RawContactUtils.class);
            isCommPortalContact = rawContactUtils.isCommPortalContact(contactUri);
            // A contact for which isCommPortalContact is false is editable here but never
            // deletable, as isDeletable stays false for it.
            isEditable = !isCommPortalContact;
        } catch (ContactNotFoundException e) {
            //Contact does not exist in any account
            //Editing and deleting an android contact is not a possibility
            log.exception("contact does not exist", e);
        }

        // For these contacts both flags come from contactsHelper instead, so editing and deleting
        // depend on the account's configuration.
        if (isCommPortalContact) {
            // The contact is a CommPortal contact, so check if this client is
            // configured to edit and/or delete CommPortal contacts
            isEditable = contactsHelper.isCommPortalContactEditable(contactUri,
                                                                accountInterface,
                                                                true);
            isDeletable = contactsHelper.isCommPortalContactDeletable(contactUri, accountInterface);
        }

        log.d("Edit and Delete menu options set to visible? ", isEditable, ", ", isDeletable);

        editItem.setVisible(isEditable);
        delItem.setVisible(isDeletable);

        // A meeting invite needs a connected service, meaning meetingHelper is set, and meeting
        // plus IM permitted.
        boolean canCreateMeeting = meetingHelper != null && meetingHelper.areMeetingAndIMAllowed();
        gcMenuItem.setVisible(canCreateMeeting);

        // The add-to-group handler builds the recipient from the contact's first chat address, so
        // the item is shown only when the contact has one and group contacts are enabled.
        addToGroupContactMenuItem.setVisible(hasChatAddress &&
                 IMHelper.isGroupContactsEnabled());
    }

    /**
     * A missing account interface or an AccountException counts as calling impossible, which hides
     * the call item.
     */
    private void setCallMenuItemVisibility(MenuItem callItem)
    {
        boolean callingPossible;

        try
        {
            callingPossible = accountInterface != null &&
                              accountInterface.isCallingPossible();
        }
        catch (AccountException e)
        {
            log.i("Can not get account");
            callingPossible = false;
        }

        callItem.setVisible(callingPossible && mPriorityPhoneNumber != null);
    }

    private void addGroupContextMenuItems(ContextMenu menu, long contactId) {
        // Group chat and group meeting need at least one member; the meeting item also needs a
        // connected meetingHelper with meeting and IM allowed.
        boolean hasMembers = GroupContactManager.getGroupContact(getActivity(), contactId).hasMembers();
        menu.findItem(R.id.group_contact_context_menu_start_group_chat).setVisible(hasMembers);

        MenuItem startGroupContactMeeting = menu.findItem(R.id.group_contact_context_menu_start_meeting);

        boolean canCreateMeeting = hasMembers && meetingHelper != null && meetingHelper.areMeetingAndIMAllowed();
        startGroupContactMeeting.setVisible(canCreateMeeting);
    }

    /**
     * Android offers context item selections to fragments in turn, so a fragment not visible to
     * the user returns false and leaves the item to others.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            // if we aren't the active fragment don't do anything
            return false;
        }
        int id = item.getItemId();
        ContextMenuInfo info = item.getMenuInfo();
        Uri contactUri = null;
        ContactsListData contactData;

        // The row is resolved again from the menu info, the same way onCreateContextMenu resolved
        // it; numbers and addresses come from the priority fields stored while that menu was
        // built.
        if (info instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) info;
            //Get the selected contact
            contactData = mAdapter.getItem(adapterInfo.position);
            if (contactData != null && contactData.getType() == ContactsListData.Type.ANDROID_CONTACT) {
                // contactUri stays null for non-Android rows, which the group and large BG
                // handlers do not use.
                contactUri = getAndroidContactUri(adapterInfo.position);
            }
        } else {
            // Any menu info that is not AdapterContextMenuInfo is treated as coming from the
            // favourites recycler view.
            ContextMenuRecyclerView.RecyclerContextMenuInfo adapterInfo =
                    (ContextMenuRecyclerView.RecyclerContextMenuInfo) info;

            contactData = mAdapter.getFavouritesAdapter().getContactListData(adapterInfo.getPosition());
            if (contactData != null && contactData.getType() == ContactsListData.Type.ANDROID_CONTACT) {
                contactUri = Uri.parse(contactData.getAndroidLookupKey());
            }
        }

        if (contactData != null) {
            switch (contactData.getType()) {
                case ANDROID_CONTACT:
                    androidContactContextItemSelected(id, contactUri,
                            contactData.getId(), contactData.getDisplayName());
                    break;
                case GROUP_CONTACT:
                    groupContactContextItemSelected(id, contactData.getId());
                    break;
                case LARGE_BG_CONTACT:
                    largeBGContactContextItemSelected(id, contactData.getDisplayName());
                    break;
                default:
                    break;
            }
        }

        // Returns true for any selection on a visible fragment, even when no row matched or no
        // branch handled the id.
        return true;
    }

    private void androidContactContextItemSelected(int id, Uri contactUri, long contactId,
                                                   String displayName) {
        // Call, SMS and email use the priority values stored when this contact's menu was built,
        // not values re-read from the contact.
        if (id == R.id.contacts_context_menu_call)
        {
            log.user("Call pressed");
            // Appends the priority phone type, so the call shows the name with its number type.
            String displayNameWithType = getDisplayNameForCall(displayName);
            callHelper.startCall(mPriorityPhoneNumber,
                    displayNameWithType,
                    contactUri,
                    TabEnum.CONTACTS.name(),
                    true);
            AnalyticsAgent.logEvent("Contact call");
        }
        else if (id == R.id.contacts_context_menu_integrated_chat)
        {
            log.user("Reply with Chat pressed");
            IMConversationHelper.showWithContact(getActivity(), contactId, null, null);
        }
        else if (id == R.id.contacts_context_menu_sms)
        {
            log.user("SMS pressed");
            // The SMS goes to the priority SMS number, which can differ from the priority call
            // number because a separate type ordering chose it.
            smsHelper.sendSms(contactId, mPrioritySmsNumber);
        } else if (id == R.id.contacts_context_menu_meeting) {
            log.user("Invite to Meeting pressed");
            if (meetingHelper != null) {
                String myName = displayName;
                // The contact's display name is passed as myName, and the chat address is looked
                // up from the contact ID.
                String chatAddress = chatLookupUtils.chatAddressFromContactId(contactId);
                meetingHelper.createMeetingInvite(myName, chatAddress, "Contact");
            }
        } else if (id == R.id.contacts_context_menu_email) {
            log.user("Email pressed");
            emailHelper.sendEmail(mPriorityEmailAddress);
        } else if (id == R.id.contacts_context_menu_view_contact) {
            log.user("View contact pressed");
            try {
                contactsHelper.startContactDetailsActivity(getActivity(), contactUri, accountInterface);
            } catch (AccountException e) {
                log.i("Account error");
                e.handle(parent);
            }
        } else if (id == R.id.contacts_context_menu_edit_contact) {
            log.user("Edit contact pressed");
            contactsHelper.editContact(getActivity(), contactUri);
        } else if (id == R.id.contacts_context_menu_delete_contact) {
            // The delete dialog opens only when Banana.blocked reports Banana.Peel.DELETE as not
            // blocked; otherwise the item does nothing.
            if (!Banana.blocked(Banana.Peel.DELETE)) {
                log.user("Delete contact pressed");

                DeleteContactDialog deleteDialog = DeleteContactDialog.newInstance(contactUri, mMailboxNumber);
                deleteDialog.show(getFragmentManager(), "DeleteContactDialog");
            }
        } else if (id == R.id.contacts_context_menu_add_to_group_contact) {
            // Add Group Contact
            log.user("Add IM Contact to Group Contact pressed");
            // The first chat address becomes the group member's address, paired with the display
            // name in IMRecipient.fromJid.
            List<String> contactAddresses = contactDisplayUtils.getChatAddresses(contactUri);
            String address = contactAddresses.get(0);

            groupContactHelper.startGroupContactChooser(IMRecipient.fromJid(displayName, address));
        }
    }

    /**
     * Each group action works from the group contact ID; start meeting needs meetingHelper, which
     * is null while disconnected.
     */
    private void groupContactContextItemSelected(int id, long contactId) {
        if (id == R.id.group_contact_context_menu_start_group_chat) {
            log.user("Start Group Chat with Group Contact pressed");
            groupContactHelper.startGroupChatWithGroupContact(getActivity(), contactId);
        } else if (id == R.id.group_contact_context_menu_start_meeting) {
            log.user("Start Meeting with Group Contact pressed");
            if (meetingHelper != null) {
                meetingHelper.createMeetingInviteFromGroupContact(contactId);
            }
        } else if (id == R.id.group_contact_context_menu_view) {
            log.user("View Group Contact pressed");
            groupContactHelper.startViewGroupContactActivity(contactId, false);
        } else if (id == R.id.group_contact_context_menu_edit) {
            log.user("Edit Group Contact pressed");
            groupContactHelper.startEditGroupContactActivity(contactId);
        } else if (id == R.id.group_contact_context_menu_delete) {
            log.user("Delete Group Contact pressed");
            groupContactHelper.deleteGroupContact(getFragmentManager(), contactId, null);
        }
    }

    /**
     * Large BG entries have no contact URI or ID: the call passes null name and URI, the SMS
     * passes contact ID 0, and adding a contact passes -1, all using the first number stored when
     * the menu was built.
     */
    private void largeBGContactContextItemSelected(int id, String displayName) {
        if (id == R.id.large_bg_contact_context_menu_call) {
            log.user("Call large BG contact pressed");
            callHelper.startCall(mPriorityPhoneNumber, null, null, TabEnum.CONTACTS.name(), true);
            AnalyticsAgent.logEvent("Contact call");
        } else if (id == R.id.large_bg_contact_context_menu_sms) {
            log.user("SMS large BG contact pressed");
            smsHelper.sendSms(0, mPriorityPhoneNumber);
        } else if (id == R.id.large_bg_contact_context_menu_add_contact) {
            log.user("Add large BG contact pressed");
            // Adding a contact needs the account interface; without it the press is only logged.
            if (accountInterface != null) {
                try {
                    contactsHelper.handleAddToContactPressed(getActivity(),
                            mPriorityPhoneNumber,
                            -1,
                            displayName,
                            accountInterface);
                } catch (AccountException e) {
                    log.i("Account error ", e);
                    e.handle(getActivity());
                }
            } else {
                log.e("No account interface!");
            }
        }
    }

    /**
     * Display name with the priority phone type appended, if there is one.
     */
    private String getDisplayNameForCall(String displayName) {
        String displayNameWithType = displayName;
        // Example: for name "Alex" and type "Mobile" the contacts_type string is formatted with
        // both values; when Strings.isEmpty reports the type empty, the name is returned
        // unchanged.
        if (!Strings.isEmpty(mPriorityPhoneType)) {
            log.d("append type ", mPriorityPhoneType, " to display name");
            displayNameWithType = getString(R.string.contacts_type, displayName, mPriorityPhoneType);
        }
        return displayNameWithType;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled id returns true, even after an AccountException has been handled; any other
        // id goes to the base class.
        if (item.getItemId() == R.id.contact_list_new_contact)
        {
            log.user("Selected new contact from menu");
            try
            {
                contactsHelper.handleNewContactPressed(getActivity(), accountInterface);
                return true;
            }
            catch (AccountException e)
            {
                log.i("Account error");
                e.handle(parent);
                return true;
            }
        }
        else if (item.getItemId() == R.id.contact_list_add_group_contact)
        {
            log.user("Selected Add Group Contact from menu");
            groupContactHelper.startCreateGroupContactActivity();
            return true;
        } else if (item.getItemId() == R.id.contact_settings) {
            log.user("Selected Contacts To Display from menu");
            // Opens the settings screen where the user picks which contacts to display.
            Intent intent = new Intent(parent, ContactsSettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.contact_list_import) {
            AnalyticsAgent.logEvent("Import vCard menu");
            // Import contacts from VCF file
            log.user("Selected to import contacts");
            Intent intent = new Intent(getActivity(), VCardSearch.class);
            startActivity(intent);
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The Fragment that displays a dialog to tell the user some contacts were deleted
     */
    public static class SilentContactDeletionDialog extends MaxDialogFragment
    {
        private static final String TAG = "SilentContactDeletionDialog";
        private static final String MAX_NUM_CONTACTS_KEY = "maxNumContacts";
        /**
         * Keeps the message text after onCreateDialog has built it.
         */
        String mMessage;

        public static SilentContactDeletionDialog newInstance(int maxNumContacts)
        {
            // The count goes into the arguments bundle rather than a field, so it survives when
            // the fragment manager re-creates the dialog.
            SilentContactDeletionDialog f = new SilentContactDeletionDialog();

            // Supply the maximum number of contacts to the dialog
            // as arguments.
            Bundle args = new Bundle();
            args.putInt(MAX_NUM_CONTACTS_KEY, maxNumContacts);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            super.onCreateDialog(savedInstanceState);

            // Falls back to 1000 when the argument is missing.
            int maxNumContacts = getArguments().getInt(MAX_NUM_CONTACTS_KEY, 1000);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setTitle(R.string.contacts_deleted_excess_title);

            mMessage = getString(R.string.contacts_deleted_excess,
                                 getString(R.string.BRAND_NAME),
                                 maxNumContacts);
            builder.setMessage(mMessage);

            // The OK button only logs the press and dismisses the dialog; it takes no other
            // action.
            builder.setPositiveButton(R.string.global_OK, (dialog, which) -> {
                log.user("Dismissing contact deletion dialog via OK button");
                dialog.dismiss();
            });

            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Cancelling, for example with the back button, is logged separately from OK before
            // the dialog is dismissed.
            log.user("Dismissing contact deletion dialog via back button");
            dialog.dismiss();
        }
    }
}
