package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.ErrorMapper;
import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BleDeviceInfo;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet.ChallengePacket;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet.PacketFactory;
import com.jallazo.inblue.communication.vehicle.sdk.transport.BleTransport;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the vehicle link rests on: segmentation, the handshake packets, the command code of
 * each protocol version, the mapping of repeated connection errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VehicleLinkRulesTest {

    private final List<byte[]> air = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();
    private BleTransport sender;
    private BleTransport receiver;

    /** A sender whose packets go on the air, and a receiver that rebuilds them into received. */
    private void link() {
        Application app = ApplicationProvider.getApplicationContext();
        sender = new BleTransport(new BleConnection(app) {
            @Override
            public void writeCharacteristics(byte[][] packets) {
                air.addAll(Arrays.asList(packets));
            }
        }, true);
        receiver = new BleTransport(new BleConnection(app), true);
        receiver.observePackets().subscribe(received::add);
    }

    @Test
    public void aLongMessageTravelsInSegmentsAndIsRebuilt() {
        link();
        byte[] message = new byte[60];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }

        sender.send(message);
        air.forEach(receiver::handleIncomingPacket);

        assertEquals(4, air.size());
        assertArrayEquals(new byte[]{0, 0, 0, 60, 0, 1}, Arrays.copyOf(air.get(0), 6));
        assertEquals(20, air.get(1).length);
        assertEquals(1, received.size());
        assertArrayEquals(message, received.get(0));
    }

    @Test
    public void aLongMessageSoonAfterAnotherIsRebuiltToo() {
        link();
        byte[] message = new byte[60];
        Arrays.fill(message, (byte) 7);

        sender.send(message);
        air.forEach(receiver::handleIncomingPacket);
        air.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        sender.send(message);
        receiver.handleIncomingPacket(air.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        air.subList(1, air.size()).forEach(receiver::handleIncomingPacket);

        assertEquals(2, received.size());
        assertArrayEquals(message, received.get(1));
    }

    @Test
    public void handshakePackets() {
        byte[] bytes = new byte[20];
        bytes[0] = 2;
        bytes[2] = 3;
        bytes[3] = 0x11;
        bytes[18] = 0x22;
        ChallengePacket challenge = ChallengePacket.parse(bytes);
        assertEquals(2, challenge.getVersion());
        assertEquals(16, challenge.getChallenge().length);
        assertEquals(0x22, challenge.getChallenge()[15]);

        assertThrows(IllegalArgumentException.class, () -> ChallengePacket.parse(Arrays.copyOf(bytes, 19)));
        bytes[2] = 4;
        assertThrows(IllegalArgumentException.class, () -> ChallengePacket.parse(bytes));

        byte[] mac = new byte[16];
        Arrays.fill(mac, (byte) 7);
        byte[] packet = PacketFactory.createMacPacket(mac, (byte) 9, (byte) 2).getData();
        assertArrayEquals(new byte[]{2, 3, 4, 7}, Arrays.copyOf(packet, 4));
        assertEquals(9, packet[19]);
    }

    @Test
    public void eachProtocolVersionHasItsCommandCodes() {
        assertEquals(0x0D, Command.resolveCode(device(2), Command.OPEN_CLOSE_TRUNK));
        assertEquals(0x00, Command.resolveCode(device(3), Command.OPEN_CLOSE_TRUNK));
        assertEquals(0x0D, Command.resolveCode(device(3), Command.GET_PAIRED_LIST));
        assertEquals(0x10, Command.resolveCode(device(-125), Command.WELCOME));
        assertEquals(0x02, Command.resolveCode(device(4), Command.UNLOCK));
        assertEquals(0x00, Command.resolveCode(device(5), Command.UNLOCK));
    }

    @Test
    public void repeatedConnectionTimeoutsAskForAReboot() {
        ErrorMapper mapper = new ErrorMapper();
        mapper.setConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTING);
        for (int i = 0; i < 4; i++) {
            assertEquals(InBlueComLib.Error.TIMEOUT_OCCURRED, mapper.handleError(InBlueComLib.Error.TIMEOUT_OCCURRED));
        }
        assertEquals(InBlueComLib.Error.REBOOT_NEEDED, mapper.handleError(InBlueComLib.Error.TIMEOUT_OCCURRED));

        mapper.setConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
        mapper.setConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTING);
        assertEquals(InBlueComLib.Error.TIMEOUT_OCCURRED, mapper.handleError(InBlueComLib.Error.TIMEOUT_OCCURRED));
        mapper.setConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTED);
        for (int i = 0; i < 5; i++) {
            assertEquals(InBlueComLib.Error.TIMEOUT_OCCURRED, mapper.handleError(InBlueComLib.Error.TIMEOUT_OCCURRED));
        }
    }

    private static InBlueDevice device(int version) {
        return new InBlueDevice(new BleDeviceInfo("AA:BB:CC:00:00:09", "GLD", -60, false, "",
                new ScanInfo.Builder().setVersion((byte) version).build()));
    }
}
