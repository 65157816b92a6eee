package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.Contact;
import com.cysadex.contacts.ContactManager;
import com.cysadex.contacts.ContactsDataQuery;
import com.cysadex.contacts.IMContact;
import com.cysadex.contacts.IMContactSyncOperation;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.koin.java.KoinJavaComponent;

/**
 * Class to handle synchronising the device's address book with the
 * XMPP roster.
 *
 */
public class IMContactManager
{
    private static final Logger log = new Logger(IMContactManager.class);

    // Define a class for queuing up avatar operations until the next
    // update to the address book
    private static class AvatarOperation
    {
        AvatarOperation(String jid, byte[] avatar)
        {
            this.jid = jid;
            this.avatar = avatar;
        }

        final String jid;
        final byte[] avatar;
    };

    private final Context context;
    private final ContentResolver contentResolver;
    private Handler mHandler;

    // The mailbox number is only read once and then cached in this
    // member variable.
    private final Object mMailboxNumberLock = new Object();
    private String mMailboxNumber;

    // Flag indicating that a roster sync is wanted.  If it is set while
    // a sync is already queued or running, no new sync is posted; the
    // running sync loops until the flag stays clear.
    private final Object mPendingSyncLock = new Object();
    private boolean mPendingSyncOperation;

    // Pending avatar operations. These are gathered up as avatars
    // arrive from the Smack callback and are applied together on the
    // handler thread.
    private final Object mAvatarOperationsLock = new Object();
    private ArrayList<AvatarOperation> mAvatarOperations =
            new ArrayList<AvatarOperation>();

    private final SipStore sipStore = KoinJavaComponent.get(SipStore.class);

    /**
     * Constructor
     *
     * @param context The context in which this component is running.
     */
    public IMContactManager(Context context)
    {
        this.context = context;
        contentResolver = context.getContentResolver();
        mHandler = null;

        // Start a new thread.  All our actions will be performed on
        // that thread.
        new Thread("IMContactManager")
        {
            public void run()
            {
                // Prepare a looper on this thread and create the
                // handler. Then notify the constructor.
                Looper.prepare();
                // The Handler is created on this thread after Looper.prepare() so that it is bound
                // to this thread's looper. Locking the instance pairs with the wait loop in the
                // constructor.
                synchronized (IMContactManager.this)
                {
                    IMContactManager.this.mHandler = new Handler();
                    IMContactManager.this.notifyAll();
                }
                Looper.loop();
            }
        }.start();

        // Wait for the handler to be created.
        synchronized (this)
        {
            // The constructor blocks until the handler exists, so mHandler is non-null when it
            // returns. Interrupts are swallowed and waiting resumes; the loop also covers spurious
            // wakeups.
            while (mHandler == null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Get the mailbox number.
     *
     * @return The mailbox number
     */
    public String getMailboxNumber()
    {
        synchronized (mMailboxNumberLock)
        {
            if (mMailboxNumber == null)
            {
                // Only a non-null number is cached; a null result is fetched again on the next
                // call.
                mMailboxNumber = sipStore.getCPUsername();
            }

            return mMailboxNumber;
        }
    }

    /**
     * Get an IM contact from the database.
     * <p>
     * @param jid the JID of the contact to return.
     *
     * @return the IM contact object if it was found in the database.  Otherwise
     *     null.
     */
    private IMContact getIMContact(String jid)
    {
        IMContact contact = null;

        // Check whether the contact is already in our address book.
        ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
        long rawContactId = contactManager.lookupRawContact(contentResolver, jid);
        // 0 means no raw contact exists for this JID, and null is returned.
        if (rawContactId != 0L)
        {
            // Load the current contact record.
            Uri rawContactUri = ContentUris.withAppendedId(
                    ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            Uri entityUri =
                    Uri.withAppendedPath(rawContactUri,
                            ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            // The cursor is closed as soon as the IMContact constructor returns.
            try (Cursor contactRecord =
                    ManagedCursor.query(contentResolver, entityUri,
                            ContactsDataQuery.PROJECTION))
            {
                contact = new IMContact(rawContactId,
                            jid,
                            contactRecord);
            }
        }

        return contact;
    }

    /**
     * Synchronize the address book with the contacts in the supplied Roster.
     *
     * @param roster the Roster to synchronize with.
     */
    public void onChange(Roster roster)
    {
        boolean needNewOperation;
        synchronized (mPendingSyncLock)
        {
            // If an operation is pending already, we simply set the pending flag to indicate
            // that another operation is desired.
            needNewOperation = !mPendingSyncOperation;
            mPendingSyncOperation = true;
        }

        // Local copy, because onDestroy() can set mHandler to null at any time.
        Handler handler = mHandler;
        if (handler == null)
        {
            log.w("onChange called with no handler");
        }
        else if (needNewOperation)
        {
            handler.post(() ->
            {
                // Get the local number - which is needed in order to know
                // which contacts to sync.
                String localNumber;
                synchronized (mPendingSyncLock)
                {
                    // mMailboxNumberLock is taken inside mPendingSyncLock here. No code should
                    // take the two locks the other way round.
                    localNumber = getMailboxNumber();

                    // If we have no local number, then just clear the
                    // pending flag and return, so that the next time a
                    // change comes along we can try again
                    if (localNumber == null)
                    {
                        // Clearing the flag lets the next onChange() post a new task. If it stayed
                        // set, no further sync would ever be posted.
                        mPendingSyncOperation = false;
                    }
                }

                if (localNumber != null)
                {
                    // We perform the sync in a loop to make sure that we catch up when multiple
                    // operations are pending, including the one we just posted.
                    boolean doOperation = true;
                    boolean rosterRead = false;

                    ArrayList<IMContact> imContacts = new ArrayList<IMContact>();

                    while (doOperation)
                    {
                        // Once a sync has been requested, the roster is read on every pass.
                        synchronized (mPendingSyncLock)
                        {
                            if (!rosterRead)
                            {
                                // Becomes true on the first pass that sees the flag set and then
                                // stays true. Normally that is the first pass, because the posting
                                // call set the flag.
                                rosterRead = mPendingSyncOperation;
                            }

                            // Clear the pending now before any subsequent callbacks.
                            mPendingSyncOperation = false;
                        }

                        if (rosterRead)
                        {
                            // Get a list of all the contacts.
                            imContacts.clear();
                            Collection<RosterEntry> entries = roster.getEntries();

                            // Create an IMContact for each XMPP contact.
                            for (RosterEntry entry : entries)
                            {
                                // We don't sync chat rooms with the address book here.
                                if (!GroupChatManager.isGroupChatRoomId(entry.getUser()))
                                {
                                    IMContact imContact = new IMContact(entry.getName(), entry.getUser());
                                    imContacts.add(imContact);
                                }
                            }
                        }

                        // Check whether we have any pending operations.
                        synchronized (mPendingSyncLock)
                        {
                            // If we've read the contact, that may have generated more work.
                            doOperation = mPendingSyncOperation;
                        }
                    }

                    // If we read any contacts in, sync the details to the address book.
                    if (rosterRead)
                    {
                        // There is one address book sync per task, using the list from the last
                        // pass. Earlier reads within the loop are discarded.
                        Contact[] contactArray =
                                imContacts.toArray(new IMContact[imContacts.size()]);

                        // Sync the address book with the local list of contacts.
                        IMContactSyncOperation operation =
                                new IMContactSyncOperation(context,
                                                           contactArray,
                                                           localNumber);
                        ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
                        contactManager.syncContacts(operation);
                    }
                }
            });
        }
    }

    /**
     * Update an avatar.
     * <p>
     * This method queues up all the avatars as they arrive, so that they can be
     * written together.  This reduces the number of times that we
     * have to interact with the database.
     *
     * @param jid the JID of the contact for whom the avatar has been received.
     * @param avatar the body of the avatar.
     */
    public void onReceiveAvatar(String jid, byte[] avatar)
    {
        if (mHandler != null)
        {
            // Create a completely filled in AvatarOperation object and
            // add it to the list of pending avatar operations.
            AvatarOperation operation = new AvatarOperation(jid, avatar);
            synchronized (mAvatarOperationsLock)
            {
                mAvatarOperations.add(operation);
                // Only the arrival that finds the list empty posts a task; later ones join that
                // list. Once the task swaps the list out, the next arrival posts again.
                if (mAvatarOperations.size() == 1)
                {
                    mHandler.post(() ->
                    {
                        // Get the local number - which is needed to sync the contacts.
                        String localNumber = getMailboxNumber();
                        if (localNumber != null)
                        {
                            // Get the list of all pending operations.
                            ArrayList<AvatarOperation> operations;
                            synchronized (mAvatarOperationsLock)
                            {
                                // Grab the current array of operations, and set
                                // a new empty array.
                                operations = mAvatarOperations;
                                // Swapped under the lock, so avatars arriving while this batch is
                                // written go into the fresh list and post their own task.
                                mAvatarOperations = new ArrayList<AvatarOperation>();
                            }

                            // Check if we have any updates to make.  We
                            // should always have operations, but there's
                            // no point doing anything if not
                            if (operations.size() > 0)
                            {
                                IMContactSyncOperation imContactSyncOperation =
                                        new IMContactSyncOperation(context, null, localNumber);
                                ContactManager contactManager =
                                        KoinJavaComponent.get(ContactManager.class);
                                BatchOperation batchOperation =
                                        new BatchOperation(contentResolver, "update avatar", 50);

                                for (AvatarOperation operation2 : operations)
                                {
                                    // Get the IM contact from the database.
                                    IMContact imContact = getIMContact(operation2.jid);
                                    if (imContact != null)
                                    {
                                        // We have the record.  Write the
                                        // details into the record.
                                        log.d("Update IM avatar for: ", imContact);
                                        imContact.setAvatar(operation2.avatar);

                                        // Add all the changes we need to
                                        // this contact name to batch.
                                        contactManager.updateContact(contentResolver,
                                                       imContact,
                                                       imContact.getRawContactID(),
                                                       batchOperation,
                                                       true,
                                                       imContactSyncOperation);
                                    }
                                    else
                                    {
                                        // The avatar is dropped; it is not retried.
                                        log.e("Received avatar for unknown contact: ", operation2.jid);
                                    }

                                    // If there are now any unexecuted operations in batch,
                                    // execute them.
                                    batchOperation.maybeExecute();
                                }

                                // Execute any unexecuted operations in batch
                                batchOperation.execute();
                            }
                        }
                        else
                        {
                            // Empty the pending list so that the next arrival
                            // posts a new task.
                            synchronized (mAvatarOperationsLock)
                            {
                                mAvatarOperations.clear();
                            }
                        }
                    });
                }
            }
        }
        else
        {
            log.w("onReceiveAvatar called with no handler");
        }
    }

    /**
     * Delete all existing contacts from the address book.
     */
    public void deleteAll()
    {
        Handler handler = mHandler;
        if (handler != null)
        {
            handler.post(() ->
            {
                // Get the local number - which is needed to remove the contacts.
                String localNumber = getMailboxNumber();
                if (localNumber != null)
                {
                    // Remove the contacts from the account.
                    IMContactSyncOperation operation = new IMContactSyncOperation(context, new Contact[0], localNumber);
                    ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
                    log.i("Removing all IM contacts");
                    contactManager.syncContacts(operation);

                    // Remove the group from the account.
                    log.i("Deleting IM contact group");
                    contactManager.deleteGroup(contentResolver,
                            operation);
                }
            });
        }
        else
        {
            log.w("deleteAll called with no handler");
        }
    }

    /**
     * Tidy up when the object is destroyed.
     */
    public void onDestroy()
    {
        // Stop the looper on our special thread.
        Handler handler = mHandler;
        if (handler != null)
        {
            // This runs on the handler thread, so myLooper() returns that thread's looper. Tasks
            // posted earlier still run before the quit.
            handler.post(() -> Looper.myLooper().quit());

            // After this, onChange, onReceiveAvatar and deleteAll only log a warning.
            mHandler = null;
        }
        else
        {
            log.w("onDestroy called with no handler");
        }
    }
}
