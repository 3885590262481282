package com.calnelio.tee.agentlibrary.nativeapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The native buffers pack their data at odd offsets and pass the native "tee" library only masked
 * addresses of pointer slots; the library (stubs/native) unmasks them and answers in the slot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeBuffersTest {

    /** Inverse of the buffers' rolling scramble (the BitMath rotation by whole bytes). */
    private static long unscramble(long value, int key) {
        long out = 0;
        for (int i = 0; i < 8; i++) {
            int b = ((int) (value >>> (8 * i)) ^ key) & 0xff;
            out |= (long) b << (8 * i);
            key = Integer.rotateLeft(key, 8 * i) * ~b;
        }
        return out;
    }

    @Test
    public void commandBufferPacksItsDataAndTheTeeAnswersInTheResultSlot() throws Exception {
        PCommandBuffer command = new PCommandBuffer();
        byte[] data = {1, 2, 3, 4, 5};

        assertEquals(0, command.invoke(data));

        // the data sits at dataOffset, the slot points there, and only the slot's address,
        // XOR-masked, is handed over
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, data);
        assertArrayEquals(data, command.readAll());
        assertEquals(Pointer.nativeValue(command.buffer) + PCommandBuffer.dataOffset,
                Pointer.nativeValue(command.pointerBuffer.getPointer(0)));
        assertEquals(Pointer.nativeValue(command.pointerBuffer),
                command.encryptedPointer.getLong(0) ^ 0x1173f18dL);
        // the result slot's address is scrambled byte by byte with a rotating key
        assertEquals(Pointer.nativeValue(command.intPointerBuffer),
                unscramble(command.encryptedIntPointer.getLong(0), 2003348039));
        assertEquals(Pointer.nativeValue(command.intBuffer) + PCommandBuffer.intDataOffset,
                Pointer.nativeValue(command.intPointerBuffer.getPointer(0)));
    }

    @Test
    public void scrambledAndMaskedCallsReachTheirSlots() throws Exception {
        TeeSizeQuery sizeQuery = new TeeSizeQuery();
        assertEquals(0, sizeQuery.queryLength());
        assertEquals(Pointer.nativeValue(sizeQuery.pointerBuffer),
                unscramble(sizeQuery.encodedPointerBuffer.getLong(0), 551289494));

        NativeBytes bytes = new NativeBytes();
        bytes.setBytes(new byte[]{9, 8, 7});
        bytes.setIntValue(3);
        assertTrue(bytes.runNativeCall());
        assertArrayEquals(new byte[]{9, 8, 7}, bytes.readBytes(3));

        assertEquals(0, new IntValueReaderA().readNativeInt());
        assertEquals(0, new TeeResultBuffer().invokeAndReadResult());
    }
}
