package com.jallazo.inblue.sdk.virtualkeymanager;

public enum TeeStatus {
    INSTALLED("installed"),
    NOT_INSTALLED("not installed");

    private final String label;

    TeeStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
