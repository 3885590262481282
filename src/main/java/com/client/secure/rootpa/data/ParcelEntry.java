package com.client.secure.rootpa.data;

import android.os.Parcel;

/**
 * What ParcelEntryCreator builds from a parcel; it reads no fields.
 */
public class ParcelEntry {

    public ParcelEntry(Parcel source, ParcelEntryCreator creator) {
    }
}
