/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): preview frame-rate ranges ({min, max}). */
package io.fotoapparat.selector;

public final class PreviewFpsRangeSelectorsKt {

    private PreviewFpsRangeSelectorsKt() {
    }

    /** The range with the highest maximum, then the highest minimum. */
    public static Selector<int[]> highestFps() {
        return available -> {
            int[] best = null;
            for (int[] range : available) {
                if (best == null || range[1] > best[1] || range[1] == best[1] && range[0] > best[0]) {
                    best = range;
                }
            }
            return best;
        };
    }
}
