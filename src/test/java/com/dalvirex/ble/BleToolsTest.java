package com.dalvirex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bytes the app sends to the box: token packets and safe commands (with their command
 * masks), and how it reads the box's error bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleToolsTest {

    @Test
    public void divideArrayCutsPacketsOf18BytesEachWithTheRemainingLength() {
        byte[] source = new byte[300];
        for (int i = 0; i < source.length; i++) {
            source[i] = (byte) i;
        }
        List<byte[]> packets = BleTools.divideArray(source);
        assertEquals(17, packets.size());
        // 300 = 0x012C, low byte first
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 1, 2}, Arrays.copyOf(packets.get(0), 5));
        assertEquals(20, packets.get(0).length);
        byte[] last = packets.get(16);
        assertEquals(2 + 12, last.length);
        assertArrayEquals(new byte[]{12, 0, (byte) 288}, Arrays.copyOf(last, 3));
        assertEquals(1, BleTools.divideArray(new byte[18]).size());
        assertEquals(0, BleTools.divideArray(new byte[0]).size());
    }

    @Test
    public void generateSafeCommandIsThePaddedSaltThenTenBytesOfItsHmacWithTheMask() throws Exception {
        byte[] salt = {9, 8, 7, 6};
        byte[] secret = "session-key".getBytes("US-ASCII");
        byte[] command = BleTools.generateSafeCommand(salt, Command.IMMOBILIZER_UNLOCK.toByteArray(), secret);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] hmac = mac.doFinal(new byte[]{9, 8, 7, 6, 0, 0, 0, 0, 0, 0, 0x08, 0x00});
        assertArrayEquals(new byte[]{9, 8, 7, 6, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(command, 10));
        assertArrayEquals(Arrays.copyOf(hmac, 10), Arrays.copyOfRange(command, 10, 20));
        assertNull(BleTools.generateSafeCommand(new byte[11], Command.IMMOBILIZER_UNLOCK.toByteArray(), secret));
    }

    @Test
    public void interpretErrorNamesTheBoxErrorCodes() {
        String[] names = {"TOKEN_ERROR_TIMEOUT", "TOKEN_ERROR_TIME_WINDOW", "TOKEN_ERROR_HMAC", "TOKEN_ERROR_QNR",
                "TOKEN_ERROR_FORMATTING", "TOKEN_ERROR_ACCESS_LEVEL"};
        for (int code = 1; code <= 6; code++) {
            assertEquals(names[code - 1], BleTools.interpretError(new byte[]{(byte) code, 0x7F}));
        }
        assertNull(BleTools.interpretError(new byte[]{0}));
        assertNull(BleTools.interpretError(new byte[]{7}));
    }
}
