package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * A key's CIDPU (32 bytes); its hex form keys the vehicle maps.
 */
public class VehicleCid extends ByteEncoder {
    public VehicleCid(byte[] bytes) {
        super(bytes);
    }

    public static VehicleCid of(String hex) {
        return hex == null ? null : new VehicleCid(Utils.hexStringToByteArray(hex));
    }

    public static VehicleCid fromString(String hex) {
        return of(hex);
    }

    public static VehicleCid fromBytes(byte[] bytes) {
        return new VehicleCid(bytes);
    }
}
