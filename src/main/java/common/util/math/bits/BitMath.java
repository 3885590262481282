package common.util.math.bits;

/**
 * Shift counts for rotating a value of a primitive type by whole units: the key masking of the
 * native buffers turns its key left by {@code unitBits * index} bits.
 */
public final class BitMath {

    private BitMath() {
    }

    public static int leftShiftCount(Class<?> type, int unitBits, int index) {
        return common.math.bits.shift.BitMath.leftShift(type, unitBits, index);
    }

    public static int shiftBase(Class<?> type, int unitBits, int allOnes) {
        return common.math.bits.shift.BitMath.shiftOffset(type, unitBits, allOnes);
    }

    public static int rightShiftCount(Class<?> type, int unitBits, int index, int width) {
        return common.math.bits.shift.BitMath.rightShift(type, unitBits, index, width);
    }

    public static String combine(String first, String second) {
        return compat.strings.concat.outline.StringConcat.concat(first, second);
    }
}
