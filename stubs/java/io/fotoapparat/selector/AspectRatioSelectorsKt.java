/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): resolutions by aspect ratio. */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

import java.util.ArrayList;
import java.util.List;

public final class AspectRatioSelectorsKt {

    private AspectRatioSelectorsKt() {
    }

    /** Applies the selector to the 16:9 resolutions only. */
    public static Selector<Resolution> wideRatio(Selector<Resolution> selector) {
        return available -> {
            List<Resolution> wide = new ArrayList<>();
            for (Resolution resolution : available) {
                if (Math.abs(resolution.getAspectRatio() - 16f / 9f) < 0.01f) {
                    wide.add(resolution);
                }
            }
            return wide.isEmpty() ? null : selector.select(wide);
        };
    }
}
