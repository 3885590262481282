package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Byte buffer whose ints are little-endian and whose first four bytes hold a header int.
 * Subclasses hear about every replacement of the backing array through setKind.
 */
public abstract class BinaryBuffer
        implements Parcelable {


    public byte[] data;
    public boolean active = false;

    /**
     * Only the sign bit is set, so this equals Integer.MIN_VALUE and serves as the mask for
     * setHighBit and flipHighBit.
     */
    public final static int TAG_MIN_INT = 0x80000000;

    public static final int TAG_0 = 0x00000000;
    public static final int TAG_0_ALT = TAG_0; //alternate for tag 0
    public static final int TAG_1 = 0x00000001;
    public static final int TAG_2 = 0x00000002;
    public static final int TAG_3 = 0x00000003;
    public static final int TAG_4 = 0x00000004;
    public static final int TAG_4_ALT = TAG_4; //alternate for tag 4
    public static final int TAG_5 = 0x00000005;
    public static final int TAG_7 = 0x00000007;
    public static final int TAG_9 = 0x00000009;
    public static final int TAG_10 = 0x0000000A;
    public static final int TAG_11 = 0x0000000B;
    public static final int TAG_12 = 0x0000000C;
    public static final int TAG_13 = 0x0000000D;
    public static final int TAG_14 = 0x0000000E;
    public static final int TAG_15 = 0x0000000F;

    public static final int TAG_16 = 0x00000010;
    public static final int TAG_17 = 0x00000011;
    public static final int TAG_18 = 0x00000012;
    public static final int TAG_19 = 0x00000013;
    public static final int TAG_20 = 0x00000014;
    public static final int TAG_21 = 0x00000015;
    public static final int TAG_22 = 0x00000016;
    public static final int TAG_23 = 0x00000017;
    public static final int TAG_24 = 0x00000018;
    public static final int TAG_25 = 0x00000019;
    public static final int TAG_26 = 0x0000001A;
    public static final int TAG_27 = 0x0000001B;
    public static final int TAG_28 = 0x0000001C;

    /**
     * Sets the most significant bit of an integer
     *
     * @param v - the value to flip the MSB on
     * @return - the value having the MSB set
     */
    public final static int setHighBit(int v) {
        // For example, setHighBit(5) gives 0x80000005, and a value that already has the bit set is
        // returned unchanged.
        return v | TAG_MIN_INT;
    }

    /**
     * Inverts the most significant bit of an integer
     *
     * @param v - the value to invert the MSB on
     * @return - the value having the MSB inverted
     */
    public final static int flipHighBit(int v) {
        return v ^ TAG_MIN_INT;
    }

    public int readHeaderInt() {
        return readInt(0);
    }

    public void writeHeaderInt(int v) {
        writeInt(0, v);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The caller's array is kept, not copied, and a null array throws NullPointerException at
     * out.length.
     */
    public void setData(byte[] out) {
        this.data = out;
        setKind(out.length);
    }

    /**
     * Grows to exactly offset + size and copies the old bytes. setKind runs after data is
     * reassigned, so a subclass writing inside it sees the new array.
     */
    private void ensureCapacity(int offset, int size) {
        if (null == data) {
            data = new byte[size];
            setKind(data.length);
        } else if (data.length < offset + size) {
            byte[] grow = new byte[offset + size];
            System.arraycopy(data, 0, grow, 0, data.length);
            data = grow;
            setKind(data.length);
        }
    }

    public int size() {
        if (null == data) {
            return 0;
        }
        return data.length;
    }

    public void writeBytes(int offset, byte[] srcData) {
        ensureCapacity(offset, srcData.length);
        System.arraycopy(srcData, 0, data, offset, srcData.length);
    }

    /**
     * Decodes with the platform default charset.
     */
    public String readString(int offset, int size) {
        return new String(data, offset, size);
    }

    public byte[] readBytes(int offset, int count) {
        byte[] result = new byte[count];
        System.arraycopy(data, offset, result, 0, count);
        return result;
    }

    /**
     * Little-endian. Bytes {0x05, 0x00, 0x00, 0x80} give 0x80000005. Adding works because the
     * shifted bytes never overlap.
     */
    public int readInt(int offset) {
        int v1 = data[offset] & 0xFF;
        int v2 = data[offset + 1] & 0xFF;
        int v3 = data[offset + 2] & 0xFF;
        int v4 = data[offset + 3] & 0xFF;
        return v1 + (v2 << 8) + (v3 << 16) + (v4 << 24);
    }

    /**
     * Same byte order that readInt expects, so writeInt(i, v) followed by readInt(i) returns v.
     */
    public void writeInt(int index, int val) {
        ensureCapacity(index, 4);
        data[index + 0] = (byte) (val & 0xFF);
        data[index + 1] = (byte) ((val >> 8) & 0xFF);
        data[index + 2] = (byte) ((val >> 16) & 0xFF);
        data[index + 3] = (byte) ((val >> 24) & 0xFF);
    }

    @SuppressWarnings("unused")
    public BinaryBuffer() {
        super();
    }

    /**
     * Only data is restored; setKind is not called and active is left unchanged.
     */
    public BinaryBuffer(Parcel source) {
        this();
        readFromParcel(source);
    }

    /**
     * setData calls the abstract setKind before any subclass constructor body has run.
     */
    @SuppressWarnings("unused")
    public BinaryBuffer(byte[] t1) {
        setData(t1);
    }

    // Called with the new length whenever the backing array is replaced.
    public abstract void setKind(int newSize);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(data);
    }

    /**
     * Replaces data without calling setKind. An array written as null comes back as null.
     */
    public void readFromParcel(Parcel in) {
        this.data = in.createByteArray();
    }
}
