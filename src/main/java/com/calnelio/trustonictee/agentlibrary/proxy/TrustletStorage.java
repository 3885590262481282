/*
 * Stores trustlet binaries and their per-PID perso data in a local SQLite database through
 * Android's SQLiteOpenHelper. The TRUSTLETS table holds one row per UUID, and the PERSODATA table
 * holds one row per UUID and PID pair. Each public data method is synchronized on the helper and
 * opens a readable or writable handle. It reads through a Cursor or writes through ContentValues,
 * then closes the cursor and handle in a finally block, so no handle outlives the call. The insert
 * methods first run a private existence check and then choose an update or an insert. SQLite
 * failures come out as StorageException, while a null UUID or payload passed to the insert or
 * delete methods raises IllegalArgumentException from checkNotNull before the database is touched.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

			/**
			 * The synchronized instance methods lock on this object, so calls made through the
			 * shared getInstance object run one at a time. The public constructor still allows
			 * separate instances, and those do not share that lock.
			 */
			final public class TrustletStorage extends SQLiteOpenHelper {			
				public static final  String LOG_TAG = "TrustletManagerStorage ";
				
				
				/**
				 * Table and column names are built into raw SQL and query strings, so renaming
				 * them here also requires renaming the literal column names used in the query and
				 * ContentValues calls below.
				 */
				public static final String TRUSTLETS_TABLE = "TRUSTLETS";
				public static final String PERSO_TABLE = "PERSODATA";
				public static final String DATABASE_NAME = "Trustlets.db";
				/**
				 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases,
				 * and onUpgrade discards all stored rows.
				 */
				public static final int DATABASE_VERSION = 1;	
				
				/** Single shared instance */
				public static TrustletStorage instance = null;
				
				/** No error happened */
				public static final int NO_ERROR = 0;
				
				/** Init. */
				public  TrustletStorage (Context context) {
					super(context, DATABASE_NAME, null, DATABASE_VERSION);
				}
				
				/** Get a single instance */
				public synchronized  static TrustletStorage getInstance(Context context){
					// Lazily creates the instance on the first call. The Context passed then is
					// the one kept, and contexts passed on later calls are ignored.
					if (instance == null)
					{
						instance = new TrustletStorage(context); 
					}
					return instance;
				}
					
				/**
				 * Runs only when the database file is first created. The PERSODATA primary key
				 * (UUID, PID) allows exactly one blob per trustlet and PID, which the upsert logic
				 * in insertPersoData relies on.
				 */
				@Override
				public void onCreate(SQLiteDatabase database) {
					try {
						database.execSQL("CREATE TABLE "+TRUSTLETS_TABLE+"("
								+" UUID    VARCHAR(255) NOT NULL,"
								+" TRUSTLET  BLOB NOT NULL,"
								+"PRIMARY KEY(UUID)"
								+")");
						
						database.execSQL("CREATE TABLE "+PERSO_TABLE+"("
								+" UUID   VARCHAR(255) NOT NULL ,"
								+" PID    INT NOT NULL,"
								+" DATA   BLOB NOT NULL,"
								+"PRIMARY KEY(UUID,PID)"
								+")");
						
						if (DebugConfig.debugEnabled) {
							Log.d(LOG_TAG, "Trustlets database created");
						}
					} catch(SQLiteException e) { 
						if (DebugConfig.debugEnabled) {
							Log.d(LOG_TAG, "Trustlets database creation failed" + e.getMessage());
						}
					}
				}
		
				/**
				 * Drops both tables and rebuilds them empty, so every stored trustlet and perso
				 * blob is lost on any version change.
				 */
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					db.execSQL("DROP TABLE IF EXISTS PERSODATA");
					db.execSQL("DROP TABLE IF EXISTS TRUSTLETS");
					onCreate(db);
				}
				/**
				 * Builds a PID-to-blob map for one UUID. For example, rows (uuid, 1, A) and (uuid,
				 * 7, B) give {1=A, 7=B}. An unknown UUID yields an empty map, not an exception.
				 */
				public synchronized Map<Integer, byte[]> loadAllPersoData(String uuid)
					throws StorageException{				
					SQLiteDatabase database = null;
					Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
					int pid_idx;
					int secObj_idx;
					Cursor cursor = null;
					try {
						database = this.getReadableDatabase();
						
						cursor = database.query(PERSO_TABLE, // table name
								null, // columns to return, null => all
								"UUID=?",
								new String[]{uuid},
								null, // grouping
								null, // filtering
								null, // sort order
								null); // limit
						
						// moveToFirst returns false on an empty result, which skips the loop and
						// leaves the map empty.
						if (cursor != null && cursor.moveToFirst()) {
							 do {
								 pid_idx = cursor.getColumnIndexOrThrow("PID");
								 secObj_idx = cursor.getColumnIndexOrThrow("DATA");								 
								 if (pid_idx >=0 && secObj_idx >=0){
									 // Rows with a null PID or DATA are skipped rather than put
									 // into the map.
									 if (!cursor.isNull(pid_idx) && !cursor.isNull(secObj_idx)){
										 map.put(cursor.getInt(pid_idx), cursor.getBlob(secObj_idx));
									 }
								 }
							 }while (cursor.moveToNext());
						}
					}catch(SQLiteException e) {
						throw new StorageException("database cannot be opened for reading");
					}catch (IllegalArgumentException e){
						// getColumnIndexOrThrow raises IllegalArgumentException when a column is
						// absent, and that case is mapped to this StorageException.
						throw new StorageException("column name does not exist");
					}finally{
						if (cursor != null){
							cursor.close();
						}
						if (database != null){
							database.close();
						}
					}
					
					return map;					
				}
				/** Removes all trustlets and perso data; returns true if any perso data rows were removed. */
				public synchronized boolean clearAll() 
						throws StorageException{
					// Removes every row from both tables. The returned flag counts only perso
					// rows, so a database with three trustlets and no perso data returns false.
					SQLiteDatabase database = null;
					boolean result;
					try {
						database = this.getWritableDatabase();
						
						if (database.delete(TRUSTLETS_TABLE, null, null) == -1){
							throw new StorageException("Trustlets table remove failed");
						}
						
						int deleted = database.delete(PERSO_TABLE, null, null);
						if (deleted == -1){
							throw new StorageException("Perso table remove failed");
						}
						result = deleted != 0;	
					}catch(SQLiteException e) {
						throw new StorageException("database cannot be opened for writing");
					}finally{
						if (database != null){
							database.close();
						}
					}		
					return result;
					
				}
				
				/**
				 * This method encapsulates the data access for inserting Secure objects.
				 * Requests for writing them persistently in the database
				 * 
				 * Data is inserted if not existing otherwise data is updated for given uuid and pid.
				 * @param uuid String with the key for accessing data
				 * @param pid Integer with SecureObjects ID 
				 * @param data Secure Object to be persisted
				 * @throws StorageException
				 */
				public synchronized void insertPersoData(String uuid, int pid, byte[] data)
						throws StorageException {	    
						// These checks sit outside the try, so a null argument escapes as
						// IllegalArgumentException, not StorageException.
						checkNotNull(uuid, " trustlet id  must not be null");
						checkNotNull(data, "data Secure Object must not be null");
						Log.d(LOG_TAG,"InsertPersoData: pid = " +pid+ ", len =" +data.length + " uuid = "+uuid);
			      SQLiteDatabase database = null;

			      try {			        	
			              ContentValues values = new ContentValues();
				            values.put("PID", pid);
				            values.put("DATA ", data);
				            values.put("UUID", uuid);
				     	    if (DebugConfig.debugEnabled) {
				              Log.d(LOG_TAG, "InsertPersoData: before insertion");
				     	    }
				            // Holds either the insert row id or the update's affected-row count.
				            // -1 means the insert failed, and 0 means the update matched no row.
				            long rowID;

			            // The existence check opens and closes its own handle, so the writable
			            // handle is obtained only after it returns.
			            if (persoDataExists(uuid,pid)) {
				     	      if (DebugConfig.debugEnabled) {
				     	    	  Log.d(LOG_TAG, "InsertPersoData: before db update");
				     	      }

				            	// The update rewrites DATA, PID and UUID on the single row
				            	// matching both keys, since the composite primary key allows only
				            	// one.
				            	database = this.getWritableDatabase();
				              rowID = database.update(PERSO_TABLE, values,
				            		  "UUID =? AND PID =?", new String[] {uuid,String.valueOf(pid)});
			            }
			            else{
				          if (DebugConfig.debugEnabled) {
				            Log.d(LOG_TAG, "InsertPersoData: before db insertion");
		        		  }

				            // Used only when no (UUID, PID) row exists, so the insert does not
				            // collide with the primary key.
				            database = this.getWritableDatabase();

				            // Inserting perso data row
			                rowID = database.insert(PERSO_TABLE, null, values);
			            }
			            // throw exception on error
			            if (rowID == -1){
			                if (DebugConfig.debugEnabled) {
			                  Log.d(LOG_TAG, "InsertPersoData: database insertion failed");
			                }
			                throw new StorageException("database insertion failed");
			            }
			            else if (rowID == 0)
			            {
			                if (DebugConfig.debugEnabled) {
			                  Log.d(LOG_TAG, "InsertPersoData: record not found");
			                }
			                throw new StorageException("record not found");
			            }
			        } catch (SQLiteException e) {
			            throw new StorageException("database cannot be opened for writing");
			        } finally {
			            if (database != null) {
			                database.close();
			            }
			        }
			    }
				
				/**
				 * This method encapsulates the data access for inserting Trustlets,
				 * which come as binaries.
				 * 
				 * Data is inserted if not existing otherwise data is updated for given uuid.
				 * @param uuid String with the key for accessing data
				 * @param data Trustlet binary
				 * @throws StorageException
				 */
				
				public synchronized void insertTrustlet(String uuid, byte[] data)
					throws StorageException {
						// A null UUID or binary is rejected before any handle is opened.
						checkNotNull(uuid, " trustlet id  must not be null");
						checkNotNull(data, "TrustletBinary must not be null");
						SQLiteDatabase database = null;
						try {			        	
							ContentValues values = new ContentValues();
							values.put("TRUSTLET", data);
							values.put("UUID", uuid);
							long rowID;

							// As with perso data, this picks between an update of the existing row
							// and a fresh insert, keeping one row per UUID.
							if (trustletExists(uuid)) {
								database = this.getWritableDatabase();
								rowID = database.update(TRUSTLETS_TABLE, values, 
										"UUID = ?", new String[] {uuid});
							}else{
								database = this.getWritableDatabase();
								rowID = database.insert(TRUSTLETS_TABLE, null, values);
							}
							// throw exception on error
							if (rowID == -1){
								throw new StorageException("database insertion failed");
							}
							else if (rowID == 0)
							{
								throw new StorageException("record not found");
							}    
						}catch(SQLiteException e) {
							throw new StorageException("database cannot be opened for writing");
						}finally{
							if (database != null){
								database.close();
							}
						}
					}
				
				/**
				 * Throws IllegalArgumentException with the given message. It is public and static,
				 * so other classes can use it without an instance.
				 */
				public static void checkNotNull(Object reference, String message){
					if (reference == null){
						throw new IllegalArgumentException(message);
					}
				}
				/**
				 * Returns true when at least one TRUSTLETS row has this UUID. The method is not
				 * synchronized itself, so it is meant to be called from the synchronized insert
				 * path.
				 */
				private boolean trustletExists(String uuid)
						throws StorageException {
					checkNotNull(uuid, "token name must not be null");
					
					SQLiteDatabase database = null;
					boolean ret = false;
					try {
						// Open database for reading
						database = this.getReadableDatabase();
						// Prepare and exec sql
						Cursor cursor = database.query(TRUSTLETS_TABLE, null,
								"UUID =?" , new String[] {uuid}, null, null, null,
								null);

						// The cursor is closed right after counting because this method has no
						// finally block for it.
						int count = cursor.getCount();
						cursor.close();
						ret = (count != 0);
					} catch (SQLiteException e) {
						throw new StorageException("database cannot be opened for reading");
					}
					finally{
						if (database != null){
							database.close();
						}
					}
					
					return ret;
				}
		
				
				/**
				 * Counts the rows matching both the UUID and the PID, which is passed as a string
				 * bind argument. Since (UUID, PID) is the primary key, the count is 0 or 1.
				 */
				private boolean persoDataExists(String uuid, int pid) 
						throws StorageException {
					checkNotNull(uuid, "token name must not be null");
					
					SQLiteDatabase database = null;
					boolean ret = false;
					try {
						// Open database for reading
						database = this.getReadableDatabase();
						// Prepare and exec sql
						Cursor cursor = database.query(PERSO_TABLE, null,
								"UUID =? AND PID =?" , new String[] {uuid,String.valueOf(pid)}, null, null, null,
								null);
						
						int count = cursor.getCount();
						cursor.close();
						ret = (count != 0);
					} catch (SQLiteException e) {
						throw new StorageException("database cannot be opened for reading");
					}
					finally{
						if (database != null){
							database.close();
						}
					}
					
					return ret;
				}
		
				/** Removes a trustlet and its perso data; returns true if any perso data rows were removed. */
				public synchronized boolean deleteTrustlet(String uuid) 
							throws StorageException {
						// A null UUID fails here with IllegalArgumentException before any delete
						// runs.
						checkNotNull(uuid, "token name must not be null");
						
						SQLiteDatabase database = null;
						boolean result = false;
				
						try {        	
							// Deletes the trustlet row first and then its perso rows. A failure
							// between the two steps can leave perso data without its trustlet.
							database = this.getWritableDatabase();
							
							if (database.delete(TRUSTLETS_TABLE, "UUID = ?", new String[] {uuid}) == -1){
								throw new StorageException("Trustlets table remove failed");
							}
							
							int deleted = database.delete(PERSO_TABLE, "UUID = ?", new String[] {uuid});
							if (deleted == -1){
								throw new StorageException("Perso table remove failed");
							}
							// The result reflects only removed perso rows. Deleting a trustlet
							// that has no perso data returns false even when the trustlet row was
							// removed.
							result = deleted != 0;	
						}catch(SQLiteException e) {
							throw new StorageException("database cannot be opened for writing");
						}finally{
							if (database != null){
								database.close();
							}
						}	
						return result;
					}
		
				

				/**
				 * Returns the UUID of each TRUSTLETS row in cursor order. An empty table gives an
				 * empty list, and rows with a null UUID are skipped.
				 */
				public synchronized List<String> listTrustletUuids() 
					throws StorageException
    {
        List<String> results = new ArrayList<String>();
        SQLiteDatabase database = null;
				int uuid_idx;
        Cursor cursor = null;
        try
        {
            database = this.getReadableDatabase();
						
            cursor = database.query(
                TRUSTLETS_TABLE, // table name
                null, // columns to return, null => all
                null, // selection|null, selectionArgs|null, grouping|null, filtering|null, sort|null, limit|null
								null,
								null,
								null,
								null,
								null);

            if (cursor != null && cursor.moveToFirst())
            {
                 do {
                     uuid_idx = cursor.getColumnIndexOrThrow("UUID");
                     if (uuid_idx >= 0 && !cursor.isNull(uuid_idx))
                     {
                         results.add(cursor.getString(uuid_idx));
                     }
                 
                 } while (cursor.moveToNext());
            }
        }catch(SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        }catch (IllegalArgumentException e){
            throw new StorageException("column name does not exist");
        }finally{
            if (cursor != null){
                cursor.close();
            }
            if (database != null){
                database.close();
            }
        }
					
        return results;					
    }
				
				/**
				 * Returns the binary for one UUID. A missing row throws StorageException, while a
				 * row whose TRUSTLET column is absent or null returns the empty array set below.
				 */
				public synchronized byte[] loadTrustlet(String uuid) 
					throws StorageException{				
					SQLiteDatabase database = null;
					byte[] result = new byte[0];
					int functionData_idx;
					Cursor cursor = null;
					
					try {
						database = this.getReadableDatabase();
						
						cursor = database.query(TRUSTLETS_TABLE, // table name
								null, // columns to return, null => all
								"UUID=?",
								new String[]{uuid},
								null, // grouping
								null, // filtering
								null, // sort order
								null); // limit
						
						// Only the first matching row is read. UUID is the primary key, so at most
						// one row can match.
						if (cursor != null && cursor.moveToFirst()) {
							functionData_idx = cursor.getColumnIndex("TRUSTLET");
							if (functionData_idx >=0){
								if (!cursor.isNull(functionData_idx)){
									result = cursor.getBlob(functionData_idx);
								}
							}
						}
						else{
							throw new StorageException("token name does not exist");
						}
					}catch(SQLiteException e) {
						throw new StorageException("database cannot be opened for reading");
					}finally{
						if (cursor != null){
							cursor.close();
						}
						if (database != null){
							database.close();
						}
					}
					
					return result;					
				}
				
				public synchronized byte[] loadPersoData(String uuid, int pid)
						throws StorageException{				
					SQLiteDatabase database = null;
					// Stays empty when the DATA column is absent or null, so callers get a
					// zero-length array in that case rather than null.
					byte[] result = new byte[0];
					int functionData_idx;
							
						Log.d(LOG_TAG,"Read PersoData: pid = " +pid+ " uuid = "+uuid);
					Cursor cursor = null;
					try {
						database = this.getReadableDatabase();
						
						cursor = database.query(PERSO_TABLE, // table name
								null, // columns to return, null => all
								"UUID =? AND PID =?",
								new String[]{uuid,String.valueOf(pid)},
								null, // grouping
								null, // filtering
								null, // sort order
								null); // limit
						
						if (cursor != null && cursor.moveToFirst()) {
							functionData_idx = cursor.getColumnIndex("DATA");
							if (functionData_idx >=0){
								if (!cursor.isNull(functionData_idx)){
									result = cursor.getBlob(functionData_idx);
								}
							}
						}
						else{
							// A missing (UUID, PID) pair is reported as an exception, unlike
							// loadAllPersoData, which returns an empty map for an unknown UUID.
							throw new StorageException("token name does not exist");
						}
					}catch(SQLiteException e) {
						throw new StorageException("database cannot be opened for reading");
					}finally{
						if (cursor != null){
							cursor.close();
						}
						if (database != null){
							database.close();
						}
					}
					
					return result;					
				}
		}
