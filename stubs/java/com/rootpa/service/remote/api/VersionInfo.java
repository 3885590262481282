/*
 * Stand-in: the Root PA version holder (vendor class); the service fills its bundle.
 */
package com.rootpa.service.remote.api;

import android.os.Bundle;

public class VersionInfo {

    public final Bundle bundle = new Bundle();

    public Bundle getBundle() {
        return bundle;
    }
}
