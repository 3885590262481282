package helper.math.bit.ops;

/**
 * Shift counts for rotating a value of a primitive type by whole units: the key masking of the
 * native buffers turns its key left by {@code unitBits * index} bits.
 */
public final class BitMath {

    private BitMath() {
    }

    /** Bits to shift left: index units of unitBits, within the type's width. */
    public static int leftShiftCount(Class<?> type, int unitBits, int index) {
        return unitBits * index % shiftMask(type, unitBits, -1);
    }

    /** The type's width in bits: the number of set bits of allOnes kept by the type. */
    public static int shiftMask(Class<?> type, int unitBits, int allOnes) {
        if (type == long.class) {
            return Long.bitCount(allOnes);
        }
        if (type == short.class || type == char.class) {
            return Integer.bitCount(allOnes & 0xffff);
        }
        if (type == byte.class) {
            return Integer.bitCount(allOnes & 0xff);
        }
        return Integer.bitCount(allOnes);
    }

    /** Bits to shift right so that the bits shifted out on the left come back on the right. */
    public static int rightShiftCount(Class<?> type, int unitBits, int index, int width) {
        return width - leftShiftCount(type, unitBits, index);
    }
}
