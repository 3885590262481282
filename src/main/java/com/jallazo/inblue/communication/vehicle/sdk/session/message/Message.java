package com.jallazo.inblue.communication.vehicle.sdk.session.message;

/**
 * This Class represents the base class for the messages send or received to or from the vehicle.
 * It wraps a byte array with the real data
 */
public class Message {
    public static final int DEFAULT_TYPE = 0;
    public byte[] data;

    /**
     * Constructor
     *
     * @param builder The builder to build the message
     */
    public Message(MessageBuilder builder) {
        this(builder.data);
    }

    /**
     * Constructor
     * Copies already existing data into local buffer.
     */
    public Message(byte[] data) {
        // The data is copied, so later changes to the caller's array do not affect the message.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Constructor
     * Copies a given array into a local buffer after checking according to an additional length field.
     *
     * @param data   data that should be copied
     * @param length number of bytes that should be copied
     * @throws IllegalArgumentException if the length does not match the data length
     */
    public Message(byte[] data, int length) throws IllegalArgumentException {
        // A length that differs from data.length is rejected before anything is copied.
        if (length != data.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Gets the type information of the given message
     *
     * @return the message type
     */
    public byte getType() {
        // The type is the first byte; an empty message throws here.
        return data[0];
    }

    public byte[] getData() {
        return data;
    }

    public enum MessageType {

        RESERVED((byte) 0x00),
        TRANS((byte) 0x01),
        CHALLENGE((byte) 0x02),
        RESPONSE((byte) 0x03),
        APPLICATION((byte) 0x04);

        public byte code;

        MessageType(byte code) {
            this.code = code;
        }

        /**
         * This looks a constant up by declaration order, not by code, and returns null out of
         * range. It agrees with the codes only while each code equals its ordinal (0x00 to 0x04).
         */
        public static MessageType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= MessageType.values().length) {
                return null;
            }
            return MessageType.values()[ordinal];
        }

        public byte getCode() {
            return code;
        }
    }

    public static class MessageBuilder {
        public byte[] data;

        public Message build() {
            return new Message(this);
        }

        /**
         * Copies the given bytes into the start of the already allocated buffer.
         */
        public MessageBuilder withData(byte[] message) {
            // The data buffer must already be allocated and at least message.length long; the base
            // builder never allocates it.
            System.arraycopy(message, 0, data, 0, message.length);
            return this;
        }
    }
}
