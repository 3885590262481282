package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ProvisionStateParcel extends StateParcelable<ProvisionState> {

    public static final Parcelable.Creator<ProvisionStateParcel> CREATOR = new ProvisionStateParcelCreator();

    /**
     * A null string leaves state unchanged. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public void readFromParcel(Parcel in) {
        String serviceProviderState = in.readString();
        if (null != serviceProviderState) {
            this.setState(ProvisionState.valueOf(serviceProviderState));
        }
    }

    /**
     * Passes the given state straight to StateParcelable, which stores it as is.
     */
    @SuppressWarnings("unused")
    public ProvisionStateParcel(ProvisionState usize) {
        super(usize);
    }

    @SuppressWarnings("unused")
    public ProvisionStateParcel() {
        super();
    }
}
