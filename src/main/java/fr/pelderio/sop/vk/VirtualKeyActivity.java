package fr.pelderio.sop.vk;

import android.app.Activity;

/**
 * Base of the screens that use a virtual key. While resumed it looks for the cars of the stored
 * keys and reports them (onCarInProximity, onCarNotInRange, start area); the subclass picks one
 * with setCurrentCar and sends it commands, whose results come back in onCommandRun or
 * onCommandFail. Every callback runs on the main thread; they do nothing here.
 */
public class VirtualKeyActivity extends Activity implements VirtualKeyManager.CarListener {

    private String mCurrentCar;

    private final VirtualKeyManager.CommandCallback mCommandCallback = new VirtualKeyManager.CommandCallback() {
        @Override
        public void onCommandRun(String deviceId, VirtualKey.Command command) {
            VirtualKeyActivity.this.onCommandRun(deviceId, command);
        }

        @Override
        public void onCommandFail(String error) {
            VirtualKeyActivity.this.onCommandFail(error);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        VirtualKeyManager.getInstance().addListener(this);
        VirtualKeyManager.getInstance().startScan(this);
    }

    @Override
    protected void onPause() {
        VirtualKeyManager.getInstance().stopScan(this);
        VirtualKeyManager.getInstance().removeListener(this);
        super.onPause();
    }

    /** Device id (Bluetooth address) of the car the commands go to, or null */
    public String getCurrentCar() {
        return mCurrentCar;
    }

    public void setCurrentCar(String deviceId) {
        mCurrentCar = deviceId;
    }

    public void lock() {
        sendCommand(VirtualKey.Command.LOCK);
    }

    public void unlockNoStartEngine() {
        sendCommand(VirtualKey.Command.UNLOCK_NO_START_ENGINE);
    }

    public void authorizeStartEngine() {
        sendCommand(VirtualKey.Command.AUTHORIZE_START_ENGINE);
    }

    private void sendCommand(VirtualKey.Command command) {
        if (mCurrentCar == null) {
            onCommandFail(VirtualKeyManager.ERROR_CAR_NOT_IN_RANGE);
        } else {
            VirtualKeyManager.getInstance().runCommand(mCurrentCar, command, mCommandCallback);
        }
    }

    /** True while the phone is in the start area of the car (close to its drop zone) */
    public boolean isInStartArea(String deviceId) {
        return deviceId != null && VirtualKeyManager.getInstance().isInStartArea(deviceId);
    }

    @Override
    public void onCarInProximity(String deviceId, String carId) {
    }

    @Override
    public void onCarNotInRange(String deviceId, String carId) {
    }

    @Override
    public void onEnterStartArea(String deviceId, String carId) {
    }

    @Override
    public void onLeavingStartArea(String deviceId, String carId) {
    }

    @Override
    public void onCarIsProvisioning(String carId, boolean provisioned) {
    }

    public void onCommandRun(String deviceId, VirtualKey.Command command) {
    }

    public void onCommandFail(String commandError) {
    }
}
