/*
 * Builds the response message of the handshake from a response payload, an optional flag byte and
 * a 2-byte MAC. The builder collects these parts, and buildResponseMessage lays them out as one
 * byte array.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.message;

import java.util.Arrays;

/**
 * This class represents the response InBlue message
 */
public class ResponseMessage extends Message {
    public static final int RESPONSE_TYPE_CODE = 0x02;

    /**
     * Constructor
     * @param builder The message builder to build the response message
     */
    public ResponseMessage(ResponseMessageBuilder builder) {
        super(builder);
    }

    public static class ResponseMessageBuilder extends MessageBuilder {
        public byte[] payloadPart;
        public byte flag;
        public boolean hasFlag = false;
        public byte[] mac;

        public ResponseMessageBuilder withFlag(byte flag) {
            this.flag = flag;
            hasFlag = true;
            return this;
        }

        public ResponseMessageBuilder withPayloadPart(byte[] data) {
            payloadPart = Arrays.copyOfRange(data, 0, data.length);
            return this;
        }

        public ResponseMessage buildResponseMessage() {
            // Call withPayloadPart and withMac before this. The layout is type, payload, optional
            // flag, MAC: a 16-byte payload with a flag gives 16 + 1 + 2 + 1 = 20 bytes.
            int messageLength = payloadPart.length + 1 + mac.length;

            if (hasFlag)
                messageLength++;

            data = new byte[messageLength];

            int pos = 0;
            data[pos] = MessageType.RESPONSE.getCode();

            pos++;
            System.arraycopy(payloadPart, 0, data, pos, payloadPart.length);

            pos = pos + payloadPart.length;
            if (hasFlag) {
                data[pos] = flag;
                pos++;
            }

            System.arraycopy(mac, 0, data, pos, mac.length);
            pos = pos + mac.length;

            return new ResponseMessage(this);
        }

        /**
         * Keeps only the first two bytes of macIn, which must be at least two bytes long.
         */
        public ResponseMessageBuilder withMac(byte[] macIn) {
            mac = new byte[2];
            System.arraycopy(macIn, 0, mac, 0, 2);
            return this;
        }


        @Override
        public Message build() {
            return buildResponseMessage();
        }
    }


}
