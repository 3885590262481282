/*
 * Collects the shared constants for the BLE link: broadcast action strings and an extra key for
 * passing GATT events inside the app, bit masks for car control commands, and the UUIDs of two
 * GATT services with their characteristics. makeGattUpdateIntentFilter bundles the actions so that
 * one receiver can subscribe to all of them at once.
 */
package com.dalvirex.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import java.util.UUID;

public class BleConstants {

    /**
     * Action strings for intents broadcast as GATT and device events happen; each one is added to
     * makeGattUpdateIntentFilter, so a receiver using that filter gets all of them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.rci.glide.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.rci.glide.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rci.glide.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_INIT_READY = "com.rci.glide.ACTION_INIT_READY";
    public static final String ACTION_STATUS_1_AVAILABLE = "com.rci.glide.ACTION_STATUS_1_AVAILABLE";
    public static final String ACTION_DRIVING_INFORMATION_AVAILABLE = "com.rci.glide.ACTION_DRIVING_INFORMATION_AVAILABLE";
    public static final String ACTION_CARD_MONITORING_AVAILABLE = "com.rci.glide.ACTION_CARD_MONITORING_AVAILABLE";
    public static final String ACTION_GPS_AVAILABLE = "com.rci.glide.ACTION_GPS_AVAILABLE";
    public static final String ACTION_DEBUG_AVAILABLE = "com.rci.glide.ACTION_DEBUG_AVAILABLE";
    public static final String ACTION_COMMAND_SUCCESS = "com.rci.glide.ACTION_COMMAND_SUCCESS";
    public static final String ACTION_COMMAND_FAILURE = "com.rci.glide.ACTION_COMMAND_FAILURE";
    public static final String ACTION_INDICATIONS_INITIALIZED = "com.rci.glide.ACTION_INDICATIONS_INITIALIZED";
    /**
     * Key under which an intent with one of these actions can carry its payload.
     */
    public static final String EXTRA_DATA = "com.rci.glide.EXTRA_DATA";

    /**
     * Each command mask is a single distinct bit, so several can be OR-ed into one value, e.g.
     * CENTRAL_LOCK_CLOSE | IMMOBILIZER_LOCK = 0x01 | 0x04 = 0x05.
     */
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE = 0x01;
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN = 0x02;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK = 0x04;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK = 0x08;
    public static final int CAR_CONTROL_CMD_MASK_BOARD_RESET = 0x10;
    public static final int CAR_CONTROL_CMD_MASK_GSM_RESET = 0x20;
    public static final int CAR_CONTROL_CMD_MASK_GPRS_RESET = 0x40;
    public static final int CAR_CONTROL_CMD_MASK_BLE_RESET = 0x80;
    /**
     * The last two flags need more than 8 bits (0x100 and 0x400), so a mask holding either of them
     * does not fit in one byte.
     */
    public static final int CAR_CONTROL_CMD_MASK_TRIGGER_RELAY = 0x100;
    public static final int CAR_CONTROL_CMD_MASK_TRIGGER_DISCONNECT = 0x400;

    /**
     * Service UUID followed by the characteristic UUIDs used under it; the next block does the
     * same for the information service.
     */
    public final static UUID UUID_CAR_CONTROL_SERVICE = UUID.fromString("869CEF80-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_AUTHORIZE_PHONE = UUID.fromString("869CEF82-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_COMMAND_PHONE = UUID.fromString("869CEF84-B058-11E4-AB27-00025B03E1F4");

    public final static UUID UUID_CAR_INFORMATION_SERVICE = UUID.fromString("869CEFA0-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_COMMAND_CHALLENGE = UUID.fromString("869CEFA2-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_STATUS_1 = UUID.fromString("869CEFA5-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_DRIVING_INFORMATION = UUID.fromString("869CEFA3-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_CARD_MONITORING = UUID.fromString("869CEFAA-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_GPS = UUID.fromString("869CEFA8-B058-11E4-AB27-00025B03E1F4");
    public final static UUID UUID_DEBUG = UUID.fromString("869CEFB0-B058-11E4-AB27-00025B03E1F4");

    /**
     * Builds a new filter on each call with all twelve action constants above plus the adapter's
     * ACTION_STATE_CHANGED, so a receiver registered with it also learns when Bluetooth is
     * switched on or off.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_INIT_READY);
        intentFilter.addAction(ACTION_STATUS_1_AVAILABLE);
        intentFilter.addAction(ACTION_DRIVING_INFORMATION_AVAILABLE);
        intentFilter.addAction(ACTION_CARD_MONITORING_AVAILABLE);
        intentFilter.addAction(ACTION_GPS_AVAILABLE);
        intentFilter.addAction(ACTION_DEBUG_AVAILABLE);
        intentFilter.addAction(ACTION_COMMAND_SUCCESS);
        intentFilter.addAction(ACTION_COMMAND_FAILURE);
        intentFilter.addAction(ACTION_INDICATIONS_INITIALIZED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }


}
