package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class FlaggedBufferCreator implements Parcelable.Creator<FlaggedBuffer> {

    @Override
    public FlaggedBuffer createFromParcel(Parcel source) {
        return new FlaggedBuffer(source);
    }

    @Override
    public FlaggedBuffer[] newArray(int size) {
        return new FlaggedBuffer[size];
    }
}
