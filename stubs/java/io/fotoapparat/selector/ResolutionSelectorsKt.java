/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): resolution selectors. */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

public final class ResolutionSelectorsKt {

    private ResolutionSelectorsKt() {
    }

    /** The resolution with the most pixels. */
    public static Selector<Resolution> highestResolution() {
        return available -> {
            Resolution best = null;
            for (Resolution resolution : available) {
                if (best == null || resolution.getArea() > best.getArea()) {
                    best = resolution;
                }
            }
            return best;
        };
    }
}
