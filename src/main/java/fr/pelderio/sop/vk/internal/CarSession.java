package fr.pelderio.sop.vk.internal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.ble.BleAdapter;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * One car in range: where it was seen, and the GATT connection that sends it a command with a
 * virtual key session (HELLO, PROVISION when the car does not know the key yet, COMMAND; see
 * VirtualKeySessionSw). The connection stays open until the car leaves the range (close()).
 * Everything runs on the main thread; BLE callbacks are handed over to it.
 */
public class CarSession extends BleAdapter.Listener.Helper {
    public static final String TAG = "CarSession";
    public static final long COMMAND_TIMEOUT_MS = 20_000;
    public static final int MTU = 512;

    /** What the session needs from the SDK */
    public interface Host {
        Context getContext();

        Handler getMainHandler();

        /** Fetches the ECU message of the key from the server, off the main thread */
        void requestEcuMessage(VirtualKey virtualKey, EcuMessageCallback callback);

        void onCarIsProvisioning(String carId, boolean provisioned);

        void onBleError(VirtualKey virtualKey, String method, String text);
    }

    public interface EcuMessageCallback {
        /** Called on the main thread with the base64 payload, or with an error */
        void onEcuMessage(String payload, String error);
    }

    public interface Callback {
        /** @param error null when the car ran the command */
        void onCommandDone(String error);
    }

    public final Host mHost;
    public final String mCarId;
    public final BluetoothDevice mDevice;
    public long mLastSeen;
    public boolean mInStartArea;

    public BleAdapter mAdapter;
    public BluetoothGattCharacteristic mRequest;
    public VirtualKeySessionSw mSession;
    public VirtualKey.Command mCommand;
    public Callback mCallback;
    public boolean mProvisioning;

    private final Runnable mTimeout = () -> finish("TIMEOUT");

    public CarSession(@NonNull Host host, @NonNull String carId, @NonNull BluetoothDevice device) {
        mHost = host;
        mCarId = carId;
        mDevice = device;
    }

    public boolean isBusy() {
        return mCallback != null;
    }

    public void execute(@NonNull VirtualKeySessionSw session, @NonNull VirtualKey.Command command,
                        @NonNull Callback callback) {
        if (isBusy()) {
            callback.onCommandDone("BUSY");
            return;
        }
        mSession = session;
        mCommand = command;
        mCallback = callback;
        mProvisioning = false;
        mHost.getMainHandler().postDelayed(mTimeout, COMMAND_TIMEOUT_MS);
        if (mAdapter == null) {
            mAdapter = new BleAdapter(mHost.getContext());
            mAdapter.registerListener(this);
        }
        if (mAdapter.isConnected() && mRequest != null) {
            write(session.helloFrame());
        } else {
            mAdapter.connect(mDevice, true);
        }
    }

    public void close() {
        if (mAdapter != null) {
            mAdapter.unregisterListener(this);
            mAdapter.close();
            mAdapter = null;
        }
        finish("DISCONNECTED");
    }

    private void onMain(Runnable runnable) {
        mHost.getMainHandler().post(runnable);
    }

    @Override
    public void onConnected() {
        onMain(() -> {
            if (isBusy()) {
                mAdapter.requestMtu(MTU);
                mAdapter.discoverServices();
            }
        });
    }

    @Override
    public void onDisconnected() {
        onMain(() -> finish("DISCONNECTED"));
    }

    @Override
    public void onServicesDiscovered(int status) {
        onMain(() -> {
            if (!isBusy() || mAdapter == null) {
                return;
            }
            List<BluetoothGattService> services = mAdapter.getServices();
            BluetoothGattService service = null;
            if (services != null) {
                for (BluetoothGattService candidate : services) {
                    if (VirtualKeySessionSw.SERVICE_UUID.equals(candidate.getUuid())) {
                        service = candidate;
                    }
                }
            }
            BluetoothGattCharacteristic response = service == null ? null
                    : service.getCharacteristic(VirtualKeySessionSw.RESPONSE_UUID);
            mRequest = service == null ? null : service.getCharacteristic(VirtualKeySessionSw.REQUEST_UUID);
            if (response == null || mRequest == null) {
                finish("NO_VIRTUAL_KEY_SERVICE");
                return;
            }
            mAdapter.enableCharacteristicNotification(response, true);
            write(mSession.helloFrame());
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic c) {
        if (VirtualKeySessionSw.RESPONSE_UUID.equals(c.getUuid()) && c.getValue() != null) {
            final byte[] frame = c.getValue().clone();
            onMain(() -> onFrame(frame));
        }
    }

    @Override
    public void onErrorLogReport(String methodName, String textError) {
        final VirtualKeySessionSw session = mSession;
        if (session != null) {
            onMain(() -> mHost.onBleError(session.getVirtualKey(), methodName, textError));
        }
    }

    private void onFrame(byte[] frame) {
        if (!isBusy() || frame.length == 0) {
            return;
        }
        switch (frame[0]) {
            case VirtualKeySessionSw.FRAME_CHALLENGE:
                int status = mSession.onChallenge(frame);
                if (status == VirtualKeySessionSw.STATUS_NOT_PROVISIONED && !mProvisioning) {
                    provision();
                } else if (status != VirtualKeySessionSw.STATUS_OK) {
                    finish(VirtualKeySessionSw.statusName(status));
                } else {
                    try {
                        write(mSession.commandFrame(mCommand));
                    } catch (GeneralSecurityException e) {
                        Log.e(TAG, "Cannot sign command", e);
                        finish("SIGNATURE_FAILED");
                    }
                }
                break;
            case VirtualKeySessionSw.FRAME_PROVISIONED:
                int provisioned = VirtualKeySessionSw.onProvisioned(frame);
                mHost.onCarIsProvisioning(mCarId, provisioned == VirtualKeySessionSw.STATUS_OK);
                if (provisioned == VirtualKeySessionSw.STATUS_OK) {
                    mSession.setProvisioned();
                    write(mSession.helloFrame());
                } else {
                    finish(VirtualKeySessionSw.statusName(provisioned));
                }
                break;
            case VirtualKeySessionSw.FRAME_RESULT:
                int result = mSession.onResult(frame, mCommand);
                finish(result == VirtualKeySessionSw.STATUS_OK ? null : VirtualKeySessionSw.statusName(result));
                break;
            default:
                finish(VirtualKeySessionSw.statusName(VirtualKeySessionSw.STATUS_BAD_FRAME));
        }
    }

    /** The car does not know the key yet: hand it the ECU message made by the server. */
    private void provision() {
        mProvisioning = true;
        final VirtualKeySessionSw session = mSession;
        mHost.requestEcuMessage(session.getVirtualKey(), (payload, error) -> {
            if (!isBusy() || session != mSession) {
                return;
            }
            if (payload == null) {
                mHost.onCarIsProvisioning(mCarId, false);
                finish(error);
            } else {
                write(VirtualKeySessionSw.provisionFrame(payload));
            }
        });
    }

    private void write(byte[] frame) {
        mRequest.setValue(frame);
        mAdapter.writeCharacteristic(mRequest);
    }

    private void finish(String error) {
        mHost.getMainHandler().removeCallbacks(mTimeout);
        Callback callback = mCallback;
        if (callback == null) {
            return;
        }
        mCallback = null;
        mProvisioning = false;
        callback.onCommandDone(error);
    }
}
