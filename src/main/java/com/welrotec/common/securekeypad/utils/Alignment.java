package com.welrotec.common.securekeypad.utils;

/**
 * Horizontal text alignment (the switch maps of the keypad views use its ordinals).
 */
public enum Alignment {
    LEFT, CENTER, RIGHT
}
