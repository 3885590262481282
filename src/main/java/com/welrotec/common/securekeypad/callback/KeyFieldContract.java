package com.welrotec.common.securekeypad.callback;

/**
 * A part of the keypad screen that can be shown and hidden.
 */
public interface KeyFieldContract {

    default void show() {
    }

    default void hide() {
    }
}
