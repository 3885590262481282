/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): what the open camera can do. */
package io.fotoapparat.capability;

import io.fotoapparat.parameter.Zoom;

public class Capabilities {
    private final Zoom zoom;

    public Capabilities(Zoom zoom) {
        this.zoom = zoom;
    }

    public Zoom getZoom() {
        return zoom;
    }
}
