package com.calnelio.softtee.agentlibrary.proxy.protocol;

import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Only suid is validated, so the other fields may stay null or 0. createDeviceInfo fills only
 * imei, availableSpace and suid.
 */
public class DeviceInfo implements Validatable {

    public String imei;
    public long availableSpace;
    /**
     * Kept as hex text: setSuid encodes the bytes and getSuid decodes them back.
     */
    public String suid;
    public String platform;
    public String platformVersion;
    public String architecture;
    public String softTeeVersion;

    public DeviceInfo() {
    }

    /**
     * @return the availableSpace
     */
    public long getAvailableSpace() {
        return availableSpace;
    }

    /**
     * @return the imei
     */
    public String getImei() {
        return imei;
    }
    
    /**
     * @return the softTeeVersion
     */
    public String getSoftTeeVersion() {
        return softTeeVersion;
    }

    /**
     * @return the suid
     */
    public byte[] getSuid() {
        // An unset SUID returns null rather than being decoded.
        if (suid == null) {
            return null;
        }
        return HexStringHelper.hexaToBytes(suid);
    }

    /**
     * @param architecture the architecture to set
     */
    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    /**
     * @param availableSpace the availableSpace to set
     */
    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    /**
     * @param imei the imei to set
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * @param platform the platform to set
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @param platformVersion the platformVersion to set
     */
    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
    
    /**
     * @param softTeeVersion the softTeeVersion to set
     */
    public void setSoftTeeVersion(String softTeeVersion) {
        this.softTeeVersion = softTeeVersion;
    }

    /**
     * @param suid the suid to set
     */
    public void setSuid(byte[] suid) {
        if(suid == null) {
            this.suid = null;
        } else {
            this.suid = HexStringHelper.convertBytesToHex(suid);
        }
    }

    /**
     * Validate DeviceInfo object.
     */
    @Override
    public void validate() throws TeeException {
        // This debug log decodes suid only when it is set; the check below reports a missing one.
        if (DebugConfig.debugEnabled && suid != null) {
            Log.i("DeviceInfo", "suid: " + suid + " length: " 
                    + HexStringHelper.hexaToBytes(suid).length);
        }
        // The SUID must be set and must decode to exactly 16 bytes.
        if (suid == null || HexStringHelper.hexaToBytes(suid).length != 16) {
            throw new TeeException("SUID should have 16 bytes",
                    5108);
        }
    }
}
