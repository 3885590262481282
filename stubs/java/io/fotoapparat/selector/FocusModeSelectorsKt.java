/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): focus modes, as the camera names them. */
package io.fotoapparat.selector;

import android.hardware.Camera;

public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Selector<String> continuousFocusPicture() {
        return Selector.single(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static Selector<String> autoFocus() {
        return Selector.single(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static Selector<String> fixed() {
        return Selector.single(Camera.Parameters.FOCUS_MODE_FIXED);
    }
}
