/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): sensor sensitivities (ISO). */
package io.fotoapparat.selector;

public final class SensorSensitivitySelectorsKt {

    private SensorSensitivitySelectorsKt() {
    }

    public static Selector<Integer> highestSensorSensitivity() {
        return available -> {
            Integer best = null;
            for (Integer iso : available) {
                if (best == null || iso > best) {
                    best = iso;
                }
            }
            return best;
        };
    }
}
