/*
 * Room data access for the AdditionalIdentityModel table, whose only mapped column is e164Number.
 * Writes go through an insert adapter and a shared DELETE statement. Each write runs in a
 * transaction that commits only when setTransactionSuccessful runs before endTransaction, so a
 * throw rolls everything back. Reads are exposed as LiveData that the invalidation tracker queries
 * again whenever that table changes, so writes made here reach observers without extra calls.
 */
package com.cysadex.engine.identity;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AdditionalIdentityDao_Impl extends AdditionalIdentityDao {
  private final RoomDatabase __db;

  /**
   * Binds one model per row. With INSERT OR REPLACE, a row that hits a uniqueness conflict
   * replaces the stored one instead of failing the batch.
   */
  private final EntityInsertionAdapter<AdditionalIdentityModel> __insertionAdapterOfAdditionalIdentityModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllIdentities;

  public AdditionalIdentityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdditionalIdentityModel = new EntityInsertionAdapter<AdditionalIdentityModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AdditionalIdentityModel` (`e164Number`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdditionalIdentityModel value) {
        // A null number is bound as SQL NULL rather than passed to bindString.
        if (value.getE164Number() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getE164Number());
        }
      }
    };
    this.__preparedStmtOfDeleteAllIdentities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AdditionalIdentityModel";
        return _query;
      }
    };
  }

  @Override
  public void addIdentities(Iterable<AdditionalIdentityModel> identities) {
    __db.assertNotSuspendingTransaction();
    // The whole Iterable is inserted in one transaction, so a failure on any element leaves none
    // of them stored; an empty Iterable commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdditionalIdentityModel.insert(identities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replaceIdentities(Iterable<AdditionalIdentityModel> identities) {
    // Whatever the base class method does runs inside this single transaction, so its steps commit
    // together only if it returns without throwing.
    __db.beginTransaction();
    try {
      super.replaceIdentities(identities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllIdentities() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused across calls. It is released in the finally block after the
    // transaction ends, so the next caller can acquire it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllIdentities.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllIdentities.release(_stmt);
    }
  }

  @Override
  public LiveData<List<AdditionalIdentityModel>> getLiveAllIdentities() {
    final String _sql = "SELECT * FROM AdditionalIdentityModel ORDER BY e164Number";
    // No bind arguments are needed, so the query is acquired with zero slots and reused by every
    // run of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"AdditionalIdentityModel"}, false, new Callable<List<AdditionalIdentityModel>>() {
      @Override
      public List<AdditionalIdentityModel> call() throws Exception {
        // Rows come back sorted by e164Number ascending. An empty table yields an empty list, and
        // a NULL column gives a model with a null number.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfE164Number = CursorUtil.getColumnIndexOrThrow(_cursor, "e164Number");
          final List<AdditionalIdentityModel> _result = new ArrayList<AdditionalIdentityModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AdditionalIdentityModel _item;
            final String _tmpE164Number;
            _tmpE164Number = _cursor.getString(_cursorIndexOfE164Number);
            _item = new AdditionalIdentityModel(_tmpE164Number);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when the callable is garbage collected, since the LiveData may
      // run it again after each table invalidation.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
