package com.welrotec.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.welrotec.core.CryptoException;
import com.welrotec.security.util.ByteUtils;

import java.util.ArrayList;

import org.spongycastle.util.encoders.Base64;

/*
 * 本地存储数据表
 */

public class SqliteStorageTable extends SqliteStorageBase {
    /**
     * The table name is bound as a parameter rather than concatenated.
     */
    public static final String TABLE_EXISTS_QUERY = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

    public SqliteStorageTable(String tableName, String dbName) {
        super(tableName, dbName);
    }

    public void beginWrite() {
        this.openWritable();
    }

    public void beginRead() {
        this.openReadable();
    }

    /*
     * 清除表内所有数据
     * */
    public void clearRows() {
        // Locks the table object, in addition to the lock BaseStorage holds around the call.
        synchronized(this) {
            if (this.tableExists()) {
                Cursor pragma = this.getDatabase().rawQuery(this.buildSecureDeletePragma().toString(), null);
                pragma.moveToFirst();
                pragma.close();
                // Deletes every row but keeps the table, unlike dropStorageTable.
                this.getDatabase().execSQL("DELETE FROM " + this.getTableName() + ";");
            }

        }
    }

    private StringBuilder buildSecureDeletePragma() {
        return new StringBuilder()
                .append('P')
                .append('R')
                .append('A')
                .append('G')
                .append('M')
                .append('A')
                .append(' ')
                .append('s')
                .append('e')
                .append('c')
                .append('u')
                .append('r')
                .append('e')
                .append('_')
                .append('d')
                .append('e')
                .append('l')
                .append('e')
                .append('t')
                .append('e')
                .append('=')
                .append('[')
                .append('t')
                .append('r')
                .append('u')
                .append('e')
                .append(']')
                .append(';');
    }

    /*
     * 检查数据库及数据表是否存在
     * */
    public boolean existsWithTables(Context context) {
        if (this.databaseExists(context)) {
            // Opening happens only when the file exists, because the helper would otherwise create
            // an empty database just to answer the check.
            this.openReadable();
            boolean exist = this.tableExists();
            // This replaces and closes the shared handle, so it must not be called between a begin
            // and its closeDatabase.
            this.closeDatabase();
            return exist;
        }
        return false;
    }

    public synchronized ArrayList<byte[]> readAllRows() {
        if (!this.tableExists()) {
            // A missing table gives null rather than an empty list; BaseStorage.getAllValues
            // treats both as no entries.
            return null;
        } else {
            ArrayList<byte[]> values = new ArrayList<byte[]>();
            // Only the key column is read, so the result holds decoded keys, one per row.
            String[] columns = new String[]{this.getKeyColumn()};
            Cursor cursor = this.getDatabase().query(this.getTableName(), columns, null, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        //每一个值都是base64字符串，解码后放入数组
                        for(int i = 0; i < cursor.getCount(); ++i) {
                            cursor.moveToPosition(i);
                            // Base64 decoding reverses the encoding applied in upsertRow, giving
                            // back the encoded key bytes.
                            values.add(Base64.decode(cursor.getString(cursor.getColumnIndex(this.getKeyColumn())).getBytes()));
                        }
                    }
                } catch (SQLiteException e) {
                    // An SQLite error mid-loop is swallowed, and the rows decoded before it are
                    // still returned.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            return values;
        }
    }

    //sqlite查询
    private boolean tableExists() {
        // Any exception, such as an unopened database, ends up as false.
        boolean exists = false;
        Cursor cursor = null;

        try {
            String[] selectionArgs = new String[]{this.getTableName()};
            cursor = this.getDatabase().rawQuery(TABLE_EXISTS_QUERY, selectionArgs);
            if (cursor != null) {
                for(int i = 0; i < cursor.getCount(); ++i) {
                    cursor.moveToPosition(i);
                    String dbTableName = cursor.getString(0);
                    // The query already filters by name; the loop re-checks equality before
                    // answering true.
                    if (dbTableName != null && dbTableName.equals(this.getTableName())) {
                        return true;
                    }
                }
                return exists;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return exists;
    }

    public void upsertRow(byte[] key, byte[] value) throws CryptoException {
        if (key != null && key.length != 0 && value != null && value.length != 0) {
            if (!this.tableExists()) {
                // A first write creates the table, so this needs a writable connection.
                this.createTable(this.getDatabase());
            }

            synchronized(this) {
                // The check and the write share one monitor so two puts cannot both insert the
                // same key. For example key bytes {1,2,3} encode to "AQID"; a second put with
                // those bytes updates that row's value instead of adding one.
                if (!this.hasKey(key)) {
                    ContentValues values = new ContentValues();
                    values.put(this.getKeyColumn(), new String(Base64.encode(key)));
                    values.put(this.getValueColumn(), value);
                    this.getDatabase().insert(this.getTableName(), null, values);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(this.getValueColumn(), value);
                    String selection = this.getKeyColumn() + "=?";
                    String[] selectionArgs = new String[]{new String(Base64.encode(key))};
                    this.getDatabase().update(this.getTableName(), values, selection, selectionArgs);
                }
            }

        } else {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
    }

    private boolean hasKey(byte[] key) {
        boolean exists = false;
        String selection = this.getKeyColumn() + "=?";
        String id = new String(Base64.encode(key));
        String[] selectionArgs = new String[]{id};
        // Limit "1" is enough, since only presence of the key matters.
        Cursor cursor = this.getDatabase().query(this.getTableName(), new String[]{this.getKeyColumn()}, selection, selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    try {
                        cursor.moveToPosition(0);
                        String readId = cursor.getString(cursor.getColumnIndex(this.getKeyColumn()));
                        // If reading the row fails, exists stays false and upsertRow inserts a new
                        // row.
                        if (readId.equals(id)) {
                            exists = true;
                            cursor.close();
                        }
                    } catch (Exception e) {
                        // a failed read counts as a missing key
                    }
                }
            } catch (SQLiteException e) {
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return exists;
    }

    /*
     * 删除指定的行数据
     * @desc 首先验证表格存在
     * 先用清空的数据覆盖该值，再删除该行
     *
     */

    public void removeRow(byte[] key) throws CryptoException {
        if (key != null) {
            if (this.tableExists()) {
                try {
                    synchronized(this) {
                        // The current value is read only to size the overwrite buffer; a missing
                        // row or empty value means nothing is deleted.
                        byte[] cvalue = this.readValue(key);
                        if (cvalue != null && cvalue.length > 0) {
                            byte[] zeros = new byte[cvalue.length];
                            ByteUtils.clear(zeros);
                            // The row is overwritten in place through the update branch before
                            // being deleted.
                            this.upsertRow(key, zeros);
                            String selection = this.getKeyColumn() + "=?";
                            String[] selectionArgs = new String[]{new String(Base64.encode(key))};
                            // Deletes every row whose key column matches, not only the first.
                            this.getDatabase().delete(this.getTableName(), selection, selectionArgs);
                        }

                    }
                } catch (SQLiteException e) {
                }

            }
        }
    }

    /**
     * @desc 读取指定键对应的值
     */
    public byte[] readValue(byte[] key)
    {
        if (key != null && key.length != 0)
        {
            if (!this.tableExists()) {
                return null;
            } else {
                byte[] value = null;
                String selection = this.getKeyColumn() + "=?";
                String[] selectionArgs = new String[]{new String(Base64.encode(key))};
                // Asks only for the value column, so the blob is read at column index 0.
                Cursor cursor = this.getDatabase().query(true, this.getTableName(), new String[]{this.getValueColumn()}, selection, selectionArgs, null, null, null, "1");
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            value = cursor.getBlob(0);
                            cursor.close();
                        }
                    } catch (SQLiteException e) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                return value;
            }
        } else {
            // A null or empty key returns null, the same as a missing row; BaseStorage.get passes
            // that null on to decryptValue.
            return null;
        }
    }

    /*
     * 删除相关数据表
     * dropStorageTable */
    public void dropStorageTable() {
        synchronized(this) {
            if (this.tableExists()) {
                Cursor pragma = this.getDatabase().rawQuery(this.buildSecureDeletePragma().toString(), null);
                pragma.moveToFirst();
                pragma.close();
                this.getDatabase().execSQL("DROP TABLE IF EXISTS " + this.getTableName() + ";");
            }

        }
    }

}
