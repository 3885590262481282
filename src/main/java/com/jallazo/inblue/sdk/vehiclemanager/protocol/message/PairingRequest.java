/*
 * Builds the 37-byte pairing request. The builder fills a zeroed array with a 16-byte key at
 * offset 1 and up to 20 payload bytes at offset 17. finish then writes type 0x0D into byte 0 and
 * wraps a copy of the array, so later builder changes do not alter a finished request.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

/**
 * Pairing request message for Pairing.
 */
@SuppressWarnings("WeakerAccess")
public class PairingRequest extends Message {

    public static int MESSAGE_LENGTH = 37;
    public static final int KEY_OFFSET = 1;
    public static final int KEY_LENGTH = 16;
    public static final int PAYLOAD_OFFSET = 17;
    public static final int MAX_PAYLOAD_LENGTH = 20;

    public PairingRequest(MessageBuilder builder) {
        super(builder);
    }

    public static int getLength() {
        return MESSAGE_LENGTH;
    }

    /**
     * Builder of pairing request.
     */
    public static class PairingRequestBuilder extends MessageBuilder {

        public PairingRequestBuilder() {
            this.data = new byte[getLength()];
        }

        @Override
        public Message build() {
            return finish();
        }

        public PairingRequestBuilder setKey(byte[] key) {
            // Copies exactly 16 bytes, so a shorter key makes arraycopy throw.
            System.arraycopy(key, 0, this.data, KEY_OFFSET, KEY_LENGTH);
            return this;
        }

        public PairingRequest finish() {
            this.data[0] = MessageType.VIRTUAL_KEY_INFORMATION_13.getCode();
            return new PairingRequest(this);
        }

        public PairingRequestBuilder setPayload(byte[] payload) {
            // A longer payload is cut to 20 bytes; a shorter one leaves the remaining bytes zero.
            System.arraycopy(payload, 0, this.data, PAYLOAD_OFFSET, (payload.length <= MAX_PAYLOAD_LENGTH) ? payload.length : MAX_PAYLOAD_LENGTH);
            return this;
        }
    }
}
