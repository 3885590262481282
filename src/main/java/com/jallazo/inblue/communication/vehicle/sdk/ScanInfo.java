package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * What a dongle advertises: protocol version, antenna and channel of the advertisement, mode,
 * resynchronisation counter, OEM, and (once decrypted with the key) the vehicle status.
 */
public final class ScanInfo {

    public enum AntennaId {
        ANTENNA_1,
        ANTENNA_2,
        ANTENNA_3,
        ANTENNA_4
    }

    public enum ChannelId {
        CHANNEL_37,
        CHANNEL_38,
        CHANNEL_39
    }

    private final Builder b;

    private ScanInfo(Builder builder) {
        b = builder;
    }

    public byte getVersion() {
        return b.version;
    }

    public AntennaId getAntennaId() {
        return b.antennaId;
    }

    public ChannelId getChannelId() {
        return b.channelId;
    }

    public ScanMode getMode() {
        return b.mode;
    }

    public short getResynchro() {
        return b.resynchro;
    }

    public byte getOemId() {
        return b.oemId;
    }

    public CustomerInfo getCustomerInfo() {
        return b.customerInfo;
    }

    public boolean isLocked() {
        return b.locked;
    }

    public static final class Builder {
        private byte version;
        private AntennaId antennaId = AntennaId.ANTENNA_1;
        private ChannelId channelId = ChannelId.CHANNEL_37;
        private ScanMode mode = new ScanMode.BuilderProtocolV3().build(ScanMode.RKE);
        private short resynchro;
        private byte oemId;
        private boolean trunkAjar, trunkLocked, ignition, locked, doorsAjar, hoodAjar, custom1, custom2;
        private byte engineStatus;
        private CustomerInfo customerInfo = new CustomerInfo();

        public Builder setVersion(byte version) {
            this.version = version;
            return this;
        }

        public Builder setAntennaId(byte antennaId) {
            return setAntennaId(AntennaId.values()[antennaId & 0x03]);
        }

        public Builder setAntennaId(AntennaId antennaId) {
            this.antennaId = antennaId;
            return this;
        }

        public Builder setChannelId(byte channelId) {
            return setChannelId(ChannelId.values()[Math.min(channelId & 0x03, 2)]);
        }

        public Builder setChannelId(ChannelId channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setMode(ScanMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setResynchro(short resynchro) {
            this.resynchro = resynchro;
            return this;
        }

        public Builder setOemId(byte oemId) {
            this.oemId = oemId;
            return this;
        }

        public Builder setTrunkAjarStatus(boolean trunkAjar) {
            this.trunkAjar = trunkAjar;
            return this;
        }

        public Builder setTrunkLockStatus(boolean trunkLocked) {
            this.trunkLocked = trunkLocked;
            return this;
        }

        public Builder setIgnitionStatus(boolean ignition) {
            this.ignition = ignition;
            return this;
        }

        public Builder setLockStatus(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setDoorsAjarStatus(boolean doorsAjar) {
            this.doorsAjar = doorsAjar;
            return this;
        }

        public Builder setHoodAjar(boolean hoodAjar) {
            this.hoodAjar = hoodAjar;
            return this;
        }

        public Builder setEngineStatus(byte engineStatus) {
            this.engineStatus = engineStatus;
            return this;
        }

        public Builder setCustomStatus1(boolean custom1) {
            this.custom1 = custom1;
            return this;
        }

        public Builder setCustomStatus2(boolean custom2) {
            this.custom2 = custom2;
            return this;
        }

        public Builder setCustomerInfo(CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
            return this;
        }

        public ScanInfo build() {
            return new ScanInfo(this);
        }
    }
}
