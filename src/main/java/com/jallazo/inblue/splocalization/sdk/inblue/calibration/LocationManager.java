/*
 * Turns scanned advertisements into an approach/leave decision per device and publishes it through
 * two RxJava subjects. processDevice is the entry point for each advertisement. It finds or
 * creates an RssiDevice keyed by cidpu and pushes the RSSI into a combined ring buffer and a
 * per-channel buffer, weighted by a motion-dependent ponderator. It then compares the combined
 * mean with per-address thresholds. Thresholds come from DeviceThresholds, built once per address
 * from calibrated channel RSSI plus offsets stored in SharedPreferences, and cached until reset.
 * The last decision is kept as the combined buffer's slow flag and fed back as activeMode, so a
 * device already in range is held to the lower leave threshold.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.calibration;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.splocalization.sdk.inblue.sensors.MotionDetector;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LocationManager {
    public static final String TAG = "InBlue.LocationManager";
    public static final String PREFS_NAME = "inblue_spLoc_v2_persistent_values";
    /**
     * Each threshold and ponderator key is used as the name of its own SharedPreferences file, and
     * inside that file the device address is the key of the stored float.
     */
    public static final String APPROACH_PREF_KEY = "start_approach_storage_preference";
    public static final String LEAVE_PREF_KEY = "start_leave_storage_preference";
    public static final String MIN_PONDERATOR_PREF_KEY = "ponderator_min_storage_preference";
    public static final String MAX_PONDERATOR_PREF_KEY = "ponderator_max_storage_preference";

    /**
     * Divided by twice the advertising delay in updateBufferSize to pick the buffer length; a 150
     * ms delay gives 2000 / 300, which becomes a size of 6.
     */
    public static final int FREQUENCY_NUMERATOR = 2000; //ms
    public static final int MIN_SAMPLES = 2;
    /**
     * Length of every buffer before sizing, and the floor that sizing never goes below; it is 4.
     */
    public static final int MIN_BUFFER_SIZE = 2 * MIN_SAMPLES;
    public static final int MAX_BUFFER_SIZE = 10;
    /**
     * Default offsets added to a calibrated center RSSI. A center of -70 gives -76 to approach and
     * -78 to leave, so staying in range needs a weaker signal than entering it.
     */
    public static final float DEFAULT_APPROACH_RSSI = -6.0f;
    public static final float DEFAULT_LEAVE_RSSI = -8.0f;
    /**
     * Subtracted from the center RSSI to form the Bounds checked by isInLeaveRange; a center of
     * -70 gives limits of -88 and -95.
     */
    public static final float APPROACH_OFFSET = 18.0f; //in dBm
    public static final float LEAVE_OFFSET = 25.0f; //in dBm
    /**
     * Ponderator weights for a still device (min) and a moving one (max), used when no per-address
     * value is stored.
     */
    public static final float DEFAULT_MIN_PONDERATOR = 0.3f;
    public static final float DEFAULT_MAX_PONDERATOR = 0.7f;
    /**
     * While set, every evaluation on a filled combined buffer publishes the device even if the
     * decision did not change.
     */
    public boolean forced = false;
    /**
     * One flag for all devices: after the first publication of any device, later devices are
     * published only on a change or while forced.
     */
    public boolean notified = false;

    public ArrayList<RssiDevice> rssiDevices;
    /**
     * Gets a ScanSample for every processed advertisement, carrying the mean of that channel's
     * buffer, which is 0 until that buffer is full.
     */
    public PublishSubject<IBSpLocalization.ScanSample> eventSubject;
    public PublishSubject<RssiDevice> deviceSubject;
    public MotionDetector ponderatorSource;
    public Context mContext;

    /**
     * A single value shared by all devices. It is updated only when processDevice sees a channel
     * change for a device whose sizing flag is true.
     */
    public ScanInfo.ChannelId currentChannel = ScanInfo.ChannelId.CHANNEL_37;

    /**
     * Cached per address by getDeviceThresholds and never rebuilt when preferences change, until
     * reset replaces the list.
     */
    public ArrayList<DeviceThresholds> deviceThresholds;

    public LocationManager(Context pContext, MotionDetector pPonderatorSource) {
        ponderatorSource = pPonderatorSource;
        mContext = pContext;

        deviceThresholds = new ArrayList<>();
        rssiDevices = new ArrayList<>();
        eventSubject = PublishSubject.create();
        deviceSubject = PublishSubject.create();
    }

    /**
     * Equals 10^(-(rssi+61)/20), so -61 maps to 1 and -81 maps to 10.
     */
    private double rssiToDistance(final float rssi) {
        return Math.exp((-Math.log(10.0)*(rssi+61)) / 20.0);
    }

    /**
     * Inverse of rssiToDistance: a distance of 10 gives -61 - 20 = -81, and 1 gives -61.
     */
    private float distanceToRssi(final double distance) {
        return (float) (-61.0 - (20.0 * Math.log10(distance)));
    }

    /**
     * Linear search by address through b(); the first match wins. On a miss, calibrated RSSI for
     * the three channels is read through a new CalibrationManager and a new DeviceThresholds is
     * cached. Calibration is therefore read only the first time an address is seen after
     * construction or reset.
     */
    private DeviceThresholds getDeviceThresholds(String address) {
        // Find DeviceThresholds in the list
        DeviceThresholds deviceThresholds1 = null;

        boolean iSDeviceThresholdsFind = false;

        if(deviceThresholds.size() > 0) {
            for (int i = 0; i < deviceThresholds.size() && !iSDeviceThresholdsFind; i++) {
                if (deviceThresholds.get(i).b().equals(address)) {
                    deviceThresholds1 = deviceThresholds.get(i);
                    iSDeviceThresholdsFind = true;
                }
            }
        }
        if (!iSDeviceThresholdsFind) {
            CalibrationManager calibrationManager  = new CalibrationManager(mContext , this);
            float rssi37 = calibrationManager.getChannelRssi(address, ScanInfo.ChannelId.CHANNEL_37);
            float rssi38 = calibrationManager.getChannelRssi(address, ScanInfo.ChannelId.CHANNEL_38);
            float rssi39 = calibrationManager.getChannelRssi(address, ScanInfo.ChannelId.CHANNEL_39);
            deviceThresholds1 = new DeviceThresholds(address, rssi37, rssi38, rssi39);
            deviceThresholds.add(deviceThresholds1);
        }

        return deviceThresholds1;
    }

    /**
     * Matches on getCidpu, so advertisements with the same cidpu share buffers. An unseen cidpu
     * gets a new RssiDevice with size-4 buffers appended to the list.
     */
    private RssiDevice getRssiDevice(final InBlueDevice device) {
        // Find RssiDevice in the list
        RssiDevice rssiDevice = null;
        boolean isRssiDeviceFind = false;
        if(rssiDevices.size() > 0) {
            for (int i = 0; i < rssiDevices.size() && !isRssiDeviceFind; i++) {
                if (rssiDevices.get(i).getDevice().getCidpu().equals(device.getCidpu())) {
                    rssiDevice = rssiDevices.get(i);
                    isRssiDeviceFind = true;
                }
            }
        }
        if(rssiDevice == null){
            rssiDevice = new RssiDevice(device);
            rssiDevices.add(rssiDevice);
            LogManager.i(TAG, "New RSSIDevice added");
        }

        return rssiDevice;
    }

    public float getMinPonderator(final String address) {
        SharedPreferences settings = mContext.getSharedPreferences(MIN_PONDERATOR_PREF_KEY, Context.MODE_PRIVATE);

        return settings.getFloat(address, DEFAULT_MIN_PONDERATOR);
    }

    public float getMaxPonderator(final String address) {
        SharedPreferences settings = mContext.getSharedPreferences(MAX_PONDERATOR_PREF_KEY, Context.MODE_PRIVATE);

        return settings.getFloat(address, DEFAULT_MAX_PONDERATOR);
    }

    /**
     * A moving device uses the max weight (default 0.7), a still one the min weight (default 0.3).
     * MeanRingBuffer multiplies the combined linear power by it before converting to dB, so 0.3
     * lowers each sample by about 5.2 dB.
     */
    private float getPonderator(final String address) {
        return ponderatorSource.isMoving() ? getMaxPonderator(address) : getMinPonderator(address);
    }

    /**
     * Returns the stored offset, not an RSSI; Threshold adds it to the calibrated center. Default
     * -6.
     */
    public float getApproachThreshold(final String address){
        SharedPreferences settings = mContext.getSharedPreferences(APPROACH_PREF_KEY, Context.MODE_PRIVATE);

        return settings.getFloat(address, DEFAULT_APPROACH_RSSI);
    }

    /**
     * Uses the channel's thresholds when channelId is set, otherwise those centered on the average
     * of the three calibrated values. activeMode selects the leave threshold instead of the
     * approach one. With a -70 center and default offsets, a mean of -77 is out of range when
     * inactive (not above -76) but stays in range when active (above -78).
     */
    public boolean isInApproachRange(String cidpu, ScanInfo.ChannelId channelId, float averageRssi, boolean activeMode) {
        DeviceThresholds deviceThresholds = getDeviceThresholds(cidpu);
        boolean isInRange = false;

        float minRssi;
        if(channelId != null){
            Threshold.ThresholdPair tempThreshold = deviceThresholds
                    .getThresholdsFor(channelId)
                    .getThresholds();

            if(!activeMode){
                minRssi = tempThreshold.approachRssi;
            }
            else {
                minRssi = tempThreshold.leaveRssi;
            }
        }
        else {
            Threshold.ThresholdPair tempThreshold = deviceThresholds.getRssiAverage()
                    .getThresholds();

            if(!activeMode){
                minRssi = tempThreshold.approachRssi;
            }
            else {
                minRssi = tempThreshold.leaveRssi;
            }
        }

        // The comparison is strict, so a mean exactly equal to the threshold counts as out of
        // range.
        if ((deviceThresholds != null) && (averageRssi > minRssi)) {
            isInRange = true;
        }

        return isInRange;
    }

    /**
     * Default -8; like the approach value, it is an offset added to the center RSSI.
     */
    public float getLeaveThreshold(final String address){
        SharedPreferences settings = mContext.getSharedPreferences(LEAVE_PREF_KEY, Context.MODE_PRIVATE);

        return settings.getFloat(address, DEFAULT_LEAVE_RSSI);
    }

    /**
     * Same shape as isInApproachRange, but checks the Bounds (center minus 18 or 25 dB) and has no
     * average fallback. channelId must be non-null because getThresholdsFor calls equals on it.
     */
    public boolean isInLeaveRange(String cidpu, ScanInfo.ChannelId channelId, float averageRssi, boolean activeMode) {
        DeviceThresholds deviceThresholds = getDeviceThresholds(cidpu);
        boolean isInRange = false;

        float maxRssi;

        Threshold.Bounds tempBounds = deviceThresholds
                .getThresholdsFor(channelId)
                .getBounds();

        if(!activeMode){
            maxRssi = tempBounds.approachLimit;
        }
        else {
            maxRssi = tempBounds.leaveLimit;
        }
        if ((deviceThresholds != null) && (averageRssi > maxRssi)) {
            isInRange = true;
        }

        return isInRange;
    }

    /**
     * apply() writes asynchronously. The new offset only reaches Threshold objects built later,
     * because existing DeviceThresholds keep the values read at construction.
     */
    public void setApproachThreshold(final String address, final float value){
        SharedPreferences settings = mContext.getSharedPreferences(APPROACH_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(address, value);
        editor.apply();
    }

    public void setLeaveThreshold(final String address, final float value){
        SharedPreferences settings = mContext.getSharedPreferences(LEAVE_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(address, value);
        editor.apply();
    }

    /**
     * Ponderators are read on every processed sample, so unlike the threshold offsets, a new value
     * takes effect on the next advertisement.
     */
    public void setMinPonderator(final String address, final float value){
        SharedPreferences settings = mContext.getSharedPreferences(MIN_PONDERATOR_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(address, value);
        editor.apply();
    }

    public void setMaxPonderator(final String address, final float value){
        SharedPreferences settings = mContext.getSharedPreferences(MAX_PONDERATOR_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(address, value);
        editor.apply();
    }

    /**
     * Returns the device's RssiDevice whether or not a decision was published.
     */
    public RssiDevice processDevice(InBlueDevice device){
        final RssiDevice rssiDevice = getRssiDevice(device);
        boolean inApproachRange = false;
        // Keeps the latest InBlueDevice so deviceSubject subscribers see current scan data.
        rssiDevice.setDevice(device);

        // Each sample feeds both the combined buffer, which drives decisions, and its channel
        // buffer, which drives sizing and the ScanSample mean.
        rssiDevice.getCombinedBuffer().addRssi(device.getScanInfo().getAntennaId(), device.getRssi(),
                getPonderator(device.getCidpu()));
        rssiDevice.getChannelBuffer(device.getScanInfo().getChannelId())
                .addRssi(device.getScanInfo().getAntennaId(), device.getRssi(),
                        getPonderator(device.getCidpu()));

        eventSubject.onNext(new IBSpLocalization.ScanSample(device.getMacAddress(),
                device.getScanInfo().getAntennaId(), device.getScanInfo().getChannelId(),
                rssiDevice.getChannelBuffer(device.getScanInfo().getChannelId()).getMean()));

        // updateBufferSize may resize, and so empty, every buffer the first time all three channel
        // buffers are full. When it reports true and the channel differs from currentChannel, the
        // combined mean is shifted by the difference between the two channels' thresholds.
        if (rssiDevice.updateBufferSize() && !currentChannel.equals(device.getScanInfo().getChannelId())) {

            // In range (slow flag true): only a rise in approach threshold is compensated. An old
            // threshold of -76, a new one of -72 and a mean of -80 refill every sample with -76.
            if (rssiDevice.isCombinedSlow()) {
                float oldThreshold = getDeviceThresholds(device.getCidpu())
                        .getThresholdsFor(currentChannel).getThresholds().approachRssi;
                float newThreshold = getDeviceThresholds(device.getCidpu())
                        .getThresholdsFor(device.getScanInfo().getChannelId()).getThresholds().approachRssi;

                if (newThreshold > oldThreshold) {
                    rssiDevice.resetCombined(
                            rssiDevice.getCombinedBuffer().getMean() + ((newThreshold) - oldThreshold)
                    );
                }
            } else {
                // Out of range: only a drop in leave threshold is compensated. An old threshold of
                // -78, a new one of -82 and a mean of -85 refill every sample with -89.
                float oldThreshold = getDeviceThresholds(device.getCidpu())
                        .getThresholdsFor(currentChannel).getThresholds().leaveRssi;
                float newThreshold = getDeviceThresholds(device.getCidpu())
                        .getThresholdsFor(device.getScanInfo().getChannelId()).getThresholds().leaveRssi;

                if (newThreshold < oldThreshold) {
                    rssiDevice.resetCombined(
                            rssiDevice.getCombinedBuffer().getMean() - ((oldThreshold) - newThreshold)
                    );
                }
            }

            // Written only on this path, so while no device's sizing flag is true it stays
            // CHANNEL_37.
            currentChannel = device.getScanInfo().getChannelId();
        }

        // Cut-off 10 seconds before now. Since a sample was just pushed, the latest time is
        // normally now. It can be older when addRssi dropped a non-negative RSSI, and then
        // inApproachRange stays false.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        now.add(Calendar.SECOND, -10);
        // Decisions start only once the combined buffer has wrapped at least once, so a freshly
        // resized buffer must refill first.
        if(rssiDevice.getCombinedBuffer().isFilled()) {
            if(rssiDevice.getCombinedBuffer().isFilled()) {
                if (rssiDevice.getCombinedBuffer().getLatestTime() != null && rssiDevice.getCombinedBuffer().getLatestTime().after(now.getTime())) {
                    // With the sizing flag true, the current channel's thresholds are used;
                    // otherwise the channel average is used. The last decision picks approach or
                    // leave.
                    if (rssiDevice.updateBufferSize()) {
                        inApproachRange = isInApproachRange(device.getCidpu(),
                                device.getScanInfo().getChannelId(),
                                rssiDevice.getCombinedBuffer().getMean(),
                                rssiDevice.isCombinedSlow()
                        );
                    } else {
                        inApproachRange = isInApproachRange(device.getCidpu(),
                                null,
                                rssiDevice.getCombinedBuffer().getMean(),
                                rssiDevice.isCombinedSlow()
                        );
                    }
                }
            }

            // Publishes on a changed decision, on the manager's very first publication, or always
            // while forced. The decision is stored in the combined buffer's slow flag before
            // emitting.
            if (inApproachRange != rssiDevice.isCombinedSlow() || !notified || forced){
                notified = true;
                rssiDevice.setCombinedSlow(inApproachRange);

                deviceSubject.onNext(rssiDevice);
            }
        }

        return rssiDevice;
    }

    /**
     * PublishSubject delivers only items emitted after subscription, so earlier samples are not
     * replayed.
     */
    public Observable<IBSpLocalization.ScanSample> observeEvents(){
        return eventSubject;
    }

    public Observable<RssiDevice> observeDevices(){
        return deviceSubject;
    }

    /**
     * Drops cached thresholds and device buffers so both are rebuilt on the next sample;
     * currentChannel, notified and forced keep their values.
     */
    public void reset(){
        deviceThresholds = new ArrayList<>();
        rssiDevices = new ArrayList<>();
    }

    public void setForced(boolean forced){
        this.forced = forced;
    }

    /**
     * Per-cidpu state: a combined buffer whose slow flag holds the last decision, one buffer per
     * advertising channel, and the one-time sizing result in bufferState.
     */
    public class RssiDevice {
        public InBlueDevice device;
        public MeanRingBuffer combinedBuffer;
        public MeanRingBuffer channel37Buffer;
        public MeanRingBuffer channel38Buffer;
        public MeanRingBuffer channel39Buffer;
        public BufferState bufferState;

        public RssiDevice(InBlueDevice pInBlueDevice){
            device = pInBlueDevice;
            combinedBuffer = new MeanRingBuffer(MIN_BUFFER_SIZE);
            channel37Buffer = new MeanRingBuffer(MIN_BUFFER_SIZE);
            channel38Buffer = new MeanRingBuffer(MIN_BUFFER_SIZE);
            channel39Buffer = new MeanRingBuffer(MIN_BUFFER_SIZE);

            bufferState = new BufferState();
        }

        /**
         * Rounds to the nearest hundredth, then integer-divides by 100, so it returns the whole
         * part: 6.667 becomes 667, then 6.
         */
        private int roundTwoDecimals(final float d) {
            return ((int)(float)Math.round(d*100))/100;
        }

        /**
         * A size of 0 means not yet sized. After sizing the size is at least MIN_BUFFER_SIZE, so
         * sizing happens once per RssiDevice. slow here is the sizing result, not the buffers'
         * slow flags.
         */
        public class BufferState {
            public int size;
            public boolean slow;

            public BufferState (){
                size = 0;
                slow = false;
            }

            public int getSize() {
                return size;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public void setSlow(boolean slow) {
                this.slow = slow;
            }

            public boolean isSlow() {
                return slow;
            }
        }

        /**
         * Average milliseconds per sample over the combined buffer. When it is full, index points
         * at the oldest slot, so 600 ms between oldest and newest in a 4-slot buffer gives 150.
         * The long division truncates before conversion to float.
         */
        public float getAdvertisingDelay(){
            long timeDif = (combinedBuffer.getLatestTime().getTime() - combinedBuffer.getOldestTime().getTime()) / combinedBuffer.getCapacity();

            return timeDif;
        }

        /**
         * Size is the whole part of 2000 / (2 × delay), clamped to 4..10; a delay of 150 gives 6.
         * If the channel spread exceeds 6×150×2×1.5 = 2700 ms, the flag is true. Otherwise the
         * spread divided by 450 may give a size of 5 to 9 with the flag true; for example, 2400 ms
         * gives 5. Sizes at or below 4 become 4 with the flag false.
         */
        public boolean updateBufferSize(){
            if(bufferState.getSize() == 0) {
                if (channel37Buffer.isFilled() && channel38Buffer.isFilled() && channel39Buffer.isFilled()) {
                    // A zero delay makes the division infinite, which rounds to a very large int
                    // and is then clamped to MAX_BUFFER_SIZE.
                    final float step = getAdvertisingDelay();
                    LogManager.i(TAG, "advertisingDelay: " + step);

                    bufferState.setSize(roundTwoDecimals(FREQUENCY_NUMERATOR / (step * 2)));
                    LogManager.i(TAG, "mBufferSize: " + bufferState.getSize());

                    if (bufferState.getSize() > MAX_BUFFER_SIZE) {
                        bufferState.setSize(MAX_BUFFER_SIZE);
                    }
                    LogManager.i(TAG, "mBufferSize resized: " + bufferState.getSize());
                    boolean slow = false;
                    if (bufferState.getSize() <= MIN_BUFFER_SIZE) {
                        bufferState.setSize(MIN_BUFFER_SIZE);
                    } else {
                        final float channelPeriod = getLatestChannelTime().getTime() - getEarliestChannelTime().getTime();
                        LogManager.i(TAG, "channelPeriod: " + channelPeriod);
                        LogManager.i(TAG, "channelPeriod >? " + (bufferState.getSize() * step * 2f * 1.5));

                        if ((bufferState.getSize() * step * 2f * 1.5) < channelPeriod) {
                            slow = true;
                        } else {
                            final int tempValue = roundTwoDecimals((int) (channelPeriod / ((step * 2f) * 1.5)));
                            LogManager.i(TAG, "tempValue: " + tempValue);

                            if (tempValue > MIN_BUFFER_SIZE && tempValue < MAX_BUFFER_SIZE) {
                                bufferState.setSize(tempValue);
                                LogManager.i(TAG, "new mBufferSize: " + bufferState.getSize());
                                slow = true;
                            }
                        }
                        LogManager.i(TAG, "isSlow?: " + slow);
                    }
                    bufferState.setSlow(slow);

                    // All four buffers are replaced empty, so filled is false and decisions pause
                    // until the combined buffer refills. The combined buffer's slow flag, which
                    // held the last decision, goes back to false.
                    combinedBuffer = new MeanRingBuffer(bufferState.getSize());
                    channel37Buffer = new MeanRingBuffer(bufferState.getSize());
                    channel38Buffer = new MeanRingBuffer(bufferState.getSize());
                    channel39Buffer = new MeanRingBuffer(bufferState.getSize());
                }

                return bufferState.isSlow();
            }
            else {
                return bufferState.isSlow();
            }
        }

        /**
         * Newest sample time across the three channel buffers. Sizing calls it only when all three
         * are full; otherwise getLatestTime would return the current time.
         */
        public Date getLatestChannelTime(){
            Date latestDate = null;

            MeanRingBuffer latestBuffer = null;
            if(channel37Buffer.getLatestTime().before(channel38Buffer.getLatestTime())){
                if(channel38Buffer.getLatestTime().before(channel39Buffer.getLatestTime())){
                    latestBuffer = channel39Buffer;
                }
                else {
                    latestBuffer = channel38Buffer;
                }
            }
            else {
                if(channel37Buffer.getLatestTime().before(channel39Buffer.getLatestTime())){
                    latestBuffer = channel39Buffer;
                }
                else {
                    latestBuffer = channel37Buffer;
                }
            }
            latestDate = latestBuffer.getLatestTime();

            return latestDate;
        }

        /**
         * Earliest of the three channels' newest sample times; latest minus earliest gives the
         * spread used as channelPeriod.
         */
        public Date getEarliestChannelTime(){
            Date earliestDate = null;

            MeanRingBuffer earliestBuffer = null;
            if(channel37Buffer.getLatestTime().before(channel38Buffer.getLatestTime())){
                if(channel37Buffer.getLatestTime().before(channel39Buffer.getLatestTime())){
                    earliestBuffer = channel37Buffer;
                }
                else {
                    earliestBuffer = channel39Buffer;
                }
            }
            else {
                if(channel38Buffer.getLatestTime().before(channel39Buffer.getLatestTime())){
                    earliestBuffer = channel38Buffer;
                }
                else {
                    earliestBuffer = channel39Buffer;
                }
            }
            earliestDate = earliestBuffer.getLatestTime();

            return earliestDate;
        }

        public void setChannelSlow(ScanInfo.ChannelId channelId, boolean slow){
            getChannelBuffer(channelId).setSlow(slow);
        }

        public void setCombinedSlow(boolean slow){
            combinedBuffer.setSlow(slow);
        }

        public boolean isChannelSlow(ScanInfo.ChannelId channelId){
            return getChannelBuffer(channelId).isSlow();
        }

        public boolean isCombinedSlow(){
            return combinedBuffer.isSlow();
        }

        /**
         * Overwrites every slot and both stored antenna readings with the value and a fresh
         * timestamp, leaving index and filled unchanged, so the mean becomes exactly pRssi51.
         */
        public void resetCombined(final float pRssi51){
            getCombinedBuffer().resetAll(pRssi51);
        }

        /**
         * Any channel other than 37 or 38 maps to the channel 39 buffer.
         */
        public MeanRingBuffer getChannelBuffer(final ScanInfo.ChannelId channelId){
            if(channelId.equals(ScanInfo.ChannelId.CHANNEL_37)){
                return  channel37Buffer;
            } else if(channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                return channel38Buffer;
            } else {
                return channel39Buffer;
            }
        }

        public MeanRingBuffer getCombinedBuffer(){
            return combinedBuffer;
        }
        public void setDevice(InBlueDevice pDevice){device = pDevice;}
        public  InBlueDevice getDevice(){return device;}
        public BufferState getBufferState() {
            return bufferState;
        }
    }

    /**
     * Calibrated thresholds for one address: one Threshold per channel, plus one centered on the
     * mean of the three calibrated values. For example, -70, -72 and -74 give a center of -72.
     */
    public class DeviceThresholds {
        public String address;
        public Threshold rssi37;
        public Threshold rssi38;
        public Threshold rssi39;
        public Threshold rssiAverage;

        public Threshold getRssiAverage() {
            return rssiAverage;
        }

        public DeviceThresholds(String pAddress, float pRssi37, float pRssi38, float pRssi39){
            address = pAddress;
            rssi37 = new Threshold(address, pRssi37);
            rssi38 = new Threshold(address, pRssi38);
            rssi39 = new Threshold(address, pRssi39);
            rssiAverage = new Threshold(address, (pRssi37 + pRssi38 + pRssi39) / 3.0f);
        }

        /**
         * Any channel other than 37 or 38 falls through to channel 39.
         */
        public Threshold getThresholdsFor(ScanInfo.ChannelId pId) {
            if(pId.equals(ScanInfo.ChannelId.CHANNEL_37)){
                return rssi37;
            } else if(pId.equals(ScanInfo.ChannelId.CHANNEL_38)){
                return rssi38;
            }

            return rssi39;
        }

        public String b() {
            return address;
        }
    }

    /**
     * Derives two sets of levels from one center RSSI: thresholds for isInApproachRange (center
     * plus stored offsets) and bounds for isInLeaveRange (center minus fixed dB offsets). As an
     * inner class, it reads the offsets through the enclosing LocationManager.
     */
    public class Threshold {
        public ThresholdPair thresholds;
        public Bounds bounds;

        public ThresholdPair getThresholds() {
            return thresholds;
        }

        public Bounds getBounds() {
            return bounds;
        }

        public class ThresholdPair {
            public float approachRssi;
            public float leaveRssi;

            public ThresholdPair(float pApproachRssi, float pLeaveRssi) {
                approachRssi = pApproachRssi;
                leaveRssi = pLeaveRssi;
            }
        }

        public class Bounds {
            public float approachLimit;
            public float leaveLimit;

            public Bounds(float pApproachLimit, float pLeaveLimit) {
                approachLimit = pApproachLimit;
                leaveLimit = pLeaveLimit;
            }
        }

        /**
         * Offsets are read from preferences once, here; later changes need a new Threshold.
         */
        public Threshold(String address, float pCenterRssi) {
            float approachRssi = getApproachThreshold(address);
            float leaveRssi = getLeaveThreshold(address);

            thresholds = new ThresholdPair(pCenterRssi + approachRssi, pCenterRssi + leaveRssi);
            bounds = new Bounds(pCenterRssi - APPROACH_OFFSET, pCenterRssi - LEAVE_OFFSET);
        }

        /**
         * Returns the argument's values, not this instance's.
         */
        public Bounds getBounds(final Threshold threshold) {
            return threshold.getBounds();
        }

        public ThresholdPair getThresholds(final Threshold threshold) {
            return threshold.getThresholds();
        }
    }

}
