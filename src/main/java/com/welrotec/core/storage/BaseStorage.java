package com.welrotec.core.storage;

import android.content.Context;

import com.welrotec.core.BaseCryptoSettings;
import com.welrotec.core.CryptoEnvironment;
import com.welrotec.core.CryptoException;
import com.welrotec.storage.sqlite.SqliteStorageTable;
import com.welrotec.security.util.ByteUtils;

import java.util.ArrayList;

/*
 * BaseStorage
 * 设备本地存储基类
 */

public abstract class BaseStorage implements BaseCryptoSettings {
    /**
     * All database access and the open/close state of this instance are serialized on this object.
     */
    public final Object lock = new Object();
    public boolean opened;
    public String name;
    public SqliteStorageTable table;

    public abstract String getDefaultName();
    public abstract byte[] decryptValue(byte[] key) throws CryptoException;
    public abstract int getMaxValueSize();
    public abstract byte[] encryptValue(byte[] value) throws CryptoException;
    public abstract void releaseEngine();
    public abstract byte[] decryptEntry(byte[] value) throws CryptoException;
    public abstract byte[] encryptKey(byte[] key) throws CryptoException;
    public abstract void dropTable(String name);

    /**
     * Create a Storage instance with a given name that will be used for subsequent operation
     *
     * @param name Storage name
     */
    public BaseStorage(String name)
    {
        this.name = name;
        // getDefaultName() runs here before any subclass constructor body, so implementations must
        // not read subclass fields. The table is named by the default name and the database by the
        // given name.
        this.table = new SqliteStorageTable(this.getDefaultName(), name);
    }

    //检查值
    private void checkValueLength(byte[] value) throws CryptoException {
        // The limit is inclusive: a length equal to getMaxValueSize() passes. Callers check for
        // null and empty first, so value is non-null here.
        if (value.length > this.getMaxValueSize()) {
            throw new CryptoException("Value length exceeds the maximum length of 512KB bytes!");
        }
    }

    //检查键名
    private void checkKeyLength(byte[] key) throws CryptoException {
        // A 64-byte key passes and a 65-byte key fails. The raw key is checked before encoding.
        if (key.length > 64) {
            throw new CryptoException("Key length exceeds the maximum length of 64 bytes!");
        }
    }

    /**
     * Release the storage resource.
     */
    @Override
    public final void close() {
        // Both steps run under the lock so they do not interleave with a locked read or write.
        synchronized(this.lock) {
            this.opened = false;
            this.releaseEngine();
        }
    }

    /**
     * Delete the storage: wipes the engine data and drops the storage table.
     */
    @Override
    public final void destroy() {
        synchronized(this.lock) {
            // Engine data is wiped first. The database is then closed even if dropping the table
            // fails, and close() runs last to release engine secrets. This does not require the
            // storage to be open.
            String dbName = this.getStorageName();
            this.dropTable(dbName);
            this.table.beginWrite();

            try {
                this.table.dropStorageTable();
            } finally {
                this.table.closeDatabase();
            }

            this.close();
        }
    }

    /**
     * Verify if the storage is opened
     * @return boolean
     */
    @Override
    public final boolean isOpen() {
        return this.opened;
    }

    /**
     * Store an entry. Key and value are encoded by the subclass before
     * the entry is placed in the database.
     *
     * @param key   Entry key
     * @param value Entry value
     * */
    @Override
    public final void put(byte[] key, byte[] value) throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else if (!ByteUtils.isEmpty(key) && !ByteUtils.isEmpty(value)) {
            checkKeyLength(key);
            checkValueLength(value);

            // Encoding runs outside the lock, and only the database write is serialized. Each
            // write opens the database and closes it again in finally.
            final byte[] encodedKey = this.encryptKey(key);
            final byte[] encodedValue = this.encryptValue(value);

            synchronized(this.lock) {
                this.table.beginWrite();

                try {
                    this.table.upsertRow(encodedKey, encodedValue);
                } finally {
                    this.table.closeDatabase();
                }
            }

        } else {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
    }

    /**
     * Store a slice of the given value as an entry.
     *
     * @param key   Entry key
     * @param value Entry value
     */
    @Override
    public final void putSlice(byte[] key, byte[] value, int offset, int length) throws CryptoException {
        // A zero length passes this check but yields an empty slice, which put() rejects.
        if (offset + length > value.length || offset < 0 || length < 0) {
            throw new CryptoException("Array index out of bound exception");
        } else if (!ByteUtils.isEmpty(key) && !ByteUtils.isEmpty(value)) {
            byte[] va = new byte[length];
            // Only the slice is copied, so put() checks the slice length. Example: a 10-byte value
            // with offset 2 and length 5 stores bytes 2 to 6.
            System.arraycopy(value, offset, va, 0, length);
            this.put(key, va);
        } else {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
    }

    /**
     * Remove an entry by destroying the entry value prior to deleting the database row
     * 根据指定key值移除对应的数值
     * @param key Entry key
     */
    @Override
    public final void remove(byte[] key) throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else if (ByteUtils.isEmpty(key)) {
            throw new CryptoException("Either one of your parameters is empty or null");
        } else {
            checkKeyLength(key);
            // The key is encoded as in put(), so the row is matched by its encoded form.
            byte[] encrKey = this.encryptKey(key);

            synchronized(this.lock) {
                this.table.beginWrite();

                try {
                    // removeRow does nothing when the key or table is missing, so removing an
                    // absent key raises no error.
                    this.table.removeRow(encrKey);
                } finally {
                    this.table.closeDatabase();
                }
            }
        }
    }

    /**
     * Remove all entries that belongs to the storage instance
     * 全部删除
     */
    @Override
    public final void deleteAll() throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else {
            synchronized(this.lock) {
                this.table.beginWrite();

                try {
                    // Rows are deleted, but the table and database are kept, unlike destroy().
                    this.table.clearRows();
                } finally {
                    this.table.closeDatabase();
                }
            }
        }
    }

    /**
     * Return Storage name from name and default name
     * 返回存储的在系统中的名称
     */
    public final String getStorageName() {
        // Example: the name "wallet" gives "wallet_" followed by getDefaultName().
        return this.name + "_" + this.getDefaultName();
    }

    /**
     * Return Storage existence status
     */
    @Override
    public final boolean exists() {
        Context context = CryptoEnvironment.getInstance().getApplicationContext();
        // This needs CryptoEnvironment's application context and does not require the storage to
        // be open.
        return this.table.existsWithTables(context);
    }



    /**
     * Retrieve an entry. The key is encoded and used to query the database,
     * the stored value is decoded before it is returned.
     * @param key Entry key
     * @return byte[]
     */
    @Override
    public final byte[] get(byte[] key) throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else if (ByteUtils.isEmpty(key)) {
            throw new CryptoException("Either one of your parameters is empty or null");
        } else {
            checkKeyLength(key);
            byte[] encrKey = this.encryptKey(key);

            synchronized(this.lock) {
                this.table.beginRead();

                try {
                    // readValue returns null for a missing row or table, and that null is passed
                    // to decryptValue.
                    return this.decryptValue(this.table.readValue(encrKey));
                } finally {
                    this.table.closeDatabase();
                }
            }
        }
    }

    /**
     * @desc 读取表内所有行的键列数据，解码后以数组返回
     */
    @Override
    public final ArrayList<byte[]> getAllValues() throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else {
            ArrayList<byte[]> values = new ArrayList<byte[]>();
            synchronized(this.lock) {
                this.table.beginRead();

                ArrayList<byte[]> encryptedEntries = null;
                try {
                    // A missing table gives null and so an empty result. One entry failing in
                    // decryptEntry aborts the whole call, but the database is still closed.
                    encryptedEntries = this.table.readAllRows();
                    if (encryptedEntries != null) {
                        for (byte[] v : encryptedEntries) {
                            byte[] value = this.decryptEntry(v);
                            values.add(value);
                        }
                    }
                } finally {
                    this.table.closeDatabase();
                }
            }
            return values;
        }
    }
}
