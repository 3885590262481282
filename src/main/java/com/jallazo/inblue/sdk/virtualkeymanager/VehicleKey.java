package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * A vehicle key received by pairing, to install in the TA.
 */
public class VehicleKey {
    private VehicleKey(Builder builder) {
    }

    public static class Builder {
        private byte[] cidpu;
        private byte[] pinCode;
        private byte[] payload;
        private String oemId;

        public Builder setCidpu(byte[] cidpu) {
            this.cidpu = cidpu;
            return this;
        }

        public Builder setPinCode(byte[] pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder setOemId(String oemId) {
            this.oemId = oemId;
            return this;
        }

        public VehicleKey build() {
            return new VehicleKey(this);
        }
    }
}
