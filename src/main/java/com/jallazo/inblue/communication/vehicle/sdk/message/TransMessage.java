/*
 * Builds the fixed 33-byte TRANS message: type byte 0x01 followed by 32 data bytes.
 */
package com.jallazo.inblue.communication.vehicle.sdk.message;

public class TransMessage extends Message {


    public static final int TRANS_LENGTH = 33;

    public static final int DATA_OFFSET = 1;
    public static final int DATA_LENGTH = 32;


    public TransMessage(MessageBuilder messageBuilder) {
        super(messageBuilder);
    }

    public static class TransBuilder extends MessageBuilder {

        public TransBuilder() {
            super();
            payload = new byte[TRANS_LENGTH];
        }

        public TransBuilder withData(byte[] value) {
            // Copies exactly 32 bytes into offsets 1..32; a shorter array throws, and bytes after
            // the 32nd are ignored.
            System.arraycopy(value, 0, payload, DATA_OFFSET, DATA_LENGTH);

            return this;
        }

        public TransMessage buildTrans() {
            // The type byte is set at build time, so it is present even if withData is never
            // called.
            payload[0] = PayloadType.TRANS.getValue();

            return new TransMessage(this);
        }

        @Override
        public Message build() {

            return buildTrans();
        }

    }
}
