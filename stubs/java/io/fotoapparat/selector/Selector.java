/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): picks one of the values the camera
 * offers, or null when none fits.
 */
package io.fotoapparat.selector;

public interface Selector<T> {
    T select(Iterable<T> available);

    /** Picks the value when the camera offers it. */
    static <T> Selector<T> single(T value) {
        return available -> {
            for (T item : available) {
                if (item.equals(value)) {
                    return item;
                }
            }
            return null;
        };
    }
}
