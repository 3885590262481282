package com.obvobex.sdk;

/**
 * An action that may fail with a MIBException.
 */
public interface ThrowingAction {
    void execute() throws MIBException;
}
