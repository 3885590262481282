package com.welrotec.core;

/**
 * Specifies security level to use with key generation
 */
public enum SecurityLevel {
    /**
     * Use lowest security level possible generation which maintains passcode
     * hits, but with minimal impact on run-time speed (for example, minimal
     * number of key-derivation operations, etc.) * This also means producing
     * less secure representations of the passcode
     */
    LOW,
    /**
     * Use it for normal operation on end-token (smartphone or similar class of
     * device) * May be slower than the LOW security level, but cannot be heavy
     * enough to prevent use with runtime scenarios
     */
    MEDIUM,
    /**
     * Use very strict derivation and obfuscation configurations, despite this
     * being heavy for the end-device
     */
    HIGH
}
