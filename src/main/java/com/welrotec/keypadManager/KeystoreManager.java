/*
 * Binds SoftTeeAdmin to this device. initializeUserData gets bind data from UserBinder, and
 * setUserData packs that data's hash, followed by the TEE id, into one 48-byte buffer for
 * SoftTeeAdmin._setUserData. A single shared instance is kept in a static field.
 */
package com.welrotec.keypadManager;

import android.content.Context;
import android.widget.Toast;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;

import java.nio.ByteBuffer;

public class KeystoreManager {

    public static final int RANDOM_DATA_LENGTH  = 16;
    public static final String TAG ="KeystoreManager";
    public  static  KeystoreManager instance;
    public Context mContext;


    public KeystoreManager(Context context) {
    this.mContext = context;
    }

    public static KeystoreManager getInstance(Context context) {
        if(instance == null) {
            // Only the first caller's context is kept; later calls return the same object and
            // ignore their context.
            instance = new KeystoreManager((context));
        }
    return instance;

    }

    /**
     * User data layout (48 bytes):
     * 32 bytes : the SHA-256 hash of the binding data
     * followed by the TEE id.
     */
    public void initializeUserData()
    {
        try
        {
            byte[] data = UserBinder.generateBindData(mContext);
            setUserData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, such as UserBinder finding no screen lock, is only shown as a toast,
            // and no user data is stored.
            Toast.makeText(mContext,e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void setUserData( byte[] data) {

        if (null != data) {
            SoftTeeAdmin mSoftTeeAdmin = SoftTeeAdmin.getInstance();
            byte[] hash = Helper.getHash(data);
            byte[] additionalArray = mSoftTeeAdmin.getTeeId();
            // The buffer is fixed at 48 bytes, so bytes after the hash and TEE id stay zero, and a
            // hash plus id longer than 48 bytes makes put throw BufferOverflowException.
            byte[] mConcatenation = new byte[48];
            ByteBuffer targetBuffer = ByteBuffer.wrap(mConcatenation);

            targetBuffer.put(hash);
            targetBuffer.put(additionalArray);
            mSoftTeeAdmin._setUserData(targetBuffer.array());
        }
    }

}
