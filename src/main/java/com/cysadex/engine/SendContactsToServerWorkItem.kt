/*
 * Pushes locally modified contacts from the account's dirty rows to the server, then clears their
 * dirty flag once they are sent. doWork hands the dirty-contact cursor, on its first row, to
 * doWorkWithCursor. That method turns each row into a CPContact, makes one update indication per
 * edited contact and a single delete indication, and posts them in order. Contacts sent are kept
 * across runs, and one that returns identical on the next run is deleted locally instead of
 * resent, breaking a send-and-receive loop.
 */
package com.cysadex.engine

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.cysadex.contacts.CPContact
import com.cysadex.contacts.ContactOperations
import com.cysadex.util.Strings
import java.io.IOException
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap

/**
 * Work item used to send contacts that the user has modified locally to the
 * mailbox server.
 */
class SendContactsToServerWorkItem(parameters: WorkItemParameters, name: String, repeatMs: Long) : WorkItem(parameters, name, repeatMs, 0) {
    /**
     * Maps raw contact ID to the contact sent on the previous run only, and is replaced wholesale
     * at the end of doWorkWithCursor.
     */
    private var manyPreviousChangedContacts = HashMap<Long, CPContact>()
    private val manyCategories = EnumSet.of(WorkItemCategories.CONTACTS)

    /**
     * Main event processing method.
     */
    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long {
        mailboxSyncThread.log.i("SendContactsToServerWorkItem.doWork")
        context.contactsInterface.getAllDirtyAccountContacts(mailboxSyncThread.mailboxNumber)?.use {
            if ((it != null) && it.moveToFirst()) {
                doWorkWithCursor(it)
            }
        }
        return 0
    }

    /**
     * Expects the cursor on its first row and reads exactly count rows, moving forward after each
     * one.
     */
    @Throws(VVMException::class, IOException::class)
    fun doWorkWithCursor(cursor: Cursor) {

        mailboxSyncThread.log.d("convert cursor")
        val numContacts = cursor.count
        val contacts: Array<CPContact?> = arrayOfNulls(numContacts)
        val currentChangedContacts = HashMap<Long, CPContact>()
        for (i in 0 until numContacts) {
            mailboxSyncThread.log.d("add contact")
            contacts[i] = CPContact(context, cursor)
            cursor.moveToNext()
        }

        val sendNewChangesSI = ArrayList<SISendContacts>()
        val contactsToDelete = ArrayList<CPContact>()

        val contactCorrelator = workRequestManager.getContactCorrelator()
        for (i in contacts.indices) {
            val contact = contacts[i]!!
            mailboxSyncThread.log.d("process contact " + contact.uid)

            // if we send this contact and it immediately comes back again
            // with nothing on it then we'll get an endless loop of
            // converting CPW data to contact data
            val rawContactId = contact.rawContactID
            val lastTimeseenContact: CPContact? = manyPreviousChangedContacts.get(rawContactId)

            // A match needs the stored contact to be equal to this one, so any change since the
            // last send lets the contact through.
            val previouslySeenBefore = (lastTimeseenContact != null && lastTimeseenContact.equals(contact))
            if (previouslySeenBefore) {
                mailboxSyncThread.log.e("contact is causing a spin, delete: " + contact.toFullString())
                val contentResolver = context.contentResolver
                val batch = BatchOperation(contentResolver, "spin contact")

                // Deleting with the sync adapter flag removes the raw contact outright instead of
                // marking it deleted, so it is not picked up again as a local deletion.
                val operation = ContentProviderOperation
                    .newDelete(ContactOperations.addCallerIsSyncAdapterParameter(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.rawContactID!!), true))
                    .withYieldAllowed(true).build()
                batch.add(operation)
                batch.execute()
                continue
            }

            mailboxSyncThread.log.d("contact data novel: send to server")
            if (!contact.isDeleted) {
                mailboxSyncThread.log.d("create update SI")
                val data = SISendChangedContact(contact)
                var add = true
                // An empty uid means the server has no ID for this contact, and it is sent only if
                // tryAddNewContact returns true.
                if (Strings.isEmpty(contact.uid)) {
                    mailboxSyncThread.log.d("check not duplicating new contact")
                    add = contactCorrelator.tryAddNewContact(contact)
                }
                if (add) {
                    mailboxSyncThread.log.d("send contact to server: " + contact.rawContactID)
                    sendNewChangesSI.add(data)
                }
            } else {
                mailboxSyncThread.log.d("contact to delete")
                // Deleted contacts with an empty uid are skipped, so no delete request goes out
                // for them.
                if (!Strings.isEmpty(contact.uid)) {
                    mailboxSyncThread.log.d("send (del) data: $contact")
                    contactsToDelete.add(contact)
                }
            }
        }

        if (contactsToDelete.isNotEmpty()) {
            // send the delete list if there is anything on it (the code above
            // only adds things to the list if they have an id)
            mailboxSyncThread.log.d("send the non-empty delete SI")
            // Added last, so the delete indication is posted after all updates.
            sendNewChangesSI.add(SISendDeletedContacts(contactsToDelete))
        }

        // for each the accumulated SI's, send them to the server
        for (data in sendNewChangesSI) {
            // A session expiry on one post is logged and skipped, and later indications are still
            // posted. Its contacts are neither remembered nor cleared of the dirty flag, so they
            // stay dirty; other exceptions leave doWork.
            try {
                mailboxSyncThread.log.d("post SI: " + data.name)
                mailboxSyncThread.session.postServiceIndication(data, mailboxSyncThread.httpClient, "data.js")

                for (contact in data.getContacts()) {
                    val rawId = contact.rawContactID
                    mailboxSyncThread.log.d("remember modified contact: $rawId")
                    currentChangedContacts.put(rawId, contact)

                    removeDirtyFlag(context, contact)
                }
            } catch (e: VVMSessionExpiredException) {
                mailboxSyncThread.log.w("Possible session expiry detected while updating contacts")
            }
        }

        // Only contacts actually posted this run are remembered for the next run's spin check.
        manyPreviousChangedContacts = currentChangedContacts
    }

    /**
     * Setting DIRTY to 0 with the sync adapter flag keeps the provider from marking the row dirty
     * again for this update. Failures are only printed, which leaves the row dirty.
     */
    private fun removeDirtyFlag(context: Context, contact: CPContact) {
        val ops = ArrayList<ContentProviderOperation>()
        val where = arrayOf(contact.rawContactID.toString())
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, true.toString()).build())
                .withValue(ContactsContract.RawContacts.DIRTY, 0)
                .withSelection("_id = ?", where)
                .build())

        try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return manyCategories
    }
}
