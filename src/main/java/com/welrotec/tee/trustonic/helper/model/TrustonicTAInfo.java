package com.welrotec.tee.trustonic.helper.model;

import java.util.UUID;

/**
 * A Trustonic trusted application: its uuid, its service provider id and its binary.
 */
public interface TrustonicTAInfo {

    byte[] getBinaries();

    void setBinaries(byte[] binaries);

    int getSpid();

    void setSpid(int spid);

    UUID getUuid();

    void setUuid(UUID uuid);
}
