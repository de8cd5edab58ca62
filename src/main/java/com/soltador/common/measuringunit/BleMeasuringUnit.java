/*
 * Drives a Bluetooth LE measuring unit through connecting, a chained setup handshake, reading
 * calibration pages and disconnecting. Every step runs as a message on one Handler bound to the
 * main looper. Public calls such as connect, disconnect, controlMeasuring and readExtraData post
 * HANDLER_ messages. HandlerCallback unpacks each message's Object[] payload and dispatches it to
 * a handle method, including the HANDLER_ codes for GATT connection, discovery, read, write,
 * notification and descriptor events. handleBleResponse maps each finished step to the next
 * StatusRequest and posts it 50 ms later, so the handshake advances only as answers arrive.
 * Listeners share the resulting State, battery, charging and calibration updates, and subclasses
 * supply the storage key write, sensor and accelerometer listening and the page order.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;

import com.soltador.ble.BleBatteryService;
import com.soltador.ble.BleControlService;
import com.soltador.ble.BleDeviceInformationService;
import com.soltador.ble.BleException;
import com.soltador.ble.BleStorageService;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.helper.GattManager;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Nothing in this class produces START_ or STOP_LISTENING_FOR_SENSOR_RESP or the matching
 * ACCELEROMETER responses. Subclasses must report them through handleBleResponse, or the setup
 * chain never reaches DONE and the stop chain never reaches DISCONNECT_REQ.
 */
public abstract class BleMeasuringUnit extends MeasuringUnit {
    // Timing
    private final static int DISCONNECT_DELAY = 1500;
    /**
     * OPERATION_TIMEOUT (1 s) bounds page writes, content reads and external power writes. It is
     * also the delay before retry(StatusRequest) re-posts a failed request.
     */
    private final static int OPERATION_TIMEOUT = 1000;
    /**
     * Started when service discovery begins. It expires after 20 s unless READ_SERIAL_NO_REQ or
     * READ_MODEL_NO_REQ has removed it first.
     */
    private final static int DISCOVERY_TIMEOUT = 20000;
    /**
     * Calibration storage is read as mTotalNoPages pages of mPageSize bytes each. A content read
     * whose length differs from mPageSize is rejected, and the same page is requested again.
     */
    private int mPageSize;
    private int mTotalNoPages;

    /**
     * Holds all pages back to back: page p occupies bytes p*mPageSize up to (p+1)*mPageSize. For
     * example, page 2 of 20-byte pages starts at offset 40.
     */
    private byte[] mPageArray;
    /**
     * Plain flag, changed only through its accessors and not written to the parcel.
     */
    private boolean mUnitSelected;

    // Connectivity commands
    public enum StatusRequest {
        DISCOVERING_REQ,
        DISCONNECT_REQ,
        READ_BATTERY_LEVEL_REQ,
        READ_CHARGING_STATUS_REQ,
        READ_SERIAL_NO_REQ,
        READ_MODEL_NO_REQ,
        READ_HARDWARE_REVISION_REQ,
        READ_FIRMWARE_REVISION_REQ,
        READ_SUB_HARDWARE_REVISION_REQ,
        READ_SUB_FIRMWARE_REVISION_REQ,
        WRITE_STORAGE_KEY_REQ,
        READ_CALIBRATION_DATA_REQ,
        START_LISTENING_FOR_BATTERY_REQ,
        START_LISTENING_FOR_CHARGING_REQ,
        START_LISTENING_FOR_SENSOR_REQ,
        START_LISTENING_FOR_ACCELEROMETER_REQ,
        STOP_LISTENING_FOR_BATTERY_REQ,
        STOP_LISTENING_FOR_CHARGING_REQ,
        STOP_LISTENING_FOR_SENSOR_REQ,
        STOP_LISTENING_FOR_ACCELEROMETER_REQ,
        CONTROL_EXTERNAL_POWER_ON_REQ,
        CONTROL_EXTERNAL_POWER_OFF_REQ
    }

    // Protocol responses
    public enum StatusResponse {
        DISCOVERING_RESP,
        READ_BATTERY_LEVEL_RESP,
        READ_CHARGING_STATUS_RESP,
        READ_SERIAL_NO_RESP,
        READ_MODEL_NO_RESP,
        READ_HARDWARE_REVISION_RESP,
        READ_FIRMWARE_REVISION_RESP,
        READ_SUB_HARDWARE_REVISION_RESP,
        READ_SUB_FIRMWARE_REVISION_RESP,
        WRITE_STORAGE_KEY_RESP,
        READ_CALIBRATION_DATA_RESP,
        START_LISTENING_FOR_BATTERY_RESP,
        START_LISTENING_FOR_CHARGING_RESP,
        START_LISTENING_FOR_SENSOR_RESP,
        START_LISTENING_FOR_ACCELEROMETER_RESP,
        STOP_LISTENING_FOR_BATTERY_RESP,
        STOP_LISTENING_FOR_CHARGING_RESP,
        STOP_LISTENING_FOR_SENSOR_RESP,
        STOP_LISTENING_FOR_ACCELEROMETER_RESP,
        CONTROL_EXTERNAL_POWER_ON_RESP,
        CONTROL_EXTERNAL_POWER_OFF_RESP
    }

    /**
     * CONNECTING is set by connectNewGatt, CONNECTED and DISCONNECTED by connection state reports,
     * and ERROR by failures and timeouts. The State is parcelled by ordinal.
     */
    public enum State {
        UNINITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
    }

    /**
     * Moves NOT_SET, SERIAL_NO, BATTERY, DONE as the handshake progresses and resets to NOT_SET on
     * each new connect attempt. READ_SERIAL_NO_REQ compares ordinals, so the declared order
     * matters as well as for parcels.
     */
    public enum DataState {
        NOT_SET,
        SERIAL_NO,
        BATTERY,
        DONE,
    }

    private State mState = State.UNINITIALIZED;
    private DataState mDataState = DataState.NOT_SET;

    /**
     * Each lock guards one field, so reading the State never waits on a DataState update or the
     * reverse.
     */
    private final Object mStateLock = new Object();
    private final Object mDataStateLock = new Object();
    /**
     * Kept from the last handleConnect, so that a connect left pending during a disconnect can be
     * replayed once DISCONNECTED arrives.
     */
    private Context mContext;

    /**
     * Round-trips through the parcel as 1 or 0.
     */
    private boolean mExternalPower = false;

    /**
     * The private codes are posted only from inside this class. The public ones name GATT events
     * whose Object[] payloads HandlerCallback unpacks by position.
     */
    private static final int HANDLER_CONNECT = 1;
    private static final int HANDLER_DISCONNECT = 2;
    private static final int HANDLER_CONTROL_EXT_POWER = 3;
    private static final int HANDLER_TIMEOUT = 4;
    public static final int HANDLER_CONNECTION_STATE_CHANGE = 5;
    public static final int HANDLER_SERVICES_DISCOVERED = 6;
    public static final int HANDLER_CHARACTERISTIC_READ = 7;
    public static final int HANDLER_CHARACTERISTIC_WRITE = 8;
    public static final int HANDLER_CHARACTERISTIC_CHANGED = 9;
    public static final int HANDLER_DESCRIPTOR_WRITE = 10;
    public static final int HANDLER_ENABLE_BLUETOOTH = 11;
    public static final int HANDLER_DISABLE_BLUETOOTH = 12;
    public static final int HANDLER_EXECUTE_REQ = 13;

    /**
     * Set only once a connection succeeds and cleared when the link drops. Request handling falls
     * back to it when a message carries no gatt, as the controlMeasuring and readExtraData
     * messages do.
     */
    private BluetoothGatt mGatt;
    /**
     * A new callback is built for each connect attempt. When the link drops it is cancelled, torn
     * down and removed from GattManager.
     */
    private MeasuringUnitGattCallback mGattCallback;

    /**
     * Added to and copied only while holding the lock on this. Every notification loops over such
     * a copy, so listeners may unregister during their own callback.
     */
    protected final List<MeasuringUnitListener> mListeners = new ArrayList<>();

    /**
     * Set when a disconnect starts the stop-listening chain. STOP_LISTENING_FOR_SENSOR_RESP turns
     * into DISCONNECT_REQ only while it is true, and the DISCONNECTED report clears it.
     */
    private boolean mShutdown;
    /**
     * Index of the calibration page being fetched. It is reset to 0 by READ_CALIBRATION_DATA_REQ
     * and by disconnectCurrentGatt.
     */
    private int mPage = 0;

    /**
     * Created by the first connect() on the context's main looper. Until then sendMessageDelayed,
     * disconnect, setTimeout and readExtraData drop their requests.
     */
    private Handler mHandler;
    /**
     * Remembers a power-on request made before the handshake reached DONE. It is applied at
     * START_LISTENING_FOR_CHARGING_RESP and cleared by power-off or handleDisconnect.
     */
    private boolean mEnableLasersOnConnect;
    /**
     * Last power state sent. The enable-sensors timeout re-sends this value.
     */
    private boolean mSensorsEnableRequested;
    /**
     * Set when READ_MODEL_NO_REQ arrives before the serial number. READ_SERIAL_NO_RESP then
     * continues the handshake instead of stopping.
     */
    private boolean mReadDataOnConnect;
    /**
     * Counts failures across a whole connection attempt and is reset only by connectNewGatt.
     */
    private int mRetryCount = 0;
    /**
     * The pending flags queue a connect arriving while DISCONNECTING and a disconnect arriving
     * while CONNECTING. They are applied when the link reaches the opposite state.
     */
    private boolean mPendingConnect;
    private boolean mPendingDisconnect;
    /**
     * retry(gatt) gives up once the count exceeds this, so the fourth failure disconnects.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * The page buffer is sized once from pages times pageSize; for example, 8 pages of 16 bytes
     * give 128 bytes. A negative product makes the array allocation throw.
     */
    public BleMeasuringUnit(BluetoothDevice device, String serialNo, int pages, int pageSize) {
        super(serialNo, device);

        Log.d(getLogName(), "BleMeasuringUnit()");

        mTotalNoPages = pages;
        mPageSize = pageSize;

        mPageArray = new byte[mTotalNoPages * mPageSize];
    }

    /**
     * Rebuilds a unit from a parcel. The page buffer starts empty and paging restarts at page 0,
     * because page contents are not parcelled.
     */
    public BleMeasuringUnit(Parcel in) {
        super(in);

        Log.d(getLogName(), "BleMeasuringUnit() " + BleMeasuringUnit.this);

        // Reads fields in exactly the order writeToParcel writes them after the superclass part:
        // power flag, page count, page size, State ordinal, DataState ordinal.
        mExternalPower = in.readInt() == 1;
        mTotalNoPages = in.readInt();
        mPageSize = in.readInt();

        mPageArray = new byte[mTotalNoPages * mPageSize];
        mPage = 0;

        // State and DataState are stored by ordinal, so reordering either enum breaks parcels
        // written before the change. No gatt comes with the parcel, so a unit parcelled while
        // its link was up or changing is restored disconnected, and connect() opens a new link.
        final State state = State.values()[in.readInt()];
        // setState broadcasts only to registered listeners, and a freshly built object has none
        // yet, so restoring the State notifies nobody.
        setState(state == State.UNINITIALIZED || state == State.ERROR ? state : State.DISCONNECTED);
        setDataState(DataState.values()[in.readInt()]);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(mExternalPower ? 1 : 0);
        out.writeInt(mTotalNoPages);
        out.writeInt(mPageSize);
        out.writeInt(getState().ordinal());
        out.writeInt(getDataState().ordinal());
    }

    @Override
    public String toString() {
        // Appears in log lines, including the one getDataState writes on every call. This method
        // must not call getDataState, or the two would recurse.
        StringBuilder sb = new StringBuilder(64);
        sb.append("(")
                .append(getName())
                .append(",")
                .append(getSerialNo())
                .append(",")
                .append(getModelNo())
                .append(")");
        return sb.toString();
    }

    @Override
    protected void setBatteryLevel(int level) {
        super.setBatteryLevel(level);

        synchronized (this) {
            for (MeasuringUnitListener mListener : new ArrayList<>(mListeners)) {
                mListener.onBatteryUpdate(this, getBatteryLevel());
            }
        }
    }

    @Override
    protected void setIsCharging(boolean isCharging) {
        super.setIsCharging(isCharging);

        synchronized (this) {
            for (MeasuringUnitListener mListener : new ArrayList<>(mListeners)) {
                mListener.onChargingUpdate(this, isCharging());
            }
        }
    }

    /**
     * Only counts a failure; re-sending is done separately by retry(StatusRequest). With
     * MAX_RETRY_COUNT 3, counts 1 to 3 just log. The fourth failure disconnects and sets ERROR.
     */
    protected void retry(BluetoothGatt gatt) {
        mRetryCount++;

        Log.w(getLogName(), "Retry no " + mRetryCount);

        // Give up?
        if (mRetryCount > MAX_RETRY_COUNT) {
            Log.w(getLogName(), "Maximum no of retries reached!");

            handleDisconnect();
            setState(State.ERROR);
        }

    }

    /**
     * Removing any pending timer before posting a new one keeps a single timeout per power
     * request. The ExternalPowerCharacteristic write callback clears it; otherwise
     * mEnableSensorsTimerTask re-posts the state recorded in mSensorsEnableRequested.
     */
    protected void enableSensors(BluetoothGatt gatt, boolean enable) {
        Log.d("Test", "enableSensors(" + enable + ") on state: " + mState + " Ready: " + getDataState() + " / " + this.mDataState);

        mHandler.removeCallbacks(mEnableSensorsTimerTask);
        mHandler.postDelayed(mEnableSensorsTimerTask, OPERATION_TIMEOUT);

        mSensorsEnableRequested = enable;
        BleControlService.ExternalPowerCharacteristic.write(gatt, enable);
    }

    /**
     * The KeyCharacteristic write callback turns completion of this write into
     * WRITE_STORAGE_KEY_RESP. That response starts calibration paging at page 0.
     */
    protected abstract void writeStorageKey(BluetoothGatt gatt);

    /**
     * Its completion must reach handleBleResponse as START_LISTENING_FOR_SENSOR_RESP for the
     * handshake to move on to the accelerometer.
     */
    protected abstract void startListeningForSensor(BluetoothGatt gatt);

    /**
     * Last step of the stop chain. Its response disconnects only when mShutdown is set.
     */
    protected abstract void stopListeningForSensor(BluetoothGatt gatt);

    /**
     * Its completion must come back as START_LISTENING_FOR_ACCELEROMETER_RESP for battery
     * notifications to be enabled next.
     */
    protected abstract void startListeningForAccelerometer(BluetoothGatt gatt);

    /**
     * Its completion must come back as STOP_LISTENING_FOR_ACCELEROMETER_RESP for the sensor stop
     * to follow.
     */
    protected abstract void stopListeningForAccelerometer(BluetoothGatt gatt);

    /**
     * Returns the page to read after page. The result must stay below the page count, because it
     * indexes mPageArray at result*mPageSize.
     */
    protected abstract int getNextPageIndex(int page);

    /**
     * Called with the index just stored after each page arrives. True ends paging and hands
     * mPageArray to verification or to setCalibrationData.
     */
    protected abstract boolean hasReadAllPages(int page);

    /**
     * Broadcasts only when the value actually changes, so setting the current State again is
     * silent. handleConnect calls broadcastStateStatus directly when it needs a re-send.
     */
    protected void setState(State state) {
        final State prevState;
        synchronized (mStateLock) {
            prevState = mState;
        }

        if (prevState != state) {
            Log.i(getLogName(), "State-change: " + prevState + " -> " + state);

            synchronized (mStateLock) {
                mState = state;
            }

            // Update listeners
            broadcastStateStatus();
        }
    }

    /**
     * Unlike setState, this never notifies listeners. handleBleResponse broadcasts on its own
     * after the DataState steps listeners should see.
     */
    private void setDataState(DataState state) {
        final DataState prevState;
        synchronized (mDataStateLock) {
            prevState = mDataState;
        }

        if (prevState != state) {
            Log.i(getLogName(), "DataState-change: " + prevState + " -> " + state + "(" + this + ")");

            synchronized (mDataStateLock) {
                mDataState = state;
            }
        }
    }

    /**
     * Each onStateChange receives null as its request argument. The lock on this is reentrant, so
     * a listener may register or unregister from inside its callback on the same thread.
     */
    private void broadcastStateStatus() {
        Log.d("Test", "broadCastStateStus " + mState);
        synchronized (this) {
            final List<MeasuringUnitListener> listeners = new ArrayList<>(mListeners);
            for (MeasuringUnitListener listener : listeners) {
                Log.d("Test", "broadCastStateStus inside for loop " + mState);
                listener.onStateChange(this, mState, null);
            }
        }
    }

    /**
     * Handles notifications: battery and charging values update state and notify listeners, and
     * other UUIDs fall through untouched. Being protected, it can be extended by subclasses.
     */
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");
            return;
        }

        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();

        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(uuid)) {
            setBatteryLevel(BleBatteryService.BatteryLevelCharacteristic.getLevel(value));
        } else if (BleControlService.ChargingStatusCharacteristic.UUID.equals(uuid)) {
            setIsCharging(BleControlService.ChargingStatusCharacteristic.isCharging(value));
        }
    }

    /**
     * The first byte of the written client configuration value decides direction. Standard enable
     * values are non-zero and the disable value is zero, so one callback yields either a START_ or
     * a STOP_ response. status is only logged.
     */
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(getLogName(), "handleOnDescriptorWrite(,," + status + ") on thread " + Thread.currentThread().getName());

        if (descriptor == null || descriptor.getCharacteristic() == null) {
            Log.w(getLogName(), "Got null descriptor or characteristic");
            retry(gatt);
            return;
        }

        UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
        byte[] value = descriptor.getValue();
        final boolean isListening = value[0] != 0;

        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(characteristicUuid)) {
            if (isListening) handleBleResponse(StatusResponse.START_LISTENING_FOR_BATTERY_RESP, gatt);
            else handleBleResponse(StatusResponse.STOP_LISTENING_FOR_BATTERY_RESP, gatt);
        } else if (BleControlService.ChargingStatusCharacteristic.UUID.equals(characteristicUuid)) {
            if (isListening) handleBleResponse(StatusResponse.START_LISTENING_FOR_CHARGING_RESP, gatt);
            else handleBleResponse(StatusResponse.STOP_LISTENING_FOR_CHARGING_RESP, gatt);
        }
    }

    /**
     * Reached through HANDLER_CONTROL_EXT_POWER and through the deferred power-on at
     * START_LISTENING_FOR_CHARGING_RESP. It always writes through mGatt.
     */
    protected void handleEnableSensors(boolean enable) {
        Log.d("Test", "handleEnableSensors() on thread " + Thread.currentThread().getName());

        enableSensors(mGatt, enable);
    }

    /**
     * Fires when a delay set by setTimeout passes. It does not look at the state, so from
     * DISCONNECTED the unit still ends in ERROR.
     */
    protected void handleTimeout() {
        Log.d(getLogName(), "handleTimeout() in state: " + mState.toString());
        setErrorandDisconnect();
    }

    private void setErrorandDisconnect() {
        Log.d(getLogName(), "setErrorAndDisconnect()");
        // handleDisconnect must run before ERROR is set, because it branches on the current state
        // and matches no case once the state is ERROR.
        handleDisconnect();
        setState(BleMeasuringUnit.State.ERROR);
    }

    /**
     * status 0 is GATT success. CONNECTED is acted on only when not already CONNECTED, and
     * DISCONNECTED only when not already DISCONNECTED, so repeated reports are ignored. Any other
     * status ends in disconnect and ERROR.
     */
    private void handleOnConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("getLogName()", "handleOnConnectionStateChange() status: " + status + " newState: " + newState + " " + gatt);

        if (status == 0) {
            if (BluetoothProfile.STATE_CONNECTED == newState && mState != BleMeasuringUnit.State.CONNECTED) {
                // Just connected
                Log.i("getLogName()", "Connected to " + gatt.getDevice().getAddress() + " " +
                        gatt);
                mGatt = gatt;
                // Registers the live gatt and its callback in GattManager under the device
                // address. The disconnect branch removes them under the same key.
                GattManager.storeGatt(mGatt.getDevice().getAddress(), mGatt, mGattCallback);

                // CONNECTED must be set before the pending-disconnect check, because
                // handleDisconnect only drops a link from CONNECTED. With DataState still NOT_SET,
                // it calls disconnectCurrentGatt directly.
                setState(BleMeasuringUnit.State.CONNECTED);
                mPendingConnect = false;

                if (mPendingDisconnect) {
                    // User/logic has requested disconnect in the meantime
                    Log.d("getLogName()", "mPendingIntent true");
                    handleDisconnect();
                    mPendingDisconnect = false;
                } else {
                    // Start discovery on current context
                    Log.d("getLogName()", "mPendingIntent else true");
                    gatt.discoverServices();
                    // If neither serial nor model request runs within 20 s, the discovery timer
                    // sets ERROR and disconnects.
                    mHandler.postDelayed(mDiscoveryTimerTask, DISCOVERY_TIMEOUT);
                }
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState && mState != BleMeasuringUnit.State.DISCONNECTED) {
                // Just disconnected
                Log.d("getLogName()", "Unit " + getSerialNo() + " has now been disconnected." + mGatt);

                // Cleanup happens here rather than in disconnectCurrentGatt, because the stack
                // confirms the drop only through this report.
                if (mGatt != null) {
                    Log.d("getLogName()", "gatt not null");
                    GattManager.removeGatt(mGatt.getDevice().getAddress());

                    mGatt = null;
                } else {
                    Log.w("getLogName()", "Gatt was null. Could not close properly");
                }

                if (mGattCallback != null) {
                    Log.d("getLogName()", "gattCallBack not null");

                    mGattCallback.cancel();
                    mGattCallback.teardown();
                    GattManager.removeCallback(mGattCallback);
                    mGattCallback = null;
                } else {
                    Log.w("getLogName()", "handleOnConnectionStateChange() Gatt-callback was null. Could not close properly");
                }

                // Cleared so the next connection starts with no shutdown in progress.
                mShutdown = false;
                setState(State.DISCONNECTED);

                // Replays a connect that arrived while a disconnect was under way, using the
                // context kept from the last handleConnect.
                if (mPendingConnect) {
                    Log.d("getLogName()", "Pending connect in disconnect");
                    if (mContext != null) {
                        Log.d("getLogName()", "context not null");
                        handleConnect(mContext);
                    }
                    mPendingConnect = false;
                }
            }
        } else {
            // Status other than success
            Log.w("getLogName()", "Got onConnectionStateChange(status=" + status + ", newState= " + newState + ") in state " + getState());

            // Failure statuses are never retried here; HandlerCallback has already turned the
            // listed version-specific codes into 0.
            setErrorandDisconnect();
        }
    }

    /**
     * Clears both pending flags first, so a fresh connect cancels a disconnect queued during
     * CONNECTING. Discovery then proceeds normally once CONNECTED arrives.
     */
    private void handleConnect(Context context) {
        Log.d(getLogName(), "handleConnect() in state " + mState.toString());

        if (context == null) {
            Log.d(getLogName(), "handleConnect() Context is null. Aborting");
            return;
        }

        mContext = context;
        mPendingConnect = false;
        mPendingDisconnect = false;

        // Depending on state
        switch (mState) {
            // Every state without a live link opens a new gatt.
            case UNINITIALIZED:
            case ERROR:
            case DISCONNECTED:
                connectNewGatt(context);
                break;
            case CONNECTING:
                Log.w(getLogName(), "handleConnect() Already connecting.");

                // Re-send latest state (possibly incomplete)
                broadcastStateStatus();
                break;
            case CONNECTED:
                Log.w(getLogName(), "handleConnect() Already connected.");

                // Re-send latest state (possibly incomplete)
                broadcastStateStatus();
                break;
            case DISCONNECTING:
                // Store request for later processing
                mPendingConnect = true;
                break;
        }
    }

    /**
     * Clears the deferred power-on and extra-data flags so they do not carry into the next
     * connection. From CONNECTED with DataState DONE, it unwinds notifications in the order
     * charging, battery, accelerometer, sensor, then DISCONNECT_REQ. Before DONE it drops the link
     * at once.
     */
    protected void handleDisconnect() {
        Log.d(getLogName(), "handleDisconnect() in state: " + mState.toString());

        mPendingDisconnect = false;
        mPendingConnect = false;

        mEnableLasersOnConnect = false;
        mReadDataOnConnect = false;

        switch (mState) {
            case CONNECTING:
                Log.w(getLogName(), "handleDisConnect() Already connecting. Setting pending disconnect.");
                // Applied right after CONNECTED arrives, in place of service discovery.
                mPendingDisconnect = true;
                break;
            case DISCONNECTED:
            case UNINITIALIZED:
                Log.w(getLogName(), "handleDisconnect() Already disconnected. Aborting");
                break;
            case DISCONNECTING:
                Log.w(getLogName(), "handleDisconnect() Disconnection in process. Aborting");
                break;
            case CONNECTED:
                if (mDataState == DataState.DONE) {
                    // Stop listening first; the stop chain disconnects when done
                    try {
                        stopListeningForCharging(mGatt);
                    } catch (BleException e) {
                        e.printStackTrace();
                    }
                } else {
                    disconnectCurrentGatt();
                }

                // Must be set before the stop chain's last response arrives. Responses come back
                // later as handler messages on this same thread, so setting it here is early
                // enough.
                mShutdown = true;
                break;
        }
    }

    /**
     * Starts a fresh attempt: resets the retry count and DataState and builds a new callback.
     * autoConnect false asks Android for a direct connection attempt instead of waiting for the
     * device to reappear.
     */
    private void connectNewGatt(Context context) {

        Log.d("Test", "connectNewGatt() + " + getBluetoothDevice().getAddress() + " State: " + mState);
        BluetoothGatt gatt = GattManager.getGatt(getBluetoothDevice().getAddress());

        if (mState != BleMeasuringUnit.State.CONNECTED) {
            Log.d("Test", "Inside if state not connected " + mState);

            setState(BleMeasuringUnit.State.CONNECTING);
            mRetryCount = 0;
            setDataState(DataState.NOT_SET);

            // Get GATT and callback
            mGattCallback = new MeasuringUnitGattCallback(mHandler, getLogName());
            getBluetoothDevice().connectGatt(context, false, mGattCallback);
        } else {

            Log.d("Test", "reusing gatt " + getBluetoothDevice().getAddress() + " gatt: " + gatt);

        }
    }

    /**
     * Only asks the stack to disconnect. Clearing mGatt, the callback and the GattManager entry
     * waits for the DISCONNECTED report.
     */
    private void disconnectCurrentGatt() {
        Log.d(getLogName(), "disconnectCurrentGatt()");

        if (mGatt != null) {
            // Trying to disconnect from known gatt

            mGatt.disconnect();
        } else {
            Log.w(getLogName(), "disconnectCurrentGatt() Gatt reference was null " + this);
        }

        // Start from page 0 on next connect
        mPage = 0;
    }

    /**
     * Posts the next request 50 ms later with the gatt that answered, or mGatt. The full handshake
     * order is serial number, model, battery, charging, firmware, sub firmware, sub hardware,
     * storage key, calibration, sensor, accelerometer, then battery and charging notifications. A
     * null nextRequest ends the chain.
     */
    protected void handleBleResponse(StatusResponse response, BluetoothGatt gatt) {
        Log.v("Test", "handleBleResponse " + response + " Gatt: " + gatt);

        if (gatt == null && mGatt == null) {
            Log.e(getLogName(), "handleBleResponse() Gatt reference was null " + this);
        }

        StatusRequest nextRequest = null;

        switch (response) {
            case DISCOVERING_RESP:
                nextRequest = StatusRequest.READ_SERIAL_NO_REQ;
                break;
            // The chain pauses here at DataState SERIAL_NO unless readExtraData asked for more
            // before the serial number arrived. Listeners are notified in both cases.
            case READ_SERIAL_NO_RESP:

                Log.d("Test", "READ_SERIAL_NO_RESP");
                setDataState(DataState.SERIAL_NO);
                if (mReadDataOnConnect) {
                    nextRequest = StatusRequest.READ_MODEL_NO_REQ;
                }
                broadcastStateStatus();

                break;
            case READ_MODEL_NO_RESP:
                nextRequest = StatusRequest.READ_BATTERY_LEVEL_REQ;
                break;
            // BATTERY is the only intermediate DataState listeners hear about between SERIAL_NO
            // and DONE.
            case READ_BATTERY_LEVEL_RESP:
                setDataState(DataState.BATTERY);
                nextRequest = StatusRequest.READ_CHARGING_STATUS_REQ;
                broadcastStateStatus();

                break;
            case READ_CHARGING_STATUS_RESP:
                nextRequest = StatusRequest.READ_FIRMWARE_REVISION_REQ;
                break;
            case READ_FIRMWARE_REVISION_RESP:
                nextRequest = StatusRequest.READ_SUB_FIRMWARE_REVISION_REQ;
                break;
            case READ_SUB_FIRMWARE_REVISION_RESP:
                nextRequest = StatusRequest.READ_SUB_HARDWARE_REVISION_REQ;
                break;
            case READ_SUB_HARDWARE_REVISION_RESP:
                nextRequest = StatusRequest.WRITE_STORAGE_KEY_REQ;
                break;
            case WRITE_STORAGE_KEY_RESP:
                nextRequest = StatusRequest.READ_CALIBRATION_DATA_REQ;
                break;
            // Listeners get the calibration data before sensor listening starts, whether it came
            // from the verified cache or from a fresh read.
            case READ_CALIBRATION_DATA_RESP:
                nextRequest = StatusRequest.START_LISTENING_FOR_SENSOR_REQ;
                for (MeasuringUnitListener mListener : new ArrayList<>(mListeners)) {
                    mListener.onCalibrationUpdate(this, getCalibrationData());
                }
                break;
            case START_LISTENING_FOR_SENSOR_RESP:
                nextRequest = StatusRequest.START_LISTENING_FOR_ACCELEROMETER_REQ;
                break;
            case START_LISTENING_FOR_ACCELEROMETER_RESP:
                nextRequest = StatusRequest.START_LISTENING_FOR_BATTERY_REQ;
                break;
            case START_LISTENING_FOR_BATTERY_RESP:
                nextRequest = StatusRequest.START_LISTENING_FOR_CHARGING_REQ;
                break;
            case START_LISTENING_FOR_CHARGING_RESP:
                // Enable sensors if requested before the unit was ready
                Log.d("Test", "START_LISTENING_FOR_CHARGING_RESP " + mEnableLasersOnConnect);

                // DONE is what isDeviceReady, and therefore a later power request and
                // handleDisconnect, check.
                setDataState(DataState.DONE);
                if (mEnableLasersOnConnect) {
                    Log.d("Test", "enabling sensors on connect");
                    handleEnableSensors(true);
                }
                broadcastStateStatus();

                break;
            case STOP_LISTENING_FOR_CHARGING_RESP:
                nextRequest = StatusRequest.STOP_LISTENING_FOR_BATTERY_REQ;
                break;
            case STOP_LISTENING_FOR_BATTERY_RESP:
                nextRequest = StatusRequest.STOP_LISTENING_FOR_ACCELEROMETER_REQ;
                break;
            case STOP_LISTENING_FOR_ACCELEROMETER_RESP:
                nextRequest = StatusRequest.STOP_LISTENING_FOR_SENSOR_REQ;
                break;
            case STOP_LISTENING_FOR_SENSOR_RESP:
                // Without mShutdown, a stop chain ends here and leaves the link open.
                if (mShutdown) {
                    // Done - kill gatt
                    nextRequest = StatusRequest.DISCONNECT_REQ;
                }
                break;
            case CONTROL_EXTERNAL_POWER_ON_RESP:
                nextRequest = null;
                Log.d(getLogName(), "CONTROL_EXTERNAL_POWER_ON_RESP : " + response + " (This is OK)");
                break;
            case CONTROL_EXTERNAL_POWER_OFF_RESP:
                break;
            default:
                Log.d(getLogName(), "Unhandled response : " + response + " (This is OK)");
                break;
        }

        // Queue next if any
        if (null != nextRequest) {
            sendMessageDelayed(HANDLER_EXECUTE_REQ, new Object[]{(null != gatt) ? gatt : mGatt, nextRequest}, 50);
        }
    }

    /**
     * status is only logged, so discovery counts as finished whatever it reports. removeTimeout
     * cancels a caller's setTimeout. The discovery timer stays until READ_SERIAL_NO_REQ runs 50 ms
     * later.
     */
    private void handleOnServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(getLogName(), "handleOnServicesDiscovered(," + status + ") on thread " + Thread.currentThread().getName());

        removeTimeout();
        handleBleResponse(StatusResponse.DISCOVERING_RESP, gatt);
    }

    /**
     * Dispatches on the characteristic UUID; status is only logged. Each recognised read stores
     * its value and reports the matching response, so the handshake advances one read at a time.
     */
    private void handleOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(getLogName(), "handleOnCharacteristicRead() status: " + status);

        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");

            // Let's try again
            retry(gatt);
            return;
        }

        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read battery level");

            int level = BleBatteryService.BatteryLevelCharacteristic.getLevel(characteristic.getValue());

            // A level of -1 counts as a failed read. retry(gatt) raises the count and, while it is
            // at most 3, the read is re-posted 1 s later. On the fourth failure the count reaches
            // 4, so the unit disconnects instead.
            if (-1 == level) {
                // Unknown value read
                retry(gatt);
                if (mRetryCount <= MAX_RETRY_COUNT) retry(StatusRequest.READ_BATTERY_LEVEL_REQ);
            } else {
                setBatteryLevel(level);
                handleBleResponse(StatusResponse.READ_BATTERY_LEVEL_RESP, gatt);
            }

        } else if (BleDeviceInformationService.SerialNumberCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read serial number");

            String serialNo = BleDeviceInformationService.SerialNumberCharacteristic.getSerialNo(characteristic);
            // A null or empty serial number counts as a failed read, under the same retry rule as
            // the battery level.
            if (TextUtils.isEmpty(serialNo)) {
                // Unknown value read
                retry(gatt);
                if (mRetryCount <= MAX_RETRY_COUNT) retry(StatusRequest.READ_SERIAL_NO_REQ);
            } else {
                setSerialNo(serialNo);
                handleBleResponse(StatusResponse.READ_SERIAL_NO_RESP, gatt);
            }
        } else if (BleDeviceInformationService.ModelNumberCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read model number");

            setModelNo(BleDeviceInformationService.ModelNumberCharacteristic.getModelNo(characteristic));
            handleBleResponse(StatusResponse.READ_MODEL_NO_RESP, gatt);
        } else if (BleDeviceInformationService.HardwareRevisionCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read hardware revision");

            setHardwareRevision(BleDeviceInformationService.HardwareRevisionCharacteristic.getHardwareRevision(characteristic));
            handleBleResponse(StatusResponse.READ_HARDWARE_REVISION_RESP, gatt);
        } else if (BleDeviceInformationService.FirmwareRevisionCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read firmware revision");

            setFirmwareRevision(BleDeviceInformationService.FirmwareRevisionCharacteristic.getFirmwareRevision(characteristic));
            handleBleResponse(StatusResponse.READ_FIRMWARE_REVISION_RESP, gatt);
        } else if (BleControlService.SubsystemHwVersionCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read subsystem hardware revision");

            setSubHardwareRevision(BleControlService.SubsystemHwVersionCharacteristic.getSubsystemHwRevision(characteristic));
            handleBleResponse(StatusResponse.READ_SUB_HARDWARE_REVISION_RESP, gatt);
        } else if (BleControlService.SubsystemSwVersionCharacteristic.UUID.equals(characteristic.getUuid())) {
            Log.v(getLogName(), "handleOnCharacteristicRead() Read subsystem firmware revision");

            setSubFirmwareRevision(BleControlService.SubsystemSwVersionCharacteristic.getSubsystemSwRevision(characteristic));
            handleBleResponse(StatusResponse.READ_SUB_FIRMWARE_REVISION_RESP, gatt);
        } else if (BleStorageService.ContentCharacteristic.UUID.equals(characteristic.getUuid())) {
            // Any content read, even one rejected below, cancels the content read timer.
            mHandler.removeCallbacks(mContentReadTimerTask);

            byte[] pageData = characteristic.getValue();

            if (null == pageData || mPageSize != pageData.length) {
                // Something's amiss - send another request
                // for the current page
                Log.w(getLogName(), "Problem reading data, re-reading!");
                writePage(gatt, mPage);
                return;
            }

            // Set page data
            Log.v(getLogName(), "handleOnCharacteristicRead() Read content page of " + characteristic.getValue().length + " bytes");
            System.arraycopy(pageData, 0, mPageArray, mPage * mPageSize, mPageSize);

            // Do we have cached data?
            if (hasCalibrationData()) {
                // Have we got all we need?
                if (hasReadAllPages(mPage)) {
                    // Run basic check
                    if (verifyCalibrationData(mPageArray)) {
                        // Ok to proceed
                        Log.v(getLogName(), "Cached calibration data checks out. Using that");

                        handleBleResponse(StatusResponse.READ_CALIBRATION_DATA_RESP, gatt);
                    } else {
                        // Cache does not match - read everything again
                        Log.w(getLogName(), "Cached version is outdated. Going to read everything");

                        // Restarting at page 0 re-reads everything. Bytes already in mPageArray
                        // are overwritten page by page.
                        clearCalibrationData();
                        mPage = 0;
                        writePage(gatt, mPage);
                    }
                } else {
                    // Nope - continue reading
                    mPage = getNextPageIndex(mPage);
                    writePage(gatt, mPage);
                }
            } else {
                // Cache does not exist
                // Have we got all we need?
                if (hasReadAllPages(mPage)) {
                    // Set calibration data
                    setCalibrationData(mPageArray);

                    // Tell listeners to cache us
                    final List<MeasuringUnitListener> listeners;
                    // The listener snapshot is taken under the lock, but storeCache runs outside
                    // it.
                    synchronized (this) {
                        listeners = new ArrayList<>(mListeners);
                    }

                    for (MeasuringUnitListener listener : listeners) {
                        listener.storeCache(this);
                    }

                    handleBleResponse(StatusResponse.READ_CALIBRATION_DATA_RESP, gatt);
                } else {
                    // Nope - continue reading
                    mPage = getNextPageIndex(mPage);
                    writePage(gatt, mPage);
                }
            }
        } else if (BleControlService.ChargingStatusCharacteristic.UUID.equals(characteristic.getUuid())) {
            // Completes the charging read step of the handshake; notification updates arrive
            // instead through handleOnCharacteristicChanged.
            setIsCharging(BleControlService.ChargingStatusCharacteristic.isCharging(characteristic));

            Log.v(getLogName(), "handleOnCharacteristicRead() Charging status");
            handleBleResponse(StatusResponse.READ_CHARGING_STATUS_RESP, gatt);
        }
    }

    /**
     * Dispatches write confirmations by UUID; status is only logged. A page index write leads to a
     * content read, so page write and content read alternate until hasReadAllPages returns true.
     */
    private void handleOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(getLogName(), "handleOnCharacteristicWrite(," + status + ") on thread " + Thread.currentThread().getName());

        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");
            retry(gatt);
            return;
        }

        Log.v(getLogName(), "handleOnCharacteristicWrite() " + characteristic.toString());

        UUID uuid = characteristic.getUuid();

        // Write storage key?
        if (BleStorageService.KeyCharacteristic.UUID.equals(uuid)) {
            Log.v(getLogName(), "handleOnCharacteristicWrite() Wrote storage key");
            handleBleResponse(StatusResponse.WRITE_STORAGE_KEY_RESP, gatt);

            // Write page-request?
        } else if (BleStorageService.PageCharacteristic.UUID.equals(uuid)) {
            // Clears the page write timer before the content read arms its own timer.
            mHandler.removeCallbacks(mPageWriteTimerTask);
            Log.v(getLogName(), "handleOnCharacteristicWrite() Indexed page " + mPage);
            // Continuous read
            readContent(gatt);

            // Control ext power?
        } else if (BleControlService.ExternalPowerCharacteristic.UUID.equals(uuid)) {

            Log.v("Test", "handleOnCharacteristicWrite() BleControlService.ExternalPowerCharacteristic " + status);
            // Confirms the power write, so the enable-sensors retry is cancelled.
            mHandler.removeCallbacks(mEnableSensorsTimerTask);
        }
    }

    /**
     * Each read helper starts a read whose answer arrives through handleOnCharacteristicRead. If
     * the service helper throws, the same request is posted again after OPERATION_TIMEOUT. This
     * one and readChargingStatus also catch NullPointerException.
     */
    private void readBatteryLevel(BluetoothGatt gatt) {
        Log.v(getLogName(), "readBatteryLevel()");

        try {
            BleBatteryService.BatteryLevelCharacteristic.read(gatt);
        } catch (BleException | NullPointerException e) {
            Log.e(getLogName(), "Error while trying to read battery level", e);

            retry(StatusRequest.READ_BATTERY_LEVEL_REQ);
        }
    }

    private void readChargingStatus(BluetoothGatt gatt) {
        Log.v(getLogName(), "readChargingStatus()");

        try {
            BleControlService.ChargingStatusCharacteristic.read(gatt);
        } catch (BleException | NullPointerException e) {
            Log.e(getLogName(), "Error while trying to read charging status", e);

            retry(StatusRequest.READ_CHARGING_STATUS_REQ);
        }
    }

    /**
     * Only BleException is caught here and in the revision reads below.
     */
    private void readSerialNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSerialNo()");

        try {
            BleDeviceInformationService.SerialNumberCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read serial number", e);

            retry(StatusRequest.READ_SERIAL_NO_REQ);
        }
    }

    private void readModelNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readModelNo()");

        try {
            BleDeviceInformationService.ModelNumberCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read model number", e);

            retry(StatusRequest.READ_MODEL_NO_REQ);
        }
    }

    /**
     * Reached only through READ_HARDWARE_REVISION_REQ; the handshake chain requests sub hardware
     * and firmware revisions but never this one.
     */
    private void readHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readHardwareRevision()");

        try {
            BleDeviceInformationService.HardwareRevisionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read hardware revision", e);

            retry(StatusRequest.READ_HARDWARE_REVISION_REQ);
        }
    }

    private void readFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readFirmwareRevision()");

        try {
            BleDeviceInformationService.FirmwareRevisionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read firmware revision", e);

            retry(StatusRequest.READ_FIRMWARE_REVISION_REQ);
        }
    }

    private void readSubHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubHardwareRevision()");

        try {
            BleControlService.SubsystemHwVersionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read subsystem hardware revision", e);

            retry(StatusRequest.READ_SUB_HARDWARE_REVISION_REQ);
        }
    }

    private void readSubFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubFirmwareRevision() " + gatt);

        try {
            BleControlService.SubsystemSwVersionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read subsystem firmware revision", e);

            retry(StatusRequest.READ_SUB_FIRMWARE_REVISION_REQ);
        }
    }

    /**
     * The listening helpers throw BleException up to handleExecuteRequest, which sets ERROR.
     * Success arrives later as a descriptor write, handled by handleOnDescriptorWrite.
     */
    private void startListeningForBattery(BluetoothGatt gatt) throws BleException {
        Log.v(getLogName(), "startListeningForBattery()");

        BleBatteryService.BatteryLevelCharacteristic.startListening(gatt);
    }

    private void stopListeningForBattery(BluetoothGatt gatt) throws BleException {
        Log.v(getLogName(), "stopListeningForBattery()");

        BleBatteryService.BatteryLevelCharacteristic.stopListening(gatt);
    }

    private void startListeningForCharging(BluetoothGatt gatt) throws BleException {
        Log.v(getLogName(), "startListeningForChargingStatus()");

        BleControlService.ChargingStatusCharacteristic.startListening(gatt);
    }

    private void stopListeningForCharging(BluetoothGatt gatt) throws BleException {
        Log.v(getLogName(), "stoptListeningForCharging()");

        BleControlService.ChargingStatusCharacteristic.stopListening(gatt);
    }

    /**
     * The content timer is armed before the read is issued. A BleException counts toward the retry
     * limit through retry(gatt).
     */
    private void readContent(BluetoothGatt gatt) {
        Log.v(getLogName(), "readContent()");
        try {
            mHandler.postDelayed(mContentReadTimerTask, OPERATION_TIMEOUT);
            BleStorageService.ContentCharacteristic.read(gatt);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * pageIx is the page requested; the log shows mPage, which every caller sets to the same value
     * first. If the write is not confirmed within OPERATION_TIMEOUT, mPageWriteTimerTask sets
     * ERROR and disconnects.
     */
    private void writePage(BluetoothGatt gatt, int pageIx) {
        Log.v(getLogName(), "writePage(, " + mPage + ") on thread " + Thread.currentThread().getName());
        try {
            mHandler.postDelayed(mPageWriteTimerTask, OPERATION_TIMEOUT);
            BleStorageService.PageCharacteristic.write(gatt, pageIx);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * Returns whether the adapter accepted the request; the switch itself completes
     * asynchronously.
     */
    private boolean setBluetooth(boolean enable) {
        Log.v(getLogName(), "setBluetooth() enable: " + enable);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final boolean status;

        if (enable) status = adapter.enable();
        else status = adapter.disable();

        return status;
    }

    /**
     * Drops the message when connect() has not yet created the handler. A zero delay still queues
     * behind messages already waiting.
     */
    private void sendMessageDelayed(int what, Object message, long delay) {
        if (mHandler == null) return;

        Message msg = mHandler.obtainMessage(what, message);
        if (0L == delay) {
            msg.sendToTarget();
        } else {
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void sendMessage(int what, Object message) {
        sendMessageDelayed(what, message, 0L);
    }

    /**
     * Removes every pending message with this code, not just the newest.
     */
    private void removeMessage(int what) {
        if (mHandler == null) return;

        Log.d(getLogName(), "removeMessage() " + eventToString(what));
        mHandler.removeMessages(what);
    }

    /*
     * Some external stuff
     */
    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    /**
     * Logs on every call, including the calls made while logging elsewhere.
     */
    public DataState getDataState() {
        synchronized (mDataStateLock) {
            Log.d(getLogName(), "DataState: " + mDataState + " (" + this + ")");

            return mDataState;
        }
    }

    /**
     * Null listeners and listeners already registered are ignored, so each listener is notified
     * once per event.
     */
    public void registerListener(MeasuringUnitListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            Log.d(getLogName(), "registerListener " + listener);

            synchronized (this) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(MeasuringUnitListener listener) {
        Log.d(getLogName(), "unregisterListener " + listener);

        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * The request carries no gatt, so handleExecuteRequest falls back to mGatt. Before connect()
     * the request is lost because no handler exists yet.
     */
    public void controlMeasuring(boolean on) {
        Log.d("Test", "controlMeasuring() measure: " + on + " state: " + mState + " status: ");

        if (on) {
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.CONTROL_EXTERNAL_POWER_ON_REQ});
        } else {
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.CONTROL_EXTERNAL_POWER_OFF_REQ});
        }
    }

    /**
     * The first call fixes the handler to this context's main looper, and later calls reuse it.
     * The context travels inside the message and is kept for replays.
     */
    public void connect(Context context) {
        Log.d("getLogName()", "connect()");

        // Defer handler creation until needed
        if (mHandler == null) mHandler = new Handler(context.getMainLooper(), new HandlerCallback());
        sendMessage(HANDLER_CONNECT, new Object[]{context});
    }

    /**
     * Ignored before any connect(). Because of the 1.5 s delay, a connect() posted right after
     * this one is handled first.
     */
    public void disconnect() {
        if (mHandler == null) return;

        Log.d(getLogName(), "disconnect()");
        sendMessageDelayed(HANDLER_DISCONNECT, null, DISCONNECT_DELAY);
    }

    /**
     * Each call adds another timeout message, and removeTimeout clears all of them. On expiry
     * handleTimeout disconnects and sets ERROR.
     */
    public void setTimeout(long millis) {
        if (mHandler == null) return;

        Log.d(getLogName(), "setTimeout() " + millis);
        sendMessageDelayed(HANDLER_TIMEOUT, null, millis);
    }

    public void removeTimeout() {
        removeMessage(HANDLER_TIMEOUT);
    }

    /**
     * At DataState SERIAL_NO this reads the model number at once and the handshake runs to DONE.
     * Earlier, it only sets mReadDataOnConnect, so the chain continues once the serial number
     * arrives.
     */
    public void readExtraData() {
        Log.d("Test", "ReadExtraData()");
        if (mHandler != null)
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.READ_MODEL_NO_REQ});

    }

    public boolean isDeviceReady() {
        return getDataState() == DataState.DONE;
    }

    /**
     * True only at exactly SERIAL_NO, so it is false again once BATTERY or DONE is reached.
     */
    public boolean hasSerialData() {
        return getDataState() == DataState.SERIAL_NO;
    }

    public boolean isUnitSeleced() {
        return mUnitSelected;
    }

    public void setUnitSeleced(boolean unitSeleced) {
        this.mUnitSelected = unitSeleced;
    }

    /**
     * Linear search returning the first unit whose device address equals address. It returns null
     * for an empty set, a null address or no match.
     */
    public static MeasuringUnit getDeviceFromSet(Set<MeasuringUnit> units, String address) {
        if (units.size() == 0 || null == address) return null;

        Log.v(BleMeasuringUnit.class.getSimpleName(), "Looking through cache. " + units.size() + " devices..");

        MeasuringUnit unit = null;

        for (MeasuringUnit u : units) {
            if (address.equals(u.getBluetoothDevice().getAddress())) {
                unit = u;
                break;
            }
        }

        return unit;
    }

    /**
     * Runs on the handler thread. A null gatt is replaced by mGatt when one exists, and each
     * request starts exactly one GATT operation or state step.
     */
    private void handleExecuteRequest(BluetoothGatt gatt, StatusRequest request) {
        Log.v(getLogName(), "handleExecuteRequest() " + request.toString() + " " + gatt + " ");

        // Fall back on current gatt
        if (gatt == null && mGatt != null) {
            gatt = mGatt;
        }

        switch (request) {
            case DISCONNECT_REQ:
                disconnectCurrentGatt();
                break;
            case READ_BATTERY_LEVEL_REQ:
                readBatteryLevel(gatt);
                break;
            case READ_CHARGING_STATUS_REQ:
                readChargingStatus(gatt);
                break;
            case READ_SERIAL_NO_REQ:
                Log.d("Test", "READ_SERIAL_NO_REQ");
                mHandler.removeCallbacks(mDiscoveryTimerTask);
                // The serial number is read only from NOT_SET. The broadcast happens whether or
                // not a read was started.
                if (getDataState().ordinal() < DataState.SERIAL_NO.ordinal()) {
                    readSerialNo(gatt);
                }
                broadcastStateStatus();
                break;
            case READ_MODEL_NO_REQ:
                if (hasSerialData()) {
                    readModelNo(gatt);
                } else {
                    // Read when the serial number has arrived
                    mReadDataOnConnect = true;
                }
                mHandler.removeCallbacks(mDiscoveryTimerTask);
                break;
            case READ_HARDWARE_REVISION_REQ:
                readHardwareRevision(gatt);
                break;
            case READ_FIRMWARE_REVISION_REQ:
                readFirmwareRevision(gatt);
                break;
            case READ_SUB_HARDWARE_REVISION_REQ:
                readSubHardwareRevision(gatt);
                break;
            case READ_SUB_FIRMWARE_REVISION_REQ:
                readSubFirmwareRevision(gatt);
                break;
            case WRITE_STORAGE_KEY_REQ:
                writeStorageKey(gatt);
                break;
            case READ_CALIBRATION_DATA_REQ:
                // Calibration paging always starts at page 0, whatever page a previous pass
                // stopped on.
                mPage = 0;
                writePage(gatt, mPage);
                break;
            case CONTROL_EXTERNAL_POWER_ON_REQ:
                Log.d("Test", "Enabling Sensors CONTROL_EXTERNAL_POWER_ON_REQ ");
                // When the unit is not yet CONNECTED with DataState DONE, the request is only
                // remembered and the state is re-broadcast.
                if (State.CONNECTED == mState && isDeviceReady()) {
                    Log.d("Test", "Enabling Sensors ");
                    enableSensors(gatt, true);
                } else {
                    // Enable once the unit is ready
                    Log.d("Test", "Lasers on. Device is not ready " + mState + " " + mDataState + " ");
                    mEnableLasersOnConnect = true;
                }
                broadcastStateStatus();
                break;
            case CONTROL_EXTERNAL_POWER_OFF_REQ:
                Log.d("Test", "Enabling Sensors CONTROL_EXTERNAL_POWER_OFF_REQ ");
                // Power-off also cancels a power-on that is still waiting for the handshake to
                // finish.
                mEnableLasersOnConnect = false;
                if (State.CONNECTED == mState && isDeviceReady()) {
                    enableSensors(gatt, false);
                } else {
                    Log.d("Test", "Lasers off. Device is not ready " + mState + " " + mDataState);
                }
                break;
            case START_LISTENING_FOR_BATTERY_REQ:
                try {
                    startListeningForBattery(gatt);
                } catch (BleException e) {
                    e.printStackTrace();
                    // A BleException while changing notifications moves the unit to ERROR.
                    setState(State.ERROR);
                }
                break;
            case STOP_LISTENING_FOR_BATTERY_REQ:
                try {
                    stopListeningForBattery(gatt);
                } catch (BleException e) {
                    e.printStackTrace();
                    setState(State.ERROR);
                }
                break;
            case START_LISTENING_FOR_CHARGING_REQ:
                try {
                    startListeningForCharging(gatt);
                } catch (BleException e) {
                    Log.e(getLogName(), e.getMessage());
                    setState(State.ERROR);
                }
                break;
            case STOP_LISTENING_FOR_CHARGING_REQ:
                try {
                    stopListeningForCharging(gatt);
                } catch (BleException e) {
                    Log.e(getLogName(), e.getMessage());
                    setState(State.ERROR);
                }
                break;
            case START_LISTENING_FOR_SENSOR_REQ:
                startListeningForSensor(gatt);
                break;
            case STOP_LISTENING_FOR_SENSOR_REQ:
                stopListeningForSensor(gatt);
                break;
            case START_LISTENING_FOR_ACCELEROMETER_REQ:
                startListeningForAccelerometer(gatt);
                break;
            case STOP_LISTENING_FOR_ACCELEROMETER_REQ:
                stopListeningForAccelerometer(gatt);
                break;
            default:
                Log.e(getLogName(), "Unsupported request " + request.toString() + " " + this);
                break;
        }
    }

    /**
     * Captures mGatt when posting and re-runs request after OPERATION_TIMEOUT through
     * handleExecuteRequest, without touching mRetryCount.
     */
    private void retry(StatusRequest request) {
        sendMessageDelayed(HANDLER_EXECUTE_REQ, new Object[]{mGatt, request}, OPERATION_TIMEOUT);
    }

    /**
     * Names codes only for log lines; unlisted codes, such as HANDLER_EXECUTE_REQ, yield an empty
     * name.
     */
    private String eventToString(int what) {
        switch (what) {
            case HANDLER_CONNECT:
                return "HANDLER_CONNECT";
            case HANDLER_DISCONNECT:
                return "HANDLER_DISCONNECT";
            case HANDLER_CONNECTION_STATE_CHANGE:
                return "HANDLER_CONNECTION_STATE_CHANGE";
            case HANDLER_SERVICES_DISCOVERED:
                return "HANDLER_SERVICES_DISCOVERED";
            case HANDLER_CHARACTERISTIC_READ:
                return "HANDLER_CHARACTERISTIC_READ";
            case HANDLER_CHARACTERISTIC_WRITE:
                return "HANDLER_CHARACTERISTIC_WRITE";
            case HANDLER_CHARACTERISTIC_CHANGED:
                return "HANDLER_CHARACTERISTIC_CHANGED";
            case HANDLER_DESCRIPTOR_WRITE:
                return "HANDLER_DESCRIPTOR_WRITE";
            case HANDLER_CONTROL_EXT_POWER:
                return "HANDLER_CONTROL_EXT_POWER";
            case HANDLER_TIMEOUT:
                return "HANDLER_TIMEOUT";
        }
        return "";
    }

    /**
     * Fires when a page index write is not confirmed within OPERATION_TIMEOUT, ending paging with
     * ERROR and a disconnect.
     */
    private Runnable mPageWriteTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Page write timed out");

            setErrorandDisconnect();
        }
    };

    /**
     * Only logs a warning when a content read takes longer than OPERATION_TIMEOUT.
     */
    private Runnable mContentReadTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Content read timed out");
        }
    };

    /**
     * On timeout the last requested power state (on or off) is sent again after
     * OPERATION_TIMEOUT.
     */
    private Runnable mEnableSensorsTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w("Test", "Enable Sensors timed out");

            // Try to send again
            retry(mSensorsEnableRequested ? StatusRequest.CONTROL_EXTERNAL_POWER_ON_REQ : StatusRequest.CONTROL_EXTERNAL_POWER_OFF_REQ);
        }
    };

    /**
     * Posted when discovery starts and removed by the serial or model request. If it fires, the
     * unit sets ERROR and disconnects.
     */
    private Runnable mDiscoveryTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Discovery timed out");

            setErrorandDisconnect();
        }
    };

    /*
     * Main state machine
     */
    private class HandlerCallback implements Handler.Callback {
        /**
         * Payloads are Object[] read by position: EXECUTE_REQ is [gatt, request];
         * CHARACTERISTIC_READ and WRITE are [gatt, characteristic, status]; CHANGED is [gatt,
         * characteristic]; DESCRIPTOR_WRITE is [gatt, descriptor, status]; SERVICES_DISCOVERED is
         * [gatt, status]; CONNECTION_STATE_CHANGE is [gatt, status, newState]; CONNECT is
         * [context]; CONTROL_EXT_POWER is [enable].
         */
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case HANDLER_EXECUTE_REQ:
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    StatusRequest request = (StatusRequest) ((Object[]) message.obj)[1];
                    handleExecuteRequest(gatt, request);
                    break;
                case HANDLER_CHARACTERISTIC_READ:
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((Object[]) message.obj)[1];
                    int status = (int) ((Object[]) message.obj)[2];
                    handleOnCharacteristicRead(gatt, characteristic, status);
                    break;
                case HANDLER_CHARACTERISTIC_WRITE:
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    characteristic = (BluetoothGattCharacteristic) ((Object[]) message.obj)[1];
                    status = (int) ((Object[]) message.obj)[2];
                    handleOnCharacteristicWrite(gatt, characteristic, status);
                    break;
                case HANDLER_CHARACTERISTIC_CHANGED:
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    characteristic = (BluetoothGattCharacteristic) ((Object[]) message.obj)[1];
                    handleOnCharacteristicChanged(gatt, characteristic);
                    break;
                case HANDLER_DESCRIPTOR_WRITE:
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) ((Object[]) message.obj)[1];
                    status = (int) ((Object[]) message.obj)[2];

                    handleOnDescriptorWrite(gatt, descriptor, status);
                    break;
                case HANDLER_SERVICES_DISCOVERED:
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];
                    status = (int) ((Object[]) message.obj)[1];
                    handleOnServicesDiscovered(gatt, status);
                    break;
                case HANDLER_CONNECTION_STATE_CHANGE:

                    Log.d("Test", "HANDLER_CONNECTION_STATE_CHANGE @BleMeasuringUnit");
                    gatt = (BluetoothGatt) ((Object[]) message.obj)[0];

                    int connectionStatus = (int) ((Object[]) message.obj)[1];
                    int connectionState = (int) ((Object[]) message.obj)[2];
                    Log.d("Test", "status " + connectionStatus + " newState " + connectionState + " SDK " + Build.VERSION.SDK_INT);

                    // Treat these statuses as success on the affected Android versions
                    if (connectionStatus == 22 && (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22))
                        connectionStatus = 0;
                    if (connectionStatus == 133 && Build.VERSION.SDK_INT == 19) connectionStatus = 0;

                    // After the rewrite above, those codes take the success branch in
                    // handleOnConnectionStateChange instead of the error path.
                    handleOnConnectionStateChange(gatt, connectionStatus, connectionState);
                    break;
                case HANDLER_CONNECT:
                    Context context = (Context) ((Object[]) message.obj)[0];
                    handleConnect(context);
                    break;
                case HANDLER_DISCONNECT:
                    handleDisconnect();
                    break;
                case HANDLER_CONTROL_EXT_POWER:
                    boolean enable = (boolean) ((Object[]) message.obj)[0];
                    handleEnableSensors(enable);
                    break;
                case HANDLER_TIMEOUT:
                    handleTimeout();
                    break;
                case HANDLER_ENABLE_BLUETOOTH:
                    setBluetooth(true);
                    break;
                case HANDLER_DISABLE_BLUETOOTH:
                    setBluetooth(false);
                    // Turns the adapter off, then asks for it to be turned on again 1 s later
                    // through HANDLER_ENABLE_BLUETOOTH.
                    sendMessageDelayed(HANDLER_ENABLE_BLUETOOTH, null, 1000);
                    break;
                default:
                    Log.w(getLogName(), "Unknown message type " + message.what);
                    // Returning false lets the Handler run its own handleMessage for codes this
                    // callback does not know.
                    return false;
            }
            return true;
        }
    }

    /**
     * This class always passes null as statusRequest to onStateChange, and it never calls
     * onAccelerometerUpdate or onPsdUpdate itself.
     */
    public interface MeasuringUnitListener {
        void onStateChange(BleMeasuringUnit self, State state, StatusRequest statusRequest);

        void onBatteryUpdate(BleMeasuringUnit self, int value);

        void onChargingUpdate(BleMeasuringUnit self, boolean isCharging);

        void onAccelerometerUpdate(BleMeasuringUnit self, double x, double y, double z);

        void onPsdUpdate(BleMeasuringUnit self, double y1, double y2, double amplification);

        void onCalibrationUpdate(BleMeasuringUnit self, CalibrationData calibrationData);

        /**
         * Called only after a fresh calibration read, once setCalibrationData has stored the
         * pages, and never when verified cached data is reused.
         */
        void storeCache(BleMeasuringUnit self);
    }
}
