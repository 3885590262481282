package com.client.secure.rootpa.data;

import android.os.Parcel;

/**
 * What ParcelItemCreator builds from a parcel; it reads no fields.
 */
public class ParcelItem {

    public ParcelItem(Parcel source, ParcelItemCreator creator) {
    }
}
