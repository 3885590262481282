package com.obvobex.sdk;

/**
 * An action without argument or result, run once an outcome is known.
 */
public interface Action {
    void run();
}
