/*
 * Wraps an AES-CBC cipher with ISO 7816-4 padding in a session whose key comes from a
 * PasscodeVault named by the alias plus the CH_ prefix. Callers must open the session with
 * StorageSettings, which stores the passcode, then start it in a mode, which loads the vault key
 * into the cipher. They then stream data through update and end with doFinal. The open and started
 * flags gate each data call. A successful doFinal clears started, so each operation needs a new
 * start; close clears both flags, and destroy also wipes the stored vault entry.
 */
package com.welrotec.core.storage;

import com.welrotec.core.CipherMode;
import com.welrotec.core.CryptoException;
import com.welrotec.core.CryptoSession;
import com.welrotec.core.CryptoSettings;
import com.welrotec.core.crypto.AesCbcCipher;
import com.welrotec.security.util.ByteUtils;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public final class AesSession implements CryptoSession {

    public static final String PREFIX = "CH_";

    /**
     * Held while opening and while wiping, so two threads cannot both store a passcode or mix
     * storage writes with a wipe.
     */
    public final Object lock = new Object();

    /**
     * One cipher instance serves every operation of the session, so only one start, update and
     * doFinal sequence can run at a time.
     */
    public final PaddedBufferedBlockCipher cipher;

    public final PasscodeVault storage;

    public final String alias;

    /**
     * Set by a successful open and cleared by close; start and every data call check it first.
     */
    public boolean open;

    /**
     * True only between a successful start and the end of doFinal or close.
     */
    public boolean started;

    public AesSession(final String alias) {
        // Whitespace-only aliases are rejected too, because trim leaves them empty.
        if (alias == null || alias.trim().length() == 0) {
            throw new IllegalArgumentException("Either one of your parameters is empty or null");
        }
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new ISO7816d4Padding());
        this.alias = alias;
        storage = new PasscodeVault(prefixedAlias());
    }

    private String prefixedAlias() {
        // For alias "vault" this yields "CH_vault"; the same name keys both the stored passcode
        // and the wipe in deleteAndClose.
        return new StringBuilder(PREFIX).append(alias).toString();
    }

    private void checkStarted() throws CryptoException {
        if (!started) {
            throw new CryptoException("Operation is not started. Please call the start method");
        }
    }

    private void checkOpen() throws CryptoException {
        if (!open) {
            throw new CryptoException("Session is not open. Please call the open method");
        }
    }

    private int computeOutputSize(final int len) {
        return cipher.getOutputSize(len);
    }

    private int processBytes(final byte[] in, final int off, final int len, final byte[] out, final int outputOffset)
            throws CryptoException {
        checkOpen();
        checkStarted();
        requireNonNull(in, out);
        // Rejects negative offsets or lengths and a range running past the input; with length 0
        // the range test is skipped, so any non-negative offset passes.
        if ((len < 0) || (off < 0) || (len > 0 && in.length < off + len)) {
            throw new CryptoException("Invalid data length, please check your input");
        }
        final int expected = getUpdateOutputSize(len);
        // The output offset must index inside the array even when nothing will be written; when
        // getUpdateOutputSize reports 0, for example 5 input bytes with nothing buffered, only
        // this offset test applies.
        if (out.length <= outputOffset || (expected > 0 && out.length < expected + outputOffset)) {
            throw new CryptoException("Invalid data length, please check your input");
        }
        // Cipher exceptions are mapped to CryptoException messages, so callers handle one
        // exception type.
        try {
            return cipher.processBytes(in, off, len, out, outputOffset);
        } catch (final IllegalStateException e) {
            throw new CryptoException("Operation is not started. Please call the start method");
        } catch (final DataLengthException e) {
            throw new CryptoException("Invalid data length, please check your input");
        }
    }

    private void openSession(final CryptoSettings customSettings) throws CryptoException {
        // The instanceof test also rejects null settings.
        if (!(customSettings instanceof StorageSettings)) {
            throw new IllegalArgumentException(
                    "Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
        }
        // Quick rejection without the lock; the repeated test inside the lock stops a concurrent
        // opener from storing the passcode a second time.
        if (open) {
            throw new CryptoException("Trying to open already opened session. Please close first the session");
        }
        synchronized (lock) {
            if (!open) {
                storage.storePasscode(prefixedAlias(), customSettings);
                open = true;
            }
        }
    }

    @Override
    public void open(final CryptoSettings customSettings) throws CryptoException {
        openSession(customSettings);
    }

    @Override
    public void start(final CipherMode mode) throws CryptoException {
        init(mode);
    }

    private void closeSession() {
        // Closing a session that is not open does nothing; otherwise secrets are cleared and both
        // flags reset, so a reopened session needs start again.
        if (open) {
            storage.clearSecrets();
            open = false;
            started = false;
        }
    }

    @Override
    public int update(final byte[] input, final int inputOffset, final int inputlength, final byte[] output,
                      final int outputOffset) throws CryptoException {
        return processBytes(input, inputOffset, inputlength, output, outputOffset);
    }

    @Override
    public void close() {
        closeSession();
    }

    private void requireNonNull(final Object... args) {
        for (Object obj : args) {
            if (obj == null) {
                throw new IllegalArgumentException("Either one of your parameters is empty or null");
            }
        }
    }

    @Override
    public int getUpdateOutputSize(final int len) {
        return computeUpdateOutputSize(len);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    private void init(final CipherMode mode) throws CryptoException {
        // Cleared first so any failure below leaves the session not started instead of keeping the
        // previous mode.
        started = false;
        checkOpen();
        requireNonNull(mode);
        final KeyParameter key = new KeyParameter(storage.getPasscodeKey());
        final byte[] vector = AesCbcCipher.emptyBlock();
        final ParametersWithIV params = new ParametersWithIV(key, vector);
        ByteUtils.clear(vector);
        // Only ENCRYPT sets up encryption; every other mode value sets up decryption.
        cipher.init(mode == CipherMode.ENCRYPT, params);
        started = true;
    }

    private int doFinalBytes(final byte[] out, final int outOff) throws CryptoException {
        checkOpen();
        checkStarted();
        requireNonNull(out);
        // Unlike update, an offset equal to the array length is accepted here.
        if (outOff < 0 || out.length < outOff) {
            throw new CryptoException("Invalid data length, please check your input");
        }
        final int written;
        // Known cipher failures keep the operation started; any other error resets it
        try {
            written = cipher.doFinal(out, outOff);
        } catch (final IllegalStateException e) {
            started = true;
            throw new CryptoException("Operation is not started. Please call the start method");
        } catch (final DataLengthException e) {
            started = true;
            throw new CryptoException("Invalid data length, please check your input");
        } catch (final InvalidCipherTextException e) {
            started = true;
            throw new CryptoException("Either the cipher text or decryption key is invalid");
        } catch (final Throwable e) {
            started = false;
            throw e;
        }
        // A successful finish ends the operation, so start must be called again before the next
        // update.
        started = false;
        return written;
    }

    @Override
    public int doFinal(final byte[] out, final int outOff) throws CryptoException {
        return doFinalBytes(out, outOff);
    }

    private int computeUpdateOutputSize(final int len) {
        return cipher.getUpdateOutputSize(len);
    }

    @Override
    public int getOutputSize(final int len) {
        return computeOutputSize(len);
    }

    private void deleteAndClose() {
        synchronized (lock) {
            // The vault entry is wiped before close clears the in-memory secrets, all under the
            // lock shared with openSession.
            storage.wipe(prefixedAlias());
            this.close();
        }
    }

    @Override
    public void destroy() {
        deleteAndClose();
    }
}
