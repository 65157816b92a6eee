/*
 * Reads and writes favourite contacts in the favourites table; SQLite table names ignore case, so
 * "favourites" and "Favourites" name the same table. Each write takes a shared compiled statement,
 * binds its values, runs it in its own transaction, commits and hands the statement back for
 * reuse. Each read returns a Single, Maybe, Flowable or LiveData whose Callable runs the query
 * only when subscribed or observed. All reads map rows to Favourite objects through one cursor
 * converter, and the Flowable and LiveData reads query again when the table changes.
 */
package com.cysadex.favourites.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cysadex.favourites.db.model.Favourite;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation over the favourites table. Query parameters are bound in the order they
 * appear in the SQL, not in the order of the method's arguments.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouriteDao_Impl implements FavouriteDao {
  // The database that every statement and query runs against; it owns the transactions each write
  // opens.
  private final RoomDatabase __db;

  // Inserts one Favourite per call through the INSERT OR REPLACE statement below, so a row that
  // clashes with an existing key replaces it rather than failing.
  private final EntityInsertionAdapter<Favourite> __insertionAdapterOfFavourite;

  // Each SharedSQLiteStatement compiles its SQL on first acquire and lends the compiled statement
  // out through acquire and release, so two callers at once never bind into the same statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePresence;

  private final SharedSQLiteStatement __preparedStmtOfUpdateJid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDisplayName;

  private final SharedSQLiteStatement __preparedStmtOfUpdateGroupName;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByLookupUri;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGroupbyId;

  // Builds the insertion adapter and every write statement up front; no SQL is compiled until a
  // statement is first used.
  public FavouriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavourite = new EntityInsertionAdapter<Favourite>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an unset id of 0 into NULL, so the database assigns a new id.
        return "INSERT OR REPLACE INTO `favourites` (`id`,`name`,`jid`,`contactId`,`presence`,`lookupUri`,`isGroupContact`,`group_name`,`groupId`,`presence_level`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Binds the Favourite's fields to positions 1 to 10, following the column list of the
      // INSERT.
      @Override
      public void bind(SupportSQLiteStatement stmt, Favourite value) {
        // The id is always bound; a non-zero id keeps the row's identity, so with OR REPLACE it
        // overwrites the row that has that id.
        stmt.bindLong(1, value.getId());
        // For each nullable field a null is bound as SQL NULL and any other value by its type.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getJid());
        }
        if (value.getContactId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getContactId());
        }
        if (value.getPresence() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPresence());
        }
        if (value.getLookupUri() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLookupUri());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0 and read back as true for any non-zero value.
        _tmp = value.isGroup() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getGroupName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getGroupId());
        }
        if (value.getPresenceLevel() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getPresenceLevel());
        }
      }
    };
    // Writes the presence_level column only; the text presence column keeps its value.
    this.__preparedStmtOfUpdatePresence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Favourites SET presence_level=? WHERE jid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateJid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example: updateJid("u1", "a@b") binds "a@b" to index 1 and "u1" to index 2, so rows
        // whose lookupUri is "u1" get jid "a@b".
        final String _query = "UPDATE Favourites SET jid=? WHERE lookupUri=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDisplayName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Favourites SET name=? WHERE lookupUri=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateGroupName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Renames every row carrying that groupId in one statement.
        final String _query = "UPDATE Favourites SET group_name=? WHERE groupId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every favourite row is removed.
        final String _query = "DELETE FROM Favourites";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLookupUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Favourites WHERE lookupUri=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGroupbyId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Favourites WHERE groupId=?";
        return _query;
      }
    };
  }

  @Override
  public void insertOne(final Favourite favourite) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction: setTransactionSuccessful marks it for commit, and if
    // insert throws first, endTransaction in the finally rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavourite.insert(favourite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePresence(final Integer presenceLevel, final String jid) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in the finally after endTransaction, so it goes back for reuse
    // even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence.acquire();
    // Binding comes before beginTransaction; a bind only sets values on the statement and touches
    // no rows.
    int _argIndex = 1;
    if (presenceLevel == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, presenceLevel);
    }
    _argIndex = 2;
    // A null jid binds NULL, and jid=NULL is never true in SQL, so no row is updated.
    if (jid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jid);
    }
    __db.beginTransaction();
    try {
      // The count of changed rows is not used; an update that matches nothing completes without
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePresence.release(_stmt);
    }
  }

  @Override
  public void updateJid(final String lookupUri, final String jid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJid.acquire();
    int _argIndex = 1;
    if (jid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jid);
    }
    _argIndex = 2;
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateJid.release(_stmt);
    }
  }

  @Override
  public void updateDisplayName(final String displayName, final String lookupUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDisplayName.acquire();
    int _argIndex = 1;
    // Here the arguments already come in SQL order: displayName to index 1, lookupUri to index 2.
    if (displayName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, displayName);
    }
    _argIndex = 2;
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDisplayName.release(_stmt);
    }
  }

  @Override
  public void updateGroupName(final String groupName, final Long groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGroupName.acquire();
    int _argIndex = 1;
    if (groupName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupName);
    }
    _argIndex = 2;
    // A null groupId selects no rows, not even rows whose groupId is NULL, because groupId=NULL
    // never holds.
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateGroupName.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByLookupUri(final String lookupUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLookupUri.acquire();
    int _argIndex = 1;
    // A null lookupUri deletes nothing, since lookupUri=NULL never holds.
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByLookupUri.release(_stmt);
    }
  }

  @Override
  public void deleteGroupbyId(final Long groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroupbyId.acquire();
    int _argIndex = 1;
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGroupbyId.release(_stmt);
    }
  }

  @Override
  public Single<List<Favourite>> getAll() {
    final String _sql = "SELECT * FROM Favourites";
    // The query has no placeholders, so it is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A Single runs the query once per subscription.
    return Single.fromCallable(new Callable<List<Favourite>>() {
      @Override
      public List<Favourite> call() throws Exception {
        return __readList(_statement);
      }

      // The query is released only when the garbage collector finalizes this Callable, so the same
      // query serves every subscription until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<Favourite>> observeAll() {
    final String _sql = "SELECT * FROM Favourites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query re-runs each time the favourites table is invalidated.
    return RxRoom.createFlowable(__db, new String[] {"favourites"}, new Callable<List<Favourite>>() {
      @Override
      public List<Favourite> call() throws Exception {
        return __readList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Favourite>> getLiveFavourites() {
    final String _sql = "SELECT * FROM Favourites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs the query outside a transaction; the LiveData queries when it gains an active
    // observer and again after the table is invalidated.
    return __db.getInvalidationTracker().createLiveData(new String[] {"favourites"}, false, new Callable<List<Favourite>>() {
      @Override
      public List<Favourite> call() throws Exception {
        return __readList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<Favourite> getByLookupUri(final String lookupUri) {
    // LIMIT 1 with no ORDER BY: if several rows share the lookupUri, the SQL does not fix which
    // one comes back.
    final String _sql = "SELECT * FROM Favourites WHERE lookupUri=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null lookupUri yields an empty Maybe, since lookupUri=NULL matches no row.
    if (lookupUri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lookupUri);
    }
    // The value is bound now, but the query runs only when the Maybe is subscribed.
    return __readMaybe(_statement);
  }

  @Override
  public Maybe<Favourite> getByJid(final String jid) {
    final String _sql = "SELECT * FROM Favourites WHERE jid=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    return __readMaybe(_statement);
  }

  @Override
  public Maybe<Favourite> getGroupContactById(final Long groupId) {
    final String _sql = "SELECT * FROM Favourites WHERE groupId=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null groupId gives an empty Maybe, even if some rows have a NULL groupId.
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, groupId);
    }
    return __readMaybe(_statement);
  }

  /**
   * A Maybe that completes empty when the query finds no row, as Room's Maybe queries do.
   */
  private Maybe<Favourite> __readMaybe(final RoomSQLiteQuery _statement) {
    // Maybe.fromCallable runs the query on each subscription, on the thread that subscribes.
    return Maybe.fromCallable(new Callable<Favourite>() {
      @Override
      public Favourite call() throws Exception {
        // The cursor is closed in the finally even if mapping the row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Favourite _result;
          // Only the first row is mapped; the LIMIT 1 in each caller's SQL means there is at most
          // one.
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comCysadexFavouritesDbModelFavourite(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs the query and maps every row for getAll, observeAll and getLiveFavourites, closing the
  // cursor even if a row fails to map.
  private List<Favourite> __readList(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized to the row count up front; a table with no rows gives an empty list, not null.
      final List<Favourite> _result = new ArrayList<Favourite>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row in turn.
      while(_cursor.moveToNext()) {
        final Favourite _item;
        _item = __entityCursorConverter_comCysadexFavouritesDbModelFavourite(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Maps the cursor's current row to a Favourite; the caller positions the cursor first and closes
  // it afterwards.
  private Favourite __entityCursorConverter_comCysadexFavouritesDbModelFavourite(Cursor cursor) {
    final Favourite _entity;
    // Columns are found by name because SELECT * fixes no order; getColumnIndexOrThrow throws if a
    // column is missing.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
    final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(cursor, "jid");
    final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(cursor, "contactId");
    final int _cursorIndexOfPresence = CursorUtil.getColumnIndexOrThrow(cursor, "presence");
    final int _cursorIndexOfLookupUri = CursorUtil.getColumnIndexOrThrow(cursor, "lookupUri");
    final int _cursorIndexOfMIsGroup = CursorUtil.getColumnIndexOrThrow(cursor, "isGroupContact");
    final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "group_name");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(cursor, "groupId");
    final int _cursorIndexOfPresenceLevel = CursorUtil.getColumnIndexOrThrow(cursor, "presence_level");
    final String _tmpName;
    _tmpName = cursor.getString(_cursorIndexOfName);
    final Long _tmpContactId;
    // Nullable number columns are checked with isNull first, so a NULL comes back as null rather
    // than as a number.
    if (cursor.isNull(_cursorIndexOfContactId)) {
      _tmpContactId = null;
    } else {
      _tmpContactId = cursor.getLong(_cursorIndexOfContactId);
    }
    final String _tmpPresence;
    _tmpPresence = cursor.getString(_cursorIndexOfPresence);
    final String _tmpLookupUri;
    _tmpLookupUri = cursor.getString(_cursorIndexOfLookupUri);
    final String _tmpJid;
    _tmpJid = cursor.getString(_cursorIndexOfJid);
    final boolean _tmpMIsGroup;
    final int _tmp;
    _tmp = cursor.getInt(_cursorIndexOfMIsGroup);
    _tmpMIsGroup = _tmp != 0;
    final String _tmpGroupName;
    _tmpGroupName = cursor.getString(_cursorIndexOfGroupName);
    final Long _tmpGroupId;
    if (cursor.isNull(_cursorIndexOfGroupId)) {
      _tmpGroupId = null;
    } else {
      _tmpGroupId = cursor.getLong(_cursorIndexOfGroupId);
    }
    final Integer _tmpPresenceLevel;
    if (cursor.isNull(_cursorIndexOfPresenceLevel)) {
      _tmpPresenceLevel = null;
    } else {
      _tmpPresenceLevel = cursor.getInt(_cursorIndexOfPresenceLevel);
    }
    // The constructor takes every column but id, which is set on the new object afterwards.
    _entity = new Favourite(_tmpName,_tmpContactId,_tmpPresence,_tmpLookupUri,_tmpJid,_tmpMIsGroup,_tmpGroupName,_tmpGroupId,_tmpPresenceLevel);
    final int _tmpId;
    _tmpId = cursor.getInt(_cursorIndexOfId);
    _entity.setId(_tmpId);
    return _entity;
  }
}
