/*
 * Turns a raw conversation cursor into the cursor behind the current-chats list. create() reads
 * every remaining input row, classifies it as a roster request, a group chat or a one-to-one chat,
 * and builds an IMConversationSummary for it, merging one-to-one rows that resolve to the same
 * contact into one summary. The summaries become rows of an in-memory MatrixCursor with three
 * extra columns (summary type, contact ID, presence level), and the participant lists gathered per
 * conversation ID are attached through the AugmentedCursor base. Observer registration and close
 * go to the input cursor, which this cursor owns from then on.
 */
package com.cysadex.im.frontend;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;

import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystem;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IMCurrentChatsCursor wraps a current chats cursor to present
 * it as List of IMConversationSummary to the list-adapter
 *
 */
class IMCurrentChatsCursor extends AugmentedCursor<List<JidRosterEntry>>
{
  private static final Logger log = new Logger(IMCurrentChatsCursor.class);
  /**
   * The input cursor stays open for the life of this cursor, because observers are registered on
   * it; it is released in close().
   */
  private final Cursor parentCursor;

  /**
   * Reads cursor_in with moveToNext from its current position, so the caller must pass it
   * positioned before the first row to see every row. Its columns must be in Query.PROJECTION
   * order, since every read uses the Query indices that the summary rows also use. The returned
   * cursor takes ownership of cursor_in.
   */
  public static IMCurrentChatsCursor create(Cursor cursor_in, IMSystem imSystem)
  {
    // Remember where 1-1 chats appear in our new cursor (keyed by contact ID)
    Map<Long, Integer> onetoOneChats = new HashMap<>();

    // Participant lists keyed by conversation ID, stored only when non-null and non-empty,
    // including for rows that are later ignored or hidden, such as group chats while group chat is
    // off.
    Map<String, List<JidRosterEntry>> resultsMap = new HashMap<>();
    List<IMConversationSummary> conversationSummaries = new ArrayList<>();

    boolean doShowGroupChat = IMHelper.isGroupChatEnabled();

    while (cursor_in.moveToNext())
    {
      // check for conversationId
      String conversationId = cursor_in.getString(Query.COL_INDEX_CONVERSATION_ID);
      // Only the empty string is skipped here; a null ID is not equal to "" and goes on to
      // isGroupChatRoomId.
      if ("".equals(conversationId)) continue; // skip empty conversation's

      List<JidRosterEntry> jidRosterEntryList;
      // One-to-one conversations look up roster entries for the ID, while group rooms look up
      // their participants; either list may be null.
      if (!GroupChatManager.isGroupChatRoomId(conversationId))
      {
        jidRosterEntryList = imSystem.getJidRosterEntries(conversationId);
        if((jidRosterEntryList != null) && !jidRosterEntryList.isEmpty())
        {
          resultsMap.put(conversationId, jidRosterEntryList);
        }
      }
      else
      {
        jidRosterEntryList = imSystem.getGroupParticipantsEntries(conversationId);
        if((jidRosterEntryList != null) && !jidRosterEntryList.isEmpty())
        {
          resultsMap.put(conversationId, jidRosterEntryList);
        }
      }

      int type = cursor_in.getInt(Query.COL_INDEX_ITEM_TABLE_TYPE);
      // Roster requests are added whatever the participant lookup returned, so they never depend
      // on jidRosterEntryList.
      if (type == 2) // roster request
      {
        // Special case for requests to add you - add this to the cursor immediately
        IMConversationSummary.add(cursor_in, conversationSummaries, IMConversationType.ROSTER_REQUEST, false);
      }
      else
      {
        // Normal case (messages in conversations) - sort each entry into what type of chat it is...

        if (GroupChatManager.isGroupChatRoomId(conversationId))
        {
          // Only add Group entry if groupchat is enabled; we could still have group chat conversations in the table for a while without the group chat being enabled.
          if (doShowGroupChat)
          {
            IMConversationSummary.add(cursor_in, conversationSummaries, IMConversationType.GROUP_CHAT, false);
          }
        }
        else // One to One chat
        {
          // isSms makes the summary store null in the type column, which combineWith then treats
          // as "keep the older value".
          boolean isSms = (type == 5); // SMS message
          // Get contacts of other participants
          if ((isSms && !IMHelper.isSmsEnabled()) || jidRosterEntryList == null || jidRosterEntryList.isEmpty())
          {
            // The row is dropped when it is SMS with SMS disabled, or when no participant was
            // found.
            log.w("Conversation ignored (due to no recipients?): ", jidRosterEntryList, " type: ", type);
          }
          else if (jidRosterEntryList.size() == 1) {
            // Normal case - 1 other participant

            JidRosterEntry jidRosterEntry = jidRosterEntryList.get(0);
            // Presence 0 means "no presence known"; combineWith never overwrites a stored presence
            // with 0.
            final int presenceLevel = (jidRosterEntry.presence != null) ? jidRosterEntry.presence.level : 0;

            // - Case of single contact failing the ContactClassifier
            if (jidRosterEntry.multipleContacts) {
              IMConversationSummary.add(cursor_in, conversationSummaries, IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS, isSms);
            } else if (jidRosterEntry.isContact()) {
              // - One to one with 1 contact - make/combine as appropriate.
              IMConversationSummary.updateOrAdd(cursor_in, conversationSummaries, isSms, jidRosterEntry.getContactId(), presenceLevel, onetoOneChats);
            } else {
              // - One to one with 0 contacts - add.
              IMConversationSummary.add(cursor_in, conversationSummaries, IMConversationType.ONE_TO_ONE_NO_CONTACT, isSms);
            }
          } else {
            // A non-group conversation with two or more participants produces no row.
            log.w("Conversation ignored (due to multiple recipients?): ", jidRosterEntryList, " type: ", type);
          }
        }
      }
    }

    // Rows follow the order in which summaries were first added, so a merged contact keeps the
    // position of its earliest input row.
    MatrixCursor cursor_out = new MatrixCursor(Query.CONVERSATION_SUMMARY_PROJECTION);
    for (IMConversationSummary summary : conversationSummaries)
    {
      cursor_out.addRow(summary.getObjectList());
    }

    IMCurrentChatsCursor cursor = new IMCurrentChatsCursor(cursor_in, cursor_out, resultsMap);
    // With no rows, moveToPosition(0) returns false and leaves the cursor past the end.
    cursor.moveToPosition(0);
    return cursor;
  }

  /**
   * The conversation ID column of each output row is the key used to look up its participant list
   * in contactListMap.
   */
  private IMCurrentChatsCursor(Cursor parentCursor, MatrixCursor childCursor, Map<String, List<JidRosterEntry>> contactListMap)
  {
    // Store custom column of type List<JidRosterEntry>
    super(childCursor, Query.COL_INDEX_CONVERSATION_ID /* This is the key for the contactMap */, contactListMap);
    this.parentCursor = parentCursor;
  }

  /**
   * Content and data-set observers are forwarded to the input cursor, so change notifications on
   * the underlying data reach whoever registered here; the in-memory rows raise none of their own.
   */
  @Override
  public void registerContentObserver(ContentObserver observer) {
    this.parentCursor.registerContentObserver(observer);
  }

  @Override
  public void unregisterContentObserver(ContentObserver observer) {
    this.parentCursor.unregisterContentObserver(observer);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    this.parentCursor.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    this.parentCursor.unregisterDataSetObserver(observer);
  }

  /**
   * Closes the in-memory rows through the base class first, then the input cursor.
   */
  @Override
  public void close() {
    super.close();
    CloseableUtils.safeClose(this.parentCursor);
  }

  /**
   * One output row held as an Object[] in CONVERSATION_SUMMARY_PROJECTION order. combineWith
   * changes it in place, and getObjectList hands out that same array.
   */
  private static class IMConversationSummary
  {
    private static final Logger log = new Logger(IMConversationSummary.class);

    private final Object[] objectList;

    /**
     * Copies the input's current row. Indices 0 to 21 are read from and written to the same
     * positions, so the input and output projections must keep the same order. The three trailing
     * values fill the columns at COL_INDEX_CONVERSATION_SUMMARY_TYPE, COL_INDEX_CONTACT_ID and
     * COL_INDEX_PRESENCE_LEVEL.
     */
    private IMConversationSummary(Cursor cursor, IMConversationType convType, boolean isSms, long contactId, int presenceLevel)
    {
      this(new Object[]
          {
              cursor.getLong(Query.COL_INDEX_ID),
              cursor.getString(Query.COL_INDEX_CONVERSATION_ID),
              cursor.getInt(Query.COL_INDEX_COUNT),
              cursor.getString(Query.COL_INDEX_TEXT),
              cursor.getString(Query.COL_INDEX_DATE),
              (isSms) ? null : cursor.getInt(Query.COL_INDEX_TYPE),
              cursor.getInt(Query.COL_INDEX_STATUS),
              cursor.getInt(Query.COL_INDEX_EDITED),
              cursor.getInt(Query.COL_INDEX_DELIVERY_REPORT),
              cursor.getString(Query.COL_INDEX_SUBJECT),
              cursor.getInt(Query.COL_INDEX_NOTIFICATIONS),
              cursor.getInt(Query.COL_INDEX_STATUS_JOINED),
              cursor.getString(Query.COL_INDEX_GROUP_ITEM_SUBJECT),
              cursor.getInt(Query.COL_INDEX_TYPE_ID),
              cursor.getInt(Query.COL_INDEX_ITEM_TABLE_TYPE),
              cursor.getString(Query.COL_INDEX_REMOTE_JID),
              cursor.getString(Query.COL_INDEX_DIR),
              cursor.getInt(Query.COL_INDEX_FILE_STATUS),
              cursor.getInt(Query.COL_INDEX_FILE_SIZE),
              cursor.getString(Query.COL_INDEX_FILE_NAME),
              cursor.getString(Query.COL_INDEX_OBJECT_JID),
              cursor.getString(Query.COL_INDEX_NICK),
              convType.ordinal(),
              contactId,
              presenceLevel
          });
    }

    private IMConversationSummary(Object[] list)
    {
      this.objectList = list;
    }

    public Object[] getObjectList()
    {
      return this.objectList;
    }

    private Object getField(int index)
    {
      return this.objectList[index];
    }

    /**
     * @return True if the date of this summary is earlier than the date of entryFrom.
     */
    private boolean isOlderThan(IMConversationSummary entryFrom)
    {
      // Dates are stored as strings and parsed as long, so Long.valueOf throws
      // NumberFormatException on a null or non-numeric date. This is reached only when two
      // one-to-one rows merge.
      Long mDate = Long.valueOf((String) this.getField(Query.COL_INDEX_DATE));
      Long entryFromDate = Long.valueOf((String) entryFrom.getField(Query.COL_INDEX_DATE));

      // Equal dates give false, so combine treats an equal-dated existing entry as the newer one.
      boolean result = mDate < entryFromDate;
      return result;
    }

    /**
     * Merges entryFrom into this summary. Date and text stay those of this summary, and _id comes
     * from entryFrom. Counts add up, a non-zero presence and a non-null type from entryFrom
     * replace this summary's own, and the conversation IDs are joined.
     */
    private void combineWith(IMConversationSummary entryFrom)
    {
      // entryFrom has newer entry for these fields:
      this.objectList[Query.COL_INDEX_ID] = entryFrom.getField(Query.COL_INDEX_ID);
      // Example: counts 3 and 2 give 5. Both values are boxed Integer from getInt.
      this.objectList[Query.COL_INDEX_COUNT] = (Integer) this.objectList[Query.COL_INDEX_COUNT] + (Integer) entryFrom.getField(Query.COL_INDEX_COUNT);

      // Overwrite to have the most recent presence
      int presence = (Integer) entryFrom.getField(Query.COL_INDEX_PRESENCE_LEVEL);
      if (presence != 0)
      {
        this.objectList[Query.COL_INDEX_PRESENCE_LEVEL] = presence;
      }

      // Overwrite (but lose data) if we have a null non_msg_type - so, the most recent would show 'can't chat' - but older messages still show prev text
      Integer non_msg_type = (Integer) entryFrom.getField(Query.COL_INDEX_TYPE);
      if (non_msg_type != null)
      {
        this.objectList[Query.COL_INDEX_TYPE] = non_msg_type;
      }

      // And, combine our IDs
      String prev_id = (String) this.objectList[Query.COL_INDEX_CONVERSATION_ID];
      // Example: "a" merged with "b" becomes "a,b", with this summary's ID first, so the column
      // can hold several comma-separated IDs.
      this.objectList[Query.COL_INDEX_CONVERSATION_ID] = this.objectList[Query.COL_INDEX_CONVERSATION_ID] + "," + entryFrom.getField(Query.COL_INDEX_CONVERSATION_ID);
      log.i("  Combined conversation ID: ", this.objectList[Query.COL_INDEX_CONVERSATION_ID], " (was ", prev_id, ")");
    }

    static void add(Cursor cursor, List<IMConversationSummary> results, IMConversationType type, boolean isSms)
    {
      String conversationId = cursor.getString(Query.COL_INDEX_CONVERSATION_ID);
      log.i("Add conversation summary (", type, ") for conversation ID:", conversationId, ", isSms:", isSms);
      // Rows without a single contact get contact ID 0 and presence 0.
      IMConversationSummary entry = new IMConversationSummary(cursor, type, isSms, 0L, 0); // 0 not a real contactId
      results.add(entry);
    }

    /**
     * After the optional swap, entry is the summary whose date is not older. It absorbs the other
     * summary and is stored at result_index.
     */
    private static void combine(List<IMConversationSummary> results, int result_index, IMConversationSummary entry)
    {
      IMConversationSummary existing_entry = results.get(result_index);
      // Example: existing date "200", new date "100". The existing entry is not older, so the two
      // swap, the existing entry absorbs the new one and stays in the slot. With "100" and "200"
      // there is no swap, and the new entry absorbs the old one and replaces it.
      if (!existing_entry.isOlderThan(entry))
      {
        // For the given sort order, this will ensure that the date and text is from the most recent messages.
        IMConversationSummary temp = existing_entry;
        existing_entry = entry;
        entry = temp;
      }
      entry.combineWith(existing_entry);
      results.set(result_index, entry);
    }

    /**
     * onetoOneChats maps a contact ID to its index in results. Indices stay valid because results
     * only grows by add and combine replaces in place with set.
     */
    static void updateOrAdd(Cursor cursor, List<IMConversationSummary> results, boolean isSms, long contactId, int presenceLevel, Map<Long, Integer> onetoOneChats)
    {
      IMConversationSummary entry = new IMConversationSummary(cursor, IMConversationType.ONE_TO_ONE_WITH_CONTACT, isSms, contactId, presenceLevel);

      Integer result_index = onetoOneChats.get(contactId);

      if (result_index == null)
      {
        log.i("Add conversation summary (1-1) for conversation ID:", cursor.getString(Query.COL_INDEX_CONVERSATION_ID), ", contactId: ", contactId, ", isSms: ", isSms);
        // results.size() taken before the add is the index the new entry will occupy.
        onetoOneChats.put(contactId, results.size());
        results.add(entry);
      }
      else
      {
        // Combine this chat with an existing one
        log.i("Combine conversation summary (1-1) for conversation ID:", cursor.getString(Query.COL_INDEX_CONVERSATION_ID), ", contactId:", contactId, ", isSms:", isSms, ", with existing rowIndex:", result_index);
        combine(results, result_index, entry);
      }
    }
  }

  /**
   * Indices 0 to 21 apply to both PROJECTION and CONVERSATION_SUMMARY_PROJECTION, while 22 to 24
   * exist only in the summary projection. The summary constructor's array must follow this order.
   */
  interface Query
  {
    int COL_INDEX_ID = 0;
    int COL_INDEX_CONVERSATION_ID = 1; // Notice that the conversation_id may contain more than one value, following a combine.
    int COL_INDEX_COUNT = 2;
    int COL_INDEX_TEXT = 3;
    int COL_INDEX_DATE = 4;
    int COL_INDEX_TYPE = 5;
    int COL_INDEX_STATUS = 6;
    int COL_INDEX_EDITED = 7;
    int COL_INDEX_DELIVERY_REPORT = 8;
    int COL_INDEX_SUBJECT = 9;
    int COL_INDEX_NOTIFICATIONS = 10;
    int COL_INDEX_STATUS_JOINED = 11;
    int COL_INDEX_GROUP_ITEM_SUBJECT = 12;
    int COL_INDEX_TYPE_ID = 13;
    int COL_INDEX_ITEM_TABLE_TYPE = 14;
    int COL_INDEX_REMOTE_JID = 15;
    int COL_INDEX_DIR = 16;
    int COL_INDEX_FILE_STATUS = 17;
    int COL_INDEX_FILE_SIZE = 18;
    int COL_INDEX_FILE_NAME = 19;
    int COL_INDEX_OBJECT_JID = 20;
    int COL_INDEX_NICK = 21;
    int COL_INDEX_CONVERSATION_SUMMARY_TYPE = 22;
    int COL_INDEX_CONTACT_ID = 23;
    int COL_INDEX_PRESENCE_LEVEL = 24;

    String[] PROJECTION = new String[]
    {
      "_id",
      "conversation_id",
      "count",
      "text",
      "date",
      "type",
      "status",
      "edited",
      "delivery_report",
      "subject_id",
      "notifications_id",
      "status_joined",
      "group_item_subject",
      "type_id",
      "item_table_type",
      "remote_jid",
      "dir",
      "file_status",
      "file_size",
      "external_filename",
      "object_jid",
      "nick"
    };

    /**
     * Names of the three columns appended after the input columns in the summary cursor.
     */
    String COL_CONTACT_ID = "contact_id";
    String COL_CONVERSATION_SUMMARY_TYPE = "conversation_summary_type";
    String COL_PRESENCE_LEVEL = "presence_level";

    String[] CONVERSATION_SUMMARY_PROJECTION = new String[]
    {
      "_id",
      "conversation_id",
      "count",
      "text",
      "date",
      "type",
      "status",
      "edited",
      "delivery_report",
      "subject_id",
      "notifications_id",
      "status_joined",
      "group_item_subject",
      "type_id",
      "item_table_type",
      "remote_jid",
      "dir",
      "file_status",
      "file_size",
      "external_filename",
      "object_jid",
      "nick",
      COL_CONVERSATION_SUMMARY_TYPE,
      COL_CONTACT_ID,
      COL_PRESENCE_LEVEL
    };

    /**
     * Row query to select only rows with set dates
     */
    String SELECTION_WITH_DATE = "date IS NOT NULL";
    /**
     * Row query order by date
     */
    String ORDER_BY_DATE = "(CASE WHEN status_joined IS NULL AND item_table_type = 2 THEN 0 ELSE 1 END),date DESC, conversation_id COLLATE NOCASE";
  }
}
