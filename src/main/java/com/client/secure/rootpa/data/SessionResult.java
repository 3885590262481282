package com.client.secure.rootpa.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a Root PA call: a status code, 0 for success.
 */
public class SessionResult implements Parcelable {

    public static final int OK = 0;

    public static final Parcelable.Creator<SessionResult> CREATOR = new Parcelable.Creator<SessionResult>() {
        @Override
        public SessionResult createFromParcel(Parcel source) {
            return new SessionResult(source.readInt());
        }

        @Override
        public SessionResult[] newArray(int size) {
            return new SessionResult[size];
        }
    };

    public final int code;

    public SessionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == OK;
    }

    public boolean isOk() {
        return isSuccess();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
    }
}
