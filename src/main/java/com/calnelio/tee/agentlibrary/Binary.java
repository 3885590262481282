package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ArrayUtils;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * The uuid is kept as a hex string and decoded back to bytes on every getUuid and validate call.
 */
public class Binary implements Validatable {

    public final static int lengthOfUUID = 16;

    public enum Type {
        TRUSTLET_BINARY, PERSO_DATA
    };

    public final Type type;
    public final byte[] data;
    public String uuid;
    public final int pid;

    /**
     * @param type the {@link com.calnelio.tee.agentlibrary.Binary.Type Type} of the data contained in this object.
     *
     * @param uuid a unique identifier of the data contained in this object.
     *
     * @param pid the pid of the data contained in this object.
     *
     * @param data the data stored in this object.
     */
    public Binary(Type type, byte[] uuid, int pid, byte[] data) {
        this.type = type;
        // A null uuid leaves the field null, which validate rejects.
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
        this.pid = pid;
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Contains the actual data stored in this object.
     * @return A copy of the byte array containing the data stored in this object.
     */
    public byte[] getData() {
        return data == null? null : ArrayUtils.copy(this.data);
    }

    /**
     * @return the pid which was used to instantiate this object.
     */
    public int getPid() {
        return pid;
    }

    /**
     * @return The type which was used to instantiate this object.
     */
    public Type getType() {
        return type;
    }

    /**
     * @return a copy of the uuid which was used to initialize this object.
     */
    public byte[] getUuid() {
        return uuid == null? null : HexStringHelper.hexaToBytes(uuid);
    }

    @Override
    public void validate() throws TeeException {
        // The uuid must decode to exactly 16 bytes, which is 32 hex characters. Both checks fail
        // with code 5108.
        if ((uuid == null) || (HexStringHelper.hexaToBytes(uuid).length != lengthOfUUID))
            throw new TeeException("Invalid uuid length should be "+lengthOfUUID, 5108);
        if (type == null)
            throw new TeeException("Type is missing", 5108);
    }


}
