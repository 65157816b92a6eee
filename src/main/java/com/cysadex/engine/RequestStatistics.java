package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Instances of this class record the outcomes of recent requests.
 * There is one RequestStatistics instance per mailbox.
 * 
 */
public class RequestStatistics
{
    /**
     * Keeps a bounded history of request outcomes per mailbox number, readable through toString
     * and dumpAllInstances.
     */
    private static final Logger log = new Logger(RequestStatistics.class);

    private enum EntryType
    {
        SUCCESS_GOT_EVENTS,
        FAILED,
        START,
        TOO_OLD,
        SUCCESS_NO_EVENTS,
        EXCEPTION,
    }

    /**
     * Records the outcome of a single request.
     */
    public static class RequestEntry
    {
        private long mTimestamp;
        private EntryType mResult;
        private long mDuration;
        private Class<?> mClass;

        /**
         * Overwrites every field, so a recycled entry keeps nothing from its earlier use. The
         * timestamp is the moment of this call.
         */
        public void setUp(EntryType aResult,
                          long aDuration,
                          Class<?> aClass)
        {
            mTimestamp = System.currentTimeMillis();
            mResult = aResult;
            mDuration = aDuration;
            mClass = aClass;
        }

        public String toString()
        {
            String className = (mClass == null) ? "null" : mClass.getName();
            return "" + mTimestamp + " " + mResult + ", Duration=" + mDuration + ", Class=" + className;
        }
    }

    /**
     * Once 200 entries exist, each new outcome reuses the oldest one, so the 201st call overwrites
     * the first.
     */
    static final int MAX_ENTRIES = 200;
    private final ArrayDeque<RequestEntry> mEntries = new ArrayDeque<>();

    private final String mMailboxNumber;
    
    // This is used to map the mailbox number to the RequestStatistics instance for that mailbox.
    private static final Map<String, RequestStatistics> sInstances =
        Collections.synchronizedMap(new WeakHashMap<String, RequestStatistics>());

    private RequestStatistics(String aNumber)
    {
        mMailboxNumber = aNumber;
        sInstances.put(mMailboxNumber, this);
    }

    /*
     * Retrieve the request statistics instance corresponding to this mailbox number.
     * 
     * If an entry in the sInstances map cannot be found for this mailbox, a new one is
     * created.
     */
    public static synchronized RequestStatistics getRequestStatsInstance(String aMailboxNumber)
    {
        // Synchronized on the class so the lookup and creation happen together, and callers for
        // one number share an instance.
        RequestStatistics ret = sInstances.get(aMailboxNumber);
        if (ret == null)
        {
            ret = new RequestStatistics(aMailboxNumber);
            sInstances.put(aMailboxNumber, ret);
        }

        return ret;
    }

    /**
     * The reconnect interval is stored in the duration field of the START entry.
     */
    public void onStartRequest(long aReconnectInterval)
    {
        log.d("onStartRequest");
        insertOrRecycleEntry().setUp(EntryType.START, aReconnectInterval, null);
    }

	public void onSuccessGotEvents()
	{
        log.d("onSuccessGotEvents");
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_GOT_EVENTS, 0, null);
    }    

    public void onSuccessNoEvents()
    {
        log.d("onSuccessNoEvents");
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_NO_EVENTS, 0, null);
    }

    /**
     * Socket timeouts are recorded as FAILED.
     */
    public void onSocketTimeout()
    {
        log.d("onFailure");
        insertOrRecycleEntry().setUp(EntryType.FAILED, 0, null);
    }

    public void onLastRequestTooOld()
    {
        log.d("onLastRequestTooOld");
        insertOrRecycleEntry().setUp(EntryType.TOO_OLD, 0, null);
    }

    public void onException(Throwable aThrowable)
    {
        log.d("onException");
        // aThrowable must not be null. Only its class is kept, not its message.
        insertOrRecycleEntry().setUp(EntryType.EXCEPTION, 0, aThrowable.getClass());
    }

    /**
     * This is returned when an entry is required.
     *
     * If the entry table is not yet full, a new RequestEntry object is created and returned; otherwise,
     * an existing (oldest) entry is recycled to avoid a memory leak.
     *
     * In either case, the entry is added to the entry table.
     */
    private RequestEntry insertOrRecycleEntry()
    {
        RequestEntry entry;
        synchronized(mEntries)
        {
            if (mEntries.size() >= MAX_ENTRIES)
            {
                if (log.isLoggingVerbose())
                {
                    log.v("Recycling oldest entry");
                }

                // The recycled entry is moved to the tail, so the deque stays ordered oldest
                // first.
                entry = mEntries.removeFirst();
            }
            else
            {
                if (log.isLoggingVerbose())
                {
                    log.v("Entries not full, adding one");
                }

                entry = new RequestEntry();
            }

            mEntries.add(entry);
        }

        return entry;
    }


    public static String dumpAllInstances()
    {
        StringBuilder builder = new StringBuilder();
        synchronized (sInstances)
        {
            for (RequestStatistics rs : sInstances.values())
            {
                // Both dumps show entries oldest first.
                if (rs != null)
                {
                   builder.append(rs.toString()).append('\n');
                }
            }
        }

        return builder.toString();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Comet request stats for " + mMailboxNumber + ":" + '\n');

        synchronized(mEntries)
        {
            for (RequestEntry entry : mEntries)
            {
                builder.append(entry.toString()).append('\n');
            }
        }

        return builder.toString();
    }
}
