package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Suid
        implements Parcelable {

    public static final Parcelable.Creator<Suid> CREATOR = new SuidCreator();
    public static final int SUID_LENGTH = 16;
    public byte[] suid;

    /**
     * The creator argument is ignored; it only selects this overload.
     */
    public Suid(final Parcel parcel, final SuidCreator creator) {
        this(parcel);
    }

    @SuppressWarnings("unused")
    public Suid() {
        super();
    }

    /**
     * Constructs an SUID instance for the given byte array value.
     *
     * @param suid to be set
     */
    @SuppressWarnings("all")
    public Suid(final byte[] suid) {
        this();
        this.setSuid(suid);
    }

    /**
     * Reads an SUID instance from the given parcel.
     *
     * @param parcel which contains the SUID to be read
     */
    public Suid(final Parcel parcel) {
        this();
        this.readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null suid writes nothing, so a reader finds no array to read.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        if (null != this.suid) {
            out.writeByteArray(this.suid);
        }
    }

    /**
     * Returns the SUID bytes
     *
     * @return the SUID as byte array
     */
    public byte[] getSuid() {
        // Returns the internal array, so changes made by the caller alter this SUID.
        return this.suid;
    }

    /**
     * Sets the SUID to the given array.
     *
     * @param suid the byte[] to be set
     */
    public void setSuid(final byte[] suid) {
        if (null == suid) {
            throw new IllegalArgumentException("Cannot set null SUID.");
        } else if (Suid.SUID_LENGTH != suid.length) {
            throw new IllegalArgumentException("Bad length given, SUID has to be 16 bytes in length");
        }
        // Cloned so that later changes to the caller's array cannot alter this SUID.
        this.suid = suid.clone();
    }

    /**
     * Reads a SUID instance from the given parcel.
     *
     * @param parcel which contains the SUID to be read
     */
    public void readFromParcel(final Parcel parcel) {
        // readByteArray fills a 16-byte array, so the parceled array must be exactly SUID_LENGTH
        // long. If too little data remains, suid is left as it was.
        if (parcel.dataAvail() >= Suid.SUID_LENGTH) {
            this.suid = new byte[Suid.SUID_LENGTH];
            parcel.readByteArray(this.suid);
        }
    }
}
