/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): combined selectors. */
package io.fotoapparat.selector;

public final class SelectorsKt {

    private SelectorsKt() {
    }

    /** The first selector that finds a value. */
    @SafeVarargs
    public static <T> Selector<T> firstAvailable(Selector<T>... selectors) {
        return available -> {
            for (Selector<T> selector : selectors) {
                T value = selector.select(available);
                if (value != null) {
                    return value;
                }
            }
            return null;
        };
    }
}
