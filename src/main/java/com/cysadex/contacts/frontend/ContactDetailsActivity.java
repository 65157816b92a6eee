/*
 * Shows one contact's details screen. The screen has a header with photo, name, presence and call,
 * chat and meeting buttons. Below it is a list of the contact's details, grouped under phone,
 * email and chat dividers. An options menu offers edit, delete, more details, link, unlink, add to
 * group contact and favourite. onCreate reads the launch extras, works out which ContactType
 * values apply and registers for contact and presence changes. Nothing is drawn until
 * onServiceConnected supplies the account, contacts and meeting interfaces and calls
 * updateDisplay. updateDisplay then runs again on resume and on each contacts change, and presence
 * updates can open a chat that a chat-button click armed earlier.
 */
package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Banana;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInListActivity;
import com.cysadex.common.frontend.MaxProgressDialog;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ChatHelper;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.ContactsDivider;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.favourites.interactor.AddContactToFavouriteUseCase;
import com.cysadex.favourites.interactor.GetOneFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMConversationType;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.util.tinted.TintedImageView;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.koin.core.parameter.DefinitionParametersKt.parametersOf;
import static org.koin.java.KoinJavaComponent.get;

public class ContactDetailsActivity extends LoggedInListActivity
                                    implements ContactsChangeListener,
                                               PresenceChangeListener
{
    /**
     * Sources a contact can match. onCreate may add several of these to contactTypes, always in
     * the order IM, COMMPORTAL, BG, and an empty list means none matched.
     */
    private enum ContactType {BG, IM, COMMPORTAL}

    static final Logger log = new Logger(ContactDetailsActivity.class);

    /**
     * Rebuilt by every updateDisplay run; it receives the sorted detail list with the divider rows
     * already inserted.
     */
    private ContactDataArrayAdapter mAdapter;
    /**
     * Every data row read from the contacts cursor for a phonebook contact. It stays unset for
     * contacts opened with a jid, but it is still passed to getChatAddress in several places.
     */
    private ArrayList<ContactData> mAllDetails;
    /**
     * Rows chosen for display. It is set to null after finish() when the contact has disappeared,
     * and the adapter step checks for that before building anything.
     */
    private ArrayList<ContactData> mDisplayDetails;
    /**
     * The subset of mAllDetails that belongs to editableRawContactId; makeDetailDefault changes
     * default flags on it and writes it back.
     */
    private ArrayList<ContactData> mEditableDetails;
    /**
     * Only the phonebook branch of updateDisplay sets this, so it stays null for contacts opened
     * with a jid.
     */
    private String mDisplayName;
    /**
     * The last detail view disabled by disableClickedDetailToCall; onResume turns it back on.
     */
    private View mClickedDetailToCall;
    /**
     * Set from the lookup URI in onCreate. The SMS button listener resets it and reads it again,
     * so its value can change while the screen is open.
     */
    Long mContactId;
    /**
     * Raw contact id of the contact's chat entry, or null when rawContactUtils reports it as not
     * editable.
     */
    private Long mChatContactId;
    /**
     * Set to 0L when the contact has no editable raw contact, and that 0L is then passed on to the
     * detail filters and the adapter.
     */
    private Long editableRawContactId;
    /**
     * Read only when mJid is null, in onServiceConnected, because it needs the account interface.
     */
    private String mMailboxNumber;
    private LinearLayout mMeetingsButton;
    private PresenceObserver presenceObserver;
    private IDContactImageLoader contactImageLoader;
    private ContactsChangeReceiver contactsChangeReceiver;
    private ContactsHelper contactsHelper;
    private MeetingHelper meetingHelper;
    private boolean mServiceConnected;
    /**
     * Tracks the state shown by the favourite menu icon. toggleFavouriteButtonOff sets it to true
     * and toggleFavouriteButtonOn sets it to false.
     */
    private boolean isFavourite = false;
    private MenuItem favouriteItem;
    /**
     * Passed through to the adapter and to IMConversationHelper.maybeShow; this class does not
     * read it itself.
     */
    boolean preventChat;

    private String mNickname;

    private GroupContactHelper groupContactHelper;
    /**
     * Comes from the "inhibit_click_handler" extra and is handed to the adapter.
     */
    private boolean inhibitChatClickHandler;
    MaxProgressDialog mProgressDialog;
    private GetOneFavouriteUseCase getOneFavouriteUseCase;
    private AddContactToFavouriteUseCase addContactToFavouriteUseCase;
    private RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;
    /**
     * Holds only the most recent display pipeline subscription; onDestroy disposes it.
     */
    private Disposable disposable;
    /**
     * When true, onCreateOptionsMenu inflates no menu, determineOptionsVisibility does nothing,
     * and the meeting button stays hidden.
     */
    private boolean readOnly;

    private List<ContactType> contactTypes;

    /**
     * Computed when the service connects. It controls whether the call button is shown and is
     * handed to the adapter.
     */
    private boolean callingPossible;

    /**
     * One-shot trigger set by enableStartChatTrigger. checkStartChatTrigger clears it and opens
     * the chat with mStartChatAddress and mStartContactID.
     */
    private boolean mShouldStartChat;
    private String mStartChatAddress;
    private long mStartContactID;

    private boolean isMerged;

    private final ContactUtils contactUtils = get(ContactUtils.class);

    private final ContactDisplayUtils contactDisplayUtils = get(ContactDisplayUtils.class);

    private final RawContactUtils rawContactUtils = get(RawContactUtils.class);

    private Uri contactLookupUri;

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. They are separate from the activity
     * request codes below, so DIALOG_DELETE_CONTACT and DEFAULT_SMS_REQ can share the value 1.
     */
    private static final int DIALOG_DELETE_CONTACT = 1;
    private static final int DIALOG_UNLINK_CONTACT = 2;
    /**
     * Request code for LinkContactActivity, checked in onActivityResult.
     */
    static final int LINK_CONTACT = 0;
    /**
     * Request code that onActivityResult checks after the default SMS app choice returns; this
     * class does not launch it itself.
     */
    static final int DEFAULT_SMS_REQ = 1;


    private CallHelper callHelper;
    private SMSHelper  smsHelper;

    private ChatHelper chatHelper;
    private String mJid;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads the launch extras, classifies the contact and builds the toolbar and helpers.
        // Display waits for the service connection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details_activity);

        Bundle extras = getIntent().getExtras();

        mJid = extras.getString("remote jid");
        mNickname = extras.getString("nickname");
        preventChat = extras.getBoolean("prevent chat");
        inhibitChatClickHandler = extras.getBoolean("inhibit_click_handler");
        readOnly = extras.getBoolean("read only");
        groupContactHelper = new GroupContactHelper(this);
        contactTypes = new ArrayList<ContactType>();
        // The lookup URI arrives as a string extra and drives every later contacts query, the menu
        // logic and the favourite key.
        contactLookupUri = Uri.parse(extras.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri"));
        log.v("ContactDetailsActivity started with ", contactLookupUri);
        // The checks run in order, so a ContactNotFoundException part way through leaves the later
        // types unadded. It can also leave mContactId null and isMerged false.
        try
        {
            // A jid marks the contact as a chat contact even if it also has phonebook data.
            if (mJid != null)
            {
                log.i("IM contact (has jid)");
                contactTypes.add(ContactType.IM);
            }
            if (rawContactUtils.isCommPortalContact(contactLookupUri))
            {
                log.i("CommPortal contact");
                contactTypes.add(ContactType.COMMPORTAL);
            }
            if (contactDisplayUtils.isBusinessGroupContact(contactLookupUri))
            {
                log.i("BG contact");
                contactTypes.add(ContactType.BG);
            }
            mContactId = contactUtils.contactIdFromLookUpUri(contactLookupUri);
            isMerged = contactDisplayUtils.isMergedContact(contactLookupUri);
            log.i("Contact is ", (isMerged ? "merged" : "unmerged"));
        }
        catch (ContactNotFoundException e)
        {
            log.exception("contact does not exist", e);
        }

        contactImageLoader = new IDContactImageLoader(this, new Handler(), ImageSize.SMALL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.contact_details_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.view_contact_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Logs and counts the view only on a fresh start, so a recreated activity, such as after
        // rotation, does not record the analytics event twice.
        if (savedInstanceState == null)
        {
            log.i("Show contact details for jid: ", LogHasher.logHasher(mJid));
            AnalyticsAgent.logEvent("Contact viewed");
        }

        // Contact changes call back into onContactsUpdated, which redraws the screen.
        contactsChangeReceiver = new ContactsChangeReceiver(this);
        contactsChangeReceiver.register();

        // Presence changes call back into onPresenceUpdated. That callback also fires any armed
        // start-chat trigger.
        presenceObserver = new PresenceObserver(this, this);

        addContactToFavouriteUseCase = new AddContactToFavouriteUseCase();
        getOneFavouriteUseCase = new  GetOneFavouriteUseCase();
        removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();
        chatHelper = new ChatHelper(this, contactDisplayUtils);
        mProgressDialog = new MaxProgressDialog();
        // No chat is pending until a chat click reaches onChatAddressGenerateSucceeded.
        mShouldStartChat = false;

    }


    @Override
    public void onDestroy()
    {
        // Releases listeners and loaders in reverse of setup, then disposes the last display
        // pipeline, all before the base class is destroyed.
        if(presenceObserver != null)
        {
            presenceObserver.unregister();
            presenceObserver = null;
        }

        if (contactImageLoader != null)
        {
            contactImageLoader.onDestroy();
        }

        cleanUpContactsChangeRegistration();
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }

        super.onDestroy();
    }


    /**
     * Safe to call more than once: the receiver is nulled after its first unregister. Both
     * onServiceDisconnected and onDestroy call it.
     */
    private void cleanUpContactsChangeRegistration()
    {
        if (contactsChangeReceiver != null)
        {
            contactsChangeReceiver.unregister();
            contactsChangeReceiver = null;
        }
    }


    @Override
    protected void onResume()
    {
        // Redraws only after the service has connected, because updateDisplay needs
        // accountInterface and meetingHelper. Before that, onServiceConnected does the first draw.
        // The image cache is cleared so that a photo changed elsewhere is reloaded.
        if (mServiceConnected)
        {
            contactImageLoader.clearCache();
            updateDisplay();
        }


        // If detail is clicked to initiate a call we need to make it disable so that
        // it isn't doubled tapped, in onResume we should reset
        if (mClickedDetailToCall != null)
        {
            log.d("Ensure that a previous disabled called detail is enabled");
            mClickedDetailToCall.setEnabled(true);
        }

        super.onResume();
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // Receives the service binder, caches the account-derived values, creates the helpers,
        // adds the list header and draws the screen for the first time.
        super.onServiceConnected(className, service);

        // We need to query the account before creating the callHelper
        try
        {
            // An AccountException leaves callingPossible at its previous value, false unless it
            // was set before, so the call button is then hidden.
            callingPossible = (accountInterface != null) && accountInterface.isCallingPossible();
        }
        catch (AccountException e)
        {
            log.i("Can not get account with mailboxId ", mailboxId);
        }

        // Edit, view-details and menu checks all go through this helper, so it must be set before
        // updateDisplay or the menu logic uses it.
        contactsHelper = contactsInterface.getHelper();

        mServiceConnected = true;
        meetingHelper = new MeetingHelper(this, (LocalBinderInterface) service);

        // Both helpers come from the Koin container with this activity as their construction
        // parameter.
        callHelper = get(CallHelper.class, null, () -> parametersOf(this));
        smsHelper = get(SMSHelper.class, null, () -> parametersOf(this));

        // Cache this value so we don't have to keep looking it up.  We can't
        // do this in onCreate() because we can't initialise the account
        // interface until the service has connected.
        if (mJid == null)
        {
            mMailboxNumber = accountInterface.getCurrentMailbox().getAsString("number");
        }

        // The header holds the photo, name, presence and action buttons that updateDisplay looks
        // up by id. It is added to the ListView before the first adapter is set.
        View apbView = ((LayoutInflater)
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.view_contact_profile_picture_and_buttons, null);

        ListView lv = (ListView)findViewById(android.R.id.list);
        lv.setDivider(null);
        lv.setBackgroundColor(getResources().getColor(R.color.LIST_BKG_COLOR));

        lv.addHeaderView(apbView);

        // The first full draw, now that the account interface and helpers exist.
        updateDisplay();
    }


    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // After a disconnect the contacts receiver is gone and mServiceConnected is false, so
        // neither contact changes nor onResume redraw the screen.
        super.onServiceDisconnected(className);
        meetingHelper = null;
        mServiceConnected = false;
        cleanUpContactsChangeRegistration();
    }


    /** (Re-)sets the display */
    private void updateDisplay()
    {
        // Loads the contact's details, builds the grouped list adapter and wires the header
        // buttons and icons. A ContactNotFoundException at any stage finishes the activity and
        // nulls mDisplayDetails.
        log.d("updateDisplay");

        List list = new ArrayList();

        // Without the account interface, the mailbox number and helpers are not ready, so the
        // method returns and leaves the screen as it is.
        if (accountInterface == null)
        {
            // Looks like we have reached here without fully initialising.
            // Don't try and display anything just now.
            log.w("UpdateDisplay when account interface not set up");
            return;
        }

        ImageView contactIcon = (ImageView)findViewById(R.id.contact_photo);


        try
        {
            // We have an IM contact which doesn't have a phonebook entry
            if (mJid != null)
            {
                setPresenceIndicator(mJid);

                // Attempt to load roster image, and failing that fall back to
                // the default avatar.
                Bitmap chatContactPhoto = IMUtils.getChatContactAvatar(this, mJid);
                if (chatContactPhoto != null)
                {
                    contactIcon.setImageBitmap(chatContactPhoto);
                }
                else
                {
                    contactImageLoader.setContactImage(null, contactIcon);
                }

                // A jid-only contact gets a single synthetic chat row, so its list shows one chat
                // entry under the chat divider.
                mDisplayDetails = new ArrayList<ContactData>();

                String chatAddresses[] = new String[] { mJid };

                String type = getString(R.string.contacts_im_no_type);
                // Uses the same IM mimetype string that the divider step below matches, so this
                // row is placed under the chat heading.
                ContactData chatAddressData = new ContactData("vnd.com.cysadex.accession.android/im",
                                                              (long)0,
                                                              false, // Not primary
                                                              3,
                                                              type,
                                                              false, // Not super primary
                                                              chatAddresses);
                mDisplayDetails.add(chatAddressData);
            }

            // We have a contact from the phonebook
            else
            {
                // Get the display name from the contact Uri (fails if the contact has been deleted).
                mDisplayName = contactDisplayUtils.getDisplayName(contactLookupUri);

                // Load the contact image.
                log.d("Setting contact photo");
                contactImageLoader.setContactImage(mContactId, contactIcon);

                // Get the contact's data from the contacts provider
                Cursor cursor = contactDisplayUtils.getContactDetailsCursorUsingDatabase(
                        contactLookupUri);
                // Every later lookup reads mAllDetails, so it is filled first.
                mAllDetails = contactDisplayUtils.convertCursorToArray(cursor);

                // Get the raw id of the contact's chat entry, if any
                try
                {
                    // mAllDetails and mChatContactId must both be set before maybeUpdatePresence,
                    // which uses them to find the chat address.
                    mChatContactId = rawContactUtils.getChatContactRawId(contactLookupUri, mMailboxNumber);
                }
                catch (ContactNotEditableException e)
                {
                    mChatContactId = null;
                }

                maybeUpdatePresence();

                // Get the editable contact to allow us to update which should be default.
                try
                {
                    // editableRawContactId must be known before the editable and display subsets
                    // are taken, because both filters use it.
                    editableRawContactId = rawContactUtils
                            .getCommPortalContactRawId(contactLookupUri, mMailboxNumber);
                }
                catch (ContactNotEditableException e)
                {
                    // Don't set a raw id
                    editableRawContactId = 0L;
                }

                mEditableDetails = contactDisplayUtils
                        .getEditableDetails(mAllDetails, editableRawContactId);

                // Get details to display from the contacts data cursor
                mDisplayDetails = contactDisplayUtils.getDisplayDetails(mAllDetails, editableRawContactId);
            }

            // Builds the list on the calling thread, since no scheduler is applied. Rows are
            // sorted, each one is copied into list, and distinctUntilChanged passes only the first
            // row of each mimetype run to the next step. That step inserts a divider just before
            // the row. For sorted rows phoneA, phoneB, emailA, list becomes [Phone divider,
            // phoneA, phoneB, Email divider, emailA]. Rows of other mimetypes are copied without a
            // divider.
            list.clear();
            // Each redraw replaces this field, so onDestroy can dispose only the newest
            // subscription.
            disposable = Observable.fromIterable(mDisplayDetails)
                    .sorted(new ContactDataComparator())
                    .doOnNext(list::add) // copy to list
                    .distinctUntilChanged(ContactData::getMimetype)
                    .doOnNext(contactData -> {
                        // Insert the divider before the item just added
                        int pos = list.size() - 1;


                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactData.getMimetype())) {
                            list.add(pos, new ContactsDivider(getString(R.string.view_contact_phone)));

                        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactData.getMimetype())) {
                            list.add(pos, new ContactsDivider(getString(R.string.view_contact_email)));

                        } else if ("vnd.com.cysadex.accession.android/im".equals(contactData.getMimetype())) {
                            list.add(pos, new ContactsDivider(getString(R.string.view_contact_chat)));
                        }
                    })
                    .toList()
                    .doOnSuccess(sortedMutableList -> {
                        // An earlier failure in this pass may have finished the activity and
                        // nulled mDisplayDetails; no adapter is set in that case.
                        if (mDisplayDetails == null) {
                            return;
                        }

                        log.d("new adapter");
                        // The contact id is looked up again with an existence check, so a deleted
                        // contact raises ContactNotFoundException here and goes to the error
                        // handler.
                        mAdapter = new ContactDataArrayAdapter(this,
                                R.layout.contact_details, list, contactUtils,
                                editableRawContactId,
                                contactUtils.contactIdFromLookUpUriAndCheckExists(contactLookupUri),
                                preventChat,
                                inhibitChatClickHandler,
                                readOnly,
                                callingPossible);

                        setListAdapter(mAdapter);
                    })
                    .subscribe(
                            contactData -> {

                            },
                            e -> {
                                log.exception("Failed updating display for a contact", e);
                                // Only a missing contact closes the screen; other errors are just
                                // logged.
                                if (e instanceof ContactNotFoundException) {
                                    // The contact previously selected for linking has now been deleted. Exit.
                                    log.w("Contact not found, finishing.  Look-up key: ",
                                            contactLookupUri);
                                    finish();
                                    mDisplayDetails = null;
                                }
                            }
                    );

            // Now work out whether or not to show the Invite Meeting button.
            // This is slightly convoluted because we need to construct the
            // listener which should be assigned.
            mMeetingsButton = (LinearLayout) findViewById(R.id.contact_details_meeting_button);
            // Hidden first on every redraw, so a change in permissions or read-only mode hides the
            // button again.
            mMeetingsButton.setVisibility(View.GONE);
            if (meetingHelper.areMeetingAndIMAllowed() && ! readOnly)
            {
                // The chat address is worked out when the button is clicked, using whatever
                // mAllDetails and mChatContactId hold at that moment.
                View.OnClickListener inviteToMeetingListener = (View view) -> {
                    log.user("Clicked 'Invite to Meeting' button");

                    if (meetingHelper != null)
                    {
                        String remoteAddress = contactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);
                        meetingHelper.createMeetingInvite(mDisplayName, remoteAddress, "Contact");
                    }
                };
                mMeetingsButton.setVisibility(View.VISIBLE);
                mMeetingsButton.setOnClickListener(inviteToMeetingListener);
            }

            //Setup the edit button
            View.OnClickListener editListener = (View v) -> {
                // Chat contacts are edited in ContactEditActivity, and every other contact goes
                // through the contacts helper.
                if (contactTypes.contains(ContactType.IM))
                {
                    log.user("Clicked 'Edit Chat Contact': ", mJid);
                    Intent intent = new Intent(getApplicationContext(),
                            ContactEditActivity.class)
                            .putExtra("extra is chat contact", true)
                            .putExtra("remote jid", mJid)
                            .putExtra("nickname", mNickname);

                    // Chat contacts aren't associated with a mailbox, so pass an invalid mailbox ID
                    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1L);

                    startActivity(intent);
                }
                else
                {
                    log.user("Clicked 'Edit Contact': ", contactLookupUri);
                    contactsHelper.editContact(ContactDetailsActivity.this, contactLookupUri);
                }
            };

            findViewById(R.id.contact_details_edit_button).setOnClickListener(editListener);



            // Setup the call button

            View.OnClickListener phoneListener = (View v) -> {
                log.user("Clicked 'Phone' button");
                // Callback that ChooseNumberDialog.maybeShowDialog is given; it starts a call with
                // the number it receives, tagged with the CONTACTS tab name.
                ChooseNumberDialog.ChooseNumberCallback callback = (String number,
                                                                    String numberType) -> {
                    callHelper.startCall(number, numberType, contactLookupUri,
                            TabEnum.CONTACTS.name(), true);
                };
                ChooseNumberDialog.maybeShowDialog(this, contactLookupUri, callback, true);
            };


            View callButton = findViewById(R.id.contact_details_call_button);
            callButton.setOnClickListener(phoneListener);

            // The button keeps its listener but is hidden when the account cannot place calls.
            callButton.setVisibility(callingPossible ? View.VISIBLE : View.GONE);

            View.OnClickListener smsListener = (View v) -> {
                log.user("Clicked 'SMS' button");
                // Nulled first so that a failed existence check leaves null rather than a stale
                // id. The field keeps this new value afterwards.
                mContactId = null; //Null this to start with to avoid using an old value by accident

                try
                {
                    mContactId = contactUtils.contactIdFromLookUpUriAndCheckExists(
                            contactLookupUri);
                }
                catch (ContactNotFoundException e1)
                {
                    log.w("Contact being edited was deleted elsewhere");
                }

                ChooseNumberDialog.ChooseNumberCallback callback = (String number,
                                                                    String numberType) -> {
                    // Reads mContactId when the number is chosen, so it uses the value refreshed
                    // by this click.
                    smsHelper.sendSms(mContactId, number);
                };

                ChooseNumberDialog.maybeShowDialog(this, contactLookupUri, callback, true);
            };

            View.OnClickListener chatListener = (View v) -> {

                /**
                 * The ChatHelper.startChat() implementation manages the reactive chain of events.
                 *
                 * The StartChatListener interface receives the callbacks when preparing the chat, when
                 * generating the chat address succeeds or fails, and when the chat address is retrieved.
                 * Here the progress dialog is shown while the chat address is generated, and the chat is
                 * started once the presence has been updated.
                 */
                chatHelper.startChat(contactLookupUri,
                                    mDisplayName,
                                    new ChatHelper.StartChatListener()
                                    {

                                        @Override
                                        public void beforeChatAddressGenerate()
                                        {

                                            // Skips show when the dialog is already added, so a
                                            // repeat generation does not show it twice.
                                            if (!mProgressDialog.isAdded())
                                            {
                                                showProgressDialog();
                                            }

                                        }

                                        @Override
                                        public void onChatAddressGenerateSucceeded(String mProgressAddress)
                                        {
                                            // Arms the trigger instead of opening the chat now.
                                            // onPresenceUpdated then calls checkStartChatTrigger,
                                            // which hides the dialog and opens the chat.
                                            enableStartChatTrigger(mProgressAddress, mContactId);
                                        }

                                        @Override
                                        public void onChatAddressGenerateFailed(String error)
                                        {
                                            mProgressDialog.dismiss();
                                        }

                                        @Override
                                        public void onChatAddressRetrieved(String chatAddress)
                                        {
                                            // An address that already exists needs no presence
                                            // wait, so the conversation is offered at once with a
                                            // single recipient.
                                            IMRecipient recipient = IMRecipient.fromJid(null, chatAddress);

                                            ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();
                                            recipients.add(recipient);
                                            log.user("Clicked to chat with: ", chatAddress, " -> ", recipients);

                                            IMConversationHelper.maybeShow(ContactDetailsActivity.this,
                                                    preventChat,
                                                    IMConversationType.ONE_TO_ONE_WITH_CONTACT,
                                                    mContactId,
                                                    recipients,
                                                    null);
                                        }
                                    });
            };

            try
            {
                // Runs in its own try so that a missing contact finishes the activity here. The
                // buttons below are still configured.
                String name = contactDisplayUtils.getDisplayName(contactLookupUri);

                //Add the display name and the initial to the header area
                TextView titleName = (TextView)findViewById(R.id.view_contact_name);
                TextView titleInitials = (TextView)findViewById(R.id.view_contact_initials);

                titleName.setText(name);
                // Utils.initialsFromName produces the header initials.
                titleInitials.setText(Utils.initialsFromName(name));
            }
            catch (ContactNotFoundException e)
            {
                // The contact previously selected for linking has now been deleted. Exit.
                log.w("Contact not found, finishing.  Look-up key: ", contactLookupUri);
                finish();
                mDisplayDetails = null;
            }


            //Setup the call and chat buttons

            TintedImageView chatIcon = (TintedImageView)findViewById(R.id.view_contact_chat_image);
            TintedImageView callIcon = (TintedImageView)findViewById(R.id.view_contact_call_image);
            TextView chatLabel = (TextView)findViewById(R.id.view_contact_chat_text);

            // Chat vs Call vs SMS.
            View chatButton = findViewById(R.id.contact_details_chat_button);

            // Get presence for contact from presence data (if any)
            final LocalizedPresence presence = get(ChatLookupUtils.class).presenceFromContactId(mContactId);

            // Determine whether contact is capable of chat via presence
            boolean contactSupportsChat = (presence != null) && presence.isImCapable();

            // Picks the header button's action. If integrated SMS is enabled, or the contact is
            // not chat capable: not signed in for integrated SMS gives SMS, signed in and capable
            // gives chat, signed in and not capable gives SMS. Otherwise, with integrated SMS
            // disabled and a capable contact, the button is chat. The autopopulate check below can
            // still switch it to chat.
            if(IMHelper.isIntegratedSmsEnabled() || !contactSupportsChat)
            {
                if(!IMHelper.isIntegratedSmsEnabledAndSignedIn())
                {
                    chatLabel.setText(R.string.call_history_item_sms);
                    chatIcon.setImageResource(R.drawable.message_sms);
                    chatButton.setOnClickListener(smsListener);
                }
                else if(IMHelper.isIntegratedSmsEnabledAndSignedIn() && contactSupportsChat)
                {
                    chatLabel.setText(R.string.call_history_item_chat);
                    chatIcon.setImageResource(R.drawable.message_chat);
                    chatButton.setOnClickListener(chatListener);
                }
                else if(IMHelper.isIntegratedSmsEnabledAndSignedIn() && !contactSupportsChat)
                {
                    chatLabel.setText(R.string.call_history_item_sms);
                    chatIcon.setImageResource(R.drawable.message_sms);
                    chatButton.setOnClickListener(smsListener);
                }
                else
                {
                    chatButton.setOnClickListener(null);
                    chatButton.setVisibility(View.GONE);
                }
            }
            else
            {
                chatLabel.setText(R.string.call_history_item_chat);
                chatIcon.setImageResource(R.drawable.message_chat);
                chatButton.setOnClickListener(chatListener);
            }

            //Style the imageviews to gray out or show they aren't clickable if there's no number or chat address

            HashMap<String, String> numbers = contactDisplayUtils.getPhoneNumbersToDisplay(contactLookupUri);
            // The call icon is greyed only when there is no number to show. Its click listener
            // stays set.
            if (numbers.isEmpty())
            {
                callIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray_light), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                callIcon.resetColorFilter();
            }

            List<String> chatAddresses = contactDisplayUtils.getChatAddresses(contactLookupUri);
            // Chat is greyed only when the contact has neither a chat address nor a phone number,
            // because the button may fall back to SMS.
            if (chatAddresses.isEmpty() && numbers.isEmpty())
            {
                chatIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray_light), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                chatIcon.resetColorFilter();
            }

            //If autoPopulate is allowed for this contact always show chat.

            if(chatHelper.isAutoPopulateAllowedForContact(contactLookupUri))
            {
                chatLabel.setText(R.string.call_history_item_chat);
                chatIcon.setImageResource(R.drawable.message_chat);
                chatButton.setOnClickListener(chatListener);
            }

            // Makes onPrepareOptionsMenu run again, so the menu reflects the contact data and
            // account interface that are now loaded.
            invalidateOptionsMenu();
        }
        catch (ContactNotFoundException e)
        {
            // The contact previously selected for linking has now been deleted. Exit.
            log.w("Contact not found, finishing.  Look-up key: ", contactLookupUri);
            finish();
            mDisplayDetails = null;
        }
    }


    /**
     * Needs mAllDetails and mChatContactId to be current. It changes the presence indicator only
     * when a chat address is found.
     */
    public void maybeUpdatePresence() throws ContactNotFoundException
    {
        if ((contactUtils != null) && (contactLookupUri != null))
        {
            String remoteAddress = contactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);

            if (remoteAddress != null)
            {
                setPresenceIndicator(remoteAddress);
            }
        }
    }


    // Implement ContactsChangeListener.
    @Override
    public void onContactsUpdated()
    {
        // Any contact change triggers a full redraw, because the shown details may have changed.
        log.d("onContactsUpdate");
        log.d("Some contact details have changed");
        updateDisplay();
    }


    @Override
    public void onPresenceUpdated()
    {
        // A missing contact is ignored here, but the trigger check below still runs.
        log.d("onPresenceUpdated");
        try
        {
            maybeUpdatePresence();
        }
        catch (ContactNotFoundException e)
        {
            // Do nothing, presence updates are just a bonus...
        }

        // If required, start a chat once the presence has been updated.
        checkStartChatTrigger();
    }

    /**
     * Enable the start chat trigger, so that the chat with the given address
     * is started once the presence has been updated.
     */
    public void enableStartChatTrigger(String remoteJid, long contactID)
    {
        // The contact id arrives as a long, so a Long passed from the chat flow is unboxed here.
        mShouldStartChat = true;
        mStartChatAddress = remoteJid;
        mStartContactID = contactID;
    }


    /**
     * Starts a chat with a remote contact if mShouldStartChat has been set
     */
    private void checkStartChatTrigger()
    {
        // Clears the flag before opening the chat, so one armed trigger opens at most one
        // conversation however many presence updates follow.
        if (mShouldStartChat)
        {
            mShouldStartChat = false;
            hideProgressDialog();
            IMConversationHelper.showWithContact(this, mStartContactID, mStartChatAddress);
        }
    }


    public void showProgressDialog()
    {
        // The empty string is the fragment tag.
        mProgressDialog.show(getSupportFragmentManager(), "");
    }


    public void hideProgressDialog()
    {
        mProgressDialog.dismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The favourite item must be found before toggleFavouriteButton, since its async result
        // sets that item's icon.
        log.d("Creating menu bar");

        if (!readOnly)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.contact_details_menu, menu);
            favouriteItem = menu.findItem(R.id.contact_details_favourite);
            toggleFavouriteButton();
        }

        // May run before the service connects. Those checks then fall back, and
        // invalidateOptionsMenu in updateDisplay later recomputes them.
        determineOptionsVisibility(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Set particular menu options to be visible or not.
     * Abstracted out so can be used as both onCreateOptionsMenu and onPrepareOptionsMenu
     */
    void determineOptionsVisibility(Menu menu)
    {
        // Sets the visibility of each option from contactTypes, the jid, the account interface and
        // the merge state. With readOnly the menu was never inflated, so nothing is touched.
        if (!readOnly)
        {
            // Determine whether CommPortal and BG contacts are editable
            boolean editableCommPortal = false;
            if (contactTypes.contains(ContactType.COMMPORTAL) || contactTypes.contains(ContactType.BG))
            {
                // Until the service connects, COMMPORTAL and BG contacts count as not editable.
                if (accountInterface != null)
                {
                    log.i("Can determine menu now, since service connected");
                    editableCommPortal = contactsHelper.isCommPortalContactEditable(contactLookupUri, accountInterface, true);
                }
                else
                {
                    log.i("Creating menu before service connected");
                }
            }

            // Edit is shown for contacts that matched no type, for chat contacts, and for
            // COMMPORTAL or BG contacts only when they are editable.
            boolean allowEditContactMenu = (contactTypes.isEmpty()) || (contactTypes.contains(ContactType.IM)) || editableCommPortal;
            // Delete needs at least one type and no BG. For COMMPORTAL with an account interface
            // it also needs isCommPortalContactDeletable. For example, [IM] shows delete, [] hides
            // it, and [BG, COMMPORTAL] hides it.
            boolean allowDeleteContactMenu = (!contactTypes.isEmpty()) && (!contactTypes.contains(ContactType.BG)) && (contactTypes.contains(ContactType.COMMPORTAL) && accountInterface != null ? contactsHelper.isCommPortalContactDeletable(contactLookupUri, accountInterface) : true);

            // The native contact view only applies to phonebook contacts, so it is hidden when a
            // jid is set.
            boolean showMoreDetailsMenu = mJid == null;

            MenuItem editOption = menu.findItem(R.id.contact_details_edit_contact);
            editOption.setVisible(allowEditContactMenu);

            MenuItem viewMoreDetailsOption = menu.findItem(R.id.contact_details_view_more_details);
            viewMoreDetailsOption.setVisible(showMoreDetailsMenu);

            MenuItem deleteOption = menu.findItem(R.id.contact_details_delete_contact);
            deleteOption.setVisible(allowDeleteContactMenu);

            MenuItem addToGroupContactOption =
                    menu.findItem(R.id.contact_details_add_to_group_contact);

            // Requires group contacts to be enabled and either a chat contact or a chat address
            // found among the details.
            boolean allowAddToGroupContactMenu = IMHelper.isGroupContactsEnabled() &&
                    (contactTypes.contains(ContactType.IM) ||
                            contactDisplayUtils.getChatAddress(mAllDetails,mChatContactId) != null);
            addToGroupContactOption.setVisible(allowAddToGroupContactMenu);

            MenuItem unlinkContactOption = menu.findItem(R.id.contact_details_unlink_contact);
            // Unlink is shown only for a merged contact, as decided in onCreate.
            unlinkContactOption.setVisible(isMerged);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Similar to onCreateOptionsMenu above, but this also gets called whenever the menu is opened.
        determineOptionsVisibility(menu);

        return super.onPrepareOptionsMenu(menu);
    }


    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle extras)
    {
        // Values come from the Bundle passed to showDialog. A key that was not put there, such as
        // "jid" for a non-chat contact, reads as null.
        String mailboxNumber = extras.getString("mailboxNumber");
        Uri contactUri = extras.getParcelable("uri");
        String jid = extras.getString("jid");

        switch(id)
        {
            case DIALOG_DELETE_CONTACT:
            {
                // Delete dialog for whichever jid and/or URI the menu handler supplied.
                return DeleteContactDialog.buildDialog(getApplicationContext(),
                                                       contactUri,
                                                       mailboxNumber,
                                                       this,
                                                       jid);
            }

            case DIALOG_UNLINK_CONTACT:
            {
                // Unlink dialog for the current lookup URI.
                return ContactsHelper.buildUnlinkContactDialog(getApplicationContext(),
                                                   contactUri,
                                                   this);
            }

            default:
            {
                return super.onCreateDialog(id, extras);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every listed case counts as handled; only unknown items go to the base class.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.contact_details_delete_contact:
            {
                // Deleting is not offered while the DELETE peel is blocked
                if (!Banana.blocked(Banana.Peel.DELETE))
                {
                    // A contact may be both IM and COMMPORTAL, in which case both the jid and the
                    // URI are passed.
                    Bundle args = new Bundle(3);

                    if (contactTypes.contains(ContactType.IM))
                    {
                        log.user("Deleting chat contact ", mJid);
                        args.putString("jid", mJid);
                    }

                    if (contactTypes.contains(ContactType.COMMPORTAL))
                    {
                        log.user("Deleting CommPortal contact with key ", contactLookupUri);
                        args.putParcelable("uri", contactLookupUri);
                        args.putString("mailboxNumber", mMailboxNumber);
                    }
                    showDialog(DIALOG_DELETE_CONTACT, args);
                }
                break;
            }
            case R.id.contact_details_edit_contact:
            {
                log.user("Selected edit from menu");

                // If this is a chat contact then open the edit dialog else use the phonebook
                if (contactTypes.contains(ContactType.IM))
                {
                    log.i("Editing Chat contact: ", mJid);
                    // Same chat-contact edit intent as the header edit button, with no mailbox.
                    Intent intent = new Intent(this, ContactEditActivity.class)
                        .putExtra("extra is chat contact", true)
                        .putExtra("remote jid", mJid)
                        .putExtra("nickname", mNickname);

                    // Chat contacts aren't associated with a mailbox, so pass an invalid mailbox ID
                    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1L);

                    startActivity(intent);
                }
                else
                {
                    log.i("Editing contact: ", contactLookupUri);
                    contactsHelper.editContact(this, contactLookupUri);
                }
                break;
            }
            case R.id.contact_details_view_more_details:
            {
                log.user("Selected view more details from menu");
                contactsHelper.viewNativeContact(this, contactLookupUri);
                break;
            }
            case R.id.contact_details_add_to_group_contact:
            {
                log.user("Selected Add to Group Contact from menu");

                List<String> chatAddresses = contactDisplayUtils.getChatAddresses(contactLookupUri);

                // Use the first chat address of the contact.
                String chatAddress = chatAddresses.get(0);
                IMRecipient recipient = IMRecipient.fromJid(mDisplayName, chatAddress);
                groupContactHelper.startGroupContactChooser(recipient);
                break;
            }
            case R.id.contact_details_favourite :
            {
                // The display name is hashed before logging.
                log.user((isFavourite ? "Remove " : "Add ") + LogHasher.logHasher(getDisplayName()) + " as favourite contact");
                addOrRemoveFavourite();
                break;
            }
            case R.id.contact_details_link_contact :
            {
                log.user("Link contact with key ", contactLookupUri);
                Intent intent = new Intent(this, LinkContactActivity.class);

                // The id is parsed from the last path segment of the lookup URI.
                long contactId = ContentUris.parseId(contactLookupUri);

                intent.putExtra("contact_id", contactId);
                // The picked contact comes back in onActivityResult with request code
                // LINK_CONTACT.
                startActivityForResult(intent, LINK_CONTACT);
                break;
            }

            case R.id.contact_details_unlink_contact:
            {

                log.user("Separating contact with key ", contactLookupUri);

                // The unlink dialog reads only the "uri" key; the mailbox number is also included
                // in the bundle.
                Bundle args = new Bundle(2);

                args.putParcelable("uri", contactLookupUri);
                args.putString("mailboxNumber", mMailboxNumber);
                showDialog(DIALOG_UNLINK_CONTACT, args);
                break;
            }

            default:
            {
                handled = super.onOptionsItemSelected(item);
            }

        }

        return handled;
    }


    private void addOrRemoveFavourite()
    {
        // The icon changes as soon as the request is subscribed, without waiting for the stored
        // result.
        if(isFavourite){
            removeContactFromFavouriteUseCase.execute(getContactLookupUri().toString()).subscribe();
            toggleFavouriteButtonOn();
        } else {
            String remoteAddress = contactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);
            // Presence is looked up only when a chat address exists. Both mapPresence and the
            // presence level then fall back for a null presence.
            LocalizedPresence presence = remoteAddress != null ? IMUtils.getPresence(this, remoteAddress) : null;
            // The favourite is keyed by the lookup URI string, the same key used when removing it
            // and when checking its state.
            Favourite favourite = new Favourite(getDisplayName(),
                    mContactId,
                    mapPresence(presence),
                    contactLookupUri.toString(),
                    contactDisplayUtils.getChatAddress(mAllDetails, mChatContactId),
                    false,
                    null,
                    null,
                    presence != null ? Integer.valueOf(presence.level) : null);
            addContactToFavouriteUseCase.execute(favourite).subscribe();
            toggleFavouriteButtonOff();
        }
    }


    /**
     * Maps a presence status to a stored constant, ignoring case with Locale.US. For example,
     * "DND" becomes "dnd" and then PRESENCE_DND; null or any unlisted status gives "none".
     */
    private String mapPresence(LocalizedPresence presence){
        if (presence==null){
            return "none";
        }

        switch(presence.status.toLowerCase(Locale.US)){
            case "online":
                return "PRESENCE_ONLINE";
            case "offline":
                return "PRESENCE_OFFLINE";
            case "dnd":
                return "PRESENCE_DND";
            case "in_a_meeting":
                return "PRESENCE_MEETING";
            case "otp":
                return "PRESENCE_ONPHONE";
            case "busy":
                return "PRESENCE_BUSY";
            case "away":
                return "PRESENCE_AWAY";
            default:
                return "none";
        }
    }

    /**
     * Checks the store on the io thread and applies the result on the main thread, because it
     * updates the menu item icon. A returned favourite marks the contact as favourite; an error or
     * the completion callback marks it as not favourite.
     */
    private void toggleFavouriteButton()
    {
        getOneFavouriteUseCase.execute(getContactLookupUri().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(favourite -> toggleFavouriteButtonOff(),
                        throwable -> toggleFavouriteButtonOn(), this::toggleFavouriteButtonOn);
    }

    /**
     * Marks the contact as favourite and shows the fave_on icon. favouriteItem must already have
     * been found in onCreateOptionsMenu.
     */
    private void toggleFavouriteButtonOff()
    {
        isFavourite = true;
        Drawable toggleOffIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_on));
        DrawableCompat.setTint(toggleOffIcon,getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        favouriteItem.setIcon(toggleOffIcon);
    }

    /**
     * Marks the contact as not favourite and shows the fave_off icon.
     */
    private void toggleFavouriteButtonOn()
    {
        isFavourite = false;
        Drawable toggleOnIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_off));
        DrawableCompat.setTint(toggleOnIcon,getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        favouriteItem.setIcon(toggleOnIcon);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LINK_CONTACT)
        {
            // A cancelled picker leaves the contact as it was. On success the chosen contact's URI
            // is linked to this one.
            if(resultCode == Activity.RESULT_OK){
                String linkedContactStringUri = data.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri");
                ContactLinkUtils contactLinkUtils = get(ContactLinkUtils.class);
                contactLinkUtils.linkContact(Uri.parse(linkedContactStringUri), contactLookupUri);
            }
        }
        else if (requestCode == DEFAULT_SMS_REQ)
        {
            // Acts only if the user did make this app the default SMS app. The service is told to
            // toggle SMS SIP capability, and a conversation opens when the chat raw id is known.
            if (SmsAppUtils.isDefaultMessagingApp(this))
            {
                // App set as default SMS provider by user.
                // Set SIP capability so integrated SMS chat with the
                // contact can be initiated if enabled.

                Intent i = new Intent(this, AppService.class);
                i.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TOGGLE_SMS_SIP_CAPABILITY");
                startService(i);

                if(mChatContactId != null)
                {
                    IMConversationHelper.showWithContact(this, mChatContactId, null, null);
                }
            }
        }
    }

    // Getters to allow ContactDataArrayAdapter to determine the name of a contact and retrieve
    // relevant contact information.

    String getDisplayName()
    {
        log.d("Getting display name: ", LogHasher.logHasher(mDisplayName));
        return mDisplayName;
    }

    Uri getContactLookupUri()
    {
        log.d("Getting contact lookup key: ", contactLookupUri);
        return contactLookupUri;
    }

    // Make detail the default detail.
    void makeDetailDefault(ContactData cd)
    {
        // Clears the default flag on every editable detail with the same mimetype, then sets it on
        // cd and writes all editable details to editableRawContactId. For two phone rows where the
        // second is chosen, the first ends false and the second true.
        log.d("makeDetailDefault: ", cd.toString());

        for (ContactData data : mEditableDetails)
        {
            log.d("is detail same type?: ", data.toString());
            if (TextUtils.equals(cd.getMimetype(), data.getMimetype()))
            {
                log.d("make detail not default");
                data.setDefault(false);
            }
        }

        // Set after the loop, so cd ends up as the default even when it is one of the rows just
        // cleared.
        cd.setDefault(true);

        ContactEditUtils contactEditUtils = get(ContactEditUtils.class);
        contactEditUtils.updateContact(editableRawContactId, mEditableDetails);
    }

    /*
     * We want to make the detail disabled so that it is not doubled tapped and
     * start a call twice. To disable, we record which detail was called and we
     * set the detail enabled in onResume.
     */
    public void disableClickedDetailToCall(View clickedDetailToCall)
    {
        log.d("disableClickedDetailToCall");
        // Only the latest view is remembered, and onResume re-enables that one.
        mClickedDetailToCall = clickedDetailToCall;
        mClickedDetailToCall.setEnabled(false);
    }

    private void setPresenceIndicator(String remoteAddress)
    {
        TextView presenceLabel =
                (TextView)findViewById(R.id.view_contact_presence);

        ImageView presenceIndicator =
                (ImageView)findViewById(R.id.view_contact_presence_indicator);

        LocalizedPresence presence = IMUtils.getPresence(this, remoteAddress);

        // With no known presence the label and indicator keep whatever they showed before.
        if (presence != null)
        {
            log.i("Presence status for ", remoteAddress, " is ", presence);
            presenceLabel.setText(presence.status);
            presenceIndicator.setImageResource(presence.icon);
        }
    }
}
