package com.jallazo.inblue.communication.vehicle.sdk.session.message;

import java.util.Arrays;

/**
 * This class represents the application message
 */
public class ApplicationMessage extends Message {
    public static final int APPLICATION_TYPE_CODE = 0x01;

    /**
     * constructor with the message builder
     * @param builder   The ApplicationMessageBuilder to built an ApplicationMessage
     */
    public ApplicationMessage(MessageBuilder builder) {
        super(builder);
    }

    /**
     * Constructor
     * @param data The data including the Application message
     * @throws Exception If the message type is not the application message type, an exception is thrown
     */
    public ApplicationMessage(byte[] data) throws Exception {
        super(data);
        // Any other first byte is rejected, so getPayload only ever strips an application type
        // byte.
        if (getType() != MessageType.APPLICATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Gets the payload of the message
     * @return The payload of the message
     */
    public byte[] getPayload() {
        // The payload is everything after the type byte, e.g. {0x04, 0xAA, 0xBB} gives {0xAA,
        // 0xBB}. A one-byte message gives an empty payload.
        return Arrays.copyOfRange(data, 1, data.length);
    }

    public static class ApplicationMessageBuilder extends MessageBuilder {
        public ApplicationMessageBuilder withPayload(byte[] ciphertext) {
            // Index 0 is left free for the type byte.
            data = new byte[ciphertext.length + 1];
            System.arraycopy(ciphertext, 0, data, 1, ciphertext.length);
            return this;
        }

        public ApplicationMessage buildApplicationMessage() {
            // The type byte is written only at build time. withPayload must come first, otherwise
            // data is still null.
            data[0] = MessageType.APPLICATION.getCode();
            return new ApplicationMessage(this);
        }

        @Override
        public Message build() {
            return buildApplicationMessage();
        }
    }


}
