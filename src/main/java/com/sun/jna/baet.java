package com.sun.jna;

/**
 * The name under which G3Fh and GOHp use JNA's {@link Memory}: a block of native memory.
 */
public class baet extends Memory {

    public baet(long size) {
        super(size);
    }

    /** Zeroes the whole block. */
    public void ˊ() {
        clear();
    }
}
