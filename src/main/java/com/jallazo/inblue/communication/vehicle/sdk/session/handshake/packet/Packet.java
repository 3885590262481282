/*
 * Base type for the fixed 20-byte handshake packets, plus a generic builder whose buffer starts as
 * 20 zero bytes. Subclass builders overwrite the first three bytes and a payload, and a Packet
 * keeps the builder's array itself. Equality and hashing both go through the contents of the data
 * array, so two packets with the same bytes are equal.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.Arrays;

public class Packet {

    public static final String TAG = "InBlueC.Packet";
    public static final int PACKET_LENGTH = 20;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_DERIVATION = 1;
    public static final int TYPE_NONE = 0;
    public byte[] data;

    public Packet() {
    }

    public Packet(PacketBuilder b) {
        this.data = b.data;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte getVersion (){
        return data[0];
    }

    /**
     * Copies the input after checking that it is exactly 20 bytes, so later changes to the
     * caller's array do not affect the packet.
     */
    public static Packet parse (byte[] bytes){
        PacketBuilder b = new PacketBuilder();
        b.setData(bytes);
        return b.build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        Packet other = (Packet) obj;
        return Arrays.equals(this.getData(), other.getData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getData());
    }

    @Override
    public String toString() {
        return new StringBuilder("Packets Array  = ").append(Arrays.toString(this.getData())).toString();
    }

    public static class PacketBuilder {
        public byte[] data;

        public PacketBuilder() {
            // Every packet type starts from this zeroed 20-byte buffer.
            this.data = new byte[PACKET_LENGTH];
        }

        public PacketBuilder setVersion(byte version) {
            data[0] = version;
            return this;
        }

        public PacketBuilder setSequence(byte sequence) {
            data[1] = sequence;
            return this;
        }

        public PacketBuilder setData(byte[] description) {
            if (description.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            data = Arrays.copyOf(description, PACKET_LENGTH);
            return this;
        }

        public Packet build() {
            return new  Packet(this);
        }

    }

}
