/*
 * Keeps two binary blobs, a set of virtual keys and a SIR object, in a local SQLite database with
 * one table each, and always addresses the row whose id is 1. Callers share one helper through
 * getInstance. Every public read, write and delete is synchronized on that helper, opens the
 * database itself, and closes it in a finally block. Writes first check for row 1 and then either
 * update it or insert a new row, so each table holds at most that one row while only these methods
 * write to it. SQLite failures reach callers as StorageException, while a null argument reaches
 * them as IllegalArgumentException.
 */
package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Extends SQLiteOpenHelper, which calls onCreate the first time the database file is opened and
 * onUpgrade when DATABASE_VERSION rises above the version stored in the file.
 */
public class DataStorage extends SQLiteOpenHelper {

    /**
     * SQLDatabase Version
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * TAG log
     */
    public static final String TAG = "DataStorage ";

    /**
     * SDK  database name
     */
    public static final String DATABASE_NAME = "VirtualsKeys.db";

    /**
     * Table name for sql.
     */
    public static final String TABLE_VK = "VKTAB";

    /**
     * Table name for sql.
     */
    public static final String TABLE_SIR = "SIRTAB";  //SIR

    /**
     * DataStorage instance
     */
    public static DataStorage instance;

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public DataStorage(Context context) {
        // Passing a null CursorFactory makes the database use default cursors; the file name and
        // schema version come from the constants above.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Retrieves the single instance of {@link DataStorage} by providing a given
     * context. The context will be used only at the first time this method will
     * be called.
     *
     * @param context the calling context
     * @return the single instance of {@link DataStorage}
     */
    public static synchronized DataStorage getInstance(Context context) {

        // Lazy creation under the class lock: only the context from the first call is kept, and
        // later calls ignore theirs. The constructor is public, so other instances can still be
        // built outside this method.
        if (instance == null) {
            instance = new DataStorage(context);
        }

        return instance;
    }

    /**
     * Checks whether the given object is null or not.
     *
     * @param arg     the object to be checked
     * @param message an error message
     */
    public static void checkIfArgIsNull(Object arg, String message) {
        // Throws the unchecked IllegalArgumentException, not StorageException, so callers that
        // catch only StorageException will not see it.
        if (arg == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Insert Credentials into DB.
     *
     * @throws StorageException if the database cannot be written or the write fails
     */
    public synchronized void insertKEYS(byte[] arg) throws StorageException {
        checkIfArgIsNull(arg, "Vituals keys  must not be null");
        SQLiteDatabase db = null;
        long rowId;
        try {
            ContentValues contentValues = new ContentValues();
            // The column name must match the KEYS column created in onCreate. No id is put, so an
            // insert lets SQLite choose the row id.
            contentValues.put("KEYS", arg);


            // existsKeys opens and closes its own readable handle before the writable one is taken
            // below. Example: on an empty table existsKeys(1) is false, so insert runs, SQLite
            // gives the first row of an empty table row id 1, and insert returns 1. A second call
            // finds row 1, and update returns 1 changed row.
            if (existsKeys(1)) {
                db = this.getWritableDatabase();
                // For an update, rowId holds the number of rows changed, not a row id.
                rowId = db.update(TABLE_VK, contentValues, "id = ?",
                        new String[]{String.valueOf(1)});
            } else {
                db = this.getWritableDatabase();

                rowId = db.insert(TABLE_VK, null, contentValues);
            }
            // -1 is the value insert returns on failure; 0 is what update returns when no row
            // matched id 1 between the check and the write.
            if (rowId == -1) {
                throw new StorageException("database insertion failed");
            }
            if (rowId == 0) {
                throw new StorageException("record not found");
            }
        } catch (SQLiteException e) {
            // Any SQLiteException ends here, whether from opening the database or from the update
            // or insert; the original exception is not attached as the cause.
            throw new StorageException("database cannot be opened for writing");
        } finally {
            // Runs after a normal return and after every StorageException path; the helper reopens
            // the database on the next getWritableDatabase or getReadableDatabase call.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Insert SIR Credential into DB.
     *
     * @throws StorageException if the database cannot be written or the write fails
     */
    public synchronized void insertSIR(byte[] arg) throws StorageException {
        // Same flow as insertKEYS, but against the SIR table and its SIR column; the row-count
        // checks mean the same things here.
        checkIfArgIsNull(arg, "data SIR Secure Object must not be null");
        SQLiteDatabase db = null;
        long rowId;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("SIR", arg);

            if (existsSIR(1)) {
                db = this.getWritableDatabase();
                rowId = db.update(TABLE_SIR, contentValues, "id = ?",
                        new String[]{String.valueOf(1)});

            } else {
                db = this.getWritableDatabase();
                rowId = db.insert(TABLE_SIR, null, contentValues);
            }
            if (rowId == -1) {
                throw new StorageException("database insertion failed");
            }
            if (rowId == 0) {
                throw new StorageException("record not found");
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Both tables declare id INTEGER PRIMARY KEY, which makes id the SQLite row id, and a
            // NOT NULL blob, so no row can hold a null value.
            db.execSQL("CREATE TABLE " + TABLE_VK + "( " + "id"
                    + "    INTEGER PRIMARY KEY , " + "KEYS" + "  BLOB NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_SIR + "( " + "id"
                    + "    INTEGER PRIMARY KEY , " + "SIR" + "  BLOB NOT NULL)"); //SIR

        } catch (SQLiteException e) {
            // A failure is only logged at verbose level and not rethrown, so onCreate still
            // returns normally even if a table is missing. Later queries on that table then raise
            // SQLiteException, which the methods below turn into StorageException.
            Log.v(TAG, "Virtuals Keys data base  Creation failed" + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards both stored blobs instead of migrating them, then rebuilds empty
        // tables through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIR); //SIR

        onCreate(db);
    }

    /**
     * Read Vituals Keys from the DB.
     *
     * @return the stored keys, or null if none are stored
     */
    public synchronized byte[] readKeys() throws StorageException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = this.getReadableDatabase();
                // Selects all columns of row 1; the last null is the limit argument.
                cursor = db.query(TABLE_VK, null, " id = ?",
                        new String[]{String.valueOf(1)}, null, null, null,
                        null);

                // Every miss, whether no row, no KEYS column or an SQL NULL value, falls through
                // to return null, so the result cannot tell an empty table from a missing column.
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("KEYS");
                        if (!(columnIndex < 0)) {
                            {
                                if (!cursor.isNull(columnIndex)) {

                                    return cursor.getBlob(columnIndex);
                                }
                            }
                        }
                    }

                }
                return null;

            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for reading");
            }

        } finally {
            // The database is closed before the cursor, and both closes also run when a blob is
            // returned from inside the try.
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Read the SIR data from the DB.
     *
     * @return the stored SIR data, or null if the column is missing or empty
     * @throws StorageException if no SIR row exists or the database cannot be read
     */
    public synchronized byte[] readSIR() throws StorageException {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = this.getReadableDatabase();
                cursor = db.query(TABLE_SIR, null, " id = ?",
                        new String[]{String.valueOf(1)}, null, null, null,
                        null);

                if (cursor != null) {

                    // readKeys returns null when row 1 is absent, while this method throws, so the
                    // two readers report an empty table differently.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("SIR");
                        if (columnIndex < 0) {
                            return null;
                        } else {
                            if (cursor.isNull(columnIndex)) {
                                return null;
                            }
                            return cursor.getBlob(columnIndex);
                        }

                    } else {

                        // Thrown inside the inner try but not caught by the SQLiteException
                        // handler, so it reaches the caller unchanged after the finally block
                        // closes the database and cursor.
                        throw new StorageException("token name does not exist");
                    }

                } else {

                    throw new StorageException("token name does not exist");
                }

            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for reading");
            }

        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * removeKeys from the DB.
     *
     * @return true if at least one row was removed, otherwise return false
     */
    public synchronized boolean removeKeys() throws StorageException {

        SQLiteDatabase db = null;
        int resultSt;
        try {
            try {
                db = this.getWritableDatabase();
                // A null where clause deletes every row in the table and returns how many were
                // removed; while only this class writes, that count is 0 or 1.
                resultSt = db.delete(TABLE_VK, null, null);
                if (resultSt == -1) {
                    throw new StorageException("Perso table remove failed");
                }
            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for writing");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // resultSt is always assigned here, because every path that skips the assignment throws.
        return (resultSt != 0);
    }

    /**
     * removeSIR from the DB.
     *
     * @return true if at least one row was removed, otherwise return false
     */
    public synchronized boolean removeSIR() throws StorageException {

        SQLiteDatabase db = null;
        int resultSt;
        try {
            try {
                db = this.getWritableDatabase();
                resultSt = db.delete(TABLE_SIR, null, null);
                if (resultSt == -1) {
                    throw new StorageException("sir table remove failed");
                }
            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for writing");

            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return (resultSt != 0);
    }

    /**
     * Remove the contents of the VK table and the SIR table from the DB.
     *
     * @return true if rows were removed from the SIR table, otherwise false is returned
     */
    public synchronized boolean removeALL() throws StorageException {
        SQLiteDatabase db = null;

        int resultSt;
        int resultLt;
        try {

            try {
                db = this.getWritableDatabase();

                // Both deletes run on the same handle but outside any transaction, so if the SIR
                // delete throws, the VK rows are already gone.
                resultSt = db.delete(TABLE_VK, null, null);
                if (resultSt == -1) {
                    throw new StorageException("VK  table remove failed");
                }

                resultLt = db.delete(TABLE_SIR, null, null);
                if (resultLt == -1) {
                    throw new StorageException("SIR table remove failed");
                }
            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for writing");
            }

        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Example: with one VK row and an empty SIR table, resultSt is 1 and resultLt is 0, so the
        // method returns false even though a row was deleted.
        return (resultLt != 0);
    }

    /**
     * Counts the rows with the given id; the only caller passes 1. The cursor is closed here,
     * before the database, because nothing outside this method reads it.
     */
    private boolean existsSIR(int id) throws StorageException {
        boolean result;
        SQLiteDatabase db = null;

        try {
            try {
                db = this.getReadableDatabase();
                Cursor cursor = db.query(TABLE_SIR, null, " id = ?",
                        new String[]{String.valueOf(id)}, null, null, null,
                        null);
                // getCount runs the query and returns the number of matching rows; since id is the
                // primary key, the count is 0 or 1.
                int count = cursor.getCount();
                cursor.close();
                result = count != 0;
            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for reading");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Mirrors existsSIR for the VK table and is called only by insertKEYS.
     */
    private boolean existsKeys(int id) throws StorageException {
        boolean result;
        SQLiteDatabase db = null;

        try {
            try {
                db = this.getReadableDatabase();
                Cursor cursor = db.query(TABLE_VK, null, " id = ?",
                        new String[]{String.valueOf(id)}, null, null, null,
                        null);
                int count = cursor.getCount();
                cursor.close();
                result = count != 0;
            } catch (SQLiteException e) {
                throw new StorageException(
                        "database cannot be opened for reading");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }
}
