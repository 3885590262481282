package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Class which will hold the device information
 */
public class DeviceInfo implements Validatable {
    /**
     * device serial unique ID
     */
    public String suid;

    /**
     * device available space
     */
    public long availableSpace;

    public String imei;

    public TrustonicVersion trustonicVersion;

    @Override
    public void validate() throws TeeException {
        // The suid is stored as hex and must decode to exactly 16 bytes. availableSpace and imei
        // are not checked.
        if (suid == null || HexStringHelper.hexaToBytes(suid).length != 16) {
            throw new TeeException("SUID should have 16 bytes", 5108);
        }
        // A version object is required, but TrustonicVersion.validate accepts any values.
        if (trustonicVersion == null) {
            throw new TeeException("Trustonic version should not be null", 5108);
        }
        trustonicVersion.validate();
    }

    /**
     * @return the available space
     */
    public long getAvailableSpace() {
        return availableSpace;
    }

    /**
     * @return the IMEI
     */
    public String getImei() {
        return imei;
    }

    /**
     * @return the suid
     */
    public byte[] getSuid() {
        // Returns null when unset, otherwise the decoded bytes.
        if (suid == null) {
            return null;
        }
        return HexStringHelper.hexaToBytes(suid);
    }

    /**
     * @return the TrustonicVersion
     */
    public TrustonicVersion getTrustonicVersion() {
        return trustonicVersion;
    }

    /**
     * @param availableSpace the available space
     */
    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    /**
     * @param imei the IMEI
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * @param suid the suid
     */
    public void setSuid(byte[] suid) {
        // Unlike Trustlet.setUuid, null here clears the stored value, which then fails validate.
        if (suid == null) {
            this.suid = null;
        } else {
            this.suid = HexStringHelper.convertBytesToHex(suid);
        }
    }

    /**
     * @param trustonicVersion the TrustonicVersion
     */
    public void setTrustonicVersion(TrustonicVersion trustonicVersion) {
        this.trustonicVersion = trustonicVersion;
    }
}
