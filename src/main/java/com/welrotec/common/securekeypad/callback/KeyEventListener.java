package com.welrotec.common.securekeypad.callback;

/**
 * The keypad screen that holds the masked entry fields (0: the PIN, 1: its confirmation). The key
 * grid reports keys under the names on the left, which the screen implements as the box
 * operations.
 */
public interface KeyEventListener {

    /** Applies a key (a character index, or -20 for backspace) to entry box 0 or 1. */
    void setBoxValue(int box, int key);

    /** The number of characters in entry box 0 or 1. */
    int getBoxLength(int box);

    /** Moves the entry to the confirmation box. */
    void selectSecondBox();

    void selectBox(int box);

    void highlight();

    void unhighlight();

    default void onKeyEntered(int field, int key) {
        setBoxValue(field, key);
    }

    default int getFieldValue(int field) {
        return getBoxLength(field);
    }

    /** OK on the first field: the first entry is done, the confirmation follows. */
    default void clearField() {
        selectSecondBox();
    }

    default void onFieldSelected(int position) {
        selectBox(position);
    }
}
