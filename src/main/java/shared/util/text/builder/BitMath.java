package shared.util.text.builder;

/** Text building helper of the adapters. */
public final class BitMath {

    private BitMath() {
    }

    public static StringBuilder concat(String first, String second) {
        return compat.strings.concat.outline.StringConcat.builder(first).append(second);
    }
}
