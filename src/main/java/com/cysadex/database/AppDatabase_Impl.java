/*
 * Creates the SQLite database through Room with two tables: one holding E.164 numbers keyed by the
 * number itself, and one holding favourites. It also hands out one lazily built DAO for each
 * table. createOpenHelper hands RoomOpenHelper a delegate at schema version 3. That delegate
 * creates, drops and validates the tables and passes open, create and destructive-migration events
 * on to any registered callbacks. createInvalidationTracker names the same two tables so observers
 * hear about writes to them. clearAllTables empties both tables in a single transaction. The DAO
 * accessors share this instance through double-checked locking on volatile fields.
 */
package com.cysadex.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.cysadex.engine.identity.AdditionalIdentityDao;
import com.cysadex.engine.identity.AdditionalIdentityDao_Impl;
import com.cysadex.favourites.db.FavouriteDao;
import com.cysadex.favourites.db.FavouriteDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "cast", "RedundantSuppression"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked null check in additionalIdentityDao sees a fully built DAO published
  // by another thread.
  private volatile AdditionalIdentityDao _additionalIdentityDao;

  private volatile FavouriteDao _favouriteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings after the delegate are the identity hash and the legacy hash. RoomOpenHelper
    // compares them with the hash stored in room_master_table when the database opens, to decide
    // whether the schema on disk matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // IF NOT EXISTS makes creation harmless when the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AdditionalIdentityModel` (`e164Number` TEXT NOT NULL, PRIMARY KEY(`e164Number`))");
        // Only id and isGroupContact are NOT NULL, so every other favourites column may hold NULL.
        // onValidateSchema expects exactly these nullabilities.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `jid` TEXT, `contactId` INTEGER, `presence` TEXT, `lookupUri` TEXT, `isGroupContact` INTEGER NOT NULL, `group_name` TEXT, `groupId` INTEGER, `presence_level` INTEGER)");
        // room_master_table holds the identity hash in a single row under a fixed id.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites that row when the tables are recreated, so only one hash is
        // ever kept.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b2d1ff52ec8e9a0899058b4537c4d35')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the two entity tables are dropped; room_master_table stays and its row is replaced
        // by createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `AdditionalIdentityModel`");
        db.execSQL("DROP TABLE IF EXISTS `favourites`");
        // mCallbacks is null when no callbacks were registered, so each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored before the invalidation tracker is initialised, because that setup
        // runs against this same database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Drops Room's FTS content sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // For each table, an expected description is built and compared with TableInfo.read on the
        // live database. The first mismatch returns a failure carrying both descriptions, so
        // favourites is checked only after AdditionalIdentityModel matches.
        final HashMap<String, TableInfo.Column> _columnsAdditionalIdentityModel = new HashMap<String, TableInfo.Column>(1);
        // The arguments are name, SQL type, notNull, primary key position (1 means the first key
        // column, 0 means not part of the key) and default value (none).
        _columnsAdditionalIdentityModel.put("e164Number", new TableInfo.Column("e164Number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdditionalIdentityModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdditionalIdentityModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdditionalIdentityModel = new TableInfo("AdditionalIdentityModel", _columnsAdditionalIdentityModel, _foreignKeysAdditionalIdentityModel, _indicesAdditionalIdentityModel);
        final TableInfo _existingAdditionalIdentityModel = TableInfo.read(db, "AdditionalIdentityModel");
        if (!_infoAdditionalIdentityModel.equals(_existingAdditionalIdentityModel)) {
          return new RoomOpenHelper.ValidationResult(false, "AdditionalIdentityModel(com.cysadex.engine.identity.AdditionalIdentityModel).\n"
                  + " Expected:\n" + _infoAdditionalIdentityModel + "\n"
                  + " Found:\n" + _existingAdditionalIdentityModel);
        }
        final HashMap<String, TableInfo.Column> _columnsFavourites = new HashMap<String, TableInfo.Column>(10);
        _columnsFavourites.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("jid", new TableInfo.Column("jid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("contactId", new TableInfo.Column("contactId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("presence", new TableInfo.Column("presence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("lookupUri", new TableInfo.Column("lookupUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // isGroupContact is notNull here to match the CREATE statement; changing either one
        // without the other makes validation fail.
        _columnsFavourites.put("isGroupContact", new TableInfo.Column("isGroupContact", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("groupId", new TableInfo.Column("groupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("presence_level", new TableInfo.Column("presence_level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavourites = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavourites = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavourites = new TableInfo("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites);
        final TableInfo _existingFavourites = TableInfo.read(db, "favourites");
        if (!_infoFavourites.equals(_existingFavourites)) {
          return new RoomOpenHelper.ValidationResult(false, "favourites(com.cysadex.favourites.db.model.Favourite).\n"
                  + " Expected:\n" + _infoFavourites + "\n"
                  + " Found:\n" + _existingFavourites);
        }
        // Both tables matched, so the open proceeds with a valid result.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0b2d1ff52ec8e9a0899058b4537c4d35", "25fdb6d3db3e0e6d926afd280aaf2e76");
    // The file name comes from the Room configuration, and the delegate-backed callback drives
    // create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no FTS shadow tables and no views to map to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the CREATE statements for observers of these tables to be notified.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AdditionalIdentityModel","favourites");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AdditionalIdentityModel`");
      _db.execSQL("DELETE FROM `favourites`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction always ends; if a DELETE threw,
      // setTransactionSuccessful was skipped and the work rolls back.
      super.endTransaction();
      // A full WAL checkpoint moves deleted pages into the main file before VACUUM, and the
      // returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AdditionalIdentityDao additionalIdentityDao() {
    // Fast path without locking once the DAO exists.
    if (_additionalIdentityDao != null) {
      return _additionalIdentityDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the first check still create
        // only one DAO.
        if(_additionalIdentityDao == null) {
          _additionalIdentityDao = new AdditionalIdentityDao_Impl(this);
        }
        return _additionalIdentityDao;
      }
    }
  }

  @Override
  public FavouriteDao favouriteDao() {
    // Same double-checked pattern as additionalIdentityDao, guarded by the same monitor.
    if (_favouriteDao != null) {
      return _favouriteDao;
    } else {
      synchronized(this) {
        if(_favouriteDao == null) {
          _favouriteDao = new FavouriteDao_Impl(this);
        }
        return _favouriteDao;
      }
    }
  }
}
