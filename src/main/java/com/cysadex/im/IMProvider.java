package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.SimpleContentProvider;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Content provider for IM items, attachments, rosters and group chats. Each Uri pattern maps to
 * one table or view, and the path segments become a WHERE constraint that is ANDed with the
 * caller's selection.
 */
public class IMProvider extends SimpleContentProvider
{
  private static final Logger log = new Logger(IMProvider.class);

  /** The authority for the IM provider */
  public static final String AUTHORITY =
    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im";

  /** The content:// style URL for IM */
  public static final Uri CONTACT_HISTORY_CONTENT_URI = buildUri("/im");
  public static final Uri CONVERSATION_CONTENT_URI =
    buildUri("/conversation");
  public static final Uri CHAT_LIST_CONTENT_URI = buildUri("/chat");
  public static final Uri ROSTER_CONTENT_URI = buildUri("/roster");
  public static final Uri MESSAGE_MAP_CONTENT_URI = buildUri("/imsmpp");
  public static final Uri MESSAGE_FRAGMENT_CONTENT_URI =
    buildUri("/imfragment");
  public static final Uri ATTACHMENT_CONTENT_URI = buildUri("/attachment");
  public static final Uri ATTACHMENT_FOR_IM_CONTENT_URI =
    buildUri("/attachment/im");
  public static final Uri ATTACHMENT_FOR_DRAFT_CONTENT_URI =
    buildUri("/attachment/draft");
  public static final Uri UNACKED_ITEM_COUNT_VIEW_URI =
    buildUri("/unackeditemcountview");
  public static final Uri LATEST_ITEM_VIEW_URI = buildUri("/latestitemview");
  public static final Uri GROUP_CHAT_LIST_CONTENT_URI =
    buildUri("/groupchat");
  public static final Uri GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI =
    buildUri("/participants");
  public static final Uri GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI =
    buildUri("/participantsview");
  public static final Uri GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI =
    buildUri("/conversationview");
  public static final Uri GROUP_CHAT_ITEM_LIST_CONTENT_URI =
    buildUri("/groupchatitems");
  public static final Uri GROUP_CONTACT_CONTENT_URI =
    buildUri("/groupcontacts");
  public static final Uri GROUP_CONTACT_MEMBERS_CONTENT_URI =
    buildUri("/groupcontactmembers");
  public static final Uri GROUP_CONTACT_MEMBERS_BY_JID_CONTENT_URI =
    buildUri("/groupcontactmembersbyjid");

  private static Uri buildUri(String path)
  {
    return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .path(path)
                .build();
  }

  // Uris handled by this provider
  enum Match
  {
    /**
     * NONE must stay first. Its ordinal 0 is skipped when the Uris are registered, and every other
     * constant's ordinal is its match code.
     */
    NONE(null, null, null),
    IM("im"                    , "vnd.android.cursor.dir/contacthistoryitem",
                                               "ItemTable"           ),
    IM_CONTACT(
        "im/*",
        "vnd.android.cursor.dir/contacthistoryitem",
        "ItemTable"           ),
    IM_CONTACT_ITEM(
        "im/*/#",
        "vnd.android.cursor.item/contacthistoryitem",
        "ItemTable"           ),
    IM_FOR_CONVERSATION(
        "conversation",
        "vnd.android.cursor.dir/contacthistoryconversationitem",
        "ItemTable"           ),
    IM_CONTACT_FOR_CONVERSATION(
        "conversation/*",
        "vnd.android.cursor.dir/contacthistoryconversationitem",
        "ItemTable"           ),
    IM_CONTACT_ITEM_FOR_CONVERSATION(
        "conversation/*/#",
        "vnd.android.cursor.item/contacthistoryconversationitem",
        "ItemTable"           ),
    CHAT("chat", "vnd.android.cursor.dir/contacthistorychat",
                                "ConversationListView"          ),
    ROSTER("roster"            , "vnd.android.cursor.dir/imroster",
                                               "Roster"              ),
    ROSTER_ID("roster/#"        , "vnd.android.cursor.item/imroster",
                                                "Roster"              ),
    ROSTER_JID("roster/*"        , "vnd.android.cursor.item/imroster",
                                                "Roster"              ),
    SMPP("imsmpp", "vnd.android.cursor.dir/im_smpp_map",
                                        "ItemMapTable"                  ),
    SMPP_CONTACT("imsmpp/*", "vnd.android.cursor.dir/im_smpp_map",
                                        "ItemMapTable"                  ),
    SMPP_CONTACT_ITEM("imsmpp/*/#", "vnd.android.cursor.item/im_smpp_map",
                                        "ItemMapTable"                  ),
    FRAGMENT("imfragment", "vnd.android.cursor.dir/im_fragment_map",
                                        "ItemFragmentTable"          ),
    FRAGMENT_CONTACT(
        "imfragment/*", "vnd.android.cursor.dir/im_fragment_map",
        "ItemFragmentTable"          ),
    FRAGMENT_CONTACT_ID(
        "imfragment/*/#", "vnd.android.cursor.item/im_fragment_map",
        "ItemFragmentTable"          ),
    ATTACHMENT("attachment", "vnd.android.cursor.dir/attachment",
                                        "AttachmentTable"               ),
    ATTACHMENT_ID(
        "attachment/#", "vnd.android.cursor.item/attachment",
        "AttachmentTable"               ),
    ATTACHMENT_FOR_IM(
        "attachment/im/#", "vnd.android.cursor.dir/attachment",
        "AttachmentTable"               ),
    ATTACHMENT_FOR_DRAFT(
        "attachment/draft/*", "vnd.android.cursor.dir/attachment",
        "AttachmentTable"               ),
    UNACKED_ITEM_COUNT_VIEW_ALL(
        "unackeditemcountview", "vnd.android.cursor.dir/unackeditemcountview",
        "UnackedItemCount"                        ),
    LATEST_ITEM_VIEW_ALL(
        "latestitemview", "vnd.android.cursor.dir/latestitemview",
        "LatestItemView"                        ),
    GROUP_CHAT(
        "groupchat", "vnd.android.cursor.dir/groupchat",
        "GroupChatTable"                              ),
    GROUP_CHAT_JID(
        "groupchat/*", "vnd.android.cursor.dir/groupchat",
        "GroupChatTable"                              ),
    GROUP_CHAT_ALL_PARTICIPANTS(
        "participants", "vnd.android.cursor.dir/participants",
        "ParticipantsTable"                       ),
    GROUP_CHAT_PARTICIPANTS(
        "participants/*", "vnd.android.cursor.dir/participants",
        "ParticipantsTable"                       ),
    GROUP_CHAT_PARTICIPANT_JID(
        "participants/*/*", "vnd.android.cursor.item/participants",
        "ParticipantsTable"                       ),
    GROUP_CHAT_PARTICIPANTS_VIEW_ONE_PARTICIPANT(
        "participantsview/*/*", "vnd.android.cursor.dir/participantsview",
        "ParticipantsView"                       ),
    GROUP_CHAT_PARTICIPANTS_VIEW(
        "participantsview/*", "vnd.android.cursor.dir/participantsview",
        "ParticipantsView"                       ),
    GROUP_CHAT_PARTICIPANTS_VIEW_ALL(
        "participantsview", "vnd.android.cursor.dir/participantsview",
        "ParticipantsView"                       ),
    GROUP_CHAT_CONVERSATION_VIEW(
        "conversationview/*", "vnd.android.cursor.dir/conversationview",
        "ConversationView"                       ),
    GROUP_CHAT_CONVERSATION_VIEW_ALL(
        "conversationview", "vnd.android.cursor.dir/conversationview",
        "ConversationView"                       ),
    GROUP_CHAT_ALL_ITEMS(
        "groupchatitems", "vnd.android.cursor.dir/groupchatitems",
        "GroupItemTable"                              ),
    GROUP_CHAT_ITEMS(
        "groupchatitems/*", "vnd.android.cursor.dir/groupchatitems",
        "GroupItemTable"                              ),
    GROUP_CONTACTS_ALL(
        "groupcontacts", "vnd.android.cursor.dir/groupcontacts",
        "GroupContactTable"                       ),
    GROUP_CONTACTS_BY_ID(
        "groupcontacts/*", "vnd.android.cursor.dir/groupcontacts",
        "GroupContactTable"                       ),
    GROUP_CONTACT_MEMBERS(
        "groupcontactmembers", "vnd.android.cursor.dir/groupcontactmembers",
        "GroupContactMemberTable"                 ),
    GROUP_CONTACT_MEMBERS_BY_ID(
        "groupcontactmembers/*", "vnd.android.cursor.dir/groupcontactmembers",
        "GroupContactMemberTable"                 ),
    GROUP_CONTACT_MEMBERS_BY_JID(
        "groupcontactmembersbyjid/*", "vnd.android.cursor.dir/groupcontactmembers",
        "GroupContactMemberTable"                 );

    /**
     * uri is the pattern registered with the matcher, and type is the MIME type returned by
     * getType.
     */
    final String uri;
    final String type;
    private final String mTable;

    boolean notifyChatList = true;

    Match(String uri, String type, String table)
    {
      this.uri = uri;
      this.type = type;
      this.mTable = table;
    }

    Match(String uri, String type, String table, boolean notifyChatList)
    {
      this(uri, type, table);
      this.notifyChatList = notifyChatList;
    }

    /**
     * isForQuery does not change the result. Every pattern maps to a single table or view.
     */
    String getTable(boolean isForQuery)
    {
      return mTable;
    }

    static Match fromOrdinal(int ord)
    {
      Match[] values = values();
      // Rejects ordinal 0 (NONE is never registered) and the matcher's NO_MATCH value of -1. A
      // null result therefore always means the Uri is not one of ours, and NONE is never returned.
      if (ord > 0 && ord < values.length)
      {
        return values[ord];
      }
      return null;
    }
  }

  /** Standard UriMatcher */
  private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  // Register the Uris
  static
  {
    // Ordinals double as match codes, so the result of sUriMatcher.match can be turned back into a
    // Match with fromOrdinal.
    for (Match u : Match.values())
    {
      if (u.ordinal() > 0)
      {
        sUriMatcher.addURI(IMProvider.AUTHORITY, u.uri, u.ordinal());
      }
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int uriId = sUriMatcher.match(uri);
    Match m = Match.fromOrdinal(uriId);
    // A null selection means the Uri is not recognised, and nothing is deleted.
    selection = modifySelectionForUri(uriId, uri, selection);
    if (selection == null)
    {
      // Uri not recognised
      return 0;
    }

    int rc = 0;                 // The number of rows deleted
    int subItemsDeleted = 0;    // The number of subitems deleted
    int filesDeleted = 0;       // The number of files deleted
    int markedDeleted = 0;      // The number of items marked as deleted
    // Opened before the try: a failed open has already released its own hold.
    SQLiteDatabase db = helper.getWritableDatabase();
    try
    {
      String table = getTableName(uri, false);
      // Attachments go first, while the item rows can still be found by the same selection. Each
      // one is removed through the resolver, so it comes back into this provider as an
      // attachment/im/<id> delete.
      if (table.compareTo("ItemTable") == 0)
      {
        // Remove subitems
        subItemsDeleted = deleteAttachments(uri, selection, selectionArgs);
      }
      else if (table.compareTo("AttachmentTable") == 0)
      {
        // Remove any files we have
        if ((m == Match.ATTACHMENT_FOR_IM) ||
            (m == Match.ATTACHMENT_FOR_DRAFT))
        {
          // Files are named after the attachment row id, so they must be removed before the rows
          // that hold those ids. Deleting by attachment or attachment/# removes rows only and
          // leaves their files.
          filesDeleted = deleteAttachmentFiles(uri, selection, selectionArgs);
        }
      }
      // Delete the item(s)

      log.d("delete ", table, " ", selection,
               (selectionArgs == null) ?
                 "" : (" args:" + Arrays.toString(selectionArgs)));
      // Any segment that is a group chat room id switches the item delete from soft to hard.
      boolean deleteGroupChat = false;
      for (String uriPathElement : uri.getPathSegments())
      {
        if (GroupChatManager.isGroupChatRoomId(uriPathElement))
        {
          deleteGroupChat = true;
          break;
        }
      }

      // A Uri with a group chat room id in any path segment, or any table other than ItemTable, is
      // deleted outright. Only one-to-one items go through the keep-or-remove split below.
      if (deleteGroupChat || (table.compareTo("ItemTable") != 0))
      {
        rc = db.delete(table, selection, selectionArgs);
      }
      else
      {
        // Items of type 0 and 5 are not removed: they are marked as deleted
        // and their text is cleared.
        rc = db.delete(table,
                       "(" + selection + ") AND (type <> 0 AND type <> 5)",
                       selectionArgs);

        // Items of type 0 and 5 stay as rows with deleted = 1 and empty text. The deleted = 0
        // guard means a repeat delete neither rewrites them nor counts them again in
        // markedDeleted.
        String updateSel = "(" + selection + ") AND (" +
                           "(type = 0 OR type = 5) AND deleted = 0)";
        ContentValues values = new ContentValues(2);
        values.put("deleted", 1);
        values.put("text", "");
        markedDeleted = db.update(table, values, updateSel, selectionArgs);
      }
    }
    catch (SQLiteException e)
    {
      log.exception("Error accessing DB: ", e);
      // Fall through without deleting
    }
    catch (IllegalArgumentException e)
    {
      log.exception("Error using DB: ", e);
      // Fall through without deleting
    }
    finally
    {
      // Pairs with the database access above and runs whether or not an exception was caught.
      helper.release();
    }

    // A change is announced if anything at all happened, even when rc is 0 because every matched
    // item was only marked deleted.
    if ((subItemsDeleted > 0) ||
        (filesDeleted > 0) ||
        (rc > 0) ||
        (markedDeleted > 0))
    {
      notifyChange(uri);
      log.i("Deleted ",
                (subItemsDeleted > 0) ?
                  (subItemsDeleted + " subitems ") : "",
                (filesDeleted > 0) ?
                  (filesDeleted + " files ") : "",
                (rc > 0) ?
                  (rc + " items ") : "",
                (markedDeleted > 0) ?
                  (markedDeleted + " marked items ") : "",
                "for ", uri);
    }
    // Only rows physically removed are counted. Items that were only marked deleted, and
    // attachments removed on the side, still trigger a change notification but are not included in
    // this count.
    return rc;
  }

  /**
   * Deletes the attachments of all items matching uri and selection
   * @param uri
   * @param selection
   * @param selectionArgs
   * @return The number of items whose attachments were deleted
   */
  private int deleteAttachments(
    Uri uri, String selection, String[] selectionArgs)
  {
    // Counts items visited, not attachments removed. An item without an attachment still adds one.
    int attachmentsDeleted = 0;
    SQLiteDatabase db = helper.getReadableDatabase();
    try
    {
      String table = getTableName(uri, true);
      Cursor c = ManagedCursor.query(
                   db,
                   table,
                   new String[] {"_id"}, // columns
                   selection,
                   selectionArgs,
                   null,
                   null,
                   null
                 );
      if (c != null)
      {
        ContentResolver resolver = getContext().getContentResolver();
        while (c.moveToNext())
        {
          // Each item is removed through the resolver, so file deletion and notification happen as
          // for any attachment/im/<id> delete.
          deleteAttachmentForItem(resolver, c.getLong(0));
          ++attachmentsDeleted;
        }

        c.close();
      }
    }
    catch (SQLiteException e)
    {
      log.exception("Error accessing DB: ", e);
      // Fall through without deleting
    }
    catch (IllegalArgumentException e)
    {
      log.exception("Error using DB: ", e);
      // Fall through without deleting
    }
    finally
    {
      helper.release();
    }

    return attachmentsDeleted;
  }

  /**
   * Deletes all attachment files matching uri and selection
   * @param uri
   * @param selection
   * @param selectionArgs
   * @return The number of attachments whose files were processed
   */
  private int deleteAttachmentFiles(
    Uri uri, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    int rc = 0;

    try
    {
      String table = getTableName(uri, true);
      Cursor c = ManagedCursor.query(
                   db,
                   table,
                   new String[] {"_id"}, // columns
                   selection,
                   selectionArgs,
                   null,
                   null,
                   null
                 );
      if (c != null)
      {
        while (c.moveToNext())
        {
          long id = c.getLong(0);
          Uri attachmentUri = ContentUris.withAppendedId(ATTACHMENT_CONTENT_URI,
                                                         id);
          String attachmentFileName = attachmentFilePath(getContext(), attachmentUri);
          File attachmentFile = new File(attachmentFileName);
          // A missing file is only logged. The row is still deleted by the caller, and the
          // attachment still counts.
          boolean deleted = attachmentFile.delete();
          if (deleted == false)
          {
            log.d("failed to delete attachment");
          }
          ++rc;
        }

        c.close();
      }
    }
    catch (SQLiteException e)
    {
      log.exception("Error accessing DB: ", e);
      // Fall through without updating
    }
    catch (IllegalArgumentException e)
    {
      log.exception("Error using DB: ", e);
      // Fall through without updating
    }
    finally
    {
      helper.release();
    }

    return rc;
  }

  @Override
  public String getType(Uri uri)
  {
    Match m = Match.fromOrdinal(sUriMatcher.match(uri));

    String type = null;
    // Only a single attachment reports its own stored MIME type. Every other recognised Uri
    // reports the fixed type of its pattern, and an unrecognised one reports null.
    if (m == Match.ATTACHMENT_ID)
    {
      // Read the type from the attachment's row
      ContentResolver resolver = getContext().getContentResolver();
      // This goes back through this provider's query, so the selection becomes "_id = <id>". No
      // matching row leaves the type null.
      Cursor c = ManagedCursor.query(
                   resolver,
                   uri,
                   null);
      if ((c != null) &&
          (c.moveToFirst()))
      {
        long id = c.getInt(c.getColumnIndex("_id"));
        long imId = c.getInt(c.getColumnIndex("item_id"));
        String filename = c.getString(c.getColumnIndex("external_filename"));
        type = c.getString(c.getColumnIndex("mime_type"));
        log.i("getType ", uri,
               " attachment ", id,
               " im ", imId,
               " filename ", filename,
               " type ", type);
        // _id is unique, so more than one row is only logged, and the first row's type is used.
        if (c.getCount() > 1)
        {
          log.i("getType - there are ", c.getCount(),
                 " records for uri ", uri);
        }
      }

      CloseableUtils.safeClose(c);
    }
    else
    {
      if (m != null)
      {
        type = m.type;
      }
    }

    log.i("Type is ", type);

    return type;
  }

  /**
   * Helper to generate notifications on the right areas
   * @param uri
   */
  private void notifyChange(Uri uri)
  {
    // The chat list and the group participant and conversation views are built from these tables,
    // so every change notifies them as well as the Uri itself.
    ContentResolver cr = getContext().getContentResolver();
    cr.notifyChange(uri, null);
    cr.notifyChange(CHAT_LIST_CONTENT_URI, null);
    cr.notifyChange(GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, null);
    cr.notifyChange(GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI, null);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    log.d("Insert ", uri);
    // The notification is sent even when the insert returns null.
    Uri newUri = super.insert(uri, values);
    notifyChange(uri);
    return newUri;
  }

  @Override
  protected LockableDBHelper createHelper()
  {
    return new IMDBHelper(getContext());
  }

  @Override
  public Cursor query(Uri uri,
                      String[] projection,
                      String selection,
                      String[] selectionArgs,
                      String sortOrder)
  {
    int uriId = sUriMatcher.match(uri);
    selection = modifySelectionForUri(uriId, uri, selection);
    if (selection == null)
    {
      // An unrecognised Uri is not rejected here. It is passed on with an empty selection.
      selection = "";
    }

    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public int update(Uri uri,
                    ContentValues values,
                    String selection,
                    String[] selectionArgs)
  {
    int uriId = sUriMatcher.match(uri);
    // An unrecognised Uri updates nothing and sends no notification.
    selection = modifySelectionForUri(uriId, uri, selection);
    if (selection == null)
    {
      // Uri not recognised
      return 0;
    }

    int rc = super.update(uri, values, selection, selectionArgs);
    if (rc > 0)
    {
      notifyChange(uri);
    }
    return rc;
  }

  @Override
  protected String getTableName(Uri uri, boolean isForQuery)
  {
    // Throws for an unrecognised Uri. delete relies on this, catching the IllegalArgumentException
    // as an access error.
    Match m = Match.fromOrdinal(sUriMatcher.match(uri));
    if (m == null)
    {
      throw new IllegalArgumentException("Uri not recognised " + uri);
    }
    return m.getTable(isForQuery);
  }

  /**
   * Modifies the selection based on the uri.
   * <p /><p />
   * The uri format is "scheme://authority/path1/.../pathN".
   * The text including either 1 or the last 2 path elements define the selection.
   * <p /><p />
   * The selection has 2 constraints.  The first one relates to the uri
   * part, the second to the selection param.  The output is
   * "(<uri part>) AND (<selection>)".
   * <p /><p />
   * If the Uri is not recognised, it returns null.
   * @param uriId The id of the Uri
   * @param uri The uri whose path segments give the uri part
   * @param select The selection supplied by the caller, may be null
   * @return The generated selection statement
   */
  private String modifySelectionForUri(int uriId, Uri uri, String select)
  {
    // Returns null only for an unrecognised Uri. Example: conversation/a,b with caller selection
    // "x=1" gives "(conversation_id IN ('a','b')) AND (x=1)".
    StringBuilder ss = new StringBuilder();

    ss.append("(");

    Match m = Match.fromOrdinal(uriId);
    if (m == null)
    {
      return null;
    }

    switch (m)
    {
    // Whole-table Uris still produce "(1=1)" so that the caller's selection can always be appended
    // with AND.
    case NONE:
    case IM:
    case IM_FOR_CONVERSATION:
    case CHAT:
    case ROSTER:
    case ATTACHMENT:
    case SMPP:
    case FRAGMENT:
    case GROUP_CHAT:
    case GROUP_CHAT_ALL_ITEMS:
    case GROUP_CHAT_ALL_PARTICIPANTS:
    case GROUP_CHAT_PARTICIPANTS_VIEW_ALL:
    case GROUP_CHAT_CONVERSATION_VIEW_ALL:
    case UNACKED_ITEM_COUNT_VIEW_ALL:
    case LATEST_ITEM_VIEW_ALL:
    case GROUP_CONTACTS_ALL:
    case GROUP_CONTACT_MEMBERS:
      // Whole table - no constraint from the uri
      ss.append("1=1");
      break;

    case IM_CONTACT:
    case SMPP_CONTACT:
    case FRAGMENT_CONTACT:
      // Contact uri - need to add to the selection
      ss.append("remote_jid")
        .append(" = ");
      // Jids and other text segments are quoted and escaped. Only digit-only # segments are
      // appended bare.
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case IM_CONTACT_ITEM:
    case SMPP_CONTACT_ITEM:
    case FRAGMENT_CONTACT_ID:
      // Contact_id uri - need to add to the selection
      List<String> segments = uri.getPathSegments();
      ss.append("remote_jid")
        .append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, segments.get(segments.size()-2));
      ss.append(") AND (");
      // The # pattern only matches digits, so the id is appended unquoted. Example: im/user@host/7
      // gives "(remote_jid = 'user@host') AND (_id = 7)".
      ss.append("_id")
        .append(" = ")
        .append(uri.getLastPathSegment());
      break;

    case IM_CONTACT_FOR_CONVERSATION:
      // Contact uri - need to add to the selection
      ss.append("conversation_id");
      addConversationIdsInToStringBuilder(ss, uri.getLastPathSegment());
      break;

    case IM_CONTACT_ITEM_FOR_CONVERSATION:
      // Contact_id uri - need to add to the selection
      List<String> imSegments = uri.getPathSegments();
      ss.append("conversation_id");
      addConversationIdsInToStringBuilder(ss,
        imSegments.get(imSegments.size()-2));
      ss.append(") AND (");
      ss.append("_id")
        .append(" = ")
        .append(uri.getLastPathSegment());
      break;

    case ROSTER_ID:
      // ID uri - need to add to the selection
      ss.append("_id").append(" = ").append(uri.getLastPathSegment());
      break;

    case ROSTER_JID:
      // User uri - need to add to the selection
      ss.append("user").append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case ATTACHMENT_ID:
      // ID uri - need to add to the selection
      ss.append("_id")
        .append(" = ")
        .append(uri.getLastPathSegment());
      break;

    case ATTACHMENT_FOR_IM:
      // im uri
      ss.append("item_id").append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case ATTACHMENT_FOR_DRAFT:
      // draft uri
      ss.append("draft_id").append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_JID:
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_PARTICIPANTS:
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_PARTICIPANTS_VIEW:
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_PARTICIPANTS_VIEW_ONE_PARTICIPANT:
      List<String> participantViewSegments = uri.getPathSegments();
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, participantViewSegments.get(
                                             participantViewSegments.size()-2));
      ss.append(") AND (");
      ss.append("remote_bare_jid_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_CONVERSATION_VIEW:
      // Conversation view uri
      ss.append("conversation_id");
      addConversationIdsInToStringBuilder(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_PARTICIPANT_JID:
      List<String> participantSegments = uri.getPathSegments();
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, participantSegments.get(
                                             participantSegments.size()-2));
      ss.append(") AND (");
      ss.append("remote_bare_jid_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CHAT_ITEMS:
      ss.append("group_chat_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CONTACTS_BY_ID:
      // ID uri - need to add to the selection
      ss.append("_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CONTACT_MEMBERS_BY_ID:
      // Contacts uri - need to add to the selection
      ss.append("group_contact_id");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    case GROUP_CONTACT_MEMBERS_BY_JID:
      // Contacts uri - need to add to the selection
      ss.append("jid");
      ss.append(" = ");
      DatabaseUtils.appendEscapedSQLString(ss, uri.getLastPathSegment());
      break;

    default:
      break;
    }

    if (select != null)
    {
      // The caller's selection is wrapped in its own brackets so that an OR inside it cannot
      // escape the Uri constraint.
      ss.append(") AND (").append(select).append(")");
    }
    else
    {
      ss.append(")");
    }

    return ss.toString();
  }

  private void addConversationIdsInToStringBuilder(StringBuilder ss,
                                                   String conversations)
  {
    // Example: "a,b" gives " IN ('a','b')". An empty string splits to no elements and gives " IN
    // ()", which SQLite treats as matching nothing.
    ss.append(" IN (");
    boolean firstConversation = true;
    for (String conversation : TextUtils.split(conversations, ","))
    {
      if (!firstConversation)
      {
        ss.append(",");
      }
      firstConversation = false;
      DatabaseUtils.appendEscapedSQLString(ss, conversation);
    }
    ss.append(")");
  }

  /**
   * @param ctx Context to find files from
   * @return The directory under which all attachments are stored
   */
  public static File attachmentDirectory(Context ctx)
  {
    // The empty appended path is there so that getPathSegments yields "attachment" as its first
    // element. The result is filesDir/attachment.
    Uri uri = Uri.withAppendedPath(ATTACHMENT_CONTENT_URI, "");
    List<String> path = uri.getPathSegments();
    File att = new File(ctx.getFilesDir(), path.get(0));
    return att;
  }

  /**
   * Works out the filepath that will be given back as the file descriptor of
   * this uri in openFile(), given a Uri.
   * @param ctx Context to find files from
   * @param uri The Uri pointing at the image whose filename we need to find.
   * @return The absolute file path, or null if ctx is null
   */
  public static String attachmentFilePath(Context ctx, Uri uri)
  {
    String filepath = null;
    if (ctx != null)
    {
      List<String> path = uri.getPathSegments();
      File att = new File(ctx.getFilesDir(), path.get(0));
      // Create the directory if it doesn't exist
      att.mkdirs();
      // Only the first and last segments are used. Both attachment/42 and attachment/im/42
      // therefore map to filesDir/attachment/42. The directory is created as a side effect, and
      // null is returned when ctx is null.
      File target = new File(att, path.get(path.size()-1));
      filepath = target.getAbsolutePath();
    }
    return filepath;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException
  {
    int fdMode = 0;
    String filepath = attachmentFilePath(getContext(), uri);
    File file = new File(filepath);
    // Rejects any Uri whose canonical path is not strictly below the attachment directory. An
    // example is a last segment that decodes to "..".
    if (!isInsideDirectory(file, attachmentDirectory(getContext())))
    {
      throw new FileNotFoundException("Not an attachment file: " + uri);
    }

    if (mode.contains("w"))
    {
      // Open for writing, creating the file first if it doesn't exist
      fdMode |= ParcelFileDescriptor.MODE_WRITE_ONLY;

      // The file is opened without a create flag, so a missing file would make
      // ParcelFileDescriptor.open throw. It is created first, and a creation failure only shows up
      // as that throw.
      if (!file.exists())
      {
        try
        {
          file.createNewFile();
        }
        catch (IOException e)
        {
          log.d("openFile failed to create file", e);
        }
      }
    }
    // Both r and w together give read-write, because the read-only and write-only bits combine
    // into MODE_READ_WRITE.
    if (mode.contains("r"))
    {
      fdMode |= ParcelFileDescriptor.MODE_READ_ONLY;
    }

    if (mode.contains("+"))
    {
      fdMode |= ParcelFileDescriptor.MODE_APPEND;
    }
    return ParcelFileDescriptor.open(file, fdMode);
  }

  private static boolean isInsideDirectory(File file, File directory)
  {
    try
    {
      // The trailing separator stops a sibling such as filesDir/attachment2/x from passing the
      // prefix test, and also stops the directory itself from passing. Any IOException counts as
      // outside.
      String dirPath = directory.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Deletes attachment associated with the supplied item, if any.
   * There can be at most one attachment per instant message.
   */
  public static void deleteAttachmentForItem(ContentResolver cr, long itemId)
  {
    Uri uri = IMUtils.getAttachmentUriForIm(itemId);
    deleteUri(cr, uri);
  }

  /**
   * Deletes attachment associated with the supplied draft, if any.
   * There can be at most one attachment per draft.
   */
  public static void deleteAttachmentForDraft(ContentResolver cr,
                                               String draftId)
  {
    Uri uri = Uri.parse(ATTACHMENT_FOR_DRAFT_CONTENT_URI +
                        "/" +
                        draftId);
    deleteUri(cr, uri);
  }

  /**
   * Deletes an IMProvider uri
   * @param cr
   * @param uri
   */
  public static void deleteUri(ContentResolver cr, Uri uri)
  {
    cr.delete(uri, null, null);
  }

  /**
   * Get the name of a file referred to by a Uri.
   * @param cr
   * @param uri
   * @return The base filename
   */
  public static String filenameFromUri(ContentResolver cr, Uri uri)
  {
    String filename = null;

    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
    {
      // Need to find the file name from the source content resolver.
      // For an attachment Uri the filename comes from the attachment table,
      // otherwise from the media data column.
      String filepathProjection = "_data";
      String[] projection = null;
      String str = uri.toString();
      // All three prefixes share the attachment prefix. Any of our attachment Uris reads
      // external_filename instead of _data.
      if (str.startsWith(String.valueOf(ATTACHMENT_FOR_DRAFT_CONTENT_URI)) ||
          str.startsWith(String.valueOf(ATTACHMENT_FOR_IM_CONTENT_URI)) ||
          str.startsWith(String.valueOf(ATTACHMENT_CONTENT_URI)))
      {
        // Attachment - use the filename we got from the other end
        filepathProjection = "external_filename";
        projection = new String[] { filepathProjection };
      }

      // First, get the filepath
      filename = filenameFromUri(cr, uri, projection, filepathProjection);
      // If that fails, try the display name.
      if (filename == null)
      {
        // For attachment Uris the projection holds only external_filename. This fallback then
        // finds no _display_name column and returns null, and the last path segment is used
        // instead.
        filename = filenameFromUri(cr, uri, projection, "_display_name");
      }
    }

    if (filename == null)
    {
      // If we couldn't find the full path, get the last path segment
      filename = uri.getLastPathSegment();
      log.i("Filename from last path segment: ", filename);
    }

    // Remove the path, just keep the base filename
    int lastSlash = filename.lastIndexOf('/');
    if (lastSlash != -1)
    {
      // The last path segment is decoded and can still contain '/'. Example: "dir/pic.jpg" becomes
      // "pic.jpg".
      filename = filename.substring(lastSlash + 1);
    }

    log.i("Return filename: ", filename);
    return filename;
  }

  private static String filenameFromUri(ContentResolver cr,
                                        Uri uri,
                                        String[] projection,
                                        String col)
  {
    String filename = null;

    // Need to find the file name from the source content resolver
    try (Cursor c = ManagedCursor.query(cr, uri, projection))
    {
      if (c != null)
      {
        // A column missing from the cursor gives null rather than an exception, which lets the
        // caller try another column.
        final int colnum = c.getColumnIndex(col);
        if (colnum != -1)
        {
          if (c.moveToFirst())
          {
            // Only one row - our file on the source side
            String tmp = c.getString(colnum);
            if (tmp != null)
            {
              filename = (new File(tmp)).getName();
              log.i("Filename from ", col, ": ", filename);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      log.w("Problem querying uri", e);
    }
    return filename;
  }

  /**
   * Adds an attachment for a given mime type given a uri
   * @param ctx Context
   * @param cr ContentResolver
   * @param source
   * @param imId Id of the corresponding im. This should already be
   * in the database
   */
  public static void addMediaAttachment(
    Context ctx, ContentResolver cr, Uri source, long imId)
  {
    String mimeType = AttachmentType.mimeTypeFromUri(ctx, source);
    // Media attachments may be resized when they are large images. File transfers below are always
    // stored as sent.
    addAttachment(ctx, cr, source, filenameFromUri(cr, source), mimeType, true, imId);
  }

  /**
   * Adds an attachment for a file transfer given a uri
   * @param ctx Context
   * @param cr ContentResolver
   * @param source
   * @param imId Id of the corresponding im. This should already be
   * in the database
   */
  public static void addFileTransfer(
    Context ctx, ContentResolver cr, Uri source, long imId)
  {
    String mimeType = AttachmentType.mimeTypeFromUri(ctx, source);
    addAttachment(ctx, cr, source, filenameFromUri(cr, source), mimeType, false, imId);
  }

  /**
   * A draft holds at most one attachment, so any earlier one is removed first. Draft attachments
   * may be resized.
   */
  public static Uri addAttachmentForDraft(Context ctx,
                                               Uri source,
                                               String filename,
                                               String mimeType,
                                               String draftString)
  {
    // Clear the old attachment as there can only be one
    deleteAttachmentForDraft(ctx.getContentResolver(), draftString);

    // Create a new attachment
    ContentValues inits = new ContentValues(1);
    inits.put("draft_id", draftString);
    return addAttachment(ctx, ctx.getContentResolver(), source, filename,
      mimeType, inits, true);
  }

  /**
   * Replaces any existing attachment of the item, keeping at most one per item.
   */
  private static Uri addAttachment(Context ctx,
                                       ContentResolver cr,
                                       Uri source,
                                       String filename,
                                       String mimeType,
                                       boolean resizeIfImage,
                                       long imId)
  {
    // Clear the old attachment as there can only be one
    deleteAttachmentForItem(cr, imId);

    // Create a new one
    ContentValues inits = new ContentValues(1);
    inits.put("item_id", imId);
    return addAttachment(ctx, cr, source, filename, mimeType, inits, resizeIfImage);
  }

  /**
   * inits must already hold either item_id or draft_id. This method adds the name, type and size,
   * inserts the row and fills its file.
   */
  private static Uri addAttachment(Context ctx,
                                       ContentResolver cr,
                                       Uri source,
                                       String filename,
                                       String mimeType,
                                       ContentValues inits,     // already contains either item id or draft id
                                       boolean resizeIfImage)
  {
    // Get the filesize and set the mime type
    long size = IMProcessor.getAttachmentSize(ctx, source);
    inits.put("external_filename", filename);
    inits.put("mime_type", mimeType);
    inits.put("file_size", size);

    // Add a new row in the table for the attachment
    Uri attachmentUri =  cr.insert(ATTACHMENT_CONTENT_URI, inits);

    // Determine if we need to add a smaller version of the image.
    AttachmentType type = AttachmentType.fromMimeType(mimeType);
    boolean addCut = false;
    if (resizeIfImage)
    {
      if (type == AttachmentType.IMAGE)
      {
        // 2097152 bytes is 2 MiB. Only images over this size, and only when resizing is allowed,
        // go through the downsampling path.
        if (size > 2097152L)
        {
          // File must be resized
          addCut = true;
          log.i("Resizing image: ", mimeType, " was: ", size);
        }
        else
        {
          // File need not be resized
          log.i("Storing image with type: ", mimeType, " of size: ", size);
        }
      }
      else
      {
        // Not an image
        log.i("Storing attachment with type: ", mimeType);
      }
    }
    else
    {
      // resizeIfImage is false
      log.i("Storing attachment with type: ", mimeType);
    }

    // Copy into the new attachment, either resized or directly
    if (addCut)
    {
      fillAttachmentWithResizedImage(ctx, cr, source, attachmentUri, size);
    }
    else
    {
      // The row is inserted before the copy because the target file is named after the new row's
      // id through openFile.
      fillAttachmentFile(cr, source, attachmentUri);
    }

    return attachmentUri;
  }

  /**
   * Creates a new attachment record with values to begin a file transfer.
   * @param cr ContentResolver
   * @param filename Filename to use for the item
   * @param fileSize Size of the file to associate with the item
   * @param mimeType MimeType of the attachment
   * @param itemId The id of the corresponding im
   * @return The uri of the new attachment
   */
  public static Uri addEmptyFileTransfer(ContentResolver cr,
                                             String filename,
                                             long fileSize,
                                             String mimeType,
                                             long itemId)
  {
    // Create a new one
    ContentValues inits = new ContentValues(5);
    // Unlike the other add methods, this one keeps any existing attachment of the item. It creates
    // only the row, with file_status 0 and no file.
    inits.put("item_id", itemId);
    inits.put("external_filename", filename);
    inits.put("mime_type", mimeType);
    inits.put("file_size", fileSize);
    inits.put("file_status", 0);

    // Add a new row in the table for the attachment
    Uri attachmentUri = cr.insert(ATTACHMENT_CONTENT_URI, inits);
    return attachmentUri;
  }

  /**
   * Inserts a new row in the attachment table.
   * The content of the attachment is supplied as a raw data stream.
   * @param cr ContentResolver
   * @param fileStream
   * @param filename
   * @param mimeType
   * @param itemId
   */
  public static void addAttachment(ContentResolver cr,
                                   byte[] fileStream,
                                   String filename,
                                   String mimeType,
                                   long itemId)
  {
    // Clear the old attachment as there can only be one
    deleteAttachmentForItem(cr, itemId);

    // Create a new one
    ContentValues inits = new ContentValues(3);
    // Any earlier attachment is removed first. A failed copy is swallowed, leaving the row with an
    // empty or missing file.
    inits.put("item_id", itemId);
    inits.put("external_filename", filename);
    inits.put("mime_type", mimeType);

    // Add a new row in the table for the attachment
    Uri attachmentUri = cr.insert(ATTACHMENT_CONTENT_URI, inits);

    // Stream copy into the new uri
    try (OutputStream out = cr.openOutputStream(attachmentUri, "w");
        InputStream in = new ByteArrayInputStream(fileStream))
    {
      IMUtils.copyFileFromInputStream(in, out);
    }
    catch (IOException e)
    {
      // Copy failures are ignored
    }
  }

  /**
   * Copy failures are logged, not thrown. The row stays either way.
   */
  private static void fillAttachmentFile(
    ContentResolver cr,
    Uri source,
    Uri target)
  {
    // Stream copy into the new uri
    try (OutputStream out = cr.openOutputStream(target, "w");
        InputStream in = cr.openInputStream(source))
    {
      IMUtils.copyFileFromInputStream(in, out);
    }
    catch (IOException e)
    {
      log.exception("fillAttachmentFile failed to copy file", e);
    }
  }

  /**
   * Repeatedly downsamples the image supplied as a uri until it is no larger
   * than 2M, then stores it in the attachment.
   * @param ctx
   * @param cr
   * @param source
   * @param outfile
   * @param filesize
   */
  private static void fillAttachmentWithResizedImage(
     Context ctx,
     ContentResolver cr,
     Uri source,
     Uri outfile,
     long filesize)
  {
    // Get the rotation - it is applied on the first pass only
    float rotation = getImageRotation(ctx, source);

    // The temp name includes the attachment id, so concurrent resizes of different attachments do
    // not share a file.
    String tmpFileName = "tmp_attachment_" + outfile.getLastPathSegment();
    File out = new File(ctx.getFilesDir(), tmpFileName);
    out.delete();

    // The target size is 2M.
    boolean first = true;
    long currFileSize = filesize;
    OutputStream outStream = null;
    InputStream inStream = null;

    try
    {
      while (true)
      {
        try
        {
          Bitmap b;
          if (currFileSize > 2097152L)
          {
            // Scale by the smallest power of 2 large enough to get under 2M
            int scale = 2;
            // File size is assumed to shrink with pixel count, that is by scale squared. For
            // 9437184 bytes: scale 2 gives 2359296, which is still over 2097152, so scale 4 gives
            // 589824 and stops. The real size is measured after encoding and the loop repeats if
            // still over.
            while (currFileSize / (scale * scale) > 2097152L)
            {
              scale *= 2;
            }
            // Which source to decode depends on whether the temp file exists. That is why it is
            // deleted before the loop: a stale temp file from an earlier run for the same id would
            // be taken for a first-pass result.
            if (!out.exists())
            {
              // No temp file yet - decode the original image
              inStream = ctx.getContentResolver().openInputStream(source);
            }
            else
            {
              // Decode the previous downsampled image
              inStream = ctx.openFileInput(tmpFileName);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            b = BitmapFactory.decodeStream(inStream, null, options);
            inStream = CloseableUtils.safeClose(inStream);
          }
          else
          {
            // Small enough - copy the temp file into the attachment.
            inStream = ctx.openFileInput(tmpFileName);
            // This branch is only reached after at least one downsampling pass, since the caller
            // passes only sizes over 2097152. With no temp file the open would throw and land in
            // the catch.
            outStream = cr.openOutputStream(outfile, "w");
            IMUtils.copyFileFromInputStream(inStream, outStream);
            inStream = CloseableUtils.safeClose(inStream);
            out.delete();
            break;
          }

          // First loop should preserve the rotation
          if (first)
          {
            // Rotation is baked into the pixels on the first pass. Later passes decode the
            // re-encoded JPEG, which is already upright, so rotating again would turn it twice.
            if (rotation != 0)
            {
              Matrix mat = new Matrix();
              mat.preRotate(rotation);
              Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                mat, true);
              b.recycle();
              b = rotated;
            }
            first = false;
          }

          // Write out the downsampled image to the temp file
          out.delete();
          outStream = ctx.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
          // Each pass re-encodes as JPEG at quality 85, whatever the source format was.
          b.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
          outStream.flush();
          outStream = CloseableUtils.safeClose(outStream);
          b.recycle();
          currFileSize = out.length();
        }
        catch (Exception e)
        {
          log.exception("fillAttachmentWithResizedImage - Exception creating downsampled image file ", e);
          // Any failure, including a null bitmap from an undecodable image, ends the loop. The
          // attachment file is then never written and the temp file may be left behind.
          break;
        }
      }
    }
    finally
    {
      CloseableUtils.safeClose(outStream);
      CloseableUtils.safeClose(inStream);
    }
  }

  public static long getImageRotation(Context context, Uri imageUri)
  {
    long rotation = 0;
    Cursor cursor = null;
    try
    {
      ContentResolver cr = context.getContentResolver();
      cursor = ManagedCursor.query(cr, imageUri,
        new String[] {"orientation"});
      // The orientation column is used only when exactly one row comes back. Otherwise EXIF is
      // read from the Uri's path, which only works when that path is a real file. Any failure
      // gives 0.
      if ((cursor != null) &&
          (cursor.getCount() == 1))
      {
        cursor.moveToFirst();
        rotation = cursor.getInt(0);
      }
      else
      {
        // A Uri with no path makes this throw, which is caught and leaves rotation at 0.
        ExifInterface exif = new ExifInterface(imageUri.getPath());
        rotation = getExifImageRotation(exif);
      }
    }
    catch (Exception e)
    {
      log.d("getImageRotation - exception getting orientation", e);
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return rotation;
  }

  /**
   * Get the rotation of an attachment file on disk from its EXIF info.
   */
  public static long getAttachmentImageRotation(Context context,
                                                    Uri attachmentUri)
  {
    long rotation = 0;
    try
    {
      String attachmentFile = attachmentFilePath(context, attachmentUri);
      if (attachmentFile != null)
      {
        ExifInterface exif = new ExifInterface(attachmentFile);
        // A missing file or invalid EXIF data yields 0 rather than an error.
        rotation = getExifImageRotation(exif);
      }
    }
    catch (IOException e)
    {
      // Missing or invalid Exif data in the image - ignore it.
      log.d("Exception getting exif info for image", e);
    }
    return rotation;
  }

  public static long getExifImageRotation(ExifInterface exif)
  {
    long rotation = 0;
    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    switch (exifOrientation)
    {
    // Only the plain rotations are mapped. Mirrored and transposed orientations, like a missing
    // tag, give 0.
    case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
      break;
    case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
      break;
    case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
      break;
    }

    return rotation;
  }
  /**
   * Return if the attachment storage is full
   */
  public static boolean attachmentStorageIsFull(Context ctx)
  {
    return storageIsFull(ctx.getFilesDir());
  }

  /**
   * Return if the underlying storage on which the given directory resides is full.
   * A full directory is defined as one with less than 10MB available.
   */
  public static boolean storageIsFull(File directory)
  {
    // Measures the filesystem that holds the directory, not the directory's own contents.
    StatFs stat = new StatFs(directory.getPath());
    // Both factors are widened before multiplying. For example, 1000000 blocks of 4096 bytes is
    // 4096000000, which would overflow an int.
    long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    // 10485760 bytes is 10 MiB.
    return bytesAvailable < 10485760L;
  }
}
