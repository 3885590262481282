/*
 * Implements the database for the two tables VirtualKey and sessiondata by supplying Room with a
 * schema-aware open helper, a change tracker and a bulk-clear routine. When the database file is
 * first opened, the helper's delegate creates the tables. On later opens it checks the stored
 * schema, and after any migration it compares each table's real layout with the expected one. The
 * DAO is created on first request and then reused, so every caller shares one DAO bound to this
 * database.
 */
package fr.pelderio.sop.vk.internal.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class VirtualKeyDb_Impl extends VirtualKeyDb {
  /**
   * Volatile so that a DAO published under the lock in virtualKeyDao is fully visible to threads
   * that read it without the lock.
   */
  public volatile VirtualKeyDao _virtualKeyDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 9 must match the @Database version. The two trailing strings are the schema hashes
    // that RoomOpenHelper compares with the value stored in room_master_table when the file is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run safely when a table already exists. The NOT NULL columns are
        // the primitive entity fields, and the nullable ones are the text and blob fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VirtualKey` (`id` INTEGER NOT NULL, `rev` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `token` TEXT, `jti` TEXT, `carId` TEXT, `rightId` TEXT, `nbf` INTEGER NOT NULL, `exp` INTEGER NOT NULL, `endRight` INTEGER NOT NULL, `carPublicKeyJwk` TEXT, `userKeyId` INTEGER NOT NULL, `identityKeyStartTime` INTEGER NOT NULL, `identityKeyPeriod` INTEGER NOT NULL, `identityKeys` BLOB, `identityKeyFirst` BLOB, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sessiondata` (`vkId` INTEGER NOT NULL, `state` INTEGER NOT NULL, `spSeqCounter` INTEGER NOT NULL, `carSeqCounter` INTEGER NOT NULL, `btAddress` TEXT, PRIMARY KEY(`vkId`))");
        // The table keeps a single row with the fixed id 42. INSERT OR REPLACE keeps it at one row
        // if creation runs again after a drop.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"73da0aaf79bec7c0aff2d3b2d853849f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping only these two tables leaves room_master_table in place, and createAllTables
        // then overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `VirtualKey`");
        _db.execSQL("DROP TABLE IF EXISTS `sessiondata`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks added on the builder run after the tables exist. A null list means none were
        // registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored before the invalidation tracker is set up, because the
        // tracker runs its setup statements on it. User onOpen callbacks run last and see a fully
        // ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // No FTS tables are declared, so this finds no sync triggers to remove.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity of 18 equals the column count. The map is rebuilt on every check and
        // compared as a whole with the real table.
        final HashMap<String, TableInfo.Column> _columnsVirtualKey = new HashMap<String, TableInfo.Column>(18);
        // The arguments are name, SQL type, not-null flag and primary-key position. A position of
        // 1 marks the only key column, and 0 marks all other columns.
        _columnsVirtualKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsVirtualKey.put("rev", new TableInfo.Column("rev", "INTEGER", true, 0));
        _columnsVirtualKey.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsVirtualKey.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsVirtualKey.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsVirtualKey.put("jti", new TableInfo.Column("jti", "TEXT", false, 0));
        _columnsVirtualKey.put("carId", new TableInfo.Column("carId", "TEXT", false, 0));
        _columnsVirtualKey.put("rightId", new TableInfo.Column("rightId", "TEXT", false, 0));
        _columnsVirtualKey.put("nbf", new TableInfo.Column("nbf", "INTEGER", true, 0));
        _columnsVirtualKey.put("exp", new TableInfo.Column("exp", "INTEGER", true, 0));
        _columnsVirtualKey.put("endRight", new TableInfo.Column("endRight", "INTEGER", true, 0));
        _columnsVirtualKey.put("carPublicKeyJwk", new TableInfo.Column("carPublicKeyJwk", "TEXT", false, 0));
        _columnsVirtualKey.put("userKeyId", new TableInfo.Column("userKeyId", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeyStartTime", new TableInfo.Column("identityKeyStartTime", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeyPeriod", new TableInfo.Column("identityKeyPeriod", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeys", new TableInfo.Column("identityKeys", "BLOB", false, 0));
        _columnsVirtualKey.put("identityKeyFirst", new TableInfo.Column("identityKeyFirst", "BLOB", false, 0));
        _columnsVirtualKey.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVirtualKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVirtualKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVirtualKey = new TableInfo("VirtualKey", _columnsVirtualKey, _foreignKeysVirtualKey, _indicesVirtualKey);
        final TableInfo _existingVirtualKey = TableInfo.read(_db, "VirtualKey");
        // Any difference in a column's type, nullability or key position, or any extra or missing
        // column, fails the open. The exception shows both layouts.
        if (! _infoVirtualKey.equals(_existingVirtualKey)) {
          throw new IllegalStateException("Migration didn't properly handle VirtualKey(fr.pelderio.sop.vk.VirtualKey).\n"
                  + " Expected:\n" + _infoVirtualKey + "\n"
                  + " Found:\n" + _existingVirtualKey);
        }
        // Uses the same check for the session table, which has five columns keyed by vkId.
        final HashMap<String, TableInfo.Column> _columnsSessiondata = new HashMap<String, TableInfo.Column>(5);
        _columnsSessiondata.put("vkId", new TableInfo.Column("vkId", "INTEGER", true, 1));
        _columnsSessiondata.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsSessiondata.put("spSeqCounter", new TableInfo.Column("spSeqCounter", "INTEGER", true, 0));
        _columnsSessiondata.put("carSeqCounter", new TableInfo.Column("carSeqCounter", "INTEGER", true, 0));
        _columnsSessiondata.put("btAddress", new TableInfo.Column("btAddress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessiondata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessiondata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessiondata = new TableInfo("sessiondata", _columnsSessiondata, _foreignKeysSessiondata, _indicesSessiondata);
        final TableInfo _existingSessiondata = TableInfo.read(_db, "sessiondata");
        if (! _infoSessiondata.equals(_existingSessiondata)) {
          throw new IllegalStateException("Migration didn't properly handle sessiondata(fr.pelderio.sop.vk.internal.VirtualKeySessionSw.SessionData).\n"
                  + " Expected:\n" + _infoSessiondata + "\n"
                  + " Found:\n" + _existingSessiondata);
        }
      }
    }, "73da0aaf79bec7c0aff2d3b2d853849f", "8e13472f8e7501d46e4df038ba60b484");
    // The name and the open-helper factory come from the builder configuration, so the file is the
    // one named in getInstance.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views to map. Observers are notified when either of the two
    // listed tables changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "VirtualKey","sessiondata");
  }

  @Override
  public void clearAllTables() {
    // Rejects a call on the main thread unless the builder configuration allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `VirtualKey`");
      _db.execSQL("DELETE FROM `sessiondata`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint copies the deletions from the write-ahead log into the main file.
      // SQLite cannot VACUUM inside a transaction, so the file is compacted only when no outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VirtualKeyDao virtualKeyDao() {
    // The fast path avoids the lock once the DAO exists. The second null check inside the lock
    // stops two threads that both saw null from building two DAOs.
    if (_virtualKeyDao != null) {
      return _virtualKeyDao;
    } else {
      synchronized(this) {
        if(_virtualKeyDao == null) {
          _virtualKeyDao = new VirtualKeyDao_Impl(this);
        }
        return _virtualKeyDao;
      }
    }
  }
}
