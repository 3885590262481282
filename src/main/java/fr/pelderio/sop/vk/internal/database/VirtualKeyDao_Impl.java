package fr.pelderio.sop.vk.internal.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;

import java.util.ArrayList;
import java.util.List;

public final class VirtualKeyDao_Impl implements VirtualKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VirtualKey> __insertionAdapterOfVirtualKey;

  private final EntityInsertionAdapter<VirtualKeySessionSw.SessionData> __insertionAdapterOfSessionData;

  private final EntityDeletionOrUpdateAdapter<VirtualKey> __deletionAdapterOfVirtualKey;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVirtualKey;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSessionData;

  public VirtualKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVirtualKey = new EntityInsertionAdapter<VirtualKey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `VirtualKey` (`id`,`rev`,`name`,`description`,`token`,`jti`,`carId`,`rightId`,`nbf`,`exp`,`endRight`,`carPublicKeyJwk`,`userKeyId`,`identityKeyStartTime`,`identityKeyPeriod`,`identityKeys`,`identityKeyFirst`,`flags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKey value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRev());
        __bindStringOrNull(stmt, 3, value.getName());
        __bindStringOrNull(stmt, 4, value.getDescription());
        __bindStringOrNull(stmt, 5, value.getToken());
        __bindStringOrNull(stmt, 6, value.getJti());
        __bindStringOrNull(stmt, 7, value.getCarId());
        __bindStringOrNull(stmt, 8, value.getRightId());
        stmt.bindLong(9, value.getNbf());
        stmt.bindLong(10, value.getExp());
        stmt.bindLong(11, value.getEndRight());
        __bindStringOrNull(stmt, 12, value.getCarPublicKeyJwk());
        stmt.bindLong(13, value.getUserKeyId());
        stmt.bindLong(14, value.getIdentityKeyStartTime());
        stmt.bindLong(15, value.getIdentityKeyPeriod());
        if (value.getIdentityKeys() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindBlob(16, value.getIdentityKeys());
        }
        if (value.getIdentityKeyFirst() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindBlob(17, value.getIdentityKeyFirst());
        }
        stmt.bindLong(18, value.getFlags());
      }
    };
    this.__insertionAdapterOfSessionData = new EntityInsertionAdapter<VirtualKeySessionSw.SessionData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sessiondata` (`vkId`,`state`,`spSeqCounter`,`carSeqCounter`,`btAddress`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKeySessionSw.SessionData value) {
        stmt.bindLong(1, value.vkId);
        stmt.bindLong(2, value.state);
        stmt.bindLong(3, value.spSeqCounter);
        stmt.bindLong(4, value.carSeqCounter);
        __bindStringOrNull(stmt, 5, value.btAddress);
      }
    };
    this.__deletionAdapterOfVirtualKey = new EntityDeletionOrUpdateAdapter<VirtualKey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `VirtualKey` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteVirtualKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM VirtualKey WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSessionData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sessiondata WHERE vkId = ?";
        return _query;
      }
    };
  }

  private static void __bindStringOrNull(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final VirtualKey virtualKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVirtualKey.insert(virtualKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertSessionData(final VirtualKeySessionSw.SessionData sessionData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionData.insert(sessionData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final VirtualKey virtualKey) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfVirtualKey.handle(virtualKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVirtualKey(final long id) {
    __runDelete(__preparedStmtOfDeleteVirtualKey, id);
  }

  @Override
  public void deleteSessionData(final long vkId) {
    __runDelete(__preparedStmtOfDeleteSessionData, vkId);
  }

  private void __runDelete(SharedSQLiteStatement statement, long key) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, key);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  @Override
  public List<VirtualKey> loadAllActiveVirtualKey() {
    final String _sql = "SELECT * FROM VirtualKey ORDER BY nbf";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryVirtualKeys(_statement);
  }

  @Override
  public VirtualKey getVirtualKey(final String carId) {
    final String _sql = "SELECT * FROM VirtualKey WHERE carId = ? ORDER BY nbf DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (carId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, carId);
    }
    final List<VirtualKey> _result = __queryVirtualKeys(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public VirtualKey getVirtualKey(final long id) {
    final String _sql = "SELECT * FROM VirtualKey WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final List<VirtualKey> _result = __queryVirtualKeys(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public VirtualKey[] getAllVirtualKeyForRight(final String rightId) {
    final String _sql = "SELECT * FROM VirtualKey WHERE rightId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (rightId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rightId);
    }
    return __queryVirtualKeys(_statement).toArray(new VirtualKey[0]);
  }

  @Override
  public VirtualKeySessionSw.SessionData getSessionData(final long vkId) {
    final String _sql = "SELECT * FROM sessiondata WHERE vkId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, vkId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVkId = CursorUtil.getColumnIndexOrThrow(_cursor, "vkId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSpSeqCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "spSeqCounter");
      final int _cursorIndexOfCarSeqCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "carSeqCounter");
      final int _cursorIndexOfBtAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "btAddress");
      final VirtualKeySessionSw.SessionData _result;
      if(_cursor.moveToFirst()) {
        _result = new VirtualKeySessionSw.SessionData();
        _result.vkId = _cursor.getLong(_cursorIndexOfVkId);
        _result.state = _cursor.getInt(_cursorIndexOfState);
        _result.spSeqCounter = _cursor.getLong(_cursorIndexOfSpSeqCounter);
        _result.carSeqCounter = _cursor.getLong(_cursorIndexOfCarSeqCounter);
        _result.btAddress = _cursor.getString(_cursorIndexOfBtAddress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<VirtualKey> __queryVirtualKeys(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRev = CursorUtil.getColumnIndexOrThrow(_cursor, "rev");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfJti = CursorUtil.getColumnIndexOrThrow(_cursor, "jti");
      final int _cursorIndexOfCarId = CursorUtil.getColumnIndexOrThrow(_cursor, "carId");
      final int _cursorIndexOfRightId = CursorUtil.getColumnIndexOrThrow(_cursor, "rightId");
      final int _cursorIndexOfNbf = CursorUtil.getColumnIndexOrThrow(_cursor, "nbf");
      final int _cursorIndexOfExp = CursorUtil.getColumnIndexOrThrow(_cursor, "exp");
      final int _cursorIndexOfEndRight = CursorUtil.getColumnIndexOrThrow(_cursor, "endRight");
      final int _cursorIndexOfCarPublicKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "carPublicKeyJwk");
      final int _cursorIndexOfUserKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "userKeyId");
      final int _cursorIndexOfIdentityKeyStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyStartTime");
      final int _cursorIndexOfIdentityKeyPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyPeriod");
      final int _cursorIndexOfIdentityKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeys");
      final int _cursorIndexOfIdentityKeyFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyFirst");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final List<VirtualKey> _result = new ArrayList<VirtualKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VirtualKey _item = new VirtualKey();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setRev(_cursor.getInt(_cursorIndexOfRev));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
        _item.setToken(_cursor.getString(_cursorIndexOfToken));
        _item.setJti(_cursor.getString(_cursorIndexOfJti));
        _item.setCarId(_cursor.getString(_cursorIndexOfCarId));
        _item.setRightId(_cursor.getString(_cursorIndexOfRightId));
        _item.setNbf(_cursor.getLong(_cursorIndexOfNbf));
        _item.setExp(_cursor.getLong(_cursorIndexOfExp));
        _item.setEndRight(_cursor.getLong(_cursorIndexOfEndRight));
        _item.setCarPublicKeyJwk(_cursor.getString(_cursorIndexOfCarPublicKeyJwk));
        _item.setUserKeyId(_cursor.getLong(_cursorIndexOfUserKeyId));
        _item.setIdentityKeyStartTime(_cursor.getLong(_cursorIndexOfIdentityKeyStartTime));
        _item.setIdentityKeyPeriod(_cursor.getLong(_cursorIndexOfIdentityKeyPeriod));
        _item.setIdentityKeys(_cursor.getBlob(_cursorIndexOfIdentityKeys));
        _item.setIdentityKeyFirst(_cursor.getBlob(_cursorIndexOfIdentityKeyFirst));
        _item.setFlags(_cursor.getInt(_cursorIndexOfFlags));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
