/*
 * Keeps AES secret keys in a BKS keystore saved as a private app file named at construction. The
 * file password is built by XOR of keyMaterialA with keyMaterialC, while each entry is protected
 * by one built from keyMaterialA with keyMaterialB. Every operation reloads the keystore from the
 * file, edits it in memory, writes the whole store back and clears the derived passwords in
 * finally blocks. On a fresh install, createIfMissing must run before insertKey, because insertKey
 * reads the existing file. containsKey treats a missing file as an absent alias.
 */
package com.welrotec.core.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import com.welrotec.core.CryptoEnvironment;
import com.welrotec.core.CryptoException;
import com.welrotec.security.util.ByteUtils;

public class KeyStoreManager {

    public static final String KEYSTORE_TYPE = "BKS";
    public static final String KEY_ALGORITHM = "AES";

    // Key parts that are XOR-combined into the keystore and entry passwords
    public static final byte[] keyMaterialA = KeyConstants.PRIMARY_KEY;
    public static final byte[] keyMaterialB = KeyConstants.SECONDARY_KEY;
    public static final byte[] keyMaterialC = KeyConstants.TERTIARY_KEY;

    /**
     * Taken from CryptoEnvironment at construction; all file access goes through it, so the file
     * name is resolved in app private storage.
     */
    public Context context;
    public String fileName;

    public KeyStoreManager(final String fileName) throws CryptoException {
        if (fileName == null || fileName.length() == 0) {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
        context = CryptoEnvironment.getInstance().getApplicationContext();
        this.fileName = fileName;
    }

    /**
     * Yields the store-level password; getKey and passwordProtection combine A with B for entries
     * instead, so the two pairings must not be swapped.
     */
    private char[] derivePassword() {
        final byte[] xored = ByteUtils.xor(keyMaterialA, keyMaterialC);
        final char[] chars = ByteUtils.toChars(xored);
        ByteUtils.clear(xored);
        return chars;
    }

    private CryptoException wrapError(final Exception ex, final String message) {
        return new CryptoException(message);
    }

    public void deleteAlias(final String alias) throws CryptoException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] password = null;
        try {
            // Checked before the file is opened, so a missing alias fails before anything is
            // written.
            if (!containsKey(alias)) {
                throw new CryptoException("Key alias not exist");
            }
            fis = context.openFileInput(fileName);
            final KeyStore keyStore = loadKeyStore(fis);
            keyStore.deleteEntry(alias);
            // Opened only after the store is loaded, because opening the file with MODE_PRIVATE
            // truncates it.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            password = derivePassword();
            keyStore.store(fos, password);
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            ByteUtils.clearChars(password);
        }
    }

    public void insertKey(final String alias, final byte[] keymaterial) throws CryptoException {
        // Outside the try, so the duplicate-alias CryptoException reaches the caller unchanged.
        if (containsKey(alias)) {
            throw new CryptoException("Key alias already exist");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] password = null;
        try {
            // Fails when the file does not exist yet; createIfMissing writes an empty store first.
            fis = context.openFileInput(fileName);
            final KeyStore keyStore = loadKeyStore(fis);
            final KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(new SecretKeySpec(keymaterial,
                    KEY_ALGORITHM));
            keyStore.setEntry(alias, entry, passwordProtection());
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            password = derivePassword();
            keyStore.store(fos, password);
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            ByteUtils.clearChars(password);
        }
    }

    public void overwriteKey(final String alias, final byte[] keymaterial) throws CryptoException {
        char[] password = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            password = derivePassword();
            // Loading from null creates an empty store, so the file is rewritten to hold at most
            // this one entry and every earlier key is dropped.
            keyStore.load(null, password);
            // With a null alias or empty material nothing is added and an empty keystore is
            // written, which is how createIfMissing uses it.
            if (alias != null && !ByteUtils.isEmpty(keymaterial)) {
                final KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(new SecretKeySpec(keymaterial,
                        KEY_ALGORITHM));
                keyStore.setEntry(alias, entry, passwordProtection());
            }
            // try-with-resources closes the stream even when store throws.
            try (final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                keyStore.store(fos, password);
            }
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.clearChars(password);
        }
    }

    public void updateKey(final String alias, final byte[] keymaterial) throws CryptoException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] password = null;
        try {
            if (!containsKey(alias)) {
                throw new CryptoException("Key alias not exist");
            }
            fis = context.openFileInput(fileName);
            final KeyStore keyStore = loadKeyStore(fis);
            // The old entry is deleted, then the new material is set under the same alias.
            keyStore.deleteEntry(alias);
            final KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(new SecretKeySpec(keymaterial,
                    KEY_ALGORITHM));
            keyStore.setEntry(alias, entry, passwordProtection());
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            password = derivePassword();
            keyStore.store(fos, password);
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException ex) {
                    throw wrapError(ex, "File not exist/File IO Exception");
                }
            }
            ByteUtils.clearChars(password);
        }
    }

    public void createIfMissing() throws CryptoException {
        if (context != null) {
            // getFileStreamPath resolves the name in the app files directory, the same place
            // openFileInput reads from.
            final File file = context.getFileStreamPath(fileName);
            if (file != null && !file.exists()) {
                overwriteKey(null, null);
            }
        }
    }

    public boolean deleteKeystoreFile() {
        // Returns false when nothing was deleted, for example when the file was never created.
        return context.deleteFile(fileName);
    }

    public byte[] getKey(final String alias) throws CryptoException {
        char[] password = null;
        try {
            if (!containsKey(alias)) {
                throw new CryptoException("Key alias not exist");
            }
            final KeyStore keyStore;
            try (final FileInputStream fis = context.openFileInput(fileName)) {
                keyStore = loadKeyStore(fis);
            }
            // The entry password uses A XOR B, matching the protection that insertKey, updateKey
            // and overwriteKey set.
            final byte[] xored = ByteUtils.xor(keyMaterialA, keyMaterialB);
            password = ByteUtils.toChars(xored);
            ByteUtils.clear(xored);
            final Key key = keyStore.getKey(alias, password);
            // If the entry does not come back as a SecretKeySpec, the cast fails and surfaces as
            // the generic keystore error.
            final SecretKeySpec spec = (SecretKeySpec) key;
            return spec.getEncoded();
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.clearChars(password);
        }
    }

    public boolean containsKey(final String alias) throws CryptoException {
        if (alias == null) {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            final KeyStore keyStore = loadKeyStore(fis);
            return keyStore.containsAlias(alias);
        } catch (final FileNotFoundException ex) {
            return false;
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException ex) {
                    wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
                }
            }
        }
    }

    /**
     * Reads from a stream the caller opened and leaves closing it to that caller.
     */
    private KeyStore loadKeyStore(final FileInputStream fis) throws CryptoException {
        char[] password = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            password = derivePassword();
            keyStore.load(fis, password);
            return keyStore;
        } catch (final Exception ex) {
            throw wrapError(ex, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.clearChars(password);
        }
    }

    /**
     * Builds the per-entry protection from A XOR B and clears the temporary bytes and chars after
     * the protection object is built.
     */
    private KeyStore.ProtectionParameter passwordProtection() {
        final byte[] xored = ByteUtils.xor(keyMaterialA, keyMaterialB);
        final char[] chars = ByteUtils.toChars(xored);
        ByteUtils.clear(xored);
        final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(chars);
        ByteUtils.clearChars(chars);
        return protection;
    }
}
