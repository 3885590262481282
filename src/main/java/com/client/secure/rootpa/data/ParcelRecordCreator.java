package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator. Its typed helpers back the Object-returning overrides and build each record through
 * the two-argument constructor with null.
 */
public final class ParcelRecordCreator
        implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return this.createParcelRecord(source);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newParcelRecordArray(size);
    }

    public ParcelRecord[] newParcelRecordArray(int size) {
        return new ParcelRecord[size];
    }

    public ParcelRecord createParcelRecord(Parcel source) {
        return new ParcelRecord(source, null);
    }
}
