/*
 * Tests that the characteristic classes' static getters turn the raw bytes a unit sends into
 * battery level, charging flag, detector counts and acceleration, including the inputs they
 * reject.
 */
package com.soltador.ble;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Decoding of the values a unit sends.
 */
public class BleValuesTest {

    @Test
    public void batteryLevelOutsidePercentIsUnknown() {
        assertEquals(100, BleBatteryService.BatteryLevelCharacteristic.getLevel(new byte[]{100}));
        // 200 lies outside 0 to 100, and an empty array holds no byte, so both give -1.
        assertEquals(-1, BleBatteryService.BatteryLevelCharacteristic.getLevel(new byte[]{(byte) 200}));
        assertEquals(-1, BleBatteryService.BatteryLevelCharacteristic.getLevel(new byte[0]));
        assertTrue(BleControlService.ChargingStatusCharacteristic.isCharging(new byte[]{1}));
        // A null value reads as not charging.
        assertFalse(BleControlService.ChargingStatusCharacteristic.isCharging((byte[]) null));
    }

    @Test
    public void detectorCountsAreUnsignedAndAccelerationIsFloat() {
        ByteBuffer psd = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        // 62976 is stored as the signed short -2560, so only an unsigned read gives 62976 back.
        psd.putShort((short) 62976).putShort((short) 240).putShort((short) 40);
        assertArrayEquals(new double[]{62976, 240, 40}, BleMeasurementService.PsdCharacteristic.getValues(psd.array()), 0);
        // Five bytes are one short of three 16-bit values, so decoding gives null.
        assertNull(BleMeasurementService.PsdCharacteristic.getValues(new byte[5]));

        ByteBuffer acceleration = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // Three little-endian 32-bit floats, compared exactly with a tolerance of 0.
        acceleration.putFloat(0f).putFloat(-1f).putFloat(0.5f);
        assertArrayEquals(new double[]{0, -1, 0.5}, BleMeasurementService.AccelerometerCharacteristic.getValues(acceleration.array()), 0);
    }
}
