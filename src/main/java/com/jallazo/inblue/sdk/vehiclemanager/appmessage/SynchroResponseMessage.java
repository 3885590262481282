package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

/**
 * Synchronization response message: type byte followed by a 32-byte payload.
 */
public class SynchroResponseMessage extends AppMessage{

    /**
     * Length of a {@link SynchroResponseMessage}
     */
    public static final int SIZE = 33;

    /**
     * Offset of the payload in the message data
     */
    public static final int FLAG_SYNCHRO = 1;

    /**
     * Length of the payload
     */
    public static final int PAYLOAD_LENGTH = 32;


    /**
     * Class constructor based on the {@link SynchroResponseBuilder} provided by the builder.
     * @param builder the {@link SynchroResponseBuilder} used to build the message
     */
    public SynchroResponseMessage(AppMessageBuilder builder) {
        // The type byte is set by SynchroResponseBuilder.buildResponse(), not here.
        super(builder);
    }

    /**
     * Builder for the {@link SynchroResponseMessage}
     */
    public static class SynchroResponseBuilder extends AppMessageBuilder{

        public SynchroResponseBuilder() {
            // 33 zero bytes: 1 type byte plus the 32-byte payload.
            data = new byte[SIZE];
        }

        @Override
        public AppMessage build() {
            // Routed through buildResponse() so the type byte is always written.
            return buildResponse();
        }

        public SynchroResponseBuilder setPayload(byte[] payload){
            // Needs at least 32 bytes of input, and only the first 32 are used. They are written
            // from offset 1 (FLAG_SYNCHRO), after the type byte.
            System.arraycopy(payload, 0, data, 1, PAYLOAD_LENGTH);
            return this;
        }

        public SynchroResponseMessage buildResponse() {
            // Written at build time, so it overwrites any byte 0 supplied through setData(). The
            // message copies the array, so the builder can be reused.
            data[0] = MessageType.SYNCHRO_RESPONSE.getCode();
            return new SynchroResponseMessage(this);
        }
    }
}
