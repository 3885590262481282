package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class StateParcelable<E extends Enum<E>>
        implements Parcelable {

    public E state;

    public StateParcelable(E usize) {
        super();
        this.state = usize;
    }

    public StateParcelable() {
        super();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" + state + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null state writes nothing, so readers must allow for an absent string.
        if (null != this.state) {
            // For these enums toString equals name(), which ProvisionStateParcel relies on when it
            // calls valueOf.
            out.writeString(this.state.toString());
        }
    }

    public E getState() {
        return this.state;
    }

    public void setState(final E usize) {
        this.state = usize;
    }
}
