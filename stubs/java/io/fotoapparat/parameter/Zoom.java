/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): the camera's zoom, fixed or variable
 * (zoom ratios in hundredths, 100 = 1x, one per zoom step from 0 to maxZoom).
 */
package io.fotoapparat.parameter;

import java.util.List;

public abstract class Zoom {

    public static final class FixedZoom extends Zoom {
        public static final FixedZoom INSTANCE = new FixedZoom();

        private FixedZoom() {
        }
    }

    public static final class VariableZoom extends Zoom {
        private final int maxZoom;
        private final List<Integer> zoomRatios;

        public VariableZoom(int maxZoom, List<Integer> zoomRatios) {
            this.maxZoom = maxZoom;
            this.zoomRatios = zoomRatios;
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<Integer> getZoomRatios() {
            return zoomRatios;
        }
    }
}
