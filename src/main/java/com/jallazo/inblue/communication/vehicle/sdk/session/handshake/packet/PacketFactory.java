/*
 * Assembles outgoing handshake packets from the packet builders: a MAC packet, and a pair made of
 * a derivation packet and an app packet.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PacketFactory {

    public static final String TAG = "InBlueC.PacketFactory";

    /**
     * Produces [version, version+1, 4, mac, sequence]; for version 127 the subtype wraps to -128.
     */
    public static Packet createMacPacket(byte[] mac, byte sequence, byte version){
        MacPacket.MacPacketBuilder b = new  MacPacket.MacPacketBuilder();
        b.setVersionByte(version)
                .setSubtype((byte) (version + 1))
                .setMac(mac)
                .setTrailer(sequence);
        return b.buildMacPacket();
    }

    public static List<Packet> createDerivationPackets(byte[] sessionSeed, byte[] fixedSeed){
        // One random byte serves as the version of both packets. The derivation packet also uses
        // it as its subtype, while the app packet uses version+1. For example, version 5 gives
        // subtypes 5 and 6, with types 1 and 2.
        byte version = (byte) new Random().nextInt();
        DerivationPacket.DerivationPacketBuilder derivationBuilder = new DerivationPacket.DerivationPacketBuilder();
        AppPacket.AppPacketBuilder appBuilder = new AppPacket.AppPacketBuilder();
        derivationBuilder.setVersionByte(version)
                .setSubtype(version)
                .setParameters(sessionSeed);
        appBuilder.setVersionByte(version)
                .setSubtype((byte) (version + DerivationPacket.TYPE_DERIVATION))
                .setParameters(fixedSeed);
        List<Packet> list =  new ArrayList<>();
        list.add(derivationBuilder.buildDerivationPacket());
        list.add(appBuilder.buildAppPacket());
        return list;
    }

}
