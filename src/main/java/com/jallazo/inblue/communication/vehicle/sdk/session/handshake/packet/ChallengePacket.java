/*
 * Parses and holds the 20-byte challenge packet received from the device: version at byte 0,
 * subtype at byte 1, type 3 at byte 2 and a 16-byte challenge at bytes 3–18. parse copies these
 * fields into a builder, and buildChallengePacket refuses any type byte other than 3. Every packet
 * built through it therefore carries type 3.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.Arrays;

public class ChallengePacket extends Packet {

    public static final int PAYLOAD_OFFSET = 3;
    public static final int CHALLENGE_LENGTH = 16;
    public static final int TYPE_CHALLENGE = 3;

    public ChallengePacket(ChallengePacketBuilder b){
        this.data = b.data;
    }

    /**
     * Checks the length first, then copies the fields; byte 19 of the input is not copied and
     * stays zero. For example, a 20-byte input whose byte 2 is 4 passes the length check but
     * throws in buildChallengePacket.
     */
    public static ChallengePacket parse(byte[] description){
        ChallengePacketBuilder cpb = new ChallengePacketBuilder();
        if (description.length != PACKET_LENGTH) {
            throw new IllegalArgumentException("Invalid Length for Packet 3 ");
        }
        cpb.setVersionByte(description[0])
                .setType(description[2])
                .setSubtype(description[1])
                .setChallenge(Arrays.copyOfRange(description, PAYLOAD_OFFSET, PAYLOAD_OFFSET + CHALLENGE_LENGTH));
        return cpb.buildChallengePacket();
    }

    /**
     * Returns a fresh copy of bytes 3–18 on each call.
     */
    public byte[] getChallenge(){
        return Arrays.copyOfRange(data, PAYLOAD_OFFSET, PAYLOAD_OFFSET + CHALLENGE_LENGTH);
    }

    public static final class ChallengePacketBuilder extends PacketBuilder{


        public ChallengePacketBuilder  setVersionByte(byte versionByte){
            data[0] = versionByte;
            return this;
        }

        /**
         * Throws unless given exactly 16 bytes, so the challenge always fills bytes 3–18
         * completely.
         */
        public ChallengePacketBuilder setChallenge(byte[] challenge){
            if (challenge.length != CHALLENGE_LENGTH){
                throw new IllegalArgumentException("Incorrect length of the challenge");
            }
            for (int i = 0; i < CHALLENGE_LENGTH; i++){
                data[PAYLOAD_OFFSET + i] = challenge[i];
            }
            return this;
        }

        public ChallengePacketBuilder setSubtype(byte subtype) {
            data[1] = subtype;
            return this;
        }

        public ChallengePacketBuilder setType(byte type){
            data[2] = type;
            return this;
        }

        public ChallengePacket buildChallengePacket(){
            if (data[2] != TYPE_CHALLENGE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 3 ");
            }
            return new ChallengePacket(this);
        }

        @Override
        public Packet build() {
            return buildChallengePacket();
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
