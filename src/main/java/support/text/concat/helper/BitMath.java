package support.text.concat.helper;

/** Text building helpers of the storage. */
public final class BitMath {

    private BitMath() {
    }

    public static String join(String first, String second, String third) {
        return startBuilder(first).append(second).append(third).toString();
    }

    public static StringBuilder startBuilder(String start) {
        return compat.strings.concat.outline.StringConcat.builder(start);
    }
}
