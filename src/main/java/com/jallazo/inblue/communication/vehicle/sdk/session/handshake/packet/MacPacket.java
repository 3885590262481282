/*
 * Builds the 20-byte MAC packet sent in reply to a challenge: version at byte 0, subtype at byte
 * 1, type 4 at byte 2, a 16-byte MAC at bytes 3–18 and a trailer byte at index 19. The built
 * packet shares the builder's array, so later writes through the builder would change the packet.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.Arrays;

public class MacPacket  extends Packet {

    public static final int TYPE_MAC = 4;
    public static final int MAC_LENGTH = 16;
    public static final int PAYLOAD_OFFSET = 3;
    public static final int TRAILER_INDEX = 19;

    private MacPacket(MacPacketBuilder b){
        data = b.data;
    }

    public byte[] getMac(){
        // Bytes 3 to 19 exclusive are the MAC, matching PAYLOAD_OFFSET and MAC_LENGTH.
        return Arrays.copyOfRange(data, 3, 19);
    }

    public static final class MacPacketBuilder extends PacketBuilder {

        public MacPacketBuilder(){
            data[2] = TYPE_MAC;
        }

        public MacPacketBuilder setVersionByte(byte versionByte) {
            data[0] = versionByte;
            return this;
        }

        public MacPacketBuilder setSubtype(byte subtype) {
            data[1] = subtype;
            return this;
        }

        public void setTrailer(byte sequence) {
            // Writes the packet's last byte; the setter returns void, so it ends a call chain.
            data[TRAILER_INDEX] = sequence;
        }

        public MacPacket buildMacPacket() {
            return new MacPacket(this);
        }

        public MacPacketBuilder setMac(byte[] mac) {
            if (mac.length != 16) {
                throw new IllegalArgumentException("incorrect length of MAC");
            }
            for (int i = 0; i < MAC_LENGTH; i ++){
                data[PAYLOAD_OFFSET + i] = mac[i];
            }
            return this;
        }

        @Override
        public Packet build() {
            return buildMacPacket();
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
