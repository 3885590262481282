package com.jallazo.inblue.sdk;

/**
 * The two 2-byte counters a TRX reports about itself.
 */
public class TrxInfo {
    private final int firstField;
    private final int secondField;

    public TrxInfo(int firstField, int secondField) {
        this.firstField = firstField;
        this.secondField = secondField;
    }
}
