/*
 * Builds and reads the 20-byte derivation packet. Byte 0 holds the version and byte 1 the subtype.
 * The builder's constructor sets type 1 at byte 2, bytes 3–18 hold 16 parameter bytes, and byte 19
 * stays zero. The packet shares the builder's array rather than copying it.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.Arrays;

public class DerivationPacket extends Packet {

    public static final int PAYLOAD_OFFSET = 3;
    public static final int PARAM_LENGTH = 16;

    public DerivationPacket(DerivationPacketBuilder b){
        this.data = b.data;
    }

    /**
     * Returns a copy of the 16 parameter bytes.
     */
    public byte[] getParameters() {
        return Arrays.copyOfRange(data, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PARAM_LENGTH);
    }

    public static final class DerivationPacketBuilder extends PacketBuilder{

        public DerivationPacketBuilder(){
            data[2] = TYPE_DERIVATION;
        }

        public DerivationPacketBuilder setVersionByte(byte versionByte) {
            data[0] = versionByte;
            return this;
        }

        public DerivationPacketBuilder setSubtype(byte subtype) {
            data[1] = subtype;
            return this;
        }

        public DerivationPacket buildDerivationPacket(){
            return new DerivationPacket(this);
        }

        /**
         * Rejects lengths other than 16 before copying; it returns void, so it ends any call
         * chain.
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
            return buildDerivationPacket();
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
