package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelEntryCreator
        implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return this.createParcelEntry(source);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newParcelEntryArray(size);
    }

    public ParcelEntry[] newParcelEntryArray(int size) {
        return new ParcelEntry[size];
    }

    public ParcelEntry createParcelEntry(Parcel source) {
        return new ParcelEntry(source, null);
    }
}
