package com.client.secure.rootpa.data;

import android.os.Parcel;

/**
 * What ParcelRecordCreator builds from a parcel; it reads no fields.
 */
public class ParcelRecord {

    public ParcelRecord(Parcel source, ParcelRecordCreator creator) {
    }
}
