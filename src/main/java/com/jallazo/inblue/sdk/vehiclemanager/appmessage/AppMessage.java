package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

/**
 * Application message. Base class for application messages.
 */
public class AppMessage {

    /**
     * Index of the type byte in the data array
     */
    public static final int TYPE_INDEX = 0;
    /**
     * Public and mutable. The constructors copy into it, but anyone holding the message can still
     * change the bytes in place.
     */
    public byte[] data;

    /**
     * Class constructor based on builder.
     * @param builder the builder which holds the data to build this message.
     */
    public AppMessage(AppMessageBuilder builder) {
        // Needs builder.data to be non-null: a subclass allocates it, the base builder's setData
        // does when it has none.
        this(builder.data);
    }

    /**
     * Class constructor, copies the given data.
     * @param data the message data, type byte first
     */
    public AppMessage(byte[] data) {
        // Copies the array, so later writes to the caller's array do not change this message. An
        // empty array is accepted, but then getType() throws.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Class constructor, copies the given data after checking its length.
     * @param data the message data, type byte first
     * @param size the expected length of the data
     * @throws IllegalArgumentException if the data length differs from the expected size
     */
    public AppMessage(byte[] data, int size) throws IllegalArgumentException {
        // The length check comes before any copy, so a mismatched array is never stored.
        if(size != data.length) {
            throw new IllegalArgumentException("AppMessage size mismatch");
        }
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Return the type contained in the message.
     * @return the message type
     */
    public byte getType() {
        // Throws ArrayIndexOutOfBoundsException on an empty message.
        return data[TYPE_INDEX];
    }

    /**
     * Return message data. The first byte of the array contains the type {@link AppMessage#getType()}
     * @return the array of message data
     */
    public byte[] getData() {
        // Returns the internal array, not a copy, so writes through it change the message.
        return data;
    }

    /**
     * Enumeration of message types
     */
    public static enum MessageType {
        RESULT((byte) 0x00),
        COMMAND((byte) 0x01),
        PIN_REQUEST((byte) 0x02),
        SYNCHRO_REQUEST((byte) 0x03),
        INSYNC((byte) 0x04),
        SYNCHRO_RESPONSE((byte) 0x05),
        TRX_INFO((byte) 0x06),
        REMOTE_DIAGNOSTIC((byte) 0x07);

        public byte code;

        MessageType(byte code) {
            this.code = code;
        }

        static public MessageType fromCode(int code) {
            MessageType type = null;
            // Indexes by declaration order. This only works because every code equals its ordinal
            // (0x00 to 0x07). Returns null for anything outside 0..7.
            if(0 <= code && code < MessageType.values().length) {
                type = MessageType.values()[code];
            }
            return type;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * A builder to build the content of an {@link AppMessage}
     */
    public static class AppMessageBuilder {
        public byte[] data;

        public AppMessageBuilder setData(byte[] data) {
            // Copies into the array already held, so data must not be longer than it. A shorter
            // input leaves the remaining bytes unchanged. A builder with no array yet gets one of
            // the input's length.
            if (this.data == null) {
                this.data = new byte[data.length];
            }
            System.arraycopy(data, 0, this.data, 0, data.length);
            return this;
        }

        public AppMessage build() {
            return new AppMessage(this);
        }
    }
}
