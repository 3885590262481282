/*
 * Calibrates the signal level of one vehicle device: it collects that device's scan samples from
 * the location manager's event stream, averages them per advertising channel and stores each
 * channel average in private shared preferences. calibrate resets the shared min/max and RssiTable
 * state. It then builds a stream that keeps only events whose device id matches the device's MAC
 * address, records each sample into the tables, takes SAMPLE_COUNT samples and applies a timeout.
 * When that stream completes, each channel's count and average are checked and saved.
 * getChannelRssi, hasCalibration and removeChannelRssi read or delete the stored values, keyed by
 * device id and channel ordinal.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.calibration;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import hu.akarnokd.rxjava2.math.MathObservable;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CalibrationManager {
    public static final String LOG_TAG = "InBlue.CalibManager";

    public static final int SAMPLE_COUNT = 180;
    /**
     * Equals 30. Every channel in the combined table needs at least this many of the 180 samples,
     * so a channel the scan rarely reports fails the calibration.
     */
    public static final int MIN_SAMPLES = SAMPLE_COUNT / 6;
    /**
     * The timeout wraps the single averaged result, so all 180 matching samples must arrive within
     * 120 seconds of subscription; otherwise the stream ends with a TimeoutException.
     */
    public static final int TIMEOUT_SECONDS = 120;
    public static final int DELAY_SECONDS = 2;

    public static final String PREF_NAME = "CALIBRATION_STORAGE_PREF_KEY";
    public static final String ANTENNA_KEY_FORMAT = "CALIBRATION_%s_ANTENNA_%d";
    public static final String CHANNEL_KEY_FORMAT = "CALIBRATION_%s_CHANNEL_%d";

    /**
     * Written by the sample mapper in scanRssi and replaced by reset. A min or max of zero is read
     * as "not yet set".
     */
    public RssiTable rssiTable;
    public float minRssi;
    public float maxRssi;

    public Context context;
    public LocationManager localization;

    public CalibrationManager(Context context, LocationManager localization) {
        this.context = context;
        this.localization = localization;

        reset();
    }

    /**
     * Builds the stream without subscribing. It takes the first SAMPLE_COUNT matching samples and
     * emits their mean only once all of them have arrived.
     */
    private Observable<Float> averageRssi(final InBlueDevice device) {
        String deviceId = device.getCidpu();
        LogManager.i(LOG_TAG, "Start calib for device " + deviceId);

        Observable<Float> rssis = scanRssi(device).take(SAMPLE_COUNT);
        return MathObservable.averageFloat(rssis)
                .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void reset() {
        minRssi = maxRssi = 0;
        rssiTable = new RssiTable();
    }

    /**
     * apply writes asynchronously, unlike the commit used in removeChannelRssi.
     */
    private void saveFloat(String pref, String key, float value) {
        SharedPreferences.Editor edit = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        edit.putFloat(key, value);
        edit.apply();
    }

    /**
     * Returns the given value when the key is absent.
     */
    private float loadFloat(String pref, String key, float value) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sharedPref.getFloat(key, value);
    }

    /**
     * The mapper mutates minRssi, maxRssi and rssiTable for every matching event, on whichever
     * thread delivers the events.
     */
    private Observable<Float> scanRssi(final InBlueDevice device) {
        return localization.observeEvents()
                .filter(new Predicate<IBSpLocalization.ScanSample>() {
                    @Override
                    public boolean test(IBSpLocalization.ScanSample scanSample) {
                        LogManager.i(LOG_TAG, "BleDevice " + device.getMacAddress());
                        // Only samples whose deviceId equals this device's MAC address pass.
                        return device.getMacAddress().equals(scanSample.deviceId);
                    }
                })
                .map(new Function<IBSpLocalization.ScanSample, Float>() {
                    @Override
                    public Float apply(IBSpLocalization.ScanSample scanSample) {
                        LogManager.i(LOG_TAG, "BleDevice " + scanSample.deviceId + ", RSSI = " + scanSample.rssi);

                        // Because zero means unset, the first sample sets both min and max.
                        if (scanSample.rssi < minRssi || minRssi == 0) {
                            minRssi = scanSample.rssi;
                        }

                        if (scanSample.rssi > maxRssi || maxRssi == 0) {
                            maxRssi = scanSample.rssi;
                        }

                        // The combined table receives the RMS merge of this sample with the other
                        // antenna's latest value. The per-antenna tables below receive the raw
                        // value.
                        rssiTable.combined.addAntennaSample(scanSample.channelId, scanSample.antennaId, scanSample.rssi);

                        // Any antenna other than ANTENNA_1 is recorded in antenna2.
                        RssiTable.ChannelRssi table = scanSample.antennaId.equals(ScanInfo.AntennaId.ANTENNA_1) ? rssiTable.antenna1 : rssiTable.antenna2;
                        table.addSample(scanSample.channelId, scanSample.rssi);

                        return scanSample.rssi;
                    }
                });
    }

    /**
     * Uses the same key format as saveChannelRssi and returns 0 when nothing is stored for that
     * device and channel.
     */
    public float getChannelRssi(String deviceId, ScanInfo.ChannelId channelId) {
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, deviceId, channelId.ordinal());
        return loadFloat(PREF_NAME, key, 0);
    }

    /**
     * reset runs when calibrate is called, not on subscription, so a second call clears the state
     * an earlier running calibration is still filling. The stream emits true after all three
     * channels are saved, and false when every sample had the same RSSI, in which case nothing is
     * saved. If channel 37 passes but 38 has too few samples, 37's value stays stored and the
     * stream errors.
     */
    public Observable<Boolean> calibrate(final InBlueDevice device, final String deviceId) {
        reset();
        return averageRssi(device)
                .map(new Function<Float, Boolean>() {
                    @Override
                    public Boolean apply(Float v) {
                        // Equal min and max means the RSSI never varied across the samples.
                        if (minRssi != maxRssi) {
                            float cal = rssiTable.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_37);
                            // The NaN check catches an empty sample list, whose average is 0/0.
                            if (rssiTable.combined.getCount(ScanInfo.ChannelId.CHANNEL_37) >= MIN_SAMPLES && !Float.isNaN(cal)) {
                                CalibrationManager.this.saveChannelRssi(deviceId, cal, ScanInfo.ChannelId.CHANNEL_37);
                            } else {
                                throw new RuntimeException("The calibration failed: Not enought values");
                            }

                            cal = rssiTable.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_38);
                            if (rssiTable.combined.getCount(ScanInfo.ChannelId.CHANNEL_38) >= MIN_SAMPLES && !Float.isNaN(cal)) {
                                CalibrationManager.this.saveChannelRssi(deviceId, cal, ScanInfo.ChannelId.CHANNEL_38);
                            }else{
                                throw new RuntimeException("The calibration failed: Not enought values");
                            }

                            cal = rssiTable.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_39);
                            if (rssiTable.combined.getCount(ScanInfo.ChannelId.CHANNEL_39) >= MIN_SAMPLES && !Float.isNaN(cal)) {
                                CalibrationManager.this.saveChannelRssi(deviceId, cal, ScanInfo.ChannelId.CHANNEL_39);
                            } else {
                                throw new RuntimeException("The calibration failed: Not enought values");
                            }

                            return true;
                        } else {
                            LogManager.i(LOG_TAG, "Average Rssi constant");
                            return false;
                        }
                    }
                })
                .delaySubscription(DELAY_SECONDS, TimeUnit.SECONDS);
    }

    public void saveChannelRssi(String deviceId, float rssi, ScanInfo.ChannelId channel) {
        LogManager.i(LOG_TAG, "saveCalibrationRssiV2 for " + channel + ": " + rssi);
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, deviceId, channel.ordinal());
        saveFloat(PREF_NAME, key, rssi);
    }

    /**
     * Only channel 37 is checked, and a stored value of 0 counts as no calibration.
     */
    public boolean hasCalibration(String deviceId) {
        return getChannelRssi(deviceId, ScanInfo.ChannelId.CHANNEL_37) != 0;
    }

    /**
     * commit writes synchronously before returning.
     */
    public void removeChannelRssi(String deviceId, ScanInfo.ChannelId channel) {
        LogManager.i(LOG_TAG, "removeCalibrationRssiV2 for " + deviceId + ": " + channel);
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, deviceId, channel.ordinal());
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().remove(key).commit();
    }

    /**
     * Holds three per-channel sample sets: combined, which holds RMS-merged values from both
     * antennas, and antenna1 and antenna2, which hold raw values.
     */
    public class RssiTable {
        public class ChannelRssi {
            public class RssiSamples {
                public ArrayList<Float> samples = new ArrayList<>();

                /**
                 * Seeds the other antenna's value, so the first sample from either antenna is
                 * merged with -100.
                 */
                public float lastAntenna1Rssi = -100f;
                public float lastAntenna2Rssi = -100f;

                /**
                 * Plain arithmetic mean, which is NaN when no samples exist.
                 */
                public float getAverage() {
                    float avg = 0;
                    for (int i = 0; i < samples.size(); i++) {
                        avg += samples.get(i);
                    }
                    return avg / samples.size();
                }

                public void addSample(float value) {
                    samples.add(value);
                }

                /**
                 * The incoming value is stored as the latest value for its own antenna and merged
                 * with the other antenna's latest value. For example, -60 merged with -100 gives
                 * 10*log10(sqrt((1e-20 + 1e-12)/2)), about -61.5. Two equal values, such as -70
                 * and -70, give -70.
                 */
                public void addAntennaSample(ScanInfo.AntennaId antenna, float value) {
                    float prevAntennaRssi;
                    if (antenna.equals(ScanInfo.AntennaId.ANTENNA_1)) {
                        prevAntennaRssi = lastAntenna2Rssi;
                        lastAntenna1Rssi = value;
                    } else {
                        prevAntennaRssi = lastAntenna1Rssi;
                        lastAntenna2Rssi = value;
                    }

                    // Compute RMS
                    value = (float) (10f * Math.log10(Math.sqrt((
                            Math.pow(10f, prevAntennaRssi / 10f) * Math.pow(10f, prevAntennaRssi / 10f)
                                    + Math.pow(10f, value / 10f) * Math.pow(10f, value / 10f)) / 2f)));

                    samples.add(value);
                }

                public float getCount() {
                    return samples.size();
                }
            }

            public RssiSamples channel37 = new RssiSamples();
            public RssiSamples channel38 = new RssiSamples();
            public RssiSamples channel39 = new RssiSamples();

            /**
             * Mean of the three channel means, which is NaN if any channel is empty.
             */
            public float getAverage() {
                float sum = channel37.getAverage();
                sum += channel38.getAverage();
                sum += channel39.getAverage();
                return sum / 3f;
            }

            /**
             * Any channel other than 37 or 38 maps to channel39. The same selection is used by
             * addSample, addAntennaSample and getCount.
             */
            public float getChannelAverage(ScanInfo.ChannelId channelId) {
                RssiSamples rssi = channelId.equals(ScanInfo.ChannelId.CHANNEL_37) ?
                        channel37 :
                        (channelId.equals(ScanInfo.ChannelId.CHANNEL_38) ?
                                channel38 :
                                channel39);
                return rssi.getAverage();
            }

            public void addSample(ScanInfo.ChannelId channelId, float value) {
                RssiSamples rssi = channelId.equals(ScanInfo.ChannelId.CHANNEL_37) ?
                        channel37 :
                        (channelId.equals(ScanInfo.ChannelId.CHANNEL_38) ?
                                channel38 :
                                channel39);
                rssi.addSample(value);
            }

            public void addAntennaSample(ScanInfo.ChannelId channelId, ScanInfo.AntennaId antennaId, float value) {
                RssiSamples rssi = channelId.equals(ScanInfo.ChannelId.CHANNEL_37) ?
                        channel37 :
                        (channelId.equals(ScanInfo.ChannelId.CHANNEL_38) ?
                                channel38 :
                                channel39);
                rssi.addAntennaSample(antennaId, value);
            }

            public float getCount(ScanInfo.ChannelId channelId) {
                RssiSamples rssi = channelId.equals(ScanInfo.ChannelId.CHANNEL_37) ?
                        channel37 :
                        (channelId.equals(ScanInfo.ChannelId.CHANNEL_38) ?
                                channel38 :
                                channel39);
                return rssi.getCount();
            }
        }

        public ChannelRssi combined = new ChannelRssi();
        public ChannelRssi antenna1 = new ChannelRssi();
        public ChannelRssi antenna2 = new ChannelRssi();
    }
}
