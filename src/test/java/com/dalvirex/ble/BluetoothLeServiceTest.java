package com.dalvirex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.box.BleBox;
import stubs.box.BoxKeys;

/**
 * The service and the box stand-in (stubs/server/java/stubs/box) through the handshake that
 * BleCustomerJourneyActivity drives: connect, services, indications, token, status, commands,
 * and the box's error bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLeServiceTest {
    private static final String DEVICE = "GLBOX-201";

    private BleBox box;
    private BluetoothLeService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        box = new BleBox(DEVICE, "00:11:22:33:44:55");
        service = Robolectric.setupService(BluetoothLeService.class);
        // the screen's part of the handshake
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (BleConstants.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                    service.initializeIndications();
                } else if (BleConstants.ACTION_INDICATIONS_INITIALIZED.equals(intent.getAction())) {
                    service.startAuthentication();
                }
            }
        }, BleConstants.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static String[] keys(String deviceId, int allowedCommands) {
        long now = System.currentTimeMillis() / 1000;
        return BoxKeys.issue(deviceId, now - 60, now + 3600, allowedCommands);
    }

    private void connect(String[] keys) {
        assertTrue(service.initialize());
        assertTrue(service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.address), keys[1], keys[0]));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private VehicleInfo vehicleInfo() {
        return new VehicleInfo(data(BleConstants.ACTION_STATUS_1_AVAILABLE), data(BleConstants.ACTION_CARD_MONITORING_AVAILABLE),
                data(BleConstants.ACTION_DRIVING_INFORMATION_AVAILABLE), data(BleConstants.ACTION_GPS_AVAILABLE));
    }

    private byte[] data(String action) {
        return last(action).getByteArrayExtra(BleConstants.EXTRA_DATA);
    }

    private void command(Command command) {
        received.clear();
        service.writeCommand(command.toByteArray());
        idle();
    }

    private String failure() {
        Intent failure = last(BleConstants.ACTION_COMMAND_FAILURE);
        return failure == null ? null : failure.getStringExtra(BleConstants.EXTRA_DATA);
    }

    @Test
    public void connectsAuthenticatesReadsTheStatusAndRunsCommands() {
        box.keyOut = true;
        box.card2Out = true;
        connect(keys(DEVICE, BoxKeys.ALL_COMMANDS));

        assertEquals(List.of(BleConstants.ACTION_GATT_CONNECTED, BleConstants.ACTION_GATT_SERVICES_DISCOVERED,
                BleConstants.ACTION_INDICATIONS_INITIALIZED, BleConstants.ACTION_DEBUG_AVAILABLE, BleConstants.ACTION_COMMAND_SUCCESS,
                BleConstants.ACTION_INIT_READY, BleConstants.ACTION_DRIVING_INFORMATION_AVAILABLE,
                BleConstants.ACTION_CARD_MONITORING_AVAILABLE, BleConstants.ACTION_GPS_AVAILABLE,
                BleConstants.ACTION_STATUS_1_AVAILABLE), actions());
        VehicleInfo info = vehicleInfo();
        assertFalse(info.isImmobilizerUnlocked());
        assertTrue(info.isKeyOut());
        assertFalse(info.isCard1Out());
        assertTrue(info.isCard2Out());
        assertEquals(15234.0, info.getMileageInKM(), 0.001);
        assertEquals(45.7261, info.getLatitude(), 0.000001);

        command(Command.CENTRAL_LOCK_OPEN);
        command(Command.IMMOBILIZER_UNLOCK);
        assertEquals(List.of(BleBox.CENTRAL_LOCK_OPEN, BleBox.IMMOBILIZER_UNLOCK), box.commands);
        assertFalse(box.centralLocked);
        assertTrue(vehicleInfo().isImmobilizerUnlocked());
        assertEquals(null, failure());

        // the status the box notifies when the driver puts the key back
        box.keyOut = false;
        box.publish();
        idle();
        assertFalse(vehicleInfo().isKeyOut());

        command(Command.CENTRAL_LOCK_CLOSE);
        command(Command.IMMOBILIZER_LOCK);
        assertTrue(box.centralLocked);
        assertFalse(vehicleInfo().isImmobilizerUnlocked());

        box.dropConnection();
        idle();
        assertEquals(BleConstants.ACTION_GATT_DISCONNECTED, received.get(received.size() - 1).getAction());
    }

    @Test
    public void aTokenTheBoxRefusesGivesItsErrorAndNoSession() {
        long now = System.currentTimeMillis() / 1000;
        connect(BoxKeys.issue(DEVICE, now - 7200, now - 3600, BoxKeys.ALL_COMMANDS));
        assertEquals("TOKEN_ERROR_TIME_WINDOW", failure());
        assertFalse(actions().contains(BleConstants.ACTION_INIT_READY));
        assertEquals(2, data(BleConstants.ACTION_DEBUG_AVAILABLE)[0]);

        received.clear();
        connect(keys("GLBOX-999", BoxKeys.ALL_COMMANDS));
        assertEquals("TOKEN_ERROR_HMAC", failure());

        command(Command.CENTRAL_LOCK_OPEN);
        assertTrue(box.commands.isEmpty());
        assertTrue(box.centralLocked);
    }

    @Test
    public void aCommandTheBoxRefusesGivesItsErrorAndTheNextOneRuns() {
        String[] closeOnly = keys(DEVICE, BleConstants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE);
        connect(closeOnly);
        command(Command.CENTRAL_LOCK_OPEN);
        assertEquals("TOKEN_ERROR_ACCESS_LEVEL", failure());

        // the session key of another token
        connect(new String[]{closeOnly[0], keys(DEVICE, BoxKeys.ALL_COMMANDS)[1]});
        command(Command.CENTRAL_LOCK_CLOSE);
        assertEquals("TOKEN_ERROR_HMAC", failure());

        connect(closeOnly);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleBox.CHALLENGE_LIFETIME_MS + 1000));
        command(Command.CENTRAL_LOCK_CLOSE);
        assertEquals("TOKEN_ERROR_TIMEOUT", failure());
        command(Command.CENTRAL_LOCK_CLOSE);
        assertEquals(null, failure());
        assertEquals(List.of(BleBox.CENTRAL_LOCK_CLOSE), box.commands);
    }
}
