package compat.strings.concat.outline;

/** Text building helpers of the keypad views. */
public final class StringConcat {

    private StringConcat() {
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
