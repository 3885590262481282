/*
 * Mutable description of the device for the bootstrap protocol, filled through setters: ids, TEE
 * version, OS and version, ABI, free space and IMEI. suid is stored as a hex string, converted by
 * setSuid and decoded again by getSuid, while teeId is stored as given.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TrustonicVersion;

/**
 * Definition of the DeviceInfo class according to bootstrap protocol
 * 
 */
public class DeviceInfo implements Validatable {

    public String suid;
    public byte[] teeId;
    public TrustonicVersion teeVersion;
    public String os;
    public String osVer;
    public long availableSpace;
    public String abi;
    public String imei;

    public String getAbi() {
        return abi;
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public String getImei() {
        return imei;
    }

    public String getOs() {
        return os;
    }

    public String getOsVer() {
        return osVer;
    }

    /**
     * Returns null when no suid was set, otherwise the hex decoded back to bytes.
     */
    public byte[] getSuid() {
        if (suid == null) {
            return null;
        }
        return HexStringHelper.hexaToBytes(suid);
    }

    public byte[] getTeeId() {
        return teeId;
    }

    public TrustonicVersion getTeeVersion() {
        return teeVersion;
    }

    public void setAbi(String abi) {
        this.abi = abi;
    }

    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setSuid(byte[] suid) {
        if (suid == null) {
            this.suid = null;
        } else {
            this.suid = HexStringHelper.convertBytesToHex(suid);
        }
    }

    /**
     * Stores the caller's array reference directly.
     */
    public void setTeeId(byte[] teeId) {
        this.teeId = teeId;
    }

    /**
     * The setter name differs from the field; getTeeVersion reads the same teeVersion field.
     */
    public void setTrustonicVersion(TrustonicVersion trustonicVersion) {
        this.teeVersion = trustonicVersion;
    }

    @Override
    public void validate() throws BsaException {
        // Only teeId and os are required; suid, osVer, imei and the others may stay null and still
        // pass.
        if (this.teeId == null) {
            throw new BsaException("Device TEE id cannot not be null", 5108);
        }
        if (this.os == null) {
            throw new BsaException("Device OS cannot not be null", 5108);
        }
    }

}
