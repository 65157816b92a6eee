package com.cysadex.vm.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.engine.MessagesRepository;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

/**
 * Class for reading cache information from the database, and modifying it. Abstracts away the need
 * for other classes to know implementation details about how the cache data is stored.
 */
public class CacheData
{
    /**
     * Values returned by getCacheState. They are not the body_location column values, which are 0
     * and 1.
     */
    public static final int STATE_NOT_CACHED = 1;
    public static final int STATE_CACHED_INTERNAL = 2;
    public static final int STATE_CACHED_EXTERNAL = 3;
    
    private static final Logger log = new Logger(CacheData.class);
    private final MessagesRepository messagesRepository;
    /**
     * -1 means no priority message. It is held only in memory and never written to the database.
     */
    private long priorityMessage = -1;

    public CacheData(MessagesRepository messagesRepository)
    {
        this.messagesRepository = messagesRepository;
    }

    /**
     * A file in the cache has been removed
     */
    public void onFileRemoved(long id)
    {
        log.d("Mark message ", id, " as missing");
        
        ContentValues values = new ContentValues();
        // body_location is left unchanged; only the downloaded flag is cleared.
        values.put("body_downloaded", 0);
        
        messagesRepository.updateMessage(id, values);
    }

    /**
     * A file has been added to cache
     */
    public void onFileDownloaded(long id, boolean external)
    {
        log.d("Mark message ", id, " as cached");
        
        ContentValues values = new ContentValues();
        values.put("body_downloaded", 1);
        values.put("body_location", external ? 1 : 0);
        
        messagesRepository.updateMessage(id, values);
    }

    /**
     * @return the number of cached files
     */
    public int getNumberOfCachedFiles()
    {
        Cursor cursor = messagesRepository.getAllMsgsWithFile();
        
        // A null cursor counts as zero cached files.
        int count = cursor == null ? 0 : cursor.getCount();
        CloseableUtils.safeClose(cursor);
        
        log.d("Database records there are ", count, " cached files");
        
        return count;
    }

    /**
     * @return the number of new messages with a cached file, plus one if the priority message is
     *         cached
     */
    public int getNumNewOrPriorityFilesCached()
    {
        int count = messagesRepository.getNewMsgsWithFileCount();
        
        // The priority message is counted only when it still has a record and a cached file.
        if(priorityMessage != -1 && isFileCached(priorityMessage)) ++count;
        return count;
    }

    /**
     * Find the best file to be sacrificed to make space in the cache
     * @return The best file to delete which is neither in use nor the priority message, -1 if no
     *         message can be deleted
     */
    public long getBestFileToDelete(long messageIdInUse)
    {
        long id = -1;

        // Each boolean term sorts as 0 before 1. Rows outside folder 1 come first, then read
        // before unread, then oldest date, so the first row is the preferred victim.
        String sortOrder = "(folder=1)"
                + "," + "(read=0)"
                + "," + "date";
        
        Cursor cursor = messagesRepository.getAllMsgsWithFile(sortOrder);
        
        if(messageIdInUse != -1) {
            log.d("Message marked as in use: ", messageIdInUse);
        }
        
        if (cursor != null && cursor.moveToFirst())
        {
            log.d("There are ", cursor.getCount(), " cached files");
            int column = cursor.getColumnIndex("_id");
            id = cursor.getLong(column);

            log.d("Comparing ", id, " to ", messageIdInUse);

            // The in-use check runs before the priority check. The priority check also skips the
            // in-use message if it follows the priority message.
            if (id == messageIdInUse)
            {
                // Never delete the message in use
                if (cursor.moveToNext())
                {
                    log.d("Skip message marked as in use: ", messageIdInUse);
                    
                    // Get the second file to delete
                    id = cursor.getLong(column);
                }
                else
                {
                    log.d("In use file was only one to delete, skipping ", messageIdInUse);
                    
                    // Everything is in use!
                    id = -1;
                }
            }

            log.d("Comparing ", id, " to ", priorityMessage);

            if (id == priorityMessage)
            {
                // Never delete the priority file
                if (cursor.moveToNext())
                {
                    log.d("Found second best message to delete");
                    
                    // Get the second file to delete
                    id = cursor.getLong(column);
                    if (id == messageIdInUse)
                    {
                        id = cursor.moveToNext() ? cursor.getLong(column) : -1;
                    }
                }
                else
                {
                    log.d("Skipping priority message, no files found to delete");
                    
                    // Everything is the priority message!
                    id = -1;
                }
            }

            log.d("The best file to delete is ", id);
        }
        else
        {
            log.d("There are no files in the cache");
        }

        CloseableUtils.safeClose(cursor);
        return id;
    }

    /**
     * @throws VVMMessageNotFoundException if there is no message record for the provided messageId
     * @return the cached state of a message: not cached, external store or internal application
     *         directory.
     */
    public int getCacheState(long messageId) throws VVMMessageNotFoundException
    {
        log.d("Working out the state of the cache for message ", messageId);

        Cursor c = messagesRepository.getMessageFileData(messageId);

        try
        {
            // A null cursor or missing row throws. The finally block still closes the cursor.
            if (c == null || ! c.moveToFirst()) { throw new VVMMessageNotFoundException(); }

            log.d("DB entry found");

            int mDownloadedIdx = c.getColumnIndex("body_downloaded");
            int ret;
            // Any value other than 1 means not cached, and any location other than 1 means
            // internal.
            if (c.getInt(mDownloadedIdx) == 1)
            {
                log.d("File downloaded");

                int mLocationIdx = c.getColumnIndex("body_location");

                if (c.getInt(mLocationIdx) == 1)
                {
                    log.d("File on external storage");
                    ret = STATE_CACHED_EXTERNAL;
                }
                else
                {
                    log.d("File on internal storage");
                    ret = STATE_CACHED_INTERNAL;
                }
            }
            else
            {
                log.d("File not cached");
                ret = STATE_NOT_CACHED;
            }

            return ret;
        }
        finally
        {
            CloseableUtils.safeClose(c);
        }
    }

    private boolean isFileCached(long messageId)
    {
        try
        {
            int cacheState = getCacheState(messageId);

            return (cacheState == CacheData.STATE_CACHED_EXTERNAL || cacheState == CacheData.STATE_CACHED_INTERNAL);
        }
        catch (VVMMessageNotFoundException e)
        {
            // A message with no record counts as not cached.
            return false;
        }
    }

    /**
     * @throws VVMMessageNotFoundException if there is no message record for the provided id
     * @return the type of the message
     **/
    public int getMessageType(long id) throws VVMMessageNotFoundException
    {
        // try-with-resources closes the cursor on every path and skips the close when it is null.
        try (Cursor c = messagesRepository.getMessageFileData(id))
        {
            if (c == null || !c.moveToFirst()) { throw new VVMMessageNotFoundException(); }

            int mTypeIdx = c.getColumnIndex("type");
            return c.getInt(mTypeIdx);
        }
    }

    /**
     * @return a list of all messages which have a file saved
     **/
    public Cursor getCachedFiles()
    {
        return messagesRepository.getAllMsgsWithFile();
    }

    /**
     * Set the priority message, which is never chosen for deletion from the cache.
     *
     * @param id message priority to set
     */
    public void onSetPriorityMessageForDownload(long id)
    {
        log.d("Setting the priority message to ", id);
        priorityMessage = id;
    }

    /**
     * Undo the priority message for the purposes of deciding which files to
     * delete from the cache.
     * 
     */
    public void onUnsetPriorityMessage()
    {
        log.d("Unsetting the priority message");
        priorityMessage = -1;
    }
    
}
