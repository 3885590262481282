package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

/**
 * Generic vehicle message.
 */
@SuppressWarnings("WeakerAccess")
public class Message {

    /**
     * Byte 0 of every message holds its MessageType code.
     */
    public static final int TYPE_INDEX = 0;

    /**
     * Type of message.
     */
    public enum MessageType {
        RESERVED((byte) 0x00),
        RESULT((byte) 0x04),
        INSYNC((byte) 0x05),
        VIRTUAL_KEY_INFORMATION_13((byte) 0x0D),
        VIRTUAL_KEY_INFORMATION((byte) 0x0E),
        PAIRED_LIST_INFORMATION((byte) 0x0F);

        public byte code;

        MessageType(byte code) {
            this.code = code;
        }

        /**
         * Get the message type of the order.
         *
         * @param index order in the enumerate
         * @return Message type null if undefined
         */
        public static MessageType fromIndex(int index) {
            // Looks up by declaration position, not by code: fromIndex(4) returns
            // VIRTUAL_KEY_INFORMATION, whose code is 0x0E.
            if (0 <= index && index < MessageType.values().length) {
                return MessageType.values()[index];
            }
            return null;
        }

        public byte getCode() {
            return this.code;
        }
    }

    /**
     * Payload of the message.
     */
    public byte[] data;

    /**
     * Builder pattern
     */
    public Message(MessageBuilder builder) {
        // The builder's array is copied, so later builder changes do not affect the message.
        this(builder.data);
    }

    /**
     * Copies a payload whose length must match the expected length.
     *
     * @param otherPayload payload to copy
     * @param length expected payload length
     * @throws IllegalArgumentException if the payload length differs from the expected length
     */
    public Message(byte[] otherPayload, int length) throws IllegalArgumentException {
        // A null payload throws NullPointerException here.
        if (length != otherPayload.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        this.data = new byte[otherPayload.length];
        System.arraycopy(otherPayload, 0, this.data, 0, otherPayload.length);
    }

    public Message(byte[] payload){
        this.data = new byte[payload.length];
        System.arraycopy(payload, 0, this.data, 0, payload.length);
    }

    public byte[] getData() {
        // Returns the internal array, not a copy; changes show through every getter.
        return this.data;
    }

    public byte getType() {
        // Throws ArrayIndexOutOfBoundsException on an empty payload.
        return this.data[TYPE_INDEX];
    }

    /**
     * Local builder pattern.
     */
    public static class MessageBuilder {

        public byte[] data;

        public MessageBuilder setData(byte[] data) {
            // data must already be allocated by the subclass and be at least as long as the
            // source, which is copied from index 0.
            System.arraycopy(data, 0, this.data, 0, data.length);
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
