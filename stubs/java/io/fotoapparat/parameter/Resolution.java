/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): a picture or preview size in pixels. */
package io.fotoapparat.parameter;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getArea() {
        return width * height;
    }

    public float getAspectRatio() {
        return height == 0 ? 0 : (float) width / height;
    }
}
