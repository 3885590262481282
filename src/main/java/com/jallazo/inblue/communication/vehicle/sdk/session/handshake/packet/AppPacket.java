/*
 * Builds and reads the 20-byte app packet sent during key derivation. Byte 0 holds the version,
 * byte 1 the subtype, byte 2 the message type 2, and bytes 3–18 a 16-byte parameter block; byte 19
 * stays zero. The packet takes the builder's array itself rather than a copy.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.Arrays;

public class AppPacket extends Packet{

    public static final int PAYLOAD_OFFSET = 3;
    public static final int PARAM_LENGTH = 16;

    private AppPacket(AppPacketBuilder b){
        super(b);
    }

    public byte[] getPayload(){
        // Returns a fresh copy of bytes 3–18, so changes to the result do not reach the packet.
        return Arrays.copyOfRange(data, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PARAM_LENGTH);
    }

    public static final class AppPacketBuilder extends PacketBuilder {

        public AppPacketBuilder(){
            data[PAYLOAD_OFFSET -1] = TYPE_MESSAGE;
        }

        public AppPacketBuilder setVersionByte(byte versionByte) {
            data[0] = versionByte;
            return this;
        }

        public AppPacketBuilder setSubtype(byte subtype) {
            data[1] = subtype;
            return this;
        }

        public AppPacket buildAppPacket(){
            return new AppPacket(this);
        }

        /**
         * Rejects anything but exactly 16 bytes. Unlike the other setters it returns nothing, so
         * it must end a call chain.
         */
        public void setParameters(byte[] params) {
            if (params.length != PARAM_LENGTH){
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }
            for (int i =0; i<PARAM_LENGTH; i++){
                data[PAYLOAD_OFFSET + i] = params[i];
            }
        }

        @Override
        public Packet build() {
            return buildAppPacket();
        }

        @Override
        public PacketBuilder setVersion(byte version) {
            return setVersionByte(version);
        }

        @Override
        public PacketBuilder setSequence(byte sequence) {
            return setSubtype(sequence);
        }

    }

}
