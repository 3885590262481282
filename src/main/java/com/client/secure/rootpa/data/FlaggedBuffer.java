package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels a flag byte ahead of the bytes stored by BinaryBuffer.
 */
public class FlaggedBuffer
        extends BinaryBuffer {


    public static final Parcelable.Creator<FlaggedBuffer> CREATOR
            = new FlaggedBufferCreator();

    /**
     * writeHeaderInt allocates 4 bytes, then setKind(4) writes nothing because 4 is not above
     * TAG_4_FLAGGED.
     */
    @SuppressWarnings("unused")
    public FlaggedBuffer(int initVal) {
        super();
        setValue(initVal);
    }

    public int getValue() {
        return readHeaderInt();
    }

    public void setValue(int newVal) {
        writeHeaderInt(newVal);
    }

    @Override
    public void setKind(int newSize) {
        // Unless the header is 5, 4 or 27, sizes above 4 are stored at offset 4. For a 6-byte
        // array, writeInt grows it to 8, which re-enters setKind and stores 8.
        if (newSize > TAG_4_FLAGGED
                && readHeaderInt() != TAG_5 && readHeaderInt() != TAG_4 && readHeaderInt() != TAG_27) {
            if (newSize > TAG_4_FLAGGED) {
                writeInt(4, newSize);
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flag byte goes first; readFromParcel consumes it in the same order.
        out.writeByte((byte) (active ? TAG_1 : TAG_0));
        super.writeToParcel(out, flags);
    }

    public static final int TAG_4_FLAGGED = 0x00000004;
    public static final int TAG_8 = 0x00000008;

    /**
     * BinaryBuffer(Parcel) calls the readFromParcel override, so the flag byte is consumed before
     * data.
     */
    public FlaggedBuffer(Parcel source) {
        super(source);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Any byte other than 1 reads as inactive.
        active = (0x00000001 == in.readByte());
        super.readFromParcel(in);
    }

    public FlaggedBuffer(byte[] v1) {
        super(v1);
    }
}
