package com.jallazo.inblue.splocalization.sdk.inblue.calibration;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

import java.util.Arrays;
import java.util.Date;

/**
 * Circular RingBuffer that calculates its mean value.
 */
public class MeanRingBuffer {
    /**
     * At each index, stores a {@link Sample} which contains a combined RSSI
     * value and a timestamp for the addition of such value.
     */
    public Sample samples[];
    /**
     * Next index to write a value in the samples array
     */
    public int index;

    /**
     * max capacity of this buffer
     */
    public int capacity;

    /**
     * flag indicating wheter buffer is currently full or not
     */
    public boolean filled;

    /**
     * Store a boolean value to indicate if the buffer is slow
     */
    public boolean slow;

    /**
     * Latests RSSI value from Antenna 1
     */
    public float antenna1Rssi;

    /**
     * Latests RSSI value from Antenna 2
     */
    public float antenna2Rssi;


    /**
     * Capacity must be at least 1, since 0 makes pushSample divide by zero. The -100 placeholders
     * are never averaged, because getMean waits for a full lap.
     */
    public MeanRingBuffer(int capacity) {
        this.capacity = capacity;
        // Create array with all default values
        samples = new Sample[capacity];
        resetAll(-100.0f);
        // Set index to 0
        index = 0;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isFilled() { return filled; }

    public void setSlow(boolean slow){
        this.slow = slow;
    }

    /**
     * Overwrites values and timestamps but keeps index and filled.
     */
    public void resetAll(final float pValue){
        antenna1Rssi = pValue;
        antenna2Rssi = pValue;

        for(int i=0;i<samples.length;i++){
            samples[i] = new Sample(pValue, new Date());
        }
    }

    public float getLatestValue(){
        float result = 0.0f;

        if(isFilled()) {
            int tempIndex = index;
            if (tempIndex - 1 < 0) {
                tempIndex = samples.length;
            }
            tempIndex -= 1;

            result = samples[tempIndex].getValue();
        }
        return result;
    }

    /**
     * Returns 0.0 until the first full lap.
     */
    public float getMean() {
        int length = samples.length;

        float res = 0.0f;
        if (isFilled()){
            for (int i = 0; i < length; i++) {
                res += samples[i].getValue();
            }
            res /= length;
        }

        return res;
    }

    public void addRssi(ScanInfo.AntennaId pAntenna, float pRssi, float pPonderator) {
        // Zero or positive readings are dropped without advancing the index.
        if(pRssi < 0) {
            pushSample(pAntenna, pRssi, pPonderator);
        }

    }

    public void pushSample(ScanInfo.AntennaId pAntenna, float pRssi, float pPonderator){
        // Combine the latest RSSI of both antennas in linear scale, weighted by the ponderator
        float currentRssi = pRssi;
        float oldRssi;

        if(pAntenna.equals(ScanInfo.AntennaId.ANTENNA_1)){
            oldRssi = antenna2Rssi;
            antenna1Rssi = pRssi;
        } else {
            oldRssi = antenna1Rssi;
            antenna2Rssi = pRssi;
        }

        // Converts dBm to milliwatts. Both antennas at -60 give about -63.7 with weight 0.3 and
        // about -60.0 with weight 0.7. A weight of 0 yields negative infinity.
        double oldPower = Math.pow(10, oldRssi / 10);
        double currentPower = Math.pow(10, currentRssi / 10);
        double absRssi = Math.sqrt(currentPower * currentPower + oldPower * oldPower);
        float result = (float) (Math.log10(absRssi * pPonderator) * 10);

        // Store the result to the ring buffer at [index].
        // As the buffer is an ring buffer and has limited size thus a old value will be overwritten.
        samples[index] = new Sample(result, new Date());

        index = (index + 1) % samples.length;
        // Once set, filled never returns to false.
        if (!filled && index == 0) {
            filled = true;
        }
    }

    /**
     * Before the first lap this returns the current time, so an unfilled buffer looks fresh.
     */
    public Date getLatestTime(){
        int tempIndex = index;
        if(tempIndex - 1 < 0){
            tempIndex = samples.length;
        }
        tempIndex -= 1;
        if(isFilled()) {
            return samples[tempIndex].getTime();
        }

        return new Date();
    }

    /**
     * The next slot to overwrite holds the oldest sample once the buffer is filled.
     */
    public Date getOldestTime(){
        return samples[index].getTime();
    }

    public boolean isSlow(){
        return slow;
    }


    @Override
    public String toString() {
        return "MeanRingBuffer{" +
                "index=" + index +
                ", values=" + Arrays.toString(samples) +
                '}';
    }
    /**
     * Each sample stores a value and its entry time so we know when a new data has been added to the buffer
     */
    public class Sample {
        public float value;
        public Date time;

        public Sample(final float pValue, final Date pTime) {
            value = pValue;
            time = pTime;
        }

        public float getValue() {
            return value;
        }

        public Date getTime() {
            return time;
        }
    }
}
