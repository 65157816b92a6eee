package com.cysadex.vm.cache;

import android.database.Cursor;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manages the files in the message body cache.
 * 
 */
public class Cache
{
    private static final Logger log = new Logger(Cache.class);

    private final CacheData mCacheData;
    private final CachePolicy mCachePolicy;
    private final CacheUtils mUtils;
    /**
     * Keyed by message id. Values are weak so a MessageBody can be collected once no caller holds
     * it; stale entries are dropped on the next lookup.
     */
    private final HashMap<Long, WeakReference<MessageBody>> mCache;
    /**
     * -1 means nothing is marked in use. Only one id is held, and each new mark replaces the
     * previous one.
     */
    private long mMsgToPreserve;

    Cache(CacheData cacheData,
            CachePolicy cachePolicy,
            CacheUtils utils)
    {
        mCache = new HashMap<Long, WeakReference<MessageBody>>();
        mMsgToPreserve = -1;
        mCacheData = cacheData;
        mCachePolicy = cachePolicy;
        mUtils = utils;
    }

    /**
     * Retrieve an entry from the cache.
     * 
     * If the entry is not yet in the cache, then a new entry is created, and
     * may well result in the oldest entry being deleted.
     * 
     * @param id the ID of the message whose headers,body or both, are to be
     *            cached
     * @return a MessageBody providing access to the message body
     */
    public synchronized MessageBody getCacheEntry(long id) throws VVMMessageNotFoundException
    {
        // Throws VVMMessageNotFoundException when the database has no record for id. Calls for the
        // same id return the same object while it is still strongly held elsewhere.
        log.d("getCacheEntry for: ", id);
        // See if the file has already had its headers or body cached
        MessageBody body = null;
        WeakReference<MessageBody> cachedRef = mCache.get(id);
        if (cachedRef != null)
        {
            log.d("have cachedRef");
            body = cachedRef.get();
            if (body == null)
            {
                log.d("Weak reference has expired - clear up the reference");
                mCache.remove(id);
            }
        }

        if (body == null)
        {
            log.d("Didn't find body for msg ", id, " in the memory cache");

            int cacheState = mCacheData.getCacheState(id);

            boolean isExternal = cacheState == CacheData.STATE_CACHED_EXTERNAL;
            boolean isCached = cacheState == CacheData.STATE_CACHED_INTERNAL || isExternal;

            if (isCached)
            {
                log.d("DB says file is cached");

                // Need to check file exists in case DB is out of sync
                if (!isFileAccessible(id, isExternal))
                {
                    log.i("Database says the file is cached but it's missing");
                    // Clears the database flag first, so createMessageBody treats the message as
                    // not cached, deletes any leftovers and picks a new path.
                    mCacheData.onFileRemoved(id);

                    isCached = false;
                }
            }
            else if (cacheState == CacheData.STATE_NOT_CACHED)
            {
                // Room is made before the body is created, while this message is not yet counted
                // among the cached files.
                log.d("The file isn't cached");

                // Create a place to cache this message by expelling an old
                // entry
                makeRoomForNewFile();
            }

            body = createMessageBody(id, isCached, isExternal);
        }
        else
        {
            log.d("File is already in our in-memory cache");
            // The existing object is repointed rather than replaced, so every caller holding it
            // sees the new path.
            if (!mUtils.isFileAccessible(body.getFile()))
            {
                log.d("File not accessible - get new path");
                // File no longer exists, remove from cache data.
                mCacheData.onFileRemoved(id);

                // Recalculate where the body should be stored.
                body.setFileInfo(mCachePolicy.getPathForNewMessage(id));
            }
        }

        return body;
    }

    /**
     * Creates a message body and caches a weak reference to it
     * 
     * @param isCached whether to body of this message is already on disk
     * @param external whether is is located on the external or internal drive
     */
    private synchronized MessageBody createMessageBody(long id, boolean isCached, boolean external)
            throws VVMMessageNotFoundException
    {
        // Reached only from getCacheEntry, which already holds this lock; the reentrant lock lets
        // the nested synchronized call proceed.
        log.d("createMessageBody for ID: ", id);

        File file;

        if (isCached)
        {
            log.d("File is cached, creating a MessageBody around the existing file");

            file = getFileForMessage(id, external);
        }
        else
        {
            // File is not cached
            log.d("File not cached, cleaning up any partial downloads");

            // Delete any half downloaded copies
            deleteCachedFiles(id);

            // For new files the policy chooses the location, overriding the external flag passed
            // in.
            CachePolicy.FileInfo info = mCachePolicy.getPathForNewMessage(id);
            file = info.getPath();
            external = info.isExternal();
        }

        MessageBody body;
        int msgType = mCacheData.getMessageType(id);
        // Types 0 and 4 both map to Voicemail. An unknown type throws IllegalArgumentException and
        // nothing is added to mCache.
        if (msgType == 0)
        {
            log.d("Message is a Voicemail");
            body = new Voicemail(id, external, file, isCached, mCacheData);
        }
        else if (msgType == 4)
        {
            log.d("Message is a Videomail, just get the audio");
            body = new Voicemail(id, external, file, isCached, mCacheData);
        }
        else if (msgType == 2)
        {
            log.d("Message is a Fax");
            body = new Fax(id, external, file, isCached, mCacheData);
        }
        else if (msgType == 3)
        {
            log.d("Message is a Reminder");
            body = new Reminder(id, external, file, isCached, mCacheData);
        }
        else
        {
            log.e("Message is of unknown type " + msgType);
            throw new IllegalArgumentException("Unknown message type " + msgType);
        }

        // Place the body in the cache.
        mCache.put(id, new WeakReference<MessageBody>(body));
        return body;
    }

    /**
     * The requested message ID is marked as being in-use by the application, so it cannot be
     * deleted by the cache.
     */
    public void markMessageInUse(long id)
    {
        log.d("markMessageInUse: ", id);

        // Not synchronized. The value is only read when deleteSurplusFiles picks a file to delete.
        mMsgToPreserve = id;
    }

    /**
     * Test if the file is accessible
     * 
     * @param id the message ID
     * @param external whether or not the file is on external storage
     * @return true if the file is accessible. Does not test for corruption of
     *         file contents.
     */
    private boolean isFileAccessible(long id, boolean external)
    {
        File f = getFileForMessage(id, external);

        return mUtils.isFileAccessible(f);
    }

    private File getFileForMessage(long id, boolean external)
    {
        return (external) ? mCachePolicy.getExternalPath(id) : mCachePolicy.getInternalPath(id);
    }

    /**
     * We are about to download a message body file to a new local location. This method deletes
     * older files to make room for this file, if necessary.
     */
    void makeRoomForNewFile()
    {
        // We are about to add a file - make room for it by deleting an old one.
        int numberOfMessagesToKeep = mCachePolicy.getNumberOfMessagesToCache() - 1;

        // One below the limit, so the file about to be added brings the cache back to it: a limit
        // of 10 leaves at most 9 before the download.
        log.d("makeRoomForNewFile(), numberOfMessagesToKeep=", numberOfMessagesToKeep);

        deleteSurplusFiles(numberOfMessagesToKeep);
    }

    /**
     * Delete files from our local cache until no more than the given number remain and the disk
     * has room.
     * 
     * Does not delete the message marked as in use or the priority message.
     * 
     * @param numberOfMessagesToKeep the number of files we want.
     */
    private void deleteSurplusFiles(int numberOfMessagesToKeep)
    {
        log.d("deleteSurplusFiles: ", numberOfMessagesToKeep);

        // Each pass deletes one file and re-queries the count. The loop ends when the count is
        // within the limit and the disk has room, or when nothing more may be deleted.
        while (true)
        {
            int numCached = mCacheData.getNumberOfCachedFiles();

            if ((numCached <= numberOfMessagesToKeep) && mCachePolicy.diskHasRoom())
            {
                // All good
                break;
            }

            log.d("We're over or at the cache limit, delete a file");

            long id = mCacheData.getBestFileToDelete(mMsgToPreserve);

            // Also -1 when only the in-use or priority message remains, so the loop can exit while
            // the disk is still full.
            if (id == -1)
            {
                // No file left that may be deleted
                log.d("Cache is empty, not deleting any more files");

                break;
            }

            log.i("Making room for a new message; num cached: ", numCached, " of ",
                    numberOfMessagesToKeep);

            deleteCachedFiles(id);
        }
    }

    /**
     * Deletes the internal and external files containing the message body, if
     * they are present.
     * 
     * @param id the message ID, used to find the file
     */
    public synchronized void deleteCachedFiles(long id)
    {
        log.i("Deleting message bodies of message ", id);

        // A missing file makes delete() return false, so a body stored in only one location still
        // logs a warning. The finally block clears the database flag and the memory entry even if
        // a path lookup throws.
        try
        {
            File f = mCachePolicy.getExternalPath(id);
            boolean externalSuccess = f.delete();
            log.d("Delete of external file was successful? ", externalSuccess);

            f = mCachePolicy.getInternalPath(id);
            boolean internalSuccess = f.delete();
            log.d("Delete of internal file was successful? ", internalSuccess);

            // Report any errors we encountered
            if (!internalSuccess || !externalSuccess)
            {
                log.w("Failed to delete cached file (", internalSuccess, ", ", externalSuccess, ")");
            }
        }
        finally
        {
            // Remove from the cache data, even if both deletes were on files
            // that didn't exist.
            mCacheData.onFileRemoved(id);

            mCache.remove(id);
        }
    }

    /**
     * Deletes all files of the message from the internal and external mailbox
     * directories, if they are present.
     * 
     * @param id the message ID, used to find the file
     */
    public synchronized void deleteAllCachedFiles(long id)
    {
        log.i("Deleting all message bodies of message ", id);

        try
        {
            // Every file whose name starts with the id is removed, not just the body path the
            // policy reports.
            deleteAllMessageFiles(mCachePolicy.getInternalMailboxDir(), id);
            deleteAllMessageFiles(mCachePolicy.getExternalMailboxDir(), id);
        }
        finally
        {
            // Remove from the cache data, even if both deletes were on files
            // that didn't exist.
            mCacheData.onFileRemoved(id);

            mCache.remove(id);
        }
    }

    /*
     * Download auto policy
     */

    /**
     * Should another message be downloaded automatically?
     * 
     * Auto download _if_ the storage is not owned by a PC, _and_ the number of new or priority
     * messages cached is less than the number of messages to cache, _and_ there is room on disk.
     */
    public boolean shouldAutoDownloadMoreMessages()
    {
        // True blocks auto-download whatever the other checks say.
        boolean extStorageMounted = mUtils.isStorageOwnedByPc();

        // Counts only new or priority files, so cached older read messages never stop
        // auto-download.
        boolean underLimit = mCachePolicy.getNumberOfMessagesToCache() > mCacheData
                .getNumNewOrPriorityFilesCached();

        boolean hasRoom = mCachePolicy.diskHasRoom();

        return !extStorageMounted && underLimit && hasRoom;
    }

    /**
     * Deletes cached files that the database doesn't know about, then deletes any surplus files.
     */
    public void reconcileDeletedFiles()
    {

        // The order matters: orphaned files are removed first, then surplus is trimmed to the full
        // limit rather than limit-1, since no new file is being added.
        log.i("Reconciling the database and cache");

        // Iterate over the cached files and store their IDs by location
        HashSet<Long> ids_internal = new HashSet<Long>();
        HashSet<Long> ids_external = new HashSet<Long>();

        Cursor c = mCacheData.getCachedFiles();

        int idCol = c.getColumnIndex("_id");
        int locationCol = c.getColumnIndex("body_location");

        while (c.moveToNext())
        {
            long id = c.getLong(idCol);
            int location = c.getInt(locationCol);

            // 0 is internal; any other value is treated as external, matching the 0/1 written by
            // onFileDownloaded.
            if (location == 0)
            {
                ids_internal.add(id);
            }
            else
            {
                ids_external.add(id);
            }
        }

        // The cursor is closed before any file is deleted.
        CloseableUtils.safeClose(c);

        // Now examine each of the folders and delete any files that are not
        // referenced in the database
        deleteUnknownFiles(mCachePolicy.getInternalMailboxDir(), ids_internal);

        deleteUnknownFiles(mCachePolicy.getExternalMailboxDir(), ids_external);

        // After reconciling, we may find that we have too many files in the
        // cache, so delete the surplus.
        deleteSurplusFiles(mCachePolicy.getNumberOfMessagesToCache());
    }

    /**
     * Deletes any files in a given directory for which there is no message record in the DB. This
     * relies on the fact that each filename contains the message ID
     */
    void deleteUnknownFiles(File path, HashSet<Long> ids)
    {
        log.d("Reconciling folder ", path);
        String paths[] = path.list();
        // list() returns null for a missing or unreadable directory, and then nothing is done.
        if (paths != null)
        {
            for (String s : paths)
            {
                log.v("Examining file ", s);
                // Delete this file if it is no longer known
                int i = s.indexOf('.');
                // The id is the text before the first '.', so "123.wav" gives 123. A name like
                // "abc.tmp" fails to parse, is logged, and is kept.
                if (i < 0)
                {
                    // Not a message file
                    continue;
                }

                try
                {
                    long idInFileName = Long.parseLong(s.substring(0, i));
                    if (!ids.contains(idInFileName))
                    {
                        {
                            File f = new File(path, s);
                            log.d("Deleting file ", f);
                            f.delete();
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    log.exception("Failed to parse name of file: " + s + ", added by user??", e);
                }
            }
        }
    }

    /**
     * Deletes all files in a given directory that belong to the given message.
     * This relies on the fact that each filename contains the message ID.
     */
    void deleteAllMessageFiles(File path, long id)
    {
        log.d("Deleting ", id, ".*");
        String paths[] = path.list();
        if (paths != null)
        {
            for (String s : paths)
            {
                log.v("Examining file ", s);
                int i = s.lastIndexOf(File.separator);
                int j = s.indexOf('.');
                // Skips names with no '.' (j is -1) and names whose first '.' comes before the
                // last separator. "12.raw" gives i=-1, j=2, id 12.
                if (j < i + 1)
                {
                    // Not a message file
                    continue;
                }

                try
                {
                    long idInFileName = Long.parseLong(s.substring(i + 1, j));
                    if (idInFileName == id)
                    {
                        File f = new File(path, s);
                        log.d("Deleting file ", f);
                        // A failed delete is ignored; the database is updated by the caller's
                        // finally block regardless.
                        f.delete();
                    }
                }
                catch (NumberFormatException e)
                {
                    log.e("Failed to parse file: " + s);
                }
            }
        }
    }

    /**
     * Clears the priority message.
     */
    public void onUnsetPriorityMessage()
    {
        mCacheData.onUnsetPriorityMessage();
    }

    /**
     * Marks the given message as the priority message, so the cache won't delete it.
     */
    public void onSetPriorityMessage(long id)
    {
        mCacheData.onSetPriorityMessageForDownload(id);
    }
}
