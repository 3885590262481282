/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): lens positions (Camera.CameraInfo facing). */
package io.fotoapparat.selector;

import android.hardware.Camera;

public final class LensPositionSelectorsKt {

    private LensPositionSelectorsKt() {
    }

    public static Selector<Integer> back() {
        return Selector.single(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Selector<Integer> front() {
        return Selector.single(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
