package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class SuidCreator implements Parcelable.Creator<Suid> {

    @Override
    public Suid createFromParcel(Parcel source) {
        return new Suid(source, this);
    }

    @Override
    public Suid[] newArray(int size) {
        return new Suid[size];
    }
}
