package com.welrotec.common.securekeypad.listener2;

/**
 * Notes whether the keys of the keypad are laid out at random; the grid shuffles the layout
 * itself.
 */
public final class KeypadRandomizer {

    public static volatile boolean randomized;

    private KeypadRandomizer() {
    }

    public static void setRandomized(boolean value) {
        randomized = value;
    }

    /** A new random layout was made; nothing is kept per layout. */
    public static void refresh() {
    }
}
