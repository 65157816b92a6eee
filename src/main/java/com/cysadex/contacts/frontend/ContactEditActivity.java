package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Banana;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.frontend.IMContactsHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * Activity to handle the editing of an existing contact or the adding of a new one.
 */
public class ContactEditActivity extends LoggedInActivity implements ChatAddressSelectionListener {

    private Uri mLookUpUri;
    private ArrayList<ContactData> mEditableContactDetails;

    // Temporary storage of information while editing
    private ArrayList<ContactData> mStructuredName;
    private ArrayList<ContactData> mPhoneNumbers;
    private ArrayList<ContactData> mEmailAddresses = new ArrayList<>(2);
    private String mNewContactNumber = "";
    private int mNewContactNumberType = -1;
    private String mNewGivenName;
    private String mNewFamilyName;
    private String mNewChatAddress;

    private EditText mGivenNameView, mFamilyNameView;

    // Containers for data about the different rows of information
    private View mNumber1, mNumber2, mNumber3, mNumber4, mNumber5;
    private View mEmail1, mEmail2;

    // The Chat address, if there is an associated IM contact.
    private EditText mChatAddress;
    private String mOldChatAddress;

    // Starting (& midpoint) original contact, so we can tell if there are any changed fields when
    // viewed in this app.
    private CPContact mOriginalContact;

    private static final int CP_MAX_NUMBERS = 5;
    private static final int CP_MAX_EMAILS = 2;

    private static final Logger log = new Logger(ContactEditActivity.class);

    private String mMailboxNumber;

    private AsyncTask<Void, Void, Void> mRunningTask;

    private boolean isNewContact;
    private Long mRawCommPortalContactId;
    private boolean mShowChatAddress;
    private boolean mShowCommPortalDetails;
    private boolean mIsMerged;
    private boolean mFromChat;

    static public final String EXTRA_IM_CHAT_CONTACT = "extra is chat contact";
    private Handler mHandler;
    private ContactsHelper contactsHelper;
    private ContactsSyncInterface contactsSyncInterface;
    private final ContactUtils contactUtils = KoinJavaComponent.get(ContactUtils.class);
    private final RawContactUtils rawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    private final ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    private final ContactEditUtils contactEditUtils = KoinJavaComponent.get(ContactEditUtils.class);

    private final ArrayList<Integer> mAvailableNumberType = new ArrayList<>();
    private final ArrayList<Integer> mAvailableEmailType = new ArrayList<>();

    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    // Save whether we've exited the activity, so we know whether or not to pull up the keyboard.
    private final static String EXTRA_EXISTED = "existed";
    private boolean mMaybeHideKeyboard;

    private final HashMap<EditText, TextWatcher> mTextWatcherMap = new HashMap<>();

    // Constants for different dialogues
    private static final int DIALOG_DELETE_CONTACT = 1;
    private static final int DIALOG_UNLINK_CONTACT = 2;
    static final int CHOOSE_CHAT_ADDRESS = 0;

    // Constants for Activities
    private static final int LINK_CONTACT = 1;

    @BindView(R.id.activity_edit_contact_toolbar) Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.contact_edit);

        Bundle extras = getIntent().getExtras();

        String lookupKey = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri";

        String uri = extras != null
                ? extras.getString(lookupKey)
                : null;

        if(!Strings.isEmpty(uri)){
            log.d("we were passed a lookup Uri");
            mLookUpUri = Uri.parse(uri);
        }

        mHandler = new Handler();

        // The assignment runs inside the log call's argument, so it happens whatever the log
        // level. The contact is new only when no non-empty lookup URI was passed.
        log.d("Creating new contact: ", isNewContact = mLookUpUri == null);

        mFromChat = extras != null ? extras.getBoolean(EXTRA_IM_CHAT_CONTACT, false) : false;
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // hide the default title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (isNewContact) {
            toolbar.setTitle(R.string.add_contact_toolbar_tilte);
        }
        else {
            toolbar.setTitle(R.string.edit_contact_toolbar_title);
        }

        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // if this screen was previously shown, then we won't hide the keyboard when the service
        // is connected. Otherwise we have just brought up the keyboard and connected the
        // service, so we need to hide the keyboard.
        mMaybeHideKeyboard = !isNewContact && (savedInstanceState == null ||
                                               !savedInstanceState.getBoolean(EXTRA_EXISTED, false));

        if (isNewContact) {

            // This is null when the extra is absent, and a null number means no number row is
            // pre-filled.
            mNewContactNumber = extras != null ? extras.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumber") : null;

            if (mNewContactNumber != null) {
                mNewContactNumber = phoneNumbers.formatNumberToEdit(mNewContactNumber);
                log.d("Formatting new contact number for editing as ", mNewContactNumber);
            }

            String contactNumberTypeKey = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumberType";

            // containsKey keeps -1 when no type was passed. prepareEditableInformation turns -1
            // into TYPE_OTHER.
            if (extras != null && extras.containsKey(contactNumberTypeKey)) {
                mNewContactNumberType = extras.getInt(contactNumberTypeKey);
            }

            String contactGivenNameKey = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactGivenName";

            if (extras != null && extras.containsKey(contactGivenNameKey)) {
                mNewGivenName = extras.getString(contactGivenNameKey);
            }

            String contactFamilyNameKey = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactFamilyName";

            if (extras != null && extras.containsKey(contactFamilyNameKey)) {
                mNewFamilyName = extras.getString(contactFamilyNameKey);
            }

            mNewChatAddress = extras != null ? extras.getString("remote jid") : null;

            log.d("New contact number: ", mNewContactNumber);
            log.d("New contact number type: ", mNewContactNumberType);
            log.d("New contact given name: ", mNewGivenName);
            log.d("New contact family name: ", mNewFamilyName);
            log.d("New contact chat address: ", mNewChatAddress);
        }

        mGivenNameView = findViewById(R.id.contact_edit_given_name);
        mFamilyNameView = findViewById(R.id.contact_edit_family_name);

        mGivenNameView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mFamilyNameView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (isNewContact) {
            mGivenNameView.requestFocus();
        }

        mNumber1 = findViewById(R.id.contact_edit_number_1);
        mNumber2 = findViewById(R.id.contact_edit_number_2);
        mNumber3 = findViewById(R.id.contact_edit_number_3);
        mNumber4 = findViewById(R.id.contact_edit_number_4);
        mNumber5 = findViewById(R.id.contact_edit_number_5);

        mEmail1 = findViewById(R.id.contact_edit_email_1);
        mEmail2 = findViewById(R.id.contact_edit_email_2);

        mChatAddress = findViewById(R.id.contact_edit_chat_address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Marks that the screen existed, so a recreated instance does not hide the keyboard when
        // the service connects.
        outState.putBoolean(EXTRA_EXISTED, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == CHOOSE_CHAT_ADDRESS){
            if(resultCode == RESULT_OK) {
                String chatAddress = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChatAddressKey");
                onChatAddressSelected(chatAddress);
            }
        } else if (requestCode == LINK_CONTACT) {
            if (resultCode == RESULT_OK) {
                String linkContactUri = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri");
                ContactLinkUtils contactLinkUtils = KoinJavaComponent.get(ContactLinkUtils.class);
                // mLookUpUri is non-null here, because the link item is removed from the menu for
                // new contacts.
                contactLinkUtils.linkContact(Uri.parse(linkContactUri), mLookUpUri);
            }
        }
    }

    /**
     * Checks that all mandatory fields are completed and that any entered email addresses
     * are valid.
     *
     * @return Whether, according to the rules, we can accept the user data.
     */
    private boolean isSaveDataValid(boolean moveOnImmediately) {
        boolean validData = true;
        if(mShowCommPortalDetails) {
            // Persist the data currently in the text fields into the arraylists
            mStructuredName.get(0).setGivenName(mGivenNameView.getText().toString());
            mStructuredName.get(0).setFamilyName(mFamilyNameView.getText().toString());

            // If the user has made changes, or this is a new contact and the user isn't leaving
            // immediately, validate the data.
            if (hasUserChangedData() || isNewContact && !moveOnImmediately) {
                boolean chatOnly = chatOnlyContact(mChatAddress, mEditableContactDetails);
                // Chat-only contacts have no numbers or e-mails to format or check, so that
                // validation runs only when the contact has other details or the chat field is
                // hidden.
                if (!chatOnly || !mShowChatAddress) {
                    log.d("User has made some changes, see if they are valid");
                    // Besides returning an error, this rewrites every non-empty phone value into
                    // its stored format in place. Those values are what is later written.
                    String errorMessage = formatNumbersAndFindErrors();
                    if (errorMessage != null) {
                        log.i("Error when trying to save contact: ", errorMessage);
                        ToastDisplayer toastDisplayer = new ToastDisplayer(this);
                        toastDisplayer.showToast(errorMessage, Toast.LENGTH_SHORT);
                        AnalyticsAgent.logEvent("Contact invalid change", "New contact", isNewContact);
                        validData = false;
                    } else {
                        validData = true;
                    }
                } else {
                    validData = true;
                }
            } else {
                validData = true;
            }
        }

        if (validData && mShowChatAddress) {
            String chatAddress = mChatAddress.getText().toString().trim();
            // A blank chat address is accepted only when the screen was not opened from chat and
            // the user is either leaving with back or also editing the CP details. Opened from
            // chat with a blank field, the invalid-address dialog is shown.
            boolean onlyCpDetailsChanged = Strings.isEmpty(chatAddress) && !mFromChat &&
                    (moveOnImmediately || mShowCommPortalDetails);
            String normalizedChatAddress = IMUtils.normalizeAddress(chatAddress);
            // A contact can be added with a blank chat address if we are simultaneously modifying
            // the CommPortal contact, but not if we are hoping to add an invalid chat address in
            // any situation.
            if (!onlyCpDetailsChanged &&
                    (Strings.isEmpty(chatAddress) ||
                    !IMSystemHolder.getIMSystem().validateImRecipient(IMRecipient.fromJid(null, normalizedChatAddress)))) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.chat_invalid_address)
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                            log.user("Dismiss invalid address popup");
                            dialog1.dismiss();
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                validData = false;
            }
        }

        return validData;
    }

    /**
     * Called when the user requests that the contact should be saved.
     * This saves the contact details and then closes the activity.
     *
     * @param moveOnImmediately Whether the user clicked the back button (as opposed to the CANCEL
     *                          menu option).
     */
    private void saveContactChangesAndFinish(boolean moveOnImmediately) {
        log.d("saveContactChangesAndFinish");

        // If we're already running a task or the account interface isn't set, don't save anything.
        if (mRunningTask != null || accountInterface == null) {
            return;
        }

        // If the data is not saveable, exit.
        if (!isSaveDataValid(moveOnImmediately)) {
            return;
        }

        if (mShowChatAddress) {
            String chatAddress = mChatAddress.getText().toString().trim();
            // removeOnly means there was and is no chat address. removeMapping means an old
            // address is now blank. noChange compares the trimmed field with the stored old
            // address exactly.
            boolean removeOnly = Strings.isEmpty(chatAddress) && Strings.isEmpty(mOldChatAddress);
            boolean onlyCpDetailsChanged = removeOnly &&
                    (moveOnImmediately || mShowCommPortalDetails);
            boolean removeMapping = Strings.isEmpty(chatAddress) && !Strings.isEmpty(mOldChatAddress);
            boolean noChange = chatAddress.equals(mOldChatAddress);

            String normalizedChatAddress = IMUtils.normalizeAddress(chatAddress);

            // None of these cases touches the roster, so the CP changes are saved and the screen
            // closes at once, without waiting for the service.
            if(onlyCpDetailsChanged || removeOnly || noChange) {
                log.user("Save CP Contact changes",
                        onlyCpDetailsChanged ? " Just cancel" : "",
                        removeOnly ? " No chat address" : "",
                        noChange ? " No change" : "");

                saveCommPortalContactChanges(moveOnImmediately);
                finish();
            } else {
                String givenName = mGivenNameView.getText().toString().trim();
                String familyName = mFamilyNameView.getText().toString().trim();
                // For "Ann" and "Lee" the nickname is "Ann Lee". With only "Ann" it is "Ann", with
                // no trailing space.
                final String nickname = givenName
                        + (!Strings.isEmpty(givenName) && !Strings.isEmpty(familyName) ? " " : "")
                        + familyName;

                Intent intent = new Intent(this, AppService.class);

                if (removeMapping) {
                    log.user("Remove: ", mOldChatAddress);

                    AnalyticsAgent.logEvent("IM delete contact");

                    intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.REMOVE_FROM_ROSTER");
                    intent.putExtra("remote jid", mOldChatAddress);

                    // The local details are changed before the roster result arrives. They are
                    // only written, by saveCommPortalContactChanges, when the service reports
                    // success.
                    removeChatAddress();
                } else {
                    log.user("Save: ", normalizedChatAddress, ", was ", mOldChatAddress);

                    AnalyticsAgent.logEvent("IM contact added");

                    intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ADD_TO_ROSTER");
                    intent.putExtra("remote jid", normalizedChatAddress);
                    intent.putExtra("edited jid", mOldChatAddress);
                    intent.putExtra("nickname", nickname);

                    updateChatAddress(normalizedChatAddress);
                }

                final boolean moveOnImmediately1 = moveOnImmediately;
                // Results are delivered through mHandler, created on the main thread in onCreate,
                // so views can be touched and finish() called here. The result code is used as an
                // ordinal of ChatConnectionResult. On failure nothing is saved and the screen
                // stays open.
                intent.putExtra("receiver", new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (ChatConnectionResult.values()[resultCode].isSuccess()) {
                            saveCommPortalContactChanges(moveOnImmediately1);
                            if (mFromChat) {
                                JidDisplayResult result = new JidDisplayResult(nickname, normalizedChatAddress, null);
                                IMContactsHelper.viewContact(ContactEditActivity.this, result, true, false, false);
                            }
                            finish();
                        }
                    }

                });
                startService(intent);
            }
        } else {
            log.i("Not show chat address");
            saveCommPortalContactChanges(moveOnImmediately);
            finish();
        }
    }

    private void updateChatAddress(String chatAddress) {
        boolean replaced = false;

        if (Strings.isEmpty(chatAddress)) {
            log.w("Empty chat address: ", chatAddress);
        } else if (mEditableContactDetails != null) {
            // Every entry with the Note mimetype holds the chat address and is overwritten. If
            // there is none, exactly one is added. An empty address changes nothing.
            for (ContactData data : mEditableContactDetails) {
                String type = data.getMimetype();
                if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type)) {
                    log.i("Updating chat address from: ", data.getValue(), " to: ", chatAddress);
                    data.setValue(chatAddress);
                    replaced = true;
                }
            }

            if (!replaced) {
                log.i("Adding chat address: ", chatAddress);
                ContactData chatData = new ContactData(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                        Long.valueOf(0),
                        false,
                        0,
                        true,
                        chatAddress);
                mEditableContactDetails.add(chatData);
            }
        }
    }

    private void removeChatAddress() {
        boolean found = false;

        // Remove all chat items, just in case we've created more than one. Take a copy of the
        // list, to avoid concurrent modification.
        for (ContactData data : new ArrayList<>(mEditableContactDetails)) {
            String type = data.getMimetype();

            if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type)) {
                log.i("Remove chat address: ", data.getValue());
                mEditableContactDetails.remove(data);
                found = true;
            }
        }

        if (!found) {
            log.i("No chat address in data to remove");
        }
    }

    /**
     * Checks if the app knows of data for a chat-only contact.
     *
     * @param chatAddress The chat address to check.
     * @param editableContactDetails List of ContactData detailing entries we know of for this
     *                           contact.
     * @return true if this is a chat-only contact.
     */
    static boolean chatOnlyContact(EditText chatAddress, ArrayList<ContactData> editableContactDetails) {
        // An empty chat field always gives false. Otherwise only Note and StructuredName entries
        // with a non-empty value are allowed. For example, a non-empty phone row makes this false,
        // while an empty phone row is ignored.
        boolean isChatOnly = true;
        if (Strings.isEmpty(chatAddress.getText().toString().trim())) {
            isChatOnly = false;
        } else if (editableContactDetails != null) {
            for (ContactData data : createNonEmptyList(editableContactDetails)) {
                String type = data.getMimetype();
                if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type)) {
                    log.v("Found SMS address data: ", data);
                } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                    log.v("Found name data: ", data);
                } else {
                    log.d("Found non-chat data: ", data.getMimetype());
                    isChatOnly = false;
                    break;
                }
            }
        }
        return isChatOnly;
    }

    /**
     * Called when the user has requested that the contact details in the app should be saved.
     * All required parameters must be set before this function is called.
     *
     * @param moveOnImmediately Whether the user clicked the back button (as opposed to the CANCEL
     *                          menu option).
     */
    private void saveCommPortalContactChanges(boolean moveOnImmediately) {
        log.d("saveCommPortalContactChanges");

        if (mShowCommPortalDetails) {
            // A brand-new contact with only a chat address and name gets no CP contact. Only the
            // roster entry is created.
            if ((mRawCommPortalContactId == null) && mShowChatAddress &&
                    chatOnlyContact(mChatAddress, mEditableContactDetails)) {
                log.i("New chat-only contact, do not create a CommPortal contact");
            } else if (hasUserChangedData() || (isNewContact && !moveOnImmediately)) {
                // The user has made changes that we need to persist so
                // Put the operation on a background thread
                mRunningTask = new AsyncTask<Void, Void, Void>() {
                    private ContactsAccountsHelper contactsAccountsHelper;
                    public boolean mSpaceForContact = true;

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (mRawCommPortalContactId != null) {
                            log.i("Updating CommPortal contact with id: ", mRawCommPortalContactId);
                            contactEditUtils.updateContact(mRawCommPortalContactId, mEditableContactDetails);
                        } else {
                            // Only a new contact needs free capacity. For an update
                            // mSpaceForContact stays true, so onPostExecute's success branch runs.
                            mSpaceForContact = contactsHelper.canAddMoreContacts(accountInterface);
                            if (mSpaceForContact) {
                                log.i("Saving new contact");
                                contactEditUtils.addNewContact(mEditableContactDetails, mMailboxNumber);
                                if (contactsSyncInterface != null) {
                                    contactsSyncInterface.triggerContactsSync(true);
                                } else {
                                    log.w("Contacts interface is null - unable to trigger a contact sync");
                                }
                            }
                        }
                        // Built on the background thread here and read in onPostExecute on the
                        // main thread.
                        contactsAccountsHelper = new ContactsAccountsHelper(ContactEditActivity.this);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        String toastString = null;
                        if (mSpaceForContact) {
                            //Check if the max contacts are displayed
                            if (!contactsAccountsHelper.areMaxContactsDisplayed(mMailboxNumber)) {
                                log.i("User added contact when app contacts are not displayed, show warning toast");
                                toastString = getString(R.string.contacts_add_accession_contacts_hidden, getString(R.string.BRAND_NAME));
                            }
                            else if (!hasPhoneNumber() && isDisplayingOnlyContactsWithNumbers()) {
                                log.i("User added contact without number when only contacts with numbers are ", "displayed - show warning toast");
                                toastString = getString(R.string.contacts_add_contacts_without_numbers_hidden);
                            }

                            AnalyticsAgent.logEvent("Contact saved", "New contact", isNewContact, "Changes", true);
                        } else {
                            log.w("No space to add CP contact that was needed as part of edit");
                            toastString = getString(R.string.contacts_edit_no_space_to_create_new_contact);
                        }
                        if (toastString != null) {
                            ToastDisplayer toastDisplayer = new ToastDisplayer(ContactEditActivity.this);
                            toastDisplayer.showToast(toastString, Toast.LENGTH_LONG);
                        }
                        mRunningTask = null;
                    }

                }.execute();
            } else {
                // Do nothing - the user hasn't made any changes.
                log.user("Has not made any CommPortal changes, not saving");
                AnalyticsAgent.logEvent("Contact saved", "New contact", isNewContact, "Changes", false);
            }
        }
    }

    /**
     * Check if the list of phone numbers contains any phone number
     */
    private boolean hasPhoneNumber() {
        // An empty list, or one holding only blank rows, gives false.
        boolean hasPhoneNumber = false;

        for (ContactData contactData : mPhoneNumbers) {
            hasPhoneNumber = !Strings.isEmpty(contactData.getValue());
            if (hasPhoneNumber) break;
        }

        return hasPhoneNumber;
    }

    /**
     * Checks if the mailbox is set to display only contacts that have phone numbers
     *
     * @return true if so, else, false..
     */
    private boolean isDisplayingOnlyContactsWithNumbers() {
        if (accountInterface != null)
            return DBUtils.getValBool(accountInterface.getMailboxData(), "only_show_contacts_with_numbers", false);
        else
            return false;

    }

    /**
     * Checks if the contact details currently displayed on the screen differ from the original
     * ones.
     *
     * @return If the CommPortal data or the chat address has changed.
     */
    private boolean hasUserChangedData() {
        log.d("hasUserChangedData");

        boolean hasCPChanged = false;

        if (mShowCommPortalDetails) {
            ArrayList<ContactData> data = createNonEmptyList(mEditableContactDetails);
            CPContact newContact = CPContact.fromData(this, mRawCommPortalContactId, data);
            // Compared against the snapshot from prepareEditableInformation. The chat address is
            // only checked when the CP data is unchanged.
            hasCPChanged = !newContact.equals(mOriginalContact);
        }
        if (!hasCPChanged && mShowChatAddress) {
            String trimmedChatAddress = mChatAddress.getText().toString().trim();
            String trimmedOldAddress = mOldChatAddress == null ? null : mOldChatAddress.trim();

            // Both addresses are trimmed before comparing, so whitespace-only edits do not count.
            hasCPChanged = !Strings.areEmptyOrEqual(trimmedChatAddress, trimmedOldAddress);
        }
        return hasCPChanged;
    }

    /**
     * Creates a list of non-empty entries, used for displaying and storing e-mail addresses and
     * phone numbers.
     *
     * @param oldList Original list of entries (including empty entries).
     *
     * @return List of the ContactData items that have non-empty entries.
     */
    private static ArrayList<ContactData> createNonEmptyList(ArrayList<ContactData> oldList) {
        log.d("createNonEmptyList");
        // The same ContactData objects are kept in the original order. They are not copies.
        ArrayList<ContactData> newList = new ArrayList<>();

        for (ContactData contactData : oldList) {
            if (!Strings.isEmpty(contactData.getValue())) {
                log.d("Adding data with value: ", contactData.getValue());
                newList.add(contactData);
            }
        }
        log.d("created none empty list: old: ", oldList, " new: ", newList);
        return newList;
    }

    /**
     * Goes through phone numbers and e-mail addresses.
     * - Formats phone numbers ready to be put into the contacts database.
     * - Checks that the e-mail addresses are valid.
     *
     * @return Any error message that should be displayed to the user, or null.
     */
    private String formatNumbersAndFindErrors() {
        log.d("formatNumbersAndFindErrors");
        String errorMessage = null;

        // A name error wins. When it is set, numbers are not formatted and e-mails are not
        // checked.
        if ((mStructuredName.get(0).getGivenName() + mStructuredName.get(0).getFamilyName()).length() == 0) {
            log.i("No name");
            errorMessage = getString(R.string.contacts_edit_error_name);
        }
        if (errorMessage == null) {
            for (ContactData contactData : mPhoneNumbers) {
                String number = contactData.getValue();
                if (!Strings.isEmpty(number)) {
                    String newNumber = phoneNumbers.formatNumberToStore(number);
                    contactData.setValue(newNumber);
                }
            }
        }
        if (errorMessage == null) {
            for (ContactData contactData : mEmailAddresses) {
                String emailAddress = contactData.getValue();
                // Every invalid address sets the same message, so one is enough to block saving.
                if (!Strings.isEmpty(emailAddress) && !EmailAddressUtils.isValidEmailAddress(emailAddress)) {
                    log.i("Invalid e-mail address found: ", emailAddress);
                    errorMessage = getString(R.string.contacts_edit_error_email);
                }
            }
        }

        return errorMessage;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        LocalBinderInterface binder = (LocalBinderInterface) service;
        contactsHelper = contactsInterface.getHelper();
        ContentValues mailboxData = accountInterface.getMailboxData();
        contactsSyncInterface = binder.getContactsSyncInterface();

        mShowChatAddress = false;
        mShowCommPortalDetails = false;
        try {
            // These flags are reset before the try, so an exception leaves both false and the
            // related fields hidden.
            mIsMerged = !isNewContact && contactDisplayUtils.isMergedContact(mLookUpUri);
            mShowChatAddress = accountInterface.isIMAllowed() && IMHelper.isEnabledAndSignedIn();
            mShowCommPortalDetails = accountInterface.isContactsIntegrationAllowed();

            try{
                // With no room for another CP contact, a new contact or one without a CP contact
                // could not be saved as one, so the CP fields are hidden.
                if (!contactsHelper.canAddMoreContacts(accountInterface) &&
                        (isNewContact || !rawContactUtils.isCommPortalContact(mLookUpUri))) {
                    mShowCommPortalDetails = false;
                }

            } catch (ContactNotFoundException e) {
                log.w("No contact found that matches the lookupkey: ", mLookUpUri);
                // finish() does not stop this method. Later steps still run, and view wiring is
                // skipped through the isFinishing() check below.
                finish();
            }


        } catch (Exception e) {
            log.exception("Hit error checking account permissions", e);
        }

        // Hide the fields that we can't change.
        findViewById(R.id.chat_container).setVisibility(mShowChatAddress ? View.VISIBLE : View.GONE);
        findViewById(R.id.phones_container).setVisibility(mShowCommPortalDetails ? View.VISIBLE : View.GONE);
        findViewById(R.id.email_container).setVisibility(mShowCommPortalDetails ? View.VISIBLE : View.GONE);

        if (mMaybeHideKeyboard) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if (mailboxData != null) {
            mMailboxNumber = mailboxData.getAsString("number");
        }
        log.d("mailbox number is ", mMailboxNumber);

        if (!isNewContact) {
            // We're editing an existing contact
            log.i("Editing contact with look up Uri ", mLookUpUri);
        }

        // Order matters here. This builds mEditableContactDetails and the split lists, the
        // business-group and chat steps then merge their name and number into them, and
        // prepareEditableInformation runs last. The snapshot it takes therefore counts the merged
        // values as original rather than as user changes.
        if (mShowCommPortalDetails) {
            fetchCommPortalContactDetails();
        }
        fetchBusinessGroupDetails();
        if (mShowChatAddress) {
            fetchChatContactDetails();
        }
        if (mShowCommPortalDetails) {
            prepareEditableInformation();
        }
        try {
            if (mLookUpUri != null && contactDisplayUtils.isMergedContact(mLookUpUri)) {
                log.d("Contact is merged");

                findViewById(R.id.contact_edit_merged).setVisibility(View.VISIBLE);
                TextView linkedTextView = (TextView) findViewById(R.id.contact_edit_merged_text);
                linkedTextView.setText(getString(R.string.contacts_edit_merged_contact,
                                                 getString(R.string.BRAND_ACCOUNT_TYPE_LABEL)));
            }
        } catch (ContactNotFoundException e) {
            log.w("No contact found that matches the lookup key: ", mLookUpUri, " checking merge status");
            finish();
        }

        if (!isFinishing()) {

            // A null ContactData means this watcher only refreshes the save button. The names are
            // read from the fields when saving.
            ActionButtonTextWatcher textWatcher = new ActionButtonTextWatcher(null);
            mGivenNameView.addTextChangedListener(textWatcher);
            mFamilyNameView.addTextChangedListener(textWatcher);
            mChatAddress.addTextChangedListener(textWatcher);

            if (mShowCommPortalDetails) {
                displayNumbersAndEmails();
            }

            if (mShowChatAddress) {
                displayChatAddress();
            }
        }

        // The menu depends on mIsMerged and contactsHelper, which are only set here, so it is
        // rebuilt after they are known.
        invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // Cleared so a running save logs instead of triggering a sync through a stale interface.
        contactsSyncInterface = null;
    }

    /**
     * If we're editing a merged contact and have BG contact then add the BG details
     * to the CommPortal contact we're editing, and mark the fields that can't be changed
     * as disabled so the user understands.
     */
    private void fetchBusinessGroupDetails() {
        if (!isNewContact) {
            try {
                // Get the associated BG contact, if there is one.
                Long rawBusinessGroupContactId = rawContactUtils.getBusinessGroupContactRawId(mLookUpUri, mMailboxNumber);
                // If BG contacts are included in the IM roster, the chat address can't be edited
                // here.
                if (IMHelper.includeBGContactsInIMRoster() && mChatAddress != null) {
                    mChatAddress.setEnabled(false);
                }
                ArrayList<ContactData> detailsArray = contactDisplayUtils.getContactDetails(rawBusinessGroupContactId);
                for (ContactData detail : detailsArray) {
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(detail.getMimetype())) {
                        // The business-group name is skipped only when its given and family names
                        // are both empty, so the CP name already loaded stays.
                        if (Strings.isEmpty(detail.getGivenName()) && Strings.isEmpty(detail.getFamilyName())) {
                            // If the BG contact has no name data then continue to store the CP name
                            // data that's been retrieved already
                            continue;
                        }
                        mEditableContactDetails.add(detail);
                        mStructuredName.add(detail);
                        mGivenNameView.setText(detail.getGivenName());
                        // Names taken from the business-group contact are locked, because they
                        // cannot be changed here.
                        mGivenNameView.setEnabled(false);
                        mFamilyNameView.setText(detail.getFamilyName());
                        mFamilyNameView.setEnabled(false);
                        // If the data earlier defined a first name/last name, this ordering
                        // ensures it is overwritten by from a BG contact
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype())) {
                        log.d("detail is a phone number");
                        if (mPhoneNumbers != null) {
                            // A business-group number replaces any existing numbers of the same
                            // type.
                            replacePhoneNumber(detail);
                        }
                    } else {
                        log.d("detail is of mime type: ", detail.getMimetype());
                    }
                }
            } catch (ContactNotFoundException e) {
                log.w("No contact found that matches the lookup key: ", mLookUpUri, " getting BG details");
                finish();
            } catch (ContactNotEditableException e) {
                // Having no business-group contact is normal and is not an error.
                log.d("No associated BG contact");
            }
        }
    }

    private void fetchChatContactDetails() {

        if (!isNewContact) {
            //we want to update the name and chat address
            try {

                Long chatContactId = rawContactUtils.getChatContactRawId(mLookUpUri, mMailboxNumber);
                ArrayList<ContactData> detailsArray = contactDisplayUtils.getContactDetails(chatContactId);

                for (ContactData detail : detailsArray) {
                    if ("vnd.com.cysadex.accession.android/im".equals(detail.getMimetype())) {
                        // mOldChatAddress is the baseline used for change detection and as the
                        // "edited jid" in roster updates.
                        mOldChatAddress = detail.getChatAddress();
                        mChatAddress.setText(mOldChatAddress);
                    } else if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) &&
                              Strings.isEmpty(mGivenNameView.getText()) && Strings.isEmpty(mFamilyNameView.getText())){
                        // When CP details are shown, the chat contact's name becomes editable
                        // data. Otherwise nothing would save a name change, so the fields are
                        // locked.
                        if(mShowCommPortalDetails){
                            mEditableContactDetails.add(detail);
                            mStructuredName.add(detail);
                        } else {
                            mGivenNameView.setEnabled(false);
                            mFamilyNameView.setEnabled(false);
                        }
                        mGivenNameView.setText(detail.getGivenName());
                        mFamilyNameView.setText(detail.getFamilyName());
                    }
                }
            } catch (ContactNotFoundException e) {
                log.w("No contact found that matches the lookup key: ", mLookUpUri, " getting chat details");
                finish();
            } catch (ContactNotEditableException e) {
                log.d("No associated Chat contact");
            }
        } else {
            mChatAddress.setText(mNewChatAddress);
        }
    }

    private void displayChatAddress() {
        mChatAddress.setOnClickListener(v -> {
            log.user("Clicked to select chat address");

            //Generate a list of possible IM addresses for this contact
            //based on the chat address, last used chat address and any email addresses.

            Set<String> possibleChatAddresses = new HashSet<>();
            String chatAddress;

            if (!(Strings.isEmpty(mOldChatAddress))) {
                chatAddress = mOldChatAddress.toLowerCase();
                possibleChatAddresses.add(chatAddress);
            }
            if (!(Strings.isEmpty(mNewChatAddress))) {
                chatAddress = mNewChatAddress.toLowerCase();
                possibleChatAddresses.add(chatAddress);
            }
            if (!(Strings.isEmpty(mChatAddress.getText().toString()))) {
                chatAddress = mChatAddress.getText().toString().toLowerCase();
                possibleChatAddresses.add(chatAddress);
            }

            for (ContactData addressData : mEmailAddresses) {
                if (addressData != null) {
                    String address = addressData.getValue();
                    if (!Strings.isEmpty(address)) {
                        address = address.toLowerCase();
                        possibleChatAddresses.add(address);
                    }
                }
            }

            SelectChatAddressDialog dialogFragment =
                    SelectChatAddressDialog.newInstance(possibleChatAddresses.toArray(new String[possibleChatAddresses.size()]));

            dialogFragment.show(getSupportFragmentManager(), "SelectChatAddressDialog");
        });
    }

    @Override
    public void onChatAddressSelected(String chatAddress) {
        log.user("Selected chat address: ", chatAddress);
        mChatAddress.setText(chatAddress);
    }

    /**
     * Calculate various details about the contact we're working with, such
     * as whether it is merged, or read-only.
     */
    private void fetchCommPortalContactDetails() {

        if (!isNewContact) {
            try {
                // If it's not a CommPortal contact this will throw a
                // ContactNotEditableException, but it can still have contact details
                // (just because it's not a real CommPortal contact it doesn't mean we
                // can't show who it is to the user).
                mRawCommPortalContactId = rawContactUtils.getCommPortalContactRawIdUsingDatabase(mLookUpUri, mMailboxNumber);
                // Details are loaded only once. If the service reconnects, the list already edited
                // on screen is kept instead of being reloaded.
                if (mEditableContactDetails == null) {
                    Cursor detailsCursor = contactDisplayUtils.getContactDetailsCursorUsingDatabase(mLookUpUri);
                    mEditableContactDetails = contactDisplayUtils.convertCursorToArray(detailsCursor);
                }
            } catch (ContactNotFoundException e) {
                log.w("No contact found that matches the lookup key: ", mLookUpUri, " getting CommPortal details");
                finish();
            } catch (ContactNotEditableException e) {
                log.d("No associated CommPortal contact");
                // A null raw id makes the later save add a new contact instead of updating one.
                mRawCommPortalContactId = null;
            }
        }

        if (mRawCommPortalContactId == null) {
            if (mEditableContactDetails == null){
                // Create the mEditableContactDetails array, a starting ArrayList of contact details
                // we can manipulate.
                log.i("Creating a new CommPortal contact");
                mEditableContactDetails = new ArrayList<>();
            } else {
                log.d("Continuing to edit new contact: ", mEditableContactDetails);
            }
        }

        fetchEditableInformation();
    }

    /**
     * Sets up the email addresses and phone numbers on screen ready to be edited.
     */
    private void displayNumbersAndEmails() {
        // Every row is rebuilt, so the focused view is remembered and focused again afterwards.
        View focusedItem = getCurrentFocus();
        log.d("displayNumbersAndEmails");

        // Clear down any existing TextWatchers so that two don't build up, as this regularly
        // changes the entire bank of fields.
        for (EditText editText : mTextWatcherMap.keySet()) {
            editText.removeTextChangedListener(mTextWatcherMap.get(editText));
        }
        mTextWatcherMap.clear();

        displayPhoneNumbers();
        displayEmailAddresses();

        if (focusedItem != null) {
            focusedItem.requestFocus();
        }
    }

    /**
     * Sets up the email addresses on screen ready to be edited.
     */
    private void displayEmailAddresses() {
        log.d("displayEmailAddresses");

        // Set up ArrayList of available types, so that we can decrement the choices as the user
        // adds more e-mail addresses
        mAvailableEmailType.clear();
        mAvailableEmailType.add(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        mAvailableEmailType.add(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

        // The number of (user interactable) Views, or containers of information, which are currently visible
        View[] emailArray = {mEmail1, mEmail2};

        // Formatting text is used on all rows, so pre-define it
        for (View emailRow : emailArray) {
            // All rows are hidden first, then one row is shown per entry, up to CP_MAX_EMAILS.
            emailRow.setVisibility(View.GONE);
            EditText tv = (EditText) emailRow.findViewById(R.id.contact_edit_row_text);
            tv.setHint(R.string.contacts_edit_email_hint);

            // Only the last visible row gets a touch listener again, in setUpRow.
            tv.setOnTouchListener(null);
        }

        // Traverse through the "List", setting up the row for each entry
        int rowCount = mEmailAddresses.size();
        if (rowCount > CP_MAX_EMAILS) {
            log.w("more than supported number of emails: ", mEmailAddresses.toString());
            rowCount = CP_MAX_EMAILS;
        }

        for (int i = 0; i < rowCount; i++) {
            // finalElement is size - 1, so with more entries than rows no visible row is last and
            // no add-row listener is attached.
            setUpRow(emailArray[i], i, mEmailAddresses, mAvailableEmailType, true, mEmailAddresses.size() - 1);
        }

        // With two e-mails no spare type remains, so the spinners are locked. Otherwise a blank
        // row is added unless one is already showing. That call redraws and stops once the blank
        // row is visible.
        if (mEmailAddresses.size() >= 2) {
            log.d("Disabling spinner");
            for (View emailRow : emailArray) {
                View spinner = emailRow.findViewById(R.id.contact_edit_spinner);
                spinner.setEnabled(false);
            }
        } else if (!containsEmptyAndVisibleEntry(emailArray)) {
            showNewEmailAddressRow();
        }
    }

    /**
     * Expands the Views to show an extra e-mail address row for the user to be able to add another
     * e-mail address.
     */
    private void showNewEmailAddressRow() {
        log.d("showNewEmailAddressRow");
        // Each row removes its type from the available list, so once it is empty no more rows can
        // be added.
        if (mAvailableEmailType.isEmpty()) {
            log.i("no spare slots");
            return;
        }

        // A new row takes the first type not used by a shown row.
        int defaultType = mAvailableEmailType.get(0);
        ContactData newRow = new ContactData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                Long.valueOf(0),
                false,
                defaultType,
                true,
                "");

        mEmailAddresses.add(newRow);
        mEditableContactDetails.add(newRow);
        displayNumbersAndEmails();
    }

    /**
     * Sets up the phone numbers on screen ready to be edited.
     */
    private void displayPhoneNumbers() {
        log.d("displayPhoneNumbers");

        // Set up ArrayList of available types, so that we can decrement the choices as the user
        // adds more phone numbers
        mAvailableNumberType.clear();
        mAvailableNumberType.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        mAvailableNumberType.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mAvailableNumberType.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        mAvailableNumberType.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        mAvailableNumberType.add(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);

        // The number of (user interactable) Views, or containers of information, which are currently visible
        View[] numberArray = {mNumber1, mNumber2, mNumber3, mNumber4, mNumber5};

        // Phone entries are limited to 32 characters.
        InputFilter[] lengthFilter = {new InputFilter.LengthFilter(32)};

        // Formatting text is used on all rows, so pre-define it
        for (View numberRow : numberArray) {
            numberRow.setVisibility(View.GONE);

            EditText tv = (EditText) numberRow.findViewById(R.id.contact_edit_row_text);
            tv.setOnTouchListener(null);
            tv.setHint(R.string.contacts_edit_number_hint);

            // Enforce the length to 32 digits and enforce only numbers (e.g. 1234567890#* )
            tv.setInputType(InputType.TYPE_CLASS_PHONE);
            tv.setFilters(lengthFilter);
        }

        // Traverse through the "List", setting up the row for each entry
        int rowCount = mPhoneNumbers.size();
        if (rowCount > CP_MAX_NUMBERS) {
            log.w("more than supported number of phone numbers: ", mPhoneNumbers.toString());
            rowCount = CP_MAX_NUMBERS;
        }

        for (int i = 0; i < rowCount; i++) {
            log.d("Showing phone number: ", mPhoneNumbers.get(i).getValue());
            View currentNumberRow = numberArray[i];
            setUpRow(currentNumberRow, i, mPhoneNumbers, mAvailableNumberType, false, mPhoneNumbers.size() - 1);
        }

        // Five numbers use every type, so the type spinners are locked.
        if (mPhoneNumbers.size() >= 5) {
            log.d("Disabling spinner");
            for (View numberRow : numberArray) {
                View spinner = numberRow.findViewById(R.id.contact_edit_spinner);
                spinner.setEnabled(false);
            }
        } else if (!containsEmptyAndVisibleEntry(numberArray)) {
            showNewPhoneNumberRow();
        }
    }

    /**
     * Checks whether any of the rows in an array of Views contains an empty entry in its text field.
     * @param rows Array of Views to check.
     * @return Whether an empty entry was found.
     */
    private boolean containsEmptyAndVisibleEntry(View[] rows) {
        for (View row : rows) {
            EditText tv = (EditText) row.findViewById(R.id.contact_edit_row_text);
            // Hidden rows do not count, even though their text may be empty.
            if (row.getVisibility() == View.VISIBLE && (tv.getText().toString().isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands the Views to show an extra phone-number row for the user to be able to add another
     * phone number.
     */
    private void showNewPhoneNumberRow() {
        log.d("showNewPhoneNumberRow");
        if (mAvailableNumberType.isEmpty()) {
            log.i("no spare slots");
            return;
        }
        int defaultType = mAvailableNumberType.get(0);
        ContactData newRow = new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                null,
                false,
                defaultType,
                true,
                "");

        mPhoneNumbers.add(newRow);
        mEditableContactDetails.add(newRow);
        displayNumbersAndEmails();

        AnalyticsAgent.logEvent("Contact added", "New contact", isNewContact, "Type", "Number");
    }

    /**
     * Sets up the row to ensure that the correct information is displayed within the View and
     * TextWatchers are present to allow the user to edit it and hidden the appropriate action
     * buttons.
     *
     * @param entry
     *            This is the View which represents entries on the screen which
     *            show contact details. It should only be passed views from e-mail and
     *            phone number lists.
     * @param index
     *            The position in the list of contact data that this row represents.
     * @param contactDataArrayList
     *            The arraylist of contact details in this contact, to be displayed
     * @param availableTypeList
     *            The arraylist of types that are available for this contact.
     * @param isEmail
     *            Whether the details in this row are for an e-mail address (as opposed to a phone
     *            number)
     * @param finalElement
     *            The final element in the list to be displayed.
     */
    private void setUpRow(final View entry,
            final int index,
            final ArrayList<ContactData> contactDataArrayList,
            ArrayList<Integer> availableTypeList,
            final boolean isEmail,
            final int finalElement) {
        log.d("setUpRow");
        entry.setVisibility(View.VISIBLE);
        final ContactData data = contactDataArrayList.get(index);
        // The spinner is built before this row's type is removed, so the row still offers its own
        // type. Types taken by earlier rows are already gone. For rows WORK then MOBILE, row 0
        // lists all five phone types and row 1 lists MOBILE, HOME, OTHER and FAX_WORK.
        setupSpinner(data, entry, availableTypeList, isEmail);
        setupTextView(entry, data);
        // Casting to Integer makes this remove(Object), which drops the type value itself. With a
        // plain int, remove(int) would treat the type as a list index and remove the wrong entry
        // or throw.
        availableTypeList.remove((Integer) data.getType());

        // If this is the final row, an additional element to the list will be needed, so define an
        // action to happen when the field is pressed.
        if (finalElement == index) {
            final View parentEntry = entry;
            entry.findViewById(R.id.contact_edit_row_text).setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isEmail) {
                        showNewPhoneNumberRow();
                    } else {
                        showNewEmailAddressRow();
                    }
                    parentEntry.requestFocus();
                }
                return false;
            });
        }

        ImageView removeBtn = (ImageView) entry.findViewById(R.id.contact_edit_row_button_remove);
        // Only CommPortal items can be removed.
        removeBtn.setVisibility(data.isCommPortal() ? View.VISIBLE : View.GONE);
        removeBtn.setOnClickListener(v -> {
            String type = isEmail ? "Email" : "Number";
            log.user("Remove button pressed on ", index, "-th ", type);

            // The entry is removed from both its own list and the full details, then all rows are
            // redrawn.
            contactDataArrayList.remove(data);
            mEditableContactDetails.remove(data);
            displayNumbersAndEmails();

            AnalyticsAgent.logEvent("Contact removed", "New contact", isNewContact, "Type", type);
        });
    }

    /**
     * Sets up the Spinner on a row to display the correct label and a list of the other valid
     * phone number types.
     *
     * @param contactData
     *            The current contact data
     * @param entry
     *            This is the View which represents entries on the screen which
     *            show contact details.
     * @param availableTypesArrayList
     *            The array of types that are available for this contact.
     */
    private void setupSpinner(final ContactData contactData, final View entry, final ArrayList<Integer> availableTypesArrayList, final boolean isEmail) {
        Spinner numberSpinner = (Spinner) entry.findViewById(R.id.contact_edit_spinner);

        // Only CP data can have its type or value changed.
        numberSpinner.setEnabled(contactData.isCommPortal());

        ArrayList<Type> typeArray = new ArrayList<>();
        int defaultType = contactData.getType();
        int typeArrayPosition = 0;

        for (Integer type : availableTypesArrayList) {
            int t = type;
            if (isEmail) {
                typeArray.add(new Type(t, contactUtils.getEmailTypeAsString(t, null)));
            } else {
                typeArray.add(new Type(t, contactUtils.getPhoneTypeAsString(t, null)));
            }
            // If the current type is not in the list, position 0 is shown.
            if (t == defaultType) {
                typeArrayPosition = typeArray.size() - 1;
            }
        }

        ArrayAdapter<Type> spinnerArrayAdapter =
                new ArrayAdapter<>(this,
                                                                         R.layout.edit_contact_spinner_item,
                                                                         typeArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numberSpinner.setAdapter(spinnerArrayAdapter);
        numberSpinner.setSelection(typeArrayPosition);
        // The listener ignores its first call, which arrives when the spinner is set up.
        numberSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener(contactData, typeArray, isEmail));
    }

    /**
     * Sets up the TextView on a row to display the correct information and provide a TextWatcher
     * to monitor changes.
     *
     * @param entry
     *            This is the View which represents entries on the screen which
     *            show contact details.
     * @param contactData
     *            The current contact data
     */
    private void setupTextView(final View entry, final ContactData contactData) {
        EditText textView = (EditText) entry.findViewById(R.id.contact_edit_row_text);
        // The text is set before the watcher is added, so filling the field does not write back
        // into the data or refresh the save button.
        textView.setText(contactData.getValue());
        textView.setEnabled(contactData.isCommPortal());
        ActionButtonTextWatcher textWatcher = new ActionButtonTextWatcher(contactData);
        textView.addTextChangedListener(textWatcher);
        // Kept so displayNumbersAndEmails can remove this watcher before the row is rebound.
        mTextWatcherMap.put(textView, textWatcher);
    }

    /**
     * Splits the information stored in the contact details ArrayList into names, phone numbers
     * and e-mail addresses to be edited separately.
     */
    private void fetchEditableInformation() {
        log.d("fetchEditableInformation");

        // The split into name, number and e-mail lists happens only once. Later calls keep the
        // lists the user is editing.
        if (mStructuredName == null) {
            // We haven't set up the editable information yet, so do it now.
            log.d("getting editable info from array");
            mStructuredName = new ArrayList<>();
            mPhoneNumbers = new ArrayList<>();
            mEmailAddresses = new ArrayList<>();

            for (ContactData detail : mEditableContactDetails) {
                String mimeType = detail.getMimetype();

                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    mStructuredName.add(detail);
                    mGivenNameView.setText(detail.getGivenName());
                    mFamilyNameView.setText(detail.getFamilyName());
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String number = detail.getValue();
                    // Phone values are turned into the edit format in place.
                    // formatNumbersAndFindErrors turns them back into the stored format before
                    // saving.
                    detail.setValue(phoneNumbers.formatNumberToEdit(number));
                    mPhoneNumbers.add(detail);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    mEmailAddresses.add(detail);
                }
            }
        }
    }

    /**
     * Takes a phone number ContactData and inserts it into mEditableContactDetails and
     * mPhoneNumbers, removing any other number of the same type.
     *
     * @param detail
     *            The phone number in which to set as the contact's phone
     *            number
     */
    private void replacePhoneNumber(ContactData detail) {
        // All numbers of the detail's type are removed, and the detail is added once at the end of
        // both lists. Two HOME numbers plus a business-group HOME number leave just that one HOME
        // number.
        boolean doesTypeExistOnArray = false;
        // Make a copy to avoid a ConcurrentModificationException
        ArrayList<ContactData> arrayCopy = new ArrayList<>(mPhoneNumbers);

        for (ContactData phoneNumber : arrayCopy) {
            if (phoneNumber.getType() == detail.getType()) {
                mEditableContactDetails.remove(phoneNumber);
                mPhoneNumbers.remove(phoneNumber);
                if (!doesTypeExistOnArray) {
                    mPhoneNumbers.add(detail);
                    mEditableContactDetails.add(detail);
                    doesTypeExistOnArray = true;
                }
            }
        }
        if (!doesTypeExistOnArray) {
            mPhoneNumbers.add(detail);
            mEditableContactDetails.add(detail);
        }
    }

    /**
     * Adds any missing name and pre-filled phone number rows, sorts the numbers and e-mail
     * addresses and records the original contact so that changes can be detected.
     */
    private void prepareEditableInformation() {

        // The name row is seeded from any given and family names passed in the intent.
        if (mStructuredName.isEmpty()) {
            // This indicates that a name row has not been added to the list of details yet.
            // So add an (empty) one the user can edit.
            log.d("No name, adding a row");
            ContactData name = new ContactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    Long.valueOf(0),
                    false,
                    0,
                    true,
                    new String[]{mNewGivenName, mNewFamilyName});
            mStructuredName.add(name);
            mEditableContactDetails.add(name);
            if (mNewGivenName != null) {
                mGivenNameView.setText(mNewGivenName);
            }
            if (mNewFamilyName != null) {
                mFamilyNameView.setText(mNewFamilyName);
            }
        }

        if (mPhoneNumbers.isEmpty() && mNewContactNumber != null) {
            // No phone numbers exist yet, but we've been given one to pre-fill
            log.d("No phone numbers, adding an empty row");
            int type = (mNewContactNumberType == -1) ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : mNewContactNumberType;
            ContactData newNumber = new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    Long.valueOf(0),
                    false,
                    type,
                    true,
                    mNewContactNumber);
            mPhoneNumbers.add(newNumber);
            mEditableContactDetails.add(newNumber);
        }

        // Sorting happens after the pre-filled number is added, so rows appear in comparator
        // order.
        Collections.sort(mPhoneNumbers, new ContactDataComparator());
        Collections.sort(mEmailAddresses, new ContactDataComparator());

        // The snapshot is taken after the blank name row and the pre-filled number are added, so
        // those never count as changes on their own. A new contact is still saved through the
        // separate isNewContact check when the user does not leave immediately.
        mOriginalContact = CPContact.fromData(this, mRawCommPortalContactId, mEditableContactDetails);

        log.d("Prepared editable information with: ", mEditableContactDetails);
    }

    /**
     * Runs when the Back button is clicked.
     * This is obeyed as a cancellation of the Activity.
     */
    @Override
    public void onBackPressed() {
        // Back only closes the screen, with no save.
        super.onBackPressed();
        log.user("Clicked 'Back'");
    }

    /**
     * Used to display coloured text in a menu, as a normal MenuItem title does not support coloured text.
     */
    private void setMenuItemTitleColor(final String newTitle, final int menuId, final int color) {
        // Posted so it runs after the toolbar has created its menu item views.
        toolbar.post(() -> {
            View menuItemView = toolbar.findViewById(menuId);

            if(menuItemView instanceof TextView){
                TextView textView = (TextView) menuItemView;
                textView.setText(newTitle);
                textView.setTextColor(color);
            }else {
                MenuItem menuItem = toolbar.getMenu().findItem(menuId);
                String allCapsTitle = newTitle.toUpperCase(Locale.getDefault());
                SpannableString spanString = new SpannableString(newTitle);
                spanString.setSpan(new ForegroundColorSpan(color), 0, newTitle.length(), 0);

                menuItem.setTitle(allCapsTitle);
            }
        });
    }

    /**
     * Enables the save button
     */
    private void toggleSaveEnabled() {
        MenuItem menuItemSave = toolbar.getMenu().findItem(R.id.contact_edit_save);
        // This is null until the menu has been created, and it is called on every text change.
        if (menuItemSave != null) {
            int textColorAccent = ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT);
            setMenuItemTitleColor(getString(R.string.contacts_save_contact), R.id.contact_edit_save, textColorAccent);
            menuItemSave.setOnMenuItemClickListener(item -> {
                saveContactChangesAndFinish(false);
                return true;
            });
        }
    }

    /**
     * {@inheritDoc}
     *
     * We use this as a handler function from showDialog during onOptionsItemSelected
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Both dialogs expect the "uri" and "mailboxNumber" values put into the bundle by
        // onOptionsItemSelected.
        String mailboxNumber = args.getString("mailboxNumber");
        Uri uri = (Uri) args.getParcelable("uri");

        switch (id) {
        case DIALOG_DELETE_CONTACT:
            // We've been asked to show a dialog to confirm contact deletion
            log.i("create delete contact dialog");
            dialog = DeleteContactDialog.buildDialog(getApplicationContext(), uri, mailboxNumber, ContactEditActivity.this, null);
            break;
        case DIALOG_UNLINK_CONTACT:
            // We've been asked to show a dialog to confirm contact unlinking
            log.i("create unlink contact dialog");
            dialog = ContactsHelper.buildUnlinkContactDialog(getApplicationContext(), uri, ContactEditActivity.this);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    /**
     * {@inheritDoc}
     *
     * Creates the menu bar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        log.d("Creating menu bar (new contact? ", isNewContact, " merged? ", mIsMerged, ")");
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact_edit_menu, menu);

        if (isNewContact) {
            log.d("Don't show options for new contact");
            menu.removeItem(R.id.contact_edit_unlink);
            menu.removeItem(R.id.contact_edit_link);
            menu.removeItem(R.id.contact_edit_delete);

            MenuItem menuItemSave = menu.findItem(R.id.contact_edit_save);
            // A new contact starts with the save title in the disabled colour until the first text
            // change.
            int textColorAccent = ContextCompat.getColor(this, R.color.save_disabled);
            setMenuItemTitleColor(getString(R.string.contacts_save_contact), R.id.contact_edit_save, textColorAccent);
            menuItemSave.setOnMenuItemClickListener(null);
        } else {
            // Unlinking only applies to merged contacts.
            menu.findItem(R.id.contact_edit_unlink).setVisible(mIsMerged);

            // contactsHelper is null before the service connects. The menu is rebuilt once it is
            // set.
            if (contactsHelper != null && !contactsHelper.isCommPortalContactDeletable(mLookUpUri, accountInterface)) {
                menu.removeItem(R.id.contact_edit_delete);
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     *
     * Called when an item in the menu bar is pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.d("onOptionsItemSelected");
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.contact_edit_save:
            saveContactChangesAndFinish(false);
            break;
        case R.id.contact_edit_delete:
            log.user("Picked delete contact from menu");
            if (!isNewContact) {
                if(!Banana.blocked(Banana.Peel.DELETE)) {
                    // The user has chosen to delete this existing contact
                    log.i("User wants to delete existing contact");

                    Bundle args = new Bundle(2);
                    args.putParcelable("uri", mLookUpUri);
                    args.putString("mailboxNumber", mMailboxNumber);
                    showDialog(DIALOG_DELETE_CONTACT, args);
                }
            } else {
                // The user has chosen to discard this new contact
                log.i("Abandoning adding new contact");
                // Deleting an unsaved contact just discards it.
                finish();
            }
            break;
        case R.id.contact_edit_unlink:
            Bundle args = new Bundle(2);
            log.user("Separating contact with key ", mLookUpUri);
            args.putParcelable("uri", mLookUpUri);
            args.putString("mailboxNumber", mMailboxNumber);
            showDialog(DIALOG_UNLINK_CONTACT, args);
            break;
        case R.id.contact_edit_link:
            log.user("Link contact with key ", mLookUpUri);
            Intent intent = new Intent(this, LinkContactActivity.class);
            startActivityForResult(intent, LINK_CONTACT);
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Handles what happens when an item is picked from the dropdown list of different numbers.
     */
    class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final ContactData data;
        private final ArrayList<Type> availableTypesList;
        private final boolean isEmail;
        private boolean isFirstSelection = true;

        public SpinnerOnItemSelectedListener(final ContactData data, final ArrayList<Type> list, final boolean isEmail) {
            this.data = data;
            availableTypesList = list;
            this.isEmail = isEmail;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.TEXT_COLOR_SECONDARY));
                ((TextView) parent.getChildAt(0)).setTextSize(16F);
            }

            // When a spinner is placed in a <Scrollview> or <GridView>,
            // <AdapterView.OnItemSelectedListener.onItemSelected gets
            // mistakenly called when the views are loading.
            // The below condition ensures this doesn't happen
            if (!isFirstSelection) {
                // Changing a type redraws every row, so the other spinners' lists reflect the new
                // free types.
                data.setType(availableTypesList.get(pos).getTypeInt());
                displayNumbersAndEmails();

                AnalyticsAgent.logEvent("Contact changed type", "New contact", isNewContact, "Type", isEmail ? "Email" : "Number");
            } else {
                isFirstSelection = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Intentionally do nothing
        }
    }

    /**
     * Stores the names of the phone number types and their corresponding value as an integer value.
     * By the nature of a spinner, it's value will have to be displayed on screen and so the name
     * is defined here.
     * As spinners just return the position, a conversion would be required up or down. But by
     * storing these values side by side, we don't have to worry about that and simply return the
     * position
     */
    static class Type {
        private final String mTypeName;
        private final int mTypeInt;

        Type(final int typeInt, final String typeName) {
            mTypeInt = typeInt;
            mTypeName = typeName;
        }

        /**
         * Used by the spinner to display the correct information
         */
        @Override
        public String toString() {
            // ArrayAdapter shows toString(), so this is the label in the spinner.
            return mTypeName;
        }

        /**
         * Used to determine which type has been selected
         */
        public int getTypeInt() {
            return mTypeInt;
        }
    }

    /**
     * TextWatcher for an EditText used to display an e-mail address or phone number.
     */
    private class ActionButtonTextWatcher implements TextWatcher {
        private final ContactData data;

        /**
         * Creates the ActionButtonTextWatcher
         * @param data ContactData object representing the information to be edited.
         */
        ActionButtonTextWatcher(ContactData data){
            this.data = data;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (data != null) {
                // The raw text is stored as typed. Phone formatting is applied only when saving.
                data.setValue(s.toString());
            }
            toggleSaveEnabled();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
