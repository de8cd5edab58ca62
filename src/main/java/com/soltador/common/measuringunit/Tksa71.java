/*
 * Fills in the TKSA 71 steps of the BLE unit's connection sequence: writing the calibration
 * storage key, subscribing to and unsubscribing from the detector and accelerometer notifications,
 * and stepping through the calibration pages. Answers to descriptor writes become status responses
 * for handleBleResponse. Notifications are decoded and passed to a snapshot of the listeners. Each
 * failed BLE request is logged and handed to retry with the same gatt.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;

import com.soltador.ble.BleException;
import com.soltador.ble.BleMeasurementService;
import com.soltador.ble.BleStorageService;
import com.soltador.calculation.calibration.Tksa71CalibrationData;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * TKSA 71 laser unit. Its calibration memory is 11 pages of 20 bytes (the 216-byte TKSA 71 image,
 * padded); its detector and accelerometer values come as notifications of the measurement service.
 */
public class Tksa71 extends BleMeasuringUnit {

    /**
     * 11 pages of 20 bytes read 220 bytes, 4 more than the 216-byte image.
     */
    private static final int PAGES = 11;
    private static final int PAGE_SIZE = 20;
    /**
     * Key of the calibration memory area.
     */
    private static final byte[] CALIBRATION_KEY = {0x71, 0x00};

    public Tksa71(BluetoothDevice device) {
        super(device, null, PAGES, PAGE_SIZE);
    }

    /**
     * Must stay public: the shared CREATOR finds this constructor through
     * getConstructor(Parcel.class), and without it unparcelling throws IllegalStateException.
     */
    public Tksa71(Parcel in) {
        super(in);
    }

    /**
     * Seconds since 2001-01-01 of the unit's certification, 0 when it has none. Throws
     * NullPointerException before the calibration data has been read.
     */
    public int getCertificationTimestamp() {
        // The cast holds because parseCalibrationData builds a Tksa71CalibrationData for units
        // named "TKSA 71", the only name MeasuringUnitFactory makes a Tksa71 for.
        return ((Tksa71CalibrationData) getCalibrationData()).getExtendedProductionData().getCertificationTimestamp();
    }

    @Override
    protected void writeStorageKey(BluetoothGatt gatt) {
        // All five BLE requests in this class follow one pattern: a BleException is caught, logged
        // under the unit's log name and followed by retry(gatt), so none of these methods throws
        // it.
        try {
            BleStorageService.KeyCharacteristic.write(gatt, CALIBRATION_KEY);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while writing the storage key", e);
            retry(gatt);
        }
    }

    @Override
    protected void startListeningForSensor(BluetoothGatt gatt) {
        try {
            BleMeasurementService.PsdCharacteristic.startListening(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while subscribing to the detector", e);
            retry(gatt);
        }
    }

    @Override
    protected void stopListeningForSensor(BluetoothGatt gatt) {
        try {
            BleMeasurementService.PsdCharacteristic.stopListening(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while unsubscribing from the detector", e);
            retry(gatt);
        }
    }

    @Override
    protected void startListeningForAccelerometer(BluetoothGatt gatt) {
        try {
            BleMeasurementService.AccelerometerCharacteristic.startListening(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while subscribing to the accelerometer", e);
            retry(gatt);
        }
    }

    @Override
    protected void stopListeningForAccelerometer(BluetoothGatt gatt) {
        try {
            BleMeasurementService.AccelerometerCharacteristic.stopListening(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while unsubscribing from the accelerometer", e);
            retry(gatt);
        }
    }

    @Override
    protected int getNextPageIndex(int page) {
        // Pages are read one after another. Counted from 0, hasReadAllPages becomes true at page
        // 10 (PAGES - 1), so the reads end after 11 pages.
        return page + 1;
    }

    @Override
    protected boolean hasReadAllPages(int page) {
        return page >= PAGES - 1;
    }

    /**
     * Adds the answers to the detector and accelerometer subscriptions to the battery and charging
     * ones the base class handles.
     */
    @Override
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Without a characteristic or a written value, the descriptor cannot be matched to a
        // subscription, so the base class takes it unchanged.
        if (descriptor == null || descriptor.getCharacteristic() == null || descriptor.getValue() == null) {
            super.handleOnDescriptorWrite(gatt, descriptor, status);
            return;
        }
        UUID uuid = descriptor.getCharacteristic().getUuid();
        // The first byte of a client configuration value is nonzero for an enable write (0x01,
        // 0x00) and 0 for a disable write (0x00, 0x00). It tells a subscribe answer from an
        // unsubscribe answer.
        boolean isListening = descriptor.getValue()[0] != 0;
        if (BleMeasurementService.PsdCharacteristic.UUID.equals(uuid)) {
            handleBleResponse(isListening ? StatusResponse.START_LISTENING_FOR_SENSOR_RESP : StatusResponse.STOP_LISTENING_FOR_SENSOR_RESP, gatt);
        } else if (BleMeasurementService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            handleBleResponse(isListening ? StatusResponse.START_LISTENING_FOR_ACCELEROMETER_RESP : StatusResponse.STOP_LISTENING_FOR_ACCELEROMETER_RESP, gatt);
        } else {
            // Other characteristics, such as battery and charging, keep the base class handling.
            super.handleOnDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * Hands detector values (y1, y2, amplitude) and accelerations (x, y, z in g) to the listeners.
     */
    @Override
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The base class sees every notification first, including ones for its own
        // characteristics, before this method filters for detector and accelerometer values.
        super.handleOnCharacteristicChanged(gatt, characteristic);
        if (characteristic == null) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        if (BleMeasurementService.PsdCharacteristic.UUID.equals(uuid)) {
            double[] psd = BleMeasurementService.PsdCharacteristic.getValues(characteristic.getValue());
            // When getValues returns null, no listener is called for that notification.
            if (psd != null) {
                for (MeasuringUnitListener listener : listeners()) {
                    listener.onPsdUpdate(this, psd[0], psd[1], psd[2]);
                }
            }
        } else if (BleMeasurementService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            double[] acceleration = BleMeasurementService.AccelerometerCharacteristic.getValues(characteristic.getValue());
            if (acceleration != null) {
                for (MeasuringUnitListener listener : listeners()) {
                    listener.onAccelerometerUpdate(this, acceleration[0], acceleration[1], acceleration[2]);
                }
            }
        }
    }

    private synchronized ArrayList<MeasuringUnitListener> listeners() {
        // The copy is made while holding this object's monitor, and the loops iterate the copy.
        // Changes to mListeners made during a listener callback therefore do not affect the
        // running loop.
        return new ArrayList<>(mListeners);
    }
}
