package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProvisionStateParcelCreator implements Parcelable.Creator<ProvisionStateParcel> {

    @Override
    public ProvisionStateParcel createFromParcel(Parcel source) {
        ProvisionStateParcel parcel = new ProvisionStateParcel();
        parcel.readFromParcel(source);
        return parcel;
    }

    @Override
    public ProvisionStateParcel[] newArray(int size) {
        return new ProvisionStateParcel[size];
    }
}
