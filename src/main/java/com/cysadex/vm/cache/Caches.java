/*
 * Keeps one Cache per mailbox id in a map guarded by this object's monitor, creating each lazily
 * with its own CacheData and CachePolicy. The constructor registers a storage broadcast receiver
 * with this instance, and shutdown unregisters it. When onMediaMounted reports writable media,
 * reconcileAllCaches runs on the executor: it first deletes cache directories whose names match no
 * mailbox number in either cache root, then fetches or creates a Cache for every mailbox and has
 * each reconcile deleted files.
 */
package com.cysadex.vm.cache;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.engine.MessagesRepository;
import com.cysadex.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Keeps track of and deletes stale caches.
 */
public class Caches
{

    private final CacheUtils mUtils;
    private final MessagesRepository messagesRepository;
    private final MailboxDBAdapter db;
    private final Context context;
    private final Executor mExecutor;
    private final StorageBroadcastReceiver storageBroadcastReceiver;

    /**
     * Keyed by mailbox id and touched only inside synchronized methods, so concurrent callers get
     * the same Cache for a mailbox.
     */
    private final HashMap<Long, Cache> mCaches = new HashMap<Long, Cache>();
    private final static Logger log = new Logger(Caches.class);

    public Caches(Context context, MailboxDBAdapter db, MessagesRepository messagesRepository, CacheUtils cacheUtils, Executor executor)
    {
        this.context = context;
        this.db = db;
        this.messagesRepository = messagesRepository;
        mUtils = cacheUtils;
        mExecutor = executor;

        storageBroadcastReceiver = new StorageBroadcastReceiver(this);
        // The receiver stays registered until shutdown, either called directly or from finalize.
        storageBroadcastReceiver.register(context);
    }

    public synchronized Cache findCache(long mailboxId)
    {
        return mCaches.get(mailboxId);
    }

    public synchronized Cache findOrCreateCache(long mailboxId)
    {
        // findCache is synchronized too, but the monitor is already held here, so this reentrant
        // call does not block.
        Cache result = findCache(mailboxId);
        if (result == null)
        {
            log.i("Creating a new cache for mailbox ", mailboxId);
            // The CachePolicy constructor throws IllegalArgumentException when the mailbox has no
            // row, so nothing is put in the map in that case.
            result = new Cache(new CacheData(messagesRepository), new CachePolicy(db, messagesRepository, mailboxId, context, mUtils), mUtils);
            mCaches.put(mailboxId, result);
        }

        return result;
    }

    /**
     * @return a list of Cache objects for all mailboxes, creating any that don't exist yet.
     */
    public synchronized List<Cache> getAllCaches()
    {
        log.d("getAllCaches");

        List<Cache> result = new ArrayList<Cache>();
        try (Cursor mailboxes = db.getAllMailboxes())
        {
            int idCol = mailboxes.getColumnIndex("_id");

            while (mailboxes.moveToNext())
            {
                log.d("next item");
                long mailboxId = mailboxes.getLong(idCol);
                // The cursor stays open while caches are created, and each new CachePolicy runs
                // its own mailbox query.
                result.add(findOrCreateCache(mailboxId));
            }
        }

        return result;
    }

    /**
     * Delete cache directories for mailboxes that no longer exist.
     *
     * Finds the numbers of all existing mailboxes in the internal DB, and queries all storage locations to remove all
     * cache directories that have no matching mailbox.
     */
    public void deleteOldCaches()
    {
        log.i("Removing any out of date cache directories");

        Cursor mailboxes = db.getAllMailboxes();
        Set<String> mailboxNumbers = new HashSet<String>();
        // If the cursor is null, the set stays empty and every subdirectory in both roots is
        // treated as unknown and deleted.
        if (mailboxes != null)
        {
            int numberColumn = mailboxes.getColumnIndex("number");

            while (mailboxes.moveToNext())
            {
                String mailboxNumber = mailboxes.getString(numberColumn);
                log.v("Found mailbox ", mailboxNumber);
                mailboxNumbers.add(mailboxNumber);
            }
            mailboxes.close();
        }

        // The external root can be null when external storage is not mounted, hence the null check
        // below.
        File[] cacheRoots = new File[]{mUtils.getExternalCacheDir(context), context.getCacheDir()};
        for (File root : cacheRoots)
        {
            if (root != null)
            {
                log.d("Looking for missing mailboxes in ", root);

                String[] files = root.list();

                if (files != null)
                {
                    for (String fileName : files)
                    {
                        // Only directories are removed, and only those whose names are not mailbox
                        // numbers; for example, with mailboxes {"123"}, a root holding directories
                        // "123" and "456" and a file "x" loses only "456".
                        if (!mailboxNumbers.contains(fileName) && (new File(root, fileName)).isDirectory())
                        {
                            // We have a directory whose name isn't in the list of mailboxes that we know about - delete it
                            log.d("Deleting unknown mailbox ", fileName);
                            File toRemove = new File(root, fileName);
                            try
                            {
                                // The returned rm process is not waited on, so removal may still
                                // be running after this method returns.
                                mUtils.deleteDirAndContents(toRemove);
                            }
                            catch (IOException e)
                            {
                                log.exception("Exception while trying to delete " + toRemove, e);
                            }
                        }
                    }
                }
            }
            else
            {
                log.d("Cache root not present, skipping");
            }
        }
    }

    /**
     * Reconcile caches on the executor: delete cache directories for mailboxes that no longer exist, then reconcile each
     * remaining cache with any files that have been deleted.
     */
    public void reconcileAllCaches()
    {
        // Old directories are deleted before the caches are reconciled, so reconciling covers only
        // current mailboxes.
        mExecutor.execute(() ->
        {
            log.i("Reconciling caches");
            deleteOldCaches();

            for (Cache cache : getAllCaches())
            {
                log.d("Reconciling cache: ", cache);
                cache.reconcileDeletedFiles();
            }
        });
    }

    public void onMediaMounted(boolean readOnly)
    {
        log.i("Media was mounted");
        // Read-only media is skipped because nothing could be written to it.
        if (!readOnly)
        {
            log.d("Media is writable");
            reconcileAllCaches();
        }
    }

    /**
     * Unregisters the storage BroadcastReceiver.
     */
    public void shutdown()
    {
        log.i("Shutting down Caches ", this);
        storageBroadcastReceiver.unregister(context);
    }

    @Override
    protected void finalize() throws Throwable
    {
        shutdown();
        super.finalize();
    }

}
