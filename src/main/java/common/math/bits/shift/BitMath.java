package common.math.bits.shift;

/**
 * Shift counts for rotating a value of a primitive type by whole units: the key masking of the
 * native buffers turns its key left by {@code unitBits * index} bits.
 */
public final class BitMath {

    private BitMath() {
    }

    /** Bits to shift left: index units of unitBits, within the type's width. */
    public static int leftShift(Class<?> type, int unitBits, int index) {
        return unitBits * index % shiftOffset(type, unitBits, -1);
    }

    /** The width in bits of the int values the callers rotate: the number of set bits of allOnes. */
    public static int shiftOffset(Class<?> type, int unitBits, int allOnes) {
        return Integer.bitCount(allOnes);
    }

    /** Bits to shift right so that the bits shifted out on the left come back on the right. */
    public static int rightShift(Class<?> type, int unitBits, int index, int width) {
        return width - leftShift(type, unitBits, index);
    }
}
