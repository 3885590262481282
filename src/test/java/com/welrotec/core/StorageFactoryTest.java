package com.welrotec.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.welrotec.core.device.DeviceFingerprint;
import com.welrotec.core.device.PackageIdentity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The Crypto API's key/value storages, one per classification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageFactoryTest {

    private static final byte[] PASSCODE = "s3cret".getBytes(StandardCharsets.UTF_8);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // a fresh process for each test
        CryptoEnvironment.instance = null;
        DeviceFingerprint.instance = null;
        PackageIdentity.instance = null;
        CryptoEnvironment.initialize(app);
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void everyClassificationKeepsEntriesAcrossCloseAndReopen() throws Exception {
        for (Classification classification : Classification.values()) {
            String name = "wallet" + classification.ordinal();
            BaseCryptoSettings storage = StorageFactory.openStorage(classification, name);
            storage.openFromBytes(PASSCODE);
            storage.put(b("card"), b("4970 0000"));
            storage.put(b("pin"), b("1234"));
            storage.remove(b("pin"));
            storage.close();
            assertFalse(storage.isOpen());

            BaseCryptoSettings again = StorageFactory.openStorage(classification, name);
            again.openFromBytes(PASSCODE);
            assertTrue(classification + " exists", again.exists());
            assertArrayEquals(classification.name(), b("4970 0000"), again.get(b("card")));
            assertNull(again.get(b("pin")));
            assertEquals(1, again.getAllValues().size());
            assertArrayEquals(b("card"), again.getAllValues().get(0));
            again.close();
        }
    }

    @Test
    public void protectedClassificationsKeepValuesEncryptedAndRefuseAWrongPasscode() throws Exception {
        for (Classification classification : new Classification[]{Classification.CONFIDENTIAL, Classification.SECRET}) {
            String name = "vault" + classification.ordinal();
            BaseCryptoSettings storage = StorageFactory.openStorage(classification, name);
            storage.openFromBytes(PASSCODE);
            storage.put(b("card"), b("4970 0000"));
            storage.close();

            File db = app.getDatabasePath(name + "_StorageDb");
            assertFalse(classification + " stores no plain text",
                    new String(java.nio.file.Files.readAllBytes(db.toPath()), StandardCharsets.ISO_8859_1).contains("4970 0000"));

            try {
                StorageFactory.openStorage(classification, name).openFromBytes(b("wrong"));
                fail(classification + " must refuse a wrong passcode");
            } catch (CryptoException e) {
                assertEquals("Invalid passcode", e.getMessage());
            }
        }
    }

    @Test
    public void aWrongOldPasscodeIsNeverTakenAndTheDataStillOpensWithTheRealOne() throws Exception {
        BaseCryptoSettings storage = StorageFactory.openStorage(Classification.CONFIDENTIAL, "rekey");
        storage.open(CryptoSettings.newBuilder(PASSCODE).withSecurityLevel(SecurityLevel.LOW).build());
        storage.put(b("card"), b("4970 0000"));

        // about one wrong passcode in 256 decrypts the stored seed to garbage that still unpads
        for (int i = 0; i < 2000; i++) {
            try {
                storage.verifyPasscode(b("wrong-" + i), b("new"));
                fail("wrong-" + i + " was taken as the old passcode");
            } catch (CryptoException e) {
                assertEquals("Invalid passcode", e.getMessage());
            }
        }
        storage.close();

        BaseCryptoSettings again = StorageFactory.openStorage(Classification.CONFIDENTIAL, "rekey");
        again.open(CryptoSettings.newBuilder(PASSCODE).withSecurityLevel(SecurityLevel.LOW).build());
        assertArrayEquals(b("4970 0000"), again.get(b("card")));
        again.close();
    }

    @Test
    public void plainStorageStoresValuesAsGivenAndNeedsNoPasscode() throws Exception {
        BaseCryptoSettings storage = StorageFactory.openStorage(Classification.STANDARD, "plain");
        storage.openDefault();
        storage.put(b("card"), b("4970 0000"));
        storage.close();
        File db = app.getDatabasePath("plain_StorageDb");
        assertTrue(new String(java.nio.file.Files.readAllBytes(db.toPath()), StandardCharsets.ISO_8859_1).contains("4970 0000"));
    }
}
