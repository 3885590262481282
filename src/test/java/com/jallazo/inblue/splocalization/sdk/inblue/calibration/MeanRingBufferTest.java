package com.jallazo.inblue.splocalization.sdk.inblue.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

import org.junit.Test;

/**
 * The RSSI ring buffer the localisation averages: no mean before it is full, the oldest sample
 * overwritten after, non-negative RSSIs ignored.
 */
public class MeanRingBufferTest {

    @Test
    public void averagesTheLastSamplesOnceFull() {
        MeanRingBuffer buffer = new MeanRingBuffer(3);
        buffer.addRssi(ScanInfo.AntennaId.ANTENNA_1, -60, 1);
        buffer.addRssi(ScanInfo.AntennaId.ANTENNA_1, -60, 1);
        assertFalse(buffer.isFilled());
        assertEquals(0f, buffer.getMean(), 0f);

        buffer.addRssi(ScanInfo.AntennaId.ANTENNA_1, -60, 1);
        buffer.addRssi(ScanInfo.AntennaId.ANTENNA_1, 5, 1);
        assertTrue(buffer.isFilled());
        assertEquals(-60f, buffer.getMean(), 0.01f);

        buffer.addRssi(ScanInfo.AntennaId.ANTENNA_1, -70, 1);
        assertEquals(-70f, buffer.getLatestValue(), 0.01f);
        assertEquals(-190f / 3, buffer.getMean(), 0.01f);
    }
}
