package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.soltador.utilities.Log;

/**
 * Hands every GATT callback of one connection to the unit's handler, so the unit handles them in
 * order on its own thread. The message object is an Object[] of the callback's arguments.
 * <p>
 * The deprecated callbacks are overridden: since API 33 the new ones call them by default.
 */
public class MeasuringUnitGattCallback extends BluetoothGattCallback {

    private Handler mHandler;
    private final String mLogName;
    /**
     * volatile, because cancel and the GATT callbacks can run on different threads.
     */
    private volatile boolean mCancelled;

    public MeasuringUnitGattCallback(Handler handler, String logName) {
        mHandler = handler;
        mLogName = logName;
    }

    /**
     * Stops forwarding; later callbacks of this connection are dropped.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Drops the handler.
     */
    public void teardown() {
        mHandler = null;
    }

    private void forward(int what, Object... args) {
        // Read once, so a teardown between the check and the send cannot leave a null handler.
        Handler handler = mHandler;
        if (mCancelled || handler == null) {
            Log.v(mLogName, "Dropping GATT callback " + what);
            return;
        }
        // cancel and teardown stop only new callbacks; messages already queued still reach the
        // unit.
        handler.obtainMessage(what, args).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        forward(BleMeasuringUnit.HANDLER_CONNECTION_STATE_CHANGE, gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        forward(BleMeasuringUnit.HANDLER_SERVICES_DISCOVERED, gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        forward(BleMeasuringUnit.HANDLER_CHARACTERISTIC_READ, gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        forward(BleMeasuringUnit.HANDLER_CHARACTERISTIC_WRITE, gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        forward(BleMeasuringUnit.HANDLER_CHARACTERISTIC_CHANGED, gatt, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        forward(BleMeasuringUnit.HANDLER_DESCRIPTOR_WRITE, gatt, descriptor, status);
    }
}
