package com.jallazo.inblue.communication.vehicle.sdk.session.message;

/**
 * This class represents the transmit message
 */
public class TransMessage extends Message {

    /**
     * Layout: type at 0, mode at 1, counter at 2 and a 64-byte key at 3 to 66, so 3 + 64 = 67
     * bytes.
     */
    public static final int TRANS_LENGTH = 67;

    public static final int VERSION_FIELD = 1;
    public static final int MODE_FIELD = 1;
    public static final int COUNTER_FIELD = 2;
    public static final int FLAGS_FIELD = 1;
    public static final int KEY_ID_FIELD = 3;
    public static final int KEY_LENGTH = 64;

    /**
     * Ctor with given message builder
     * @param builder - the transmit message builder, must not be null
     */
    public TransMessage(MessageBuilder builder) {
        super(builder);
    }

    public static class TransMessageBuilder extends MessageBuilder {

        /**
         * Constructor
         */
        public TransMessageBuilder() {
            // The buffer starts zeroed, so any field not set stays 0.
            data = new byte[TRANS_LENGTH];
        }

        /**
         * Builds the transmit message with given mode byte.
         * @param mode - the mode byte
         * @return this builder, must not be <code>null</code>.
         */
        public TransMessageBuilder withMode(byte mode) {
            // The mode byte lands at index 1.
            data[VERSION_FIELD] = mode;
            return this;
        }

        /**
         * Builds the transmit message with given counter.
         * @param counter - the counter of the session key exchange.
         * @return this builder, must not be <code>null</code>.
         */
        public TransMessageBuilder withCounter(byte counter) {
            // The counter lands at index 1 + 1 = 2.
            data[VERSION_FIELD + MODE_FIELD] = counter;
            return this;
        }

        /**
         * Builds the transmit message with given session key.
         * @param keyMaterial - the key exchange material.
         * @return this builder, must not be <code>null</code>.
         */
        public TransMessageBuilder withKey(byte[] keyMaterial) {
            // KEY_ID_FIELD serves as the key offset. Only the first 64 bytes are copied, and
            // shorter key material throws.
            System.arraycopy(keyMaterial, 0, data, KEY_ID_FIELD, KEY_LENGTH);
            return this;
        }

        /**
         * Builds the transmit message with given parameters into the transmit message.
         * @return the transmit message, must not be <code>null</code>.
         */
        public TransMessage buildTransMessage() {
            // The type byte is set last; fields written before it are kept.
            data[0] =  MessageType.TRANS.getCode();
            return new TransMessage(this);
        }

        @Override
        public Message build() {
            return buildTransMessage();
        }
    }
}
