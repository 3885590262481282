/*
 * Holds a protocol message as its own copy of the payload bytes, with byte 0 giving the
 * PayloadType. Builders fill a payload array, and Message(MessageBuilder) copies it into the new
 * message.
 */
package com.jallazo.inblue.communication.vehicle.sdk.message;

/**
 * Base class for the protocol messages. The first payload byte holds the payload type.
 */
public class Message {
    public static final int TYPE_RESERVED = 0;

    public byte[] payload;

    /**
     * The length must equal the array length, or IllegalArgumentException is thrown before any
     * copy.
     */
    public Message(byte[] payload, int payloadLength) throws IllegalArgumentException {
        if (payloadLength != payload.length)
            throw new IllegalArgumentException("message size mismatch");
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public Message(byte[] payload) {
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public Message(MessageBuilder messageBuilder) {
        this(messageBuilder.payload);
    }

    public byte getType() {
        // An empty payload makes this throw ArrayIndexOutOfBoundsException.
        return payload[0];
    }

    public enum PayloadType {
        RESERVED((byte) 0x00),
        TRANS((byte) 0x01),
        CHALLENGE((byte) 0x02),
        RESPONSE((byte) 0x03);

        public byte value;

        PayloadType(byte value) {
            this.value = value;
        }

        /**
         * Looks up by ordinal, which matches because the type bytes are 0 to 3 in declaration
         * order; values outside 0..3 give null.
         */
        public static PayloadType fromValue(int i) {
            if (i < 0 || i >= PayloadType.values().length) {
                return null;
            }
            return PayloadType.values()[i];
        }

        public byte getValue() {
            return value;
        }

    }

    public byte[] getPayload() {
        // Returns the internal array itself, so a change by the caller changes the message.
        return payload;
    }

    public static class MessageBuilder {

        public byte[] payload;


        /**
         * The payload array must already exist and hold at least value.length bytes; the base
         * builder never allocates it, so TransBuilder does.
         */
        public MessageBuilder withPayload(byte[] value) {

            System.arraycopy(value, 0, payload, 0, value.length);

            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }


}
