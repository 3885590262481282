package com.sun.jna;

/**
 * The name under which GUW extends JNA's {@link IntegerType}: an integer of a given native size.
 */
public abstract class nMbG extends IntegerType {

    public nMbG(int size, long value, boolean unsigned) {
        super(size, value, unsigned);
    }
}
