/*
 * Holds the database and table names for one storage and opens a new SQLiteOpenHelper connection
 * on each openReadable or openWritable call, keeping it in database for getDatabase. closeDatabase
 * ends any pending transaction and closes that connection, so each open must be paired with it.
 * The table is not created when the helper creates the database; createTable is called explicitly
 * when a write finds it missing.
 */
package com.welrotec.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import support.text.concat.helper.BitMath;

import com.welrotec.core.CryptoEnvironment;

import java.util.Arrays;

/*
 * 本地存储基类
 * @desc SQLite 数据库基类
 */
public abstract class SqliteStorageBase {

    /**
     * Passed to the helper; raising it makes onUpgrade drop this storage's table.
     */
    public static final int DB_VERSION = 1;

    public String dbName;
    public String tableName = null;
    public SQLiteDatabase database;
    public DbHelper helper;
    public static final String DB_SUFFIX = "StorageDb";
    public static final String KEY_COLUMN = "RmllbGQx";
    /**
     * The key column holds Base64 text of encoded keys and the value column holds encoded blobs.
     */
    public static final String VALUE_COLUMN = "VmFsdWU";

    /**
     * 参数验证
     * @param tableName
     * @param name
     */
    public SqliteStorageBase(String tableName, String name) {
        // Null or empty names throw instead of producing a database file with a malformed name.
        if (tableName != null && tableName.length() != 0 && name != null && name.length() != 0) {
            //数据库名为 name_StorageDb
            this.dbName = BitMath.join(name, "_", "StorageDb");
            this.tableName = tableName;
        } else {
            throw new IllegalArgumentException("Invalid table and db name parameters.");
        }
    }

    /*
     * 检查数据库是否存在
     * */
    public final boolean databaseExists(Context context) {
        // Only reads the app's database file list, so it never opens or creates a database.
        return Arrays.asList(context.databaseList()).contains(this.dbName);
    }

    public final SQLiteDatabase getDatabase() {
        return this.database;
    }

    public void openWritable() {
        this.helper = new DbHelper(CryptoEnvironment.getInstance().getApplicationContext());
        // The previous handle is not closed here, so closeDatabase must run before the next open
        // or that handle is lost.
        this.database = this.helper.getWritableDatabase();
    }

    public String getTableName()
    {
        return this.tableName;
    }

    //键列名
    public final String getKeyColumn() {
        return KEY_COLUMN;
    }

    //值列名
    public final String getValueColumn() {
        return VALUE_COLUMN;
    }

    public void closeDatabase() {
        if (this.database != null) {
            try {
                // Transaction and close errors are kept apart: a failure while ending a
                // transaction is swallowed so the close in finally still runs.
                if (this.database.inTransaction()) {
                    this.database.endTransaction();
                }
            } catch (Exception e) {
            } finally {
                if (this.database.isOpen()) {
                    this.database.close();
                }
            }
        }
    }

    public void openReadable() {
        this.helper = new DbHelper(CryptoEnvironment.getInstance().getApplicationContext());
        this.database = this.helper.getReadableDatabase();
    }

    //对database新建一个表
    public void createTable(SQLiteDatabase database)
    {
        database.execSQL("PRAGMA foreign_keys=ON;");
        // IF NOT EXISTS makes a repeat call harmless; both data columns are NOT NULL, which is why
        // writes reject empty keys and values.
        database.execSQL("CREATE TABLE IF NOT EXISTS '" + this.getTableName() + "' (_id integer primary key autoincrement, " + this.getKeyColumn() + " BLOB NOT NULL, " + this.getValueColumn() + " BLOB NOT NULL);");
    }

    public class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // The helper reads the outer instance's dbName, so every connection opens the same
            // file.
            super(context, dbNameOf(SqliteStorageBase.this), null, DB_VERSION);
        }

        /**
         * Left empty, so a new database has no table until the first write creates it.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (database != null) {
                // Drops this storage's table and calls the empty onCreate, so the table reappears
                // only on the next write.
                database.execSQL(BitMath.startBuilder("DROP TABLE IF EXISTS '").append(tableNameOf(SqliteStorageBase.this)).append("'").toString());
                this.onCreate(database);
            }

        }

        @Override
        public void onOpen(SQLiteDatabase database) {
        }
    }

    public static String dbNameOf(SqliteStorageBase storage) {
        return storage.dbName;
    }

    public static String tableNameOf(SqliteStorageBase storage) {
        return storage.tableName;
    }
}
