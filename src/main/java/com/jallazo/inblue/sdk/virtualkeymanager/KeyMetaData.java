package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Date;

/**
 * A virtual key held by the TA: its CIDPU, TSR, validity (4-byte seconds since 1970) and rights,
 * one bit each: unlock the driver door, the other doors, the trunk, start, remote diagnostic.
 */
public class KeyMetaData {
    public static final byte RIGHT_DRIVER_DOOR = 0x01;
    public static final byte RIGHT_OTHER_DOORS = 0x02;
    public static final byte RIGHT_TRUNK = 0x04;
    public static final byte RIGHT_START = 0x08;
    public static final byte RIGHT_REMOTE_DIAGNOSTIC = 0x10;

    private final String cidpu;
    private final byte[] tsr;
    private final Date startDate;
    private final Date endDate;
    private final byte rights;

    public KeyMetaData(byte[] cidpu, byte[] tsr, byte[] startDate, byte[] endDate, byte rights) {
        this.cidpu = Utils.byteArrayToHexString(cidpu);
        this.tsr = tsr;
        this.startDate = new Date(Utils.getLongFromByteArray(startDate) * 1000L);
        this.endDate = new Date(Utils.getLongFromByteArray(endDate) * 1000L);
        this.rights = rights;
    }

    public String getCidpu() {
        return cidpu;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAuthorizedToUnlockDriverDoor() {
        return (rights & RIGHT_DRIVER_DOOR) != 0;
    }

    public boolean isAuthorizedToUnlockOtherDoors() {
        return (rights & RIGHT_OTHER_DOORS) != 0;
    }

    public boolean isAuthorizedToUnlockTrunk() {
        return (rights & RIGHT_TRUNK) != 0;
    }

    public boolean isAuthorizedToStart() {
        return (rights & RIGHT_START) != 0;
    }

    public boolean isAuthorizedForRemoteDiagnostic() {
        return (rights & RIGHT_REMOTE_DIAGNOSTIC) != 0;
    }

    @Override
    public String toString() {
        return "VirtualKey[cidpu=" + cidpu + ", start=" + startDate + ", end=" + endDate + ", rights=" + rights + "]";
    }
}
