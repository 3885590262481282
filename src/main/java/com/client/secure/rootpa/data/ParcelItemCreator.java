package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator. Typed helpers back the Object-returning overrides, building items with the
 * two-argument constructor and null.
 */
public final class ParcelItemCreator
        implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return this.createParcelItem(source);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newParcelItemArray(size);
    }

    public ParcelItem[] newParcelItemArray(int size) {
        return new ParcelItem[size];
    }

    public ParcelItem createParcelItem(Parcel source) {
        return new ParcelItem(source, null);
    }
}
