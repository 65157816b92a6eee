/*
 * Imports contacts from a vCard file handed to the activity through an Intent. The activity binds
 * to AppService; once connected it records the current mailbox, how many more contacts fit and the
 * display names of existing contacts. A background VCardTask waits until that binding is done,
 * copies non-file URIs into a private file, and parses with the 2.1 parser and then the 3.0
 * parser, turning each entry into a CPContact and counting name clashes. The outcome is shown in a
 * dialog, and confirming it starts a second background task that adds the contacts through one
 * BatchOperation. Stopping the activity cancels parsing and always finishes it.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.android.vcard.VCardEntry;
import com.cysadex.android.vcard.VCardEntryConstructor;
import com.cysadex.android.vcard.VCardEntryHandler;
import com.cysadex.android.vcard.VCardParser;
import com.cysadex.android.vcard.VCardParser_V21;
import com.cysadex.android.vcard.VCardParser_V30;
import com.cysadex.android.vcard.exception.VCardException;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.CPContactAddress;
import com.cysadex.contacts.CPContactSyncOperation;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactManager;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Fields written by onServiceConnected on the main thread are read by VCardTask on a background
 * thread, and the mWaitForService handshake orders the two.
 */
public class VCardActivity extends LoggedInActivity {
    static final Logger log = new Logger(VCardActivity.class);
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    // Updated on {@link VCardActivity#importFromUri}, read at {@link VCardTask#onPostExecute}
    List<CPContact> mLocalContacts;
    // Set at {@link VCardActivity#onServiceConnected}, read when saving the imported contacts
    String mMailboxNumber;

    /**
     * Number of contacts that can still be added, computed in onServiceConnected as the maximum
     * minus the current count. For example, a maximum of 500 with 480 present gives 20, and the
     * parse stops once 20 entries are held. A value of zero or below stops at the first entry.
     */
    private int mHeadroom;
    /**
     * Number of parsed contacts whose full name matches an existing display name. It is reset at
     * the start of each parser attempt.
     */
    private int mDuplicates;
    /**
     * Recomputed for every parsed entry, and true once the list has reached mHeadroom. It then
     * takes priority over every other result.
     */
    private boolean mTooMany;

    /**
     * Non-null only while parsing runs. onPostExecute clears it, so onStop cancels the task and
     * shows the cancelled toast only during parsing.
     */
    private VCardTask mParsingTask;
    /**
     * Keyed by the display name of each existing contact. Only the presence of a key is checked,
     * and names that repeat collapse into one key.
     */
    private HashMap<String, Boolean> mExistingContacts;

    /**
     * Monitor and flag for the handshake between onServiceConnected and VCardTask.doInBackground.
     * The flag lets the task skip the wait when the service bound first, so a notify that came
     * earlier is not missed.
     */
    private final Object mWaitForService = new Object();
    private boolean mServiceHasBound;

    protected Button mCancelButton;
    TextView mImportItem;
    TextView mImportAction;
    private View mImportProgress;

    /**
     * Outcome of importFromUri, which onPostExecute turns into the dialog's title, message and
     * buttons.
     */
    enum ImportResult {
        OK,
        CANCELLED,
        TOO_MANY,
        DUPLICATES,
        EMPTY,
        UNABLE_TO_READ_DATA,
        UNABLE_TO_PARSE_DATA
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.user("Importing contacts");
        // Binding starts before the layout is set so that the service data needed by the parse is
        // requested as early as possible. The activity itself receives onServiceConnected.
        bindService(new Intent(this, AppService.class), this, BIND_AUTO_CREATE);
        setContentView(R.layout.activity_vcard);
        mImportItem = (TextView) findViewById(R.id.importItem);
        mImportAction = (TextView) findViewById(R.id.importAction);
        mImportProgress = findViewById(R.id.importProgress);
        mCancelButton = (Button) findViewById(R.id.importCancelButton);
        // Cancelling interrupts the background thread. The parse loop and the entry handler both
        // poll isCancelled, and the button is disabled so that it cannot be pressed again.
        mCancelButton.setOnClickListener(v -> {
            log.user("Cancel importing contacts");
            AnalyticsAgent.logEvent("Import vCard cancel");
            if (mParsingTask != null) {
                mParsingTask.cancel(true);
            }
            mCancelButton.setEnabled(false);
        });
    }

    protected void onResume() {
        super.onResume();
        // The vCard comes either as the Intent data or, failing that, as the first extra whose
        // value is a Uri, as when a file is shared. If neither is found, no task is started.
        Intent i = getIntent();
        Uri uri = i.getData();

        if (uri == null) {
            Bundle b = i.getExtras();
            for (String key : b.keySet()) {
                Object data = b.get(key);
                if (data instanceof Uri) {
                    uri = (Uri) data;
                    break;
                }
            }
        }

        if (uri != null) {
            mParsingTask = new VCardTask();
            mParsingTask.execute(uri);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A task still parsing is cancelled and the user is told. The activity then finishes in
        // every case, so leaving the screen abandons the import.
        if (mParsingTask != null) {
            mParsingTask.cancel(true);
            new ToastDisplayer(this).showToast(R.string.import_cancelled, Toast.LENGTH_LONG);
        }

        finish();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new configuration, and the views and running task are left as they are.
        super.onConfigurationChanged(newConfig);
        log.i("Config changed to ", newConfig);
    }

    /**
     * Maps one parsed vCard entry onto the flat CPContact fields. Each value is truncated to the
     * length limit its field allows, and phone numbers are also reformatted. The result has a null
     * id and version 0.
     */
    private CPContact convertToCPContact(VCardEntry vCardEntry) {
        // Extract all the useful bits from vCardEntry into CPContact.

        // Strategy for common meta-data types:
        // Name: use given + middle names
        // Nickname: use first entry only
        // Phone: keep the last number of each type (home, cell, work, fax, other), and
        //        label the type of any number the sender marked 'primary'
        // Email: use the first two entries

        // Name data
        VCardEntry.NameData nameData = vCardEntry.getNameData();
        String firstName  = nameData.getGiven();
        String lastName   = nameData.getFamily();
        String middleName = nameData.getMiddle();

        // Given "Anna" with middle "Maria" gives "Anna Maria". An empty given name with middle
        // "Maria" gives just "Maria".
        if (!Strings.isEmpty(middleName)) {
            if (Strings.isEmpty(firstName)) {
                firstName = middleName;
            } else {
                firstName = firstName + " " + middleName;
            }
        }

        // Nickname - use first entry
        String nickname = null;

        List<VCardEntry.NicknameData> nicknames = vCardEntry.getNickNameList();
        if (nicknames != null && !nicknames.isEmpty()) {
            VCardEntry.NicknameData nicknameData = nicknames.get(0);
            nickname = nicknameData.getNickname();
        }

        // Phone data
        String homePhone = null;
        String workPhone = null;
        String cellPhone = null;
        String faxPhone = null;
        String otherPhone = null;

        String primaryPhoneLabel = null;

        // Because each matching entry overwrites the field, two mobile numbers leave only the
        // second. The primary label is set by whichever primary number comes last and is never
        // cleared by a later number that is not primary.
        List<VCardEntry.PhoneData> phones = vCardEntry.getPhoneList();
        if (phones != null) {
            for (VCardEntry.PhoneData data : phones) {
                int type = data.getType();
                String number = data.getNumber();
                boolean primary = data.isPrimary();
                switch (type) {
                    case 1: // home
                        homePhone = number;
                        if (primary) {
                            primaryPhoneLabel = "Home";
                        }
                        break;
                    case 2: // mobile
                        cellPhone = number;
                        if (primary) {
                            primaryPhoneLabel = "Cell";
                        }
                        break;
                    case 3: // work
                        workPhone = number;
                        if (primary) {
                            primaryPhoneLabel = "Work";
                        }
                        break;
                    case 4: // fax
                    // Types 4 and 5 both go into the single fax field, and every unlisted type
                    // goes into the other field.
                    case 5:
                        faxPhone = number;
                        if (primary) {
                            primaryPhoneLabel = "Fax";
                        }
                        break;
                    default:
                        otherPhone = number;
                        if (primary) {
                            primaryPhoneLabel = "Other";
                        }
                        break;
                }
            }
        }

        // Email data
        String email1 = null;
        String email2 = null;

        String primaryEmailLabel = null;

        List<VCardEntry.EmailData> emails = vCardEntry.getEmailList();
        if (emails != null) {
            // Only dealing with 2 emails, so limit here
            for (int i = 0; i < 2 && i < emails.size(); i++) {
                VCardEntry.EmailData emailData = emails.get(i);
                // Only indexes 0 and 1 are read. If both are marked primary, the label ends up as
                // "Email2".
                if (i == 0) {
                    email1 = emailData.getAddress();
                    if (emailData.isPrimary()) {
                        primaryEmailLabel = "Email1";
                    }
                } else {
                    email2 = emailData.getAddress();
                    if (emailData.isPrimary()) {
                        primaryEmailLabel = "Email2";
                    }
                }
            }
        }

        // Postal data
        CPContactAddress homeAddress = null;
        CPContactAddress workAddress = null;

        List<VCardEntry.PostalData> addresses = vCardEntry.getPostalList();
        if (addresses != null) {
            // Type 2 is stored as the work address and every other type as home. In each group the
            // last address wins.
            for (VCardEntry.PostalData data : addresses) {
                String street =  data.getStreet();
                String postcode = data.getPostalCode();
                String city = data.getLocality();
                String state = data.getRegion();
                String country = data.getCountry();

                // Each address part is cut to its limit before building the address, for example a
                // 40-character city keeps its first 32 characters.
                street = validateMaxLength(street, 96);
                postcode = validateMaxLength(postcode, 32);
                city = validateMaxLength(city, 32);
                state = validateMaxLength(state, 32);
                country = validateMaxLength(country, 32);

                CPContactAddress address = new CPContactAddress(street, postcode, state, city,
                                                                country);

                // Type 2 is a work address
                if (data.getType() == 2) {
                    workAddress = address;
                } else {
                    homeAddress = address;
                }
            }
        }

        firstName = validateMaxLength(firstName, 32);
        lastName = validateMaxLength(lastName, 32);
        nickname = validateMaxLength(nickname, 64);
        // validateMaxLength returns null for null, so prefix, suffix and notes are always null
        // here.
        String prefix = validateMaxLength(null, 64);
        String suffix = validateMaxLength(null, 64);
        // Each phone number is passed through validatePhone, which reformats it before truncating
        // to 32 characters.
        homePhone = validatePhone(homePhone);
        workPhone = validatePhone(workPhone);
        cellPhone = validatePhone(cellPhone);
        faxPhone = validatePhone(faxPhone);
        otherPhone = validatePhone(otherPhone);
        email1 = validateMaxLength(email1, 64);
        email2 = validateMaxLength(email2, 64);
        String notes = validateMaxLength(null, 64);

        // Create the CPContact with the data collected above
        Long version = 0L;

        CPContact cpContact = new CPContact(null,
                                            firstName,
                                            lastName,
                                            nickname,
                                            prefix,
                                            suffix,
                                            homePhone,
                                            workPhone,
                                            cellPhone,
                                            faxPhone,
                                            otherPhone,
                                            primaryPhoneLabel,
                                            email1,
                                            email2,
                                            primaryEmailLabel,
                                            notes,
                                            version,
                                            homeAddress,
                                            workAddress);

        return cpContact;
    }

    /**
     * Formats the number with PhoneNumbers and then truncates it to 32 characters, so the limit
     * applies to the formatted string. Null passes through unchanged.
     */
    private String validatePhone(String s) {
        if (s != null) {
            s = phoneNumbers.formatNumberToSendToCommPortal(s);
            s = validateMaxLength(s, 32);
        }

        return s;
    }

    /**
     * Keeps the first max characters. Null, and strings no longer than max, are returned as given.
     */
    private String validateMaxLength(String s, int max) {
        if (s != null && s.length() > max) {
            s = s.substring(0, max);
        }

        return s;
    }

    /**
     * Copies the content behind src into an app-private file named destName and returns a file URI
     * for it. An existing file of that name is overwritten.
     */
    private Uri copyTo(Uri src, String destName) throws IOException {
        ReadableByteChannel sChan = null;
        WritableByteChannel dChan = null;
        ContentResolver resolver = getContentResolver();

        try {
            // A failure to open or read the source throws IOException to the caller. The finally
            // block closes both channels either way.
            sChan = Channels.newChannel(resolver.openInputStream(src));
            File file = getFileStreamPath(destName);
            Uri uri = Uri.parse(file.toURI().toString());
            dChan = openFileOutput(destName, MODE_PRIVATE).getChannel();

            ByteBuffer buf = ByteBuffer.allocateDirect(8 * 1024);

            // The flip, write and compact steps keep any bytes that a write did not take. compact
            // moves them to the front of the buffer before the next read.
            while (sChan.read(buf) != -1) {
                buf.flip();
                dChan.write(buf);
                buf.compact();
            }

            // After end of input the buffer may still hold unwritten bytes, so it is drained until
            // empty.
            buf.flip();
            while (buf.hasRemaining()) {
                dChan.write(buf);
            }

            return uri;
        } finally {
            CloseableUtils.safeClose(sChan);
            CloseableUtils.safeClose(dChan);
        }
    }

    /**
     * Runs on VCardTask's background thread. A URI whose scheme is not "file", such as a content
     * URI, is copied first because each parser attempt has to reopen the data from the start.
     */
    ImportResult importFromUri(Uri uri) {
        ImportResult result = ImportResult.OK;

        if (!"file".equals(uri.getScheme())) {
            log.i("Copy non-file uri", uri);

            try {
                uri = copyTo(uri, "import.vcf");
            } catch (IOException ioe) {
                // If the copy fails, parsing is skipped and UNABLE_TO_READ_DATA is returned.
                result = ImportResult.UNABLE_TO_READ_DATA;
            }
        }

        if (result == ImportResult.OK) {
            // Try each supported vCard version in turn until one parses
            ContentResolver resolver = getContentResolver();
            // The 2.1 parser is tried first. An IOException or VCardException moves on to the 3.0
            // parser, and if both fail the result of the last failure is returned. When the task
            // is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so whatever is
            // returned then goes unused.
            for (int i = 0; !mParsingTask.isCancelled() && i < 2; i++) {

                final VCardParser parser;
                if (i == 0) {
                    parser = new VCardParser_V21();
                } else {
                    parser = new VCardParser_V30();
                }

                // Each attempt starts with a fresh list and count, so entries from a failed 2.1
                // attempt do not carry into the 3.0 attempt.
                mDuplicates = 0;
                mLocalContacts = new ArrayList<>();

                // Convert each parsed entry to a CPContact and add it to the list of
                // contacts locally found
                VCardEntryHandler entryHandler = new VCardEntryHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEntryCreated(VCardEntry vCardEntry) {
                        // The limit is checked before the entry is added, so the list never holds
                        // more than mHeadroom contacts. With a headroom of 20, the 21st entry
                        // cancels the parser.
                        mTooMany = mHeadroom <= mLocalContacts.size();
                        if (mTooMany) {
                            log.i("Found more than ", mHeadroom, " new contacts");
                        }

                        if (mParsingTask.isCancelled() || mTooMany) {
                            parser.cancel();
                            return;
                        }

                        CPContact localContact = convertToCPContact(vCardEntry);
                        mLocalContacts.add(localContact);
                        // Sends the entry to onProgressUpdate on the main thread.
                        mParsingTask.publish(vCardEntry);

                        // A clash is counted only by exact full-name match. It marks a possible
                        // duplicate but does not stop the contact from being imported.
                        if (mExistingContacts.containsKey(localContact.getFullName())) {
                            mDuplicates++;
                        }
                    }

                    @Override
                    public void onEnd() {
                    }
                };

                // The constructor builds VCardEntry objects from the parser's output and passes
                // each one to entryHandler.
                VCardEntryConstructor constructor = new VCardEntryConstructor();
                constructor.addEntryHandler(entryHandler);
                parser.addInterpreter(constructor);

                // Setup done: time to parse
                try (InputStream stream = resolver.openInputStream(uri)) {
                    parser.parse(stream);
                    if (mDuplicates > 0) {
                        log.i("Detected ", mDuplicates, " possible duplicates out of ", mLocalContacts.size());
                    }

                    // Priority is TOO_MANY, then DUPLICATES, then EMPTY, then OK. For example,
                    // three entries with one name clash give DUPLICATES. A successful parse
                    // returns at once, so the 3.0 parser is not tried.
                    result = mTooMany ? ImportResult.TOO_MANY :
                             mDuplicates > 0 ? ImportResult.DUPLICATES :
                             mLocalContacts.isEmpty() ? ImportResult.EMPTY :
                             ImportResult.OK;
                    return result;
                } catch (IOException e) {
                    result = ImportResult.UNABLE_TO_READ_DATA;
                } catch (VCardException e) {
                    result = ImportResult.UNABLE_TO_PARSE_DATA;
                }
            }
        }

        return result;
    }

    class VCardTask extends AsyncTask<Uri, VCardEntry, ImportResult> {
        /**
         * Blocks until onServiceConnected has stored the mailbox, headroom and existing names,
         * because importFromUri relies on them. Only the first URI is imported.
         */
        protected ImportResult doInBackground(Uri... uris) {
            synchronized (mWaitForService) {
                if (!mServiceHasBound) {
                    try {
                        log.i("Waiting for service to be bound");
                        mWaitForService.wait();
                        log.i("Service is bound");
                    } catch (InterruptedException e) {
                        log.i("Interrupt Exception ", e);
                    }
                }
            }

            return importFromUri(uris[0]);
        }

        protected void onProgressUpdate(VCardEntry... contacts) {
            // Shows how many contacts have been converted so far and the display name of the
            // latest entry.
            mImportAction.setText(getString(R.string.import_action_processed, mLocalContacts.size()));
            mImportItem.setText(contacts[0].getDisplayName());
        }

        protected void onPostExecute(final ImportResult result) {
            // Clearing the task tells onStop that parsing is over, so it no longer cancels or
            // shows the cancelled toast.
            mParsingTask = null;
            mImportProgress.setVisibility(View.INVISIBLE);
            mCancelButton.setVisibility(View.INVISIBLE);

            log.i("Import result ", result);

            // The error title is the default and is replaced only for OK and DUPLICATES. Possible
            // duplicates get the same text as a clean import.
            String title = getString(R.string.import_error);
            String detail = null;

            switch (result) {
                case OK:
                case DUPLICATES:
                    int contactCount = mLocalContacts.size();

                    // A single contact is named in the title and message, and any other count is
                    // shown as a number.
                    if (contactCount == 1) {
                        String name = mLocalContacts.get(0).getFullName();
                        title = getString(R.string.import_title_with_name, name);
                        detail = getString(R.string.import_message_with_name, name);
                    } else {
                        title = getString(R.string.import_title_with_number, contactCount);
                        detail = getString(R.string.import_message_with_number);
                    }

                    break;
                case CANCELLED:
                    finish();
                    break;
                case TOO_MANY:
                    detail = getString(R.string.import_too_many);
                    break;
                case EMPTY:
                    detail = getString(R.string.import_empty);
                    break;
                case UNABLE_TO_PARSE_DATA:
                case UNABLE_TO_READ_DATA:
                    detail = getString(R.string.import_corrupted);
                    break;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VCardActivity.this).setTitle(title).setMessage(detail);

            dialogBuilder.setPositiveButton(getString(R.string.global_OK), (dialog, which) -> {
                if (result == ImportResult.OK || result == ImportResult.DUPLICATES) {
                    log.user("Confirmed import of ", mLocalContacts.size(), " contacts");
                    AnalyticsAgent.logEvent("Import vCard save", "Count", mLocalContacts.size());
                    // The visible progress view also tells the dismiss listener that saving has
                    // started, so dismissing the dialog does not finish the activity.
                    mImportProgress.setVisibility(View.VISIBLE);

                    // Saves the contacts off the main thread, and the activity finishes only after
                    // all of them have been queued and executed.
                    new AsyncTask<Void, CPContact, Void>() {
                        int saveCount;

                        protected Void doInBackground(Void... unused) {
                            // Write local contacts
                            ContentResolver resolver = getContentResolver();
                            BatchOperation batchOperation = new BatchOperation(resolver, "import vcard");
                            CPContactSyncOperation syncOperation = new CPContactSyncOperation(
                                    VCardActivity.this,
                                    mMailboxNumber);

                            ContactManager manager = KoinJavaComponent.get(ContactManager.class);
                            // All imported contacts go into the group that ContactManager ensures
                            // exists for this sync operation.
                            String groupId = manager.ensureGroupExists(resolver, syncOperation);

                            for (CPContact contact : mLocalContacts) {
                                // Contacts are added with isDirty false. maybeExecute is called
                                // after each contact, and the final execute() runs once all of
                                // them are queued.
                                manager.addContact(
                                        mMailboxNumber,
                                        contact,
                                        groupId,
                                        batchOperation,
                                        /* isDirty */false);

                                publishProgress(contact);
                                batchOperation.maybeExecute();
                            }

                            batchOperation.execute();

                            return null;
                        }

                        protected void onProgressUpdate(CPContact... contacts) {
                            // saveCount goes up once per saved contact, so the text reads as 3 of
                            // 10 after the third of ten.
                            mImportAction.setText(getString(R.string.import_action_saving, ++saveCount, mLocalContacts.size()));
                            mImportItem.setText(contacts[0].getFullName());
                        }

                        protected void onPostExecute(Void v) {
                            ContactsAccountsHelper helper = new ContactsAccountsHelper(VCardActivity.this);
                            // If the app's contacts are not all on display, a toast naming the
                            // brand tells the user that the new contacts are hidden.
                            if (!helper.areMaxContactsDisplayed(mMailboxNumber)) {
                                // Contacts were added while the app's contacts are hidden,
                                // so show a toast saying so
                                log.i("Added contact(s) from vCard when the app's contacts are hidden - show toast");
                                Resources resources = getResources();
                                String toastStr = resources.getString(R.string.contacts_add_accession_contacts_hidden,
                                                                      getString(R.string.BRAND_NAME));
                                ToastDisplayer toastDisplayer = new ToastDisplayer(VCardActivity.this);
                                toastDisplayer.showToast(toastStr, Toast.LENGTH_LONG);
                            }

                            finish();
                        }
                    }.execute(null, null);
                }
                else {
                    // Any error result only closes the dialog and the activity.
                    AnalyticsAgent.logEvent("Import vCard error");
                    log.user("Dismissed vCard error notification ", result);
                    finish();
                }
            });

            // A Cancel button is offered only when there is something to import.
            if (result == ImportResult.OK || result == ImportResult.DUPLICATES) {
                dialogBuilder.setNegativeButton(getString(R.string.global_Cancel), (dialog, which) -> {
                    AnalyticsAgent.logEvent("Import vCard cancel");
                    log.user("Declined import of ", mLocalContacts.size(), " contacts");
                    finish();
                });
            }

            Dialog dialog = dialogBuilder.show();

            // Any dismissal other than starting the save, including the back key, ends the import
            // and finishes the activity.
            dialog.setOnDismissListener(dialogInterface -> {
                // Dismissing can dismiss the dialog and quit unless we've
                // already hidden the dialog by continuing with the save
                if (mImportProgress.getVisibility() != View.VISIBLE) {
                    AnalyticsAgent.logEvent("Import vCard cancel");
                    log.user("Dismissed dialog - treat as cancel");
                    finish();
                }
            });
        }

        /**
         * Called instead of onPostExecute after cancel, so no result dialog is shown.
         */
        protected void onCancelled(ImportResult result) {
            VCardActivity.this.finish();
        }

        /**
         * Makes publishProgress, which is protected, callable from the entry handler in
         * importFromUri.
         */
        public void publish(VCardEntry entry) {
            publishProgress(entry);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        mMailboxNumber = accountInterface.getCurrentMailbox().getAsString("number");
        // Headroom is the account's maximum number of contacts minus the number of contacts
        // already stored. It can be zero or negative.
        mHeadroom = contactsInterface.getHelper().getMaxNumContacts(accountInterface) -
                KoinJavaComponent.get(ContactEditUtils.class).countCPContacts();
        log.i("Headroom for ", mHeadroom, " contacts");

        // Retrieve all existing contacts
        ArrayList<ContactsListData> existingContacts = contactsInterface.getAllContactsArray(
                false, false, false, false, false, false, false, null);
        mExistingContacts = new HashMap<>();
        for (ContactsListData data : existingContacts) {
            mExistingContacts.put(data.getDisplayName(), true);
        }

        // The fields above are set before the flag inside the lock, so the waiting task sees them
        // once woken. notify is enough because only one VCardTask waits.
        synchronized (mWaitForService) {
            mServiceHasBound = true;
            mWaitForService.notify();
        }
    }
}
