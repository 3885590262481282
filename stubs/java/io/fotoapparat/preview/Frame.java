/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): one preview frame (NV21 bytes). */
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public class Frame {
    public final Resolution size;
    public final byte[] image;
    public final int rotation;

    public Frame(Resolution size, byte[] image, int rotation) {
        this.size = size;
        this.image = image;
        this.rotation = rotation;
    }
}
