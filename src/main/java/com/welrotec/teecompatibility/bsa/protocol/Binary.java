/*
 * Describes one binary delivered by the server: its kind, a UUID held internally as a hex string,
 * an int pid and the data bytes. The constructor converts the UUID bytes to hex and getUuid
 * decodes them back on each call.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.calnelio.tee.agentlibrary.util.ArrayUtils;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Represents a binary sent by the server
 * 
 */
public class Binary implements Validatable {

    public enum Type {
        TRUSTLET_BINARY,
        PERSO_DATA,
        PERSO_ENC,
        PERSO_MAC
    }

    public final byte[] data;
    public String uuid;
    public final int pid;
    public final Type type;

    public Binary(final Type type, final byte[] uuid, final int pid, final byte[] data) {
        this.type = type;
        // A null uuid leaves the field null, which validate later rejects.
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
        this.pid = pid;
        this.data = ArrayUtils.copy(data);
    }

    public byte[] getData() {
        return this.data != null ? ArrayUtils.copy(data) : null;
    }

    public int getPid() {
        return pid;
    }

    public Type getType() {
        return type;
    }

    public byte[] getUuid() {
        if (uuid == null) {
            return null;
        }
        return HexStringHelper.hexaToBytes(uuid);
    }

    @Override
    public void validate() throws BsaException {
        // Decodes the stored hex to check its length, so a UUID of 15 or 17 bytes is rejected with
        // 5108; data and pid are not checked.
        if (uuid == null || HexStringHelper.hexaToBytes(uuid).length != 16) {
            throw new BsaException("Invalid uuid length should be 16", 5108);
        }
        if (type == null) {
            throw new BsaException("Type is missing", 5108);
        }
    }

}
