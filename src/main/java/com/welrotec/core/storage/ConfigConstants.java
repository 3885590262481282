/*
 * Holds shared integer settings, timeout and delay values, and three 15-byte seed arrays as
 * interface constants.
 */
package com.welrotec.core.storage;

public interface ConfigConstants {

    int DEFAULT_MODE = 1;

    int SOCKET_TIMEOUT = 8000;

    int RETRY_DELAY= 2000;

    int OPEN_TIMEOUT = 5000;

    int DEFAULT_FLAG = 1;

    // Seed material (placeholder values)
    byte[] SEED_ONE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    byte[] SEED_TWO = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    byte[] SEED_THREE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
