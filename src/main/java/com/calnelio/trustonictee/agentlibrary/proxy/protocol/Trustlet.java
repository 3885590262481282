/*
 * Describes one trustlet by its provisioning state and a UUID held as hex text. The constructor
 * and setUuid turn UUID bytes into hex, getUuidBytes decodes them back, and validate requires a
 * state and a UUID that decodes to exactly 16 bytes.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.client.secure.rootpa.data.ProvisionState;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

public class Trustlet implements Validatable {
    /**
     * the trustlet state
     */
    public ProvisionState state;

    /**
     * the uuid of the Trustlet
     */
    public String uuid;

    /**
     * Trustlet constructor
     *
     * @param state the trustlet state
     * @param uuid tlc container UUID
     */
    public Trustlet(ProvisionState state, byte[] uuid) {
        super();
        // A null uuid leaves the field null, which validate later rejects.
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
        this.state = state;
    }

    public void setState(ProvisionState state) {
        this.state = state;
    }


    public void setUuid(byte[] uuid) {
        // A null argument is ignored, so the earlier UUID is kept rather than cleared.
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
    }

    @Override
    public void validate() throws TeeException {
        if (this.state == null) {
            throw new TeeException("TrustletContainerState can not be null", 5108);
        }
        // The null test comes first, so a missing UUID fails here before any decoding is tried.
        if (uuid == null || HexStringHelper.hexaToBytes(this.uuid).length != 16) {
            throw new TeeException("UUID should 16 bytes but is", 5108);
        }
    }

    /**
     * @return the trustlet state
     */
    public ProvisionState getState() {
        return this.state;
    }

    /**
     * @return the trustlet uuid
     */
    public byte[] getUuidBytes() {
        if (uuid == null) {
            return null;
        }
        return HexStringHelper.hexaToBytes(uuid);
    }
}
