/*
 * Builds the outgoing RESPONSE message: the builder stores a copy of the response bytes and an
 * optional trailing byte, and buildResponse puts them after type byte 0x03.
 */
package com.jallazo.inblue.communication.vehicle.sdk.message;

import android.util.Log;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class ResponseMessage extends Message {
    public ResponseMessage(ResponseBuilder responseBuilder) {
        super(responseBuilder);
    }



    public static class ResponseBuilder extends MessageBuilder {

        public byte[] responseData;
        public byte extraByte;
        public boolean hasExtraByte = false;

        public ResponseBuilder() {
            super();
        }

        public ResponseBuilder withResponseData(byte[] responseData) {

            // The caller's array is copied, so later changes to it do not reach the message.
            this.responseData = Arrays.copyOfRange(responseData, 0, responseData.length);
            Log.d("TEST", "Response: " + Utils.byteArrayToHexString(this.responseData));

            return this;
        }

        public ResponseBuilder withExtraByte(byte value) {
            this.extraByte = value;
            this.hasExtraByte = true;
            return this;
        }

        /**
         * withResponseData must be called first; responseData is null until then.
         */
        public ResponseMessage buildResponse() {

            // Size is the type byte plus the response, plus one when an extra byte is set: 16
            // bytes of response become 17, or 18 with the extra byte.
            byte[] payload = new byte[(hasExtraByte) ? 1 + responseData.length + 1
                : 1 + responseData.length];
            payload[0] = PayloadType.RESPONSE.getValue();
            System.arraycopy(responseData, 0, payload, 1, responseData.length);
            if (hasExtraByte) {
                payload[1 + responseData.length] = extraByte;
            }
            this.payload = payload;
            return new ResponseMessage(this);
        }

        @Override
        public Message build() {

            return buildResponse();
        }

    }
}
