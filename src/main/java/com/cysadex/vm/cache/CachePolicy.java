package com.cysadex.vm.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.StatFs;

import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.engine.MessagesRepository;
import com.cysadex.log.Logger;

import java.io.File;

/**
 * A class to encapsulate policies for the cache. Currently this contains policy on how many messages to cache and where to put files.
 */
public class CachePolicy
{
    /**
     * Pairs a file path with whether it lives on external storage, so callers can record where a
     * new message was placed.
     */
    static class FileInfo
    {
        void setExternal(final boolean external)
        {
            mExternal = external;
        }

        boolean isExternal()
        {
            return mExternal;
        }

        void setPath(final File path)
        {
            mPath = path;
        }

        File getPath()
        {
            return mPath;
        }

        private boolean mExternal;
        private File mPath;
    }

    /**
     * Used only when the mailbox's cos_allow_cache column is exactly 1. Any other value gives 0.
     */
    public final static int NUM_MESSAGES_TO_CACHE = 100;

    /**
     * Checks on the number of messages to cache.
     */
    public int getNumberOfMessagesToCache()
    {
        log.d("Working out the correct number of voicemails to cache");

        // Stays 0 when the mailbox row is missing, caching is not allowed, or the cursor turns out
        // to be stale.
        int messagesToCache = 0;

        // The cursor is closed on every path, including when StaleDataException is caught.
        try (Cursor data = db.getMailboxData(mMailboxId))
        {
            if (data.moveToFirst())
            {
                // Check with CoS is caching allowed
                boolean dataExists = (data.getInt(data.getColumnIndex("cos_allow_cache")) == 1);
                if (dataExists)
                {
                    messagesToCache = NUM_MESSAGES_TO_CACHE;
                }
                else
                {
                    log.i("CoS doesn't allow message caching");
                }

            }
            else
            {
                log.w("Mailbox data for id ", mNumber, " not found, cache 0 messages");
            }
        }
        catch (StaleDataException e1)
        {
            log.w("Unexpectedly got StaleDataException getting number of message to cache - assume 0");
        }

        return messagesToCache;
    }

    /**
     * Get a file for storing a voicemail with specified id in the application's Internal Storage. Note that the files may not exist.
     *
     * @param messageId The voicemail's id.
     */
    public File getInternalPath(long messageId)
    {
        return getPath(getInternalMailboxDir(), messageId);
    }

    /**
     * Get the a file for storing a voicemail with specified id in the application's External Storage. Note that the files may not exist.
     *
     * @param messageId The voicemail's id.
     */
    public File getExternalPath(long messageId)
    {
        return getPath(getExternalMailboxDir(), messageId);
    }

    /**
     * Get the directory used for storing the voicemails in External Storage.
     *
     */
    public File getExternalMailboxDir()
    {
        // Mailbox directories are named by the mailbox number. deleteOldCaches in Caches keeps
        // only directories whose names match a known number.
        return new File(mUtils.getExternalCacheDir(mContext), mNumber);
    }

    /**
     * Get the directory used for storing the voicemails in Internal Storage.
     *
     */
    public File getInternalMailboxDir()
    {
        return new File(mContext.getCacheDir(), mNumber);
    }

    /**
     * The message type is looked up on every call. If there is no row, the type stays 0 and the
     * file gets a wav extension.
     */
    private File getPath(File dir, long messageId)
    {
        int messageType = 0;
        try (Cursor fileData = messagesRepository.getMessageFileData(messageId))
        {
            if (fileData.moveToFirst())
            {
                log.d("cursor contains value");

                messageType = fileData.getInt(fileData.getColumnIndex("type"));
            }

        }

        // For example, message 42 of type 2 maps to "<dir>/42.pdf". Types 4, 0 and any other value
        // map to "<dir>/42.wav".
        String fileExtension;
        // Message type 4 is a video, type 2 is a fax
        if (messageType == 4)
        {
            // we currently don't support caching of video files
            log.d("Message is a video but we only cache audio");
            fileExtension = "wav";
        }
        else if (messageType == 2)
        {
            log.d("Message is a fax");
            fileExtension = "pdf";
        }
        else
        {
            log.v("Message is not a fax or video, assuming its payload is a wav");
            fileExtension = "wav";
        }

        File result = new File(dir.getPath() + File.separator + messageId + "." + fileExtension);
        log.d("Storage path for message ", messageId, " is ", result);
        return result;
    }

    private final long mMailboxId;
    private final String mNumber;
    private final MessagesRepository messagesRepository;
    private final MailboxDBAdapter db;
    private final Context mContext;
    private final CacheUtils mUtils;

    private final static Logger log = new Logger(CachePolicy.class);

    /**
     * diskHasRoom reports no room unless more than this many bytes are free.
     */
    private static final long MIN_FREE_SPACE = 9600000;

    /**
     * mNumber is read once here and never refreshed. A missing mailbox row throws
     * IllegalArgumentException, so no policy exists for an unknown mailbox.
     */
    public CachePolicy(MailboxDBAdapter db, MessagesRepository messagesRepository, long mailboxId, Context context, CacheUtils utils)
    {
        this.db = db;
        this.messagesRepository = messagesRepository;
        this.mContext = context;
        this.mUtils = utils;
        mMailboxId = mailboxId;

        // The cursor is closed even when the exception below is thrown.
        try (Cursor data = db.getMailboxData(mMailboxId))
        {
            if(data.moveToFirst())
            {
                mNumber = data.getString(data.getColumnIndex("number"));
            }
            else
            {
                throw new IllegalArgumentException("Can't create a cache for a non-existent mailbox " + mMailboxId);
            }
        }
    }

    public FileInfo getPathForNewMessage(long messageId)
    {
        log.d("getPathForNewMessage");
        File path;
        boolean external;

        // Checked on every call, so a new message goes to internal storage whenever external
        // storage is not mounted at that moment.
        if (newFilesShouldBeStoredExternally())
        {
            path = getExternalPath(messageId);
            external = true;
        }
        else
        {
            path = getInternalPath(messageId);
            external = false;
        }

        final FileInfo info = new FileInfo();
        info.setExternal(external);
        info.setPath(path);

        return info;
    }

    /**
     * Decide whether new files should be stored externally, based on
     * whether the external storage is available or not.
     *
     * @return Whether the file should be stored externally.
     */
    private boolean newFilesShouldBeStoredExternally()
    {
        return mUtils.isExternalStorageAvailable();
    }

    /**
     * Check that the disk has free space available.
     * @return true if the storage used for new files has more than <c>MIN_FREE_SPACE</c> bytes free.
     */
    public boolean diskHasRoom()
    {
        File path;
        // This matches the choice in getPathForNewMessage, so the free space checked is on the
        // storage that new files would use.
        if (newFilesShouldBeStoredExternally())
        {
            log.v("Getting free space on external device");
            path = getExternalMailboxDir();
        }
        else
        {
            log.v("Getting free space on internal device");
            path = getInternalMailboxDir();
        }

        // The mailbox directory may not exist yet. getStatFs climbs to the nearest existing
        // ancestor, which is on the same storage.
        StatFs stat = getStatFs(path);

        // get number of free blocks
        long blocks = stat.getAvailableBlocks();
        // get block size
        long blockSize = stat.getBlockSize();
        // calculate free space
        long free = blocks * blockSize;
        log.v("Blocks available: ", blocks, ", block size: ", blockSize, ", ", free, " free");
        // The comparison is strict. 2,343 blocks of 4,096 bytes is 9,596,928 bytes, which reports
        // no room. 2,344 blocks is 9,601,024 bytes, which does.
        return (free > MIN_FREE_SPACE);
    }

    /**
     * Get the StatFs object for this path... if this path doesn't exist on the device, try its parent and keep climbing until we
     * find a path that exists.
     * @return The StatFs object for this path, or null if no path could be used.
     */
    private StatFs getStatFs(File path)
    {
        // The loop ends when a StatFs is built or the path becomes null. Any exception from StatFs
        // moves one level up.
        StatFs stat = null;
        while(stat == null)
        {
            try
            {
                if(path != null )
                {
                    stat = new StatFs(path.getPath());
                }
                else
                {
                    break;
                }
            }
            catch(Exception e)
            {
                // getParentFile returns null above the root, so the next pass breaks and null is
                // returned.
                path = path.getParentFile();
            }
        }
        return stat;
    }

}
