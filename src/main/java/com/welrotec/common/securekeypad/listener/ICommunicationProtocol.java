package com.welrotec.common.securekeypad.listener;

/**
 * Receives what the user does on the secure keypad.
 */
public interface ICommunicationProtocol {

    /**
     * A key was pressed for entry field 0 or 1: the index of its character in the keypad's
     * character array, -20 for backspace or -10 for OK.
     */
    void keyPressWithIndexForTextField(int keyIndex, int entry);

    /** The keypad cannot be shown as configured. */
    void onError(String message);
}
