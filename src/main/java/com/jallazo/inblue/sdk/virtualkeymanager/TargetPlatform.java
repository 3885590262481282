package com.jallazo.inblue.sdk.virtualkeymanager;

/** In the order of the TA's DeviceInfo target platform byte. */
public enum TargetPlatform {
    PRODUCTION("Production"),
    PRE_PRODUCTION("Pre-production"),
    DEVELOPMENT("Development");

    private final String name;

    TargetPlatform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
