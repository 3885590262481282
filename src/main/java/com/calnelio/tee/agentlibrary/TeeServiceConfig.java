package com.calnelio.tee.agentlibrary;

/**
 * Class TeeServiceConfig.
 */
public final class TeeServiceConfig implements TsmAgentConfig {

    /** SE Url. */
    public final String seUrl;

    /** TSM url. */
    public String tsmUrl;

    /** SPD Service id. */
    public final int serviceId;

    /** TA Id. */
    public final byte[] taId;

    /**
     * Gets the SPD Service id.
     *
     * @return the SPD Service id
     */
    public int getServiceId() {
        return serviceId;
    }

    /**
     * Gets the TSM url.
     *
     * @return the TSM url
     */
    public String getTsmUrl() {
        // tsmUrl is the only mutable field, so setTsmUrl can change what this returns after
        // construction.
        return tsmUrl;
    }

    /**
     * Gets the TA id.
     *
     * @return the TA id
     */
    public byte[] getTaId() {
        // Returns the stored array itself, so changes the caller makes to it show up in this
        // config.
        return taId;
    }

    /**
     * Gets the SE url.
     *
     * @return the SE url
     */
    public String getSeUrl() {
        return seUrl;
    }

    /**
     * Instantiates a new tee service configuration.
     *
     * @param tsmUrl the tsm url
     * @param seUrl the se url
     * @param serviceId the service id
     * @param taId the ta id
     */
    public TeeServiceConfig(String tsmUrl, String seUrl, int serviceId, byte[] taId) {
        // Parameter order is tsmUrl then seUrl, the reverse of the field order. taId is kept as
        // given, without a copy.
        this.seUrl = seUrl;
        this.tsmUrl = tsmUrl;
        this.serviceId = serviceId;
        this.taId = taId;
    }

    /**
     * Instantiates a new tee service configuration.
     *
     * @param tsmUrl the tsm url
     * @param seUrl the se url
     * @param serviceId the service id
     */
    public TeeServiceConfig(String tsmUrl, String seUrl, int serviceId) {
        this.seUrl = seUrl;
        this.tsmUrl = tsmUrl;
        this.serviceId = serviceId;
        // Without a TA id, taId stays null, and getTaId returns null.
        this.taId = null;
    }

    /**
     * Sets the TSM url.
     *
     * @param tsmUrl the new TSM url
     */
    public void setTsmUrl(String tsmUrl) {
        this.tsmUrl = tsmUrl;
    }
}
