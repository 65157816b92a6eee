package com.cysadex.common;

import android.text.TextUtils;

import com.cysadex.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Class for storing and retrieving recent usage information
 */
public enum RecentUsage {
  /**
   * Each constant stores up to MAX_RECENT_ENTRIES timestamped values as one comma-joined string
   * under its own key. With true, a value equal to the previous one is not stored again.
   */
  MOS_SCORES ("MosScores", false), // don't ignore dupes
  FAILED_CALLS ("FailedCalls", false),
  FAILED_IMS ("FailedIMs", false),
  SENT_IMS ("QueuedIMs", false),
  NETWORKS ("WiFiSSIDs", true); // ignore dupes
    
    // max number of entries stored
    public static final int MAX_RECENT_ENTRIES = 5;
    
    // on adding a value the comma separator is replaced by this string
    private static final String SEPARATOR_REPLACEMENT = ";";
    
    // separator for address / date entries
    private static final String SEPARATOR = ",";
    
    private final String mName;
    private final boolean mIgnoreDuplicates;
    /**
     * Held only in memory, so it is lost on restart. After a restart the stored newest entry still
     * catches a repeat.
     */
    private String mLastValue;
    
    RecentUsage (String name, boolean ignoreDuplicates) {
        mName = name;
        mIgnoreDuplicates = ignoreDuplicates;
    }
    
    /**
     * @param value to store  
     */
    public synchronized void add(String value) {
        // Commas would split one value into two entries on read, so "a,b" is stored as "a;b". Null
        // input throws.
        value = value.replace(SEPARATOR, SEPARATOR_REPLACEMENT);
            
        if (mIgnoreDuplicates && value.equals(mLastValue)) {
            return;
        }
        
        // read the existing list and make sure it's no bigger than allowed
        TreeSet<String> entries = new TreeSet<String>(get());
        while (entries.size() > MAX_RECENT_ENTRIES) {
            entries.remove(entries.first());
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'z' ", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateTimeString = sdf.format(new Date());
        // The prefix "yyyy-MM-dd HH:mm:ss'z' " always formats to 21 chars, so substring(offset)
        // strips it back to the value.
        final int offset = dateTimeString.length();
        
        if (!entries.isEmpty()) {
            if (mIgnoreDuplicates) { 
                if (entries.last().substring(offset).equals(value)) {
                    mLastValue = value;
                    return;
                }
            }
            // With 5 entries stored, the oldest is dropped before adding, so at most 5 are kept.
            if (entries.size() > MAX_RECENT_ENTRIES -1) {
                // drop the first, older, entry to make room for the new entry
                entries.remove(entries.first());
            }
        }
        
        entries.add(dateTimeString + value);
        mLastValue = value;
        
        String entryString = TextUtils.join(SEPARATOR, entries);
        
        Constants.putString(mName, entryString);
    }
    
    /** 
     * @return the list(ArrayList) containing the recent entries (first is 
     * oldest) 
     */
    public List<String> get() {
        String entries = Constants.getString(mName);
        
        if (!Strings.isEmpty(entries)) {
            // A missing or empty stored string gives an empty list. Either way the caller gets a
            // fresh mutable list.
            return new ArrayList<String> (Arrays.asList(entries.split(SEPARATOR)));
        } else {
            return new ArrayList<String> ();
        }
    }
    
    // @return true if the list is empty
    public boolean empty() {
        return get().isEmpty();
    }
    
    // @return list containing entries(latest to earliest), with a newline
    //         after each entry
    public StringBuffer log() {
        StringBuffer sb = new StringBuffer();
        
        List<String> entries = get();
        Collections.reverse(entries);
        for (String s : entries) {
            sb.append(s).append("\n");
        }
        return sb;
    }

    /**
     * Helper method to shorten the CallId to a smaller version for the call 
     * history reporting (if the callid exceeds a maximum length)
     * 
     * @param callId
     * @return a shortened call id or the original string, if below the max 
     *         length
     */
    public static String shortenCallId(String callId) {
        // Example: "abcdefghijkl@host" gives "abcd..hijkl..", and "abcdefghijkl" gives
        // "abcde..hijkl". Ids of 10 chars or fewer are returned unchanged, and null throws.
        final int MAX_LENGTH = 10;
        final int START_AFTER_AT = 5;
        if (callId.length() > MAX_LENGTH) {
            if (callId.contains("@")) {
                int atIndex = callId.indexOf('@');
                if (atIndex<MAX_LENGTH) {
                    // simple truncation to MAX_LENGTH 
                    return callId.substring(0, MAX_LENGTH) + "..";
                } else {
                    // return the first 4 chars and the last 5 chars before
                    // the @ - which straddle the unique identifier
                    return callId.substring(0, 4) + ".." +
                             callId.substring(atIndex - START_AFTER_AT,atIndex) + "..";
                }
            } else {
                // just return first five and last five chars
                return callId.substring(0, MAX_LENGTH/2) + ".." +
                       callId.substring(callId.length()-(MAX_LENGTH/2));
            }
        }
        return callId;
    }
}
