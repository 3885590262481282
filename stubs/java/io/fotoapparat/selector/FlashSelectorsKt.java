/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): flash modes, as the camera names them. */
package io.fotoapparat.selector;

import android.hardware.Camera;

public final class FlashSelectorsKt {

    private FlashSelectorsKt() {
    }

    public static Selector<String> autoFlash() {
        return Selector.single(Camera.Parameters.FLASH_MODE_AUTO);
    }

    public static Selector<String> on() {
        return Selector.single(Camera.Parameters.FLASH_MODE_ON);
    }

    public static Selector<String> off() {
        return Selector.single(Camera.Parameters.FLASH_MODE_OFF);
    }

    public static Selector<String> torch() {
        return Selector.single(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
