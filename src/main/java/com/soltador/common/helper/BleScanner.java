/*
 * Finds supported BLE measuring units, connects to each new one and tells registered callbacks
 * when a connected unit has serial data. The public start and stop calls and every platform scan
 * callback post a message to a handler on the main looper, so scan handling and the shared lists
 * run on that looper's thread. A strategy picked at construction by SDK level starts and stops the
 * platform scan. Each named, supported device with an unseen address gets a MeasuringUnitListener,
 * a connect and a timeout. Unit errors schedule delayed reconnects until the error count reaches
 * MAX_NO_OF_ERRORS, and a failed scan turns the adapter off and on again.
 */
package com.soltador.common.helper;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.R;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnitFactory;
import com.soltador.utilities.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BLE communication layer
 */
public class BleScanner {

    /**
     * Connection timeout for connection
     */
    private final static int CONNECT_TIMEOUT = 25000; //25seconds
    /**
     * Message codes for ScannerHandler. Each value picks one case in handleMessage, and that case
     * casts msg.obj to the type its sender put there.
     */
    private static final int HANDLER_ON_LE_SCAN = 0;
    private static final int HANDLER_SCAN_RESULT = 1;
    private static final int HANDLER_BATCH_RESULT = 2;
    private static final int HANDLER_SCAN_FAILED = 3;
    private static final int HANDLER_START_SCAN = 4;
    private static final int HANDLER_STOP_SCAN = 5;
    private static final int HANDLER_ENABLE_ADAPTER = 6;
    private static final String TAG = BleScanner.class.getSimpleName();
    private static final String[] TKSA_DEVICES = new String[]{"ShaftLaser", "TKSA 11", "TKSA 51", "TKSA 71"};
    /**
     * Used only by PostLollipopStartStop, which builds one ScanFilter per entry; the platform
     * reports a device matching any one of these filters.
     */
    private static final String[] TKSA_UUID = new String[]{
            "F0BA1100-C6B5-11E2-8B8B-0800200C9A66",
            "F0BA0000-C6B5-11E2-8B8B-0800200C9A66",
            "F0BA1A00-C6B5-11E2-8B8B-0800200C9A66",
            "F0BA1B00-C6B5-11E2-8B8B-0800200C9A66",
            "0000180a-0000-1000-8000-00805f9b34fb"
    };

    /**
     * Delay in milliseconds between disabling the adapter after a scan failure and enabling it
     * again.
     */
    private static final long ON_ENABLE_ADAPTER_TIME = 1500;
    /**
     * Retry interval: reconnect interval
     */
    private final static int RECONNECT_TIMEOUT = 5000; //5 seconds
    /**
     * Max no of errors before error message should be send
     */
    private final static int MAX_NO_OF_ERRORS = 10;
    /**
     * ERROR state changes counted across all units since the last handleStartScan. Only a new scan
     * start resets it, so errors from different units add up toward MAX_NO_OF_ERRORS.
     */
    private int mNoOfErrors;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Addresses already passed to connectAndReadData during the current scan. This stops a device
     * that advertises repeatedly from getting a second unit object. The list is cleared when a
     * scan starts, not when it stops.
     */
    private List<String> mBluetoothAddress = new ArrayList<>();
    /**
     * Guards against double start and double stop. handleOnScan also checks it to drop results
     * that were queued before a stop but delivered after it.
     */
    private boolean mIsScanning;
    /**
     * Set once in the constructor; handleStartScan and handleStopScan delegate to it, and it
     * stores the platform scanner and callback in the outer fields.
     */
    private StartStopScannerStrategy mStartStopScanFunctions;
    /**
     * ONLY USED IN PRE LOLLIPOP ENVIRONMENT
     */
    private PreLollipopScanCallback mLeScanCallback;
    private Context mContext;
    private Handler mHandler;
    /**
     * Notified of new units and of the error limit. Duplicates and null are kept out by
     * registerCallback.
     */
    private List<BleScannerCallback> mCallbacks = new ArrayList<>();
    /**
     * List of supported units to hand shake with
     */
    private List<String> mSupportedDevices;
    /**
     * One entry per unit being connected. An entry leaves when its unit reports ready, and all
     * entries are cleared on stop.
     */
    private List<MeasuringUnitListener> mListeners = new ArrayList<>();
    private ParcelCacheHelper<MeasuringUnit> mCacheHelper = new ParcelCacheHelper<>();
    /**
     * List of runnable objects that are executed delayed
     */
    private List<Runnable> mPendingExecution = new ArrayList<>();

    /**
     * Construct a BleScanner object
     *
     * @param context
     */
    public BleScanner(Context context) {
        int version = android.os.Build.VERSION.SDK_INT;
        Log.d(TAG, "Build version. Post lollipop: " + (version >= Build.VERSION_CODES.LOLLIPOP) + "(" + version + ")");
        // Lollipop and later use BluetoothLeScanner with service UUID filters; older versions use
        // the adapter's unfiltered startLeScan.
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            //Lollipop and above
            mStartStopScanFunctions = new PostLollipopStartStop();
        } else {
            mStartStopScanFunctions = new PreLollipopStartStop();
        }
        Log.v(TAG, "BleScanner " + this);
        mContext = context;
        // Every scan message is handled by ScannerHandler on the main looper, whatever thread
        // posted it.
        mHandler = new Handler(mContext.getMainLooper(), new ScannerHandler());
        // handleOnScan compares a device name to these entries with equals, so a match must be
        // exact.
        mSupportedDevices = Arrays.asList(mContext.getResources().getStringArray(R.array.supported_units));
    }

    /**
     * Handles the request to start scanning for BLE Devices
     *
     * @param adapter the adapter on which scan should be performed
     */
    private void handleStartScan(BluetoothAdapter adapter) {
        Log.v(TAG, "handleStartScan()");
        // A second start while scanning is ignored, so the error count and the address list are
        // reset only for a new scan.
        if (!mIsScanning) {
            mIsScanning = true;
            mNoOfErrors = 0;
            mBluetoothAddress.clear();
            try {
                // An IllegalStateException here is only printed, and mIsScanning stays true, so a
                // later start is ignored until stopScan runs.
                mStartStopScanFunctions.startScan(adapter);
            } catch (IllegalStateException e) {
                if (Log.isEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the request of stop scanning
     *
     * @param adapter
     */
    private void handleStopScan(BluetoothAdapter adapter) {
        Log.v(TAG, "handleStopScan() " + mIsScanning);
        if (mIsScanning) {
            mIsScanning = false;
            try {
                mStartStopScanFunctions.stopScan(adapter);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
            /*
             * Stop connection with all devices
             */
            for (MeasuringUnitListener listener : mListeners) {
                BleMeasuringUnit unit = listener.getMeasuringUnit();
                if (unit != null) {
                    //don't remove selected unit
                    if (unit.isUnitSeleced()) {
                        Log.d(TAG, "Not removing " + unit.getSerialNo() + " because selected");
                        continue;
                    }
                    Log.v(TAG, "Disconnecting " + unit.getSerialNo());
                    unit.unregisterListener(listener);
                    unit.removeTimeout();
                    unit.disconnect();
                }
            }
            mListeners.clear();

            // Removes waiting Reconnect tasks from the handler so that no unit reconnects after
            // the scan has stopped.
            for (Runnable pendingExecution : mPendingExecution) {
                mHandler.removeCallbacks(pendingExecution);
            }
            mPendingExecution.clear();
        }
    }

    /**
     * Method that is called from the pre-lollipop scan when a result is found.
     *
     * @param device device that was found during scanning.
     */
    private void handleOnLeScan(BluetoothDevice device) {
        handleOnScan(device);
    }

    /**
     * Method that is called when result is found on the scan (post lollipop)
     *
     * @param callbackType callback
     * @param result       The result
     */
    private void handleOnScanResult(int callbackType, ScanResult result) {
        if (result != null && result.getDevice() != null) {
            handleOnScan(result.getDevice());
        }
    }

    /**
     * Handles when a scan result should be processed
     *
     * @param device the result
     */
    private void handleOnScan(BluetoothDevice device) {
        // Devices without a name are dropped because support is decided by name.
        if (device == null || device.getName() == null) {
            return;
        }
        if (!mIsScanning) {
            Log.w(TAG, "handleOnScan(): While not scanning!");
            return;
        }
        //Check if already in processing list
        String address = device.getAddress();
        // Duplicate advertisements from an address already being handled end here, before a second
        // unit object is built.
        if (mBluetoothAddress.contains(address)) {
            Log.w(TAG, "handleOnScan(): Unit is already being processed. Abort processing " + device.getName() + " " + address);
            return;
        }
        //Only connect with supported devices
        if (mSupportedDevices.indexOf(device.getName()) == -1) {
            Log.w(TAG, "handleOnScan(): Device is not a supported unit. Abort processing: " + device.getName() + address);
            return;
        }
        // The address is recorded before connecting, so later advertisements from the same device
        // are rejected even while its connection is still pending.
        mBluetoothAddress.add(address);
        connectAndReadData(MeasuringUnitFactory.construct(mContext, device));
    }


    /**
     * Connects and reads the measurement data that is incorporated in the advertisement package
     *
     * @param device the device
     */
    private void connectAndReadData(BleMeasuringUnit device) {
        Log.v(TAG, "connectAndReadData() " + device.getSerialNo());
        if (device != null) {
            // The listener holds the unit only weakly; mListeners keeps the listener itself alive.
            MeasuringUnitListener listener = new MeasuringUnitListener(device);
            mListeners.add(listener);
            device.registerListener(listener);
            device.connect(mContext);
            // Sets a 25000 ms timeout after starting the connect; onStateChange clears it with
            // removeTimeout when the unit has serial data or reports an error.
            device.setTimeout(CONNECT_TIMEOUT);
        }
    }

    /**
     * Handles the event that a batch of scan results has been found.
     *
     * @param results the results
     */
    private void handleOnBatchResult(List<ScanResult> results) {
        Log.v(TAG, "handleOnBatchResult()");
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            // Batch entries take the same path as single results, with callback type 0.
            this.handleOnScanResult(0, result);
        }
    }

    /**
     * Handles when the scan could not start.
     *
     * @param errorCode The error code
     */
    private void handleOnScanFailed(int errorCode) {
        Log.v(TAG, "handleOnScanFailed() " + errorCode);
        // Recovery from a failed scan: stop and drop the unselected units, disable the adapter,
        // then enable it again after ON_ENABLE_ADAPTER_TIME (1500 ms). Scanning is not restarted
        // here; startScan must be called again.
        handleStopScan(BluetoothAdapter.getDefaultAdapter());
        BluetoothAdapter.getDefaultAdapter().disable();
        Message message = mHandler.obtainMessage(HANDLER_ENABLE_ADAPTER);
        mHandler.sendMessageDelayed(message, ON_ENABLE_ADAPTER_TIME);
    }

    /**
     * Handles the enabling of the adapter
     */
    private void handleOnEnableAdapter() {
        Log.v(TAG, "handleOnEnableAdapter()");
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * Tell the scanner to start scanning for BLE Devices
     *
     * @param adapter the adapter that should scan
     */
    public void startScan(BluetoothAdapter adapter) {
        Log.v(TAG, "startScan() " + this);
        // Returns at once; the scan starts later, when the handler processes HANDLER_START_SCAN.
        mHandler.obtainMessage(HANDLER_START_SCAN, adapter).sendToTarget();
    }

    /**
     * Stops the scanning for BLE Devices
     */
    public void stopScan(BluetoothAdapter adapter) {
        Log.v(TAG, "stopScan()" + this);
        mHandler.obtainMessage(HANDLER_STOP_SCAN, adapter).sendToTarget();
    }

    /**
     * Register callback method. This method is being called
     *
     * @param callback the callback method to register
     */
    public void registerCallback(BleScannerCallback callback) {
        Log.v(TAG, "registerCallback()" + this);
        // Null and an already registered callback are ignored, so each callback is told once per
        // event.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Unregister the callback method
     *
     * @param callback the callback method to unregister
     */
    public void unregisterCallback(BleScannerCallback callback) {
        Log.v(TAG, "unregisterCallback()" + this);
        if (callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Interface of the Scanner callback. This class can be used to be notified of certain events.
     */
    public interface BleScannerCallback {
        /**
         * Method that is called when a new measuring unit was found on the network and the handshake has been completed.
         *
         * @param unit the unit that was found.
         */
        void onNewMeasuringUnit(BleMeasuringUnit unit);

        /**
         * Called when an error occured. Maximum number of reconnects exceeded.
         */
        void onError();
    }

    /**
     * Interface of the Strategy Start Stop Scan functions
     */
    private interface StartStopScannerStrategy {
        void startScan(BluetoothAdapter adapter);

        void stopScan(BluetoothAdapter adapter);
    }

    /**
     * Start/Stop scan for L-devices
     */
    @TargetApi(21)
    private class PostLollipopStartStop implements StartStopScannerStrategy {
        @Override
        public void startScan(BluetoothAdapter adapter) {
            // The scanner and callback are stored in outer fields so that stopScan can stop this
            // same scan.
            mBluetoothLeScanner = adapter.getBluetoothLeScanner();
            mScanCallback = new PostLollipopScanCallback();
            // Low-latency mode scans continuously, which finds units fastest at the cost of power.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> uuid_list = new ArrayList<>();
            for (String uuid : TKSA_UUID) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid))
                        .build();
                uuid_list.add(filter);
            }
            mBluetoothLeScanner.startScan(uuid_list,
                    settings,
                    mScanCallback);
        }

        @Override
        public void stopScan(BluetoothAdapter adapter) {
            // The null checks let stop run safely even if start was never called or threw before
            // both fields were set.
            if (mBluetoothLeScanner != null && mScanCallback != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
            mScanCallback = null;
            mBluetoothLeScanner = null;
        }
    }

    /**
     * Start/Stop scan before Lollipop
     */
    private class PreLollipopStartStop implements StartStopScannerStrategy {
        @Override
        public void startScan(BluetoothAdapter adapter) {
            // This scan has no filter, so every nearby BLE device reaches handleOnScan and is
            // filtered there by name.
            mLeScanCallback = new PreLollipopScanCallback();
            adapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopScan(BluetoothAdapter adapter) {
            if (mLeScanCallback != null) {
                adapter.stopLeScan(mLeScanCallback);
            }
            mLeScanCallback = null;
        }
    }

    /**
     * Class that is used to process messages of the scanner
     */
    private class ScannerHandler implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;
            switch (msg.what) {
                case HANDLER_ON_LE_SCAN: {
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    handleOnLeScan(device);
                    consumed = true;
                    break;
                }
                case HANDLER_SCAN_RESULT: {
                    // For this code, obj is the Object[] {Integer callbackType, ScanResult} built
                    // in PostLollipopScanCallback.onScanResult.
                    int callbackType = (Integer) ((Object[]) msg.obj)[0];
                    ScanResult result = (ScanResult) ((Object[]) msg.obj)[1];
                    handleOnScanResult(callbackType, result);
                    consumed = true;
                    break;
                }
                case HANDLER_BATCH_RESULT: {
                    List<ScanResult> batch = (List<ScanResult>) msg.obj;
                    handleOnBatchResult(batch);
                    consumed = true;
                    break;
                }
                case HANDLER_SCAN_FAILED: {
                    int errorCode = (Integer) msg.obj;
                    handleOnScanFailed(errorCode);
                    consumed = true;
                    break;
                }
                case HANDLER_START_SCAN: {
                    BluetoothAdapter adapter = (BluetoothAdapter) msg.obj;
                    handleStartScan(adapter);
                    consumed = true;
                    break;
                }
                case HANDLER_STOP_SCAN: {
                    BluetoothAdapter adapter = (BluetoothAdapter) msg.obj;
                    handleStopScan(adapter);
                    consumed = true;
                    break;
                }
                case HANDLER_ENABLE_ADAPTER: {
                    handleOnEnableAdapter();
                    consumed = true;
                    break;
                }
                default: {
                    Log.w(TAG, "Unknown message type " + msg.what);
                    break;
                }
            }
            // An unknown code returns false, so the Handler may fall back to its own
            // handleMessage.
            return consumed;
        }

    }

    /**
     * Callback class for scanning on Lollipop devices
     */
    @TargetApi(21)
    private class PostLollipopScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.v(TAG, "PostLollipopScanCallback:onBatchScanResults()");
            // Platform callbacks only post results to the handler, so all processing happens on
            // the handler's looper thread.
            mHandler.obtainMessage(HANDLER_BATCH_RESULT, results).sendToTarget();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.v(TAG, "PostLollipopScanCallback:onScanResult() " + callbackType + " " + result.toString());
            mHandler.obtainMessage(HANDLER_SCAN_RESULT, new Object[]{callbackType, result}).sendToTarget();
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.v(TAG, "PostLollipopScanCallback:onScanFailed() " + errorCode);
            mHandler.obtainMessage(HANDLER_SCAN_FAILED, errorCode).sendToTarget();
        }

    }

    /**
     * Callback class for scanning on other devices than Lollipop devices
     */
    private class PreLollipopScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The signal strength and raw scan record are dropped; only the device is used.
            mHandler.obtainMessage(HANDLER_ON_LE_SCAN, device).sendToTarget();
        }
    }

    /**
     * Measuring Unit listener for connected units
     */
    private class MeasuringUnitListener implements BleMeasuringUnit.MeasuringUnitListener {
        /**
         * Weak, so a unit dropped elsewhere can be collected; getMeasuringUnit then returns null,
         * and handleStopScan skips it.
         */
        private WeakReference<BleMeasuringUnit> mMeasuringUnit;

        public MeasuringUnitListener(BleMeasuringUnit measuringUnit) {
            mMeasuringUnit = new WeakReference<>(measuringUnit);
        }

        public BleMeasuringUnit getMeasuringUnit() {
            return mMeasuringUnit.get();
        }

        @Override
        public void storeCache(BleMeasuringUnit unit) {
            Log.v(TAG, "MeasuringUnitListener: storeCache() " + unit.getSerialNo());
        }

        @Override
        public void onStateChange(BleMeasuringUnit device, BleMeasuringUnit.State newState, BleMeasuringUnit.StatusRequest request) {
            Log.v("Test", "MeasuringUnitListener: onStateChange() " + device.getSerialNo() + " newState: " + newState.toString() + " " + device.hasSerialData() + " " + device.isDeviceReady());
            // The first matching branch wins. When the unit is ready, the scanner stops watching
            // it. When it is connected with serial data but not ready, callbacks hear of it. On an
            // error, it counts toward the limit. For example, the third error gives mNoOfErrors 3,
            // which is below 10, so it reconnects in 5 s. The tenth error calls onError, and that
            // unit gets no reconnect.
            if (newState == BleMeasuringUnit.State.CONNECTED && device.isDeviceReady()) {
                Log.v("Test", "Removing device from list " + device.getSerialNo() + " onStateChange");
                device.unregisterListener(this);
                // After this the unit is no longer in mListeners, so handleStopScan will not
                // disconnect it.
                mListeners.remove(this);
            } else if (newState == BleMeasuringUnit.State.CONNECTED && device.hasSerialData()) {
                Log.v("Test", "Fallback method " + device.getSerialNo() + " onStateChange");
                device.removeTimeout();
                // This can run on each CONNECTED change that has serial data but no ready unit, so
                // a callback may hear of the same unit more than once.
                for (BleScannerCallback callback : mCallbacks) {
                    callback.onNewMeasuringUnit(device);
                }
            } else if (newState == BleMeasuringUnit.State.ERROR) {
                device.removeTimeout();
                mNoOfErrors++;
                if (mNoOfErrors >= MAX_NO_OF_ERRORS) {
                    for (BleScannerCallback callback : mCallbacks) {
                        callback.onError();
                    }
                } else {
                    Log.w("Test", "MeasuringUnitListener:onStateChange() Error connecting to unit " + device.getSerialNo() + " trying to reconnect in " + RECONNECT_TIMEOUT);
                    device.disconnect();
                    // Reconnect's constructor adds the task to mPendingExecution, so a stop within
                    // the next 5 s cancels it.
                    mHandler.postDelayed(new Reconnect(device), RECONNECT_TIMEOUT);
                }
            } else {
                Log.d("Test", "MeasuringUnitListener: onStateChange() no action taken");
            }
        }

        @Override
        public void onChargingUpdate(BleMeasuringUnit unit, boolean isCharging) {

        }

        @Override
        public void onCalibrationUpdate(BleMeasuringUnit unit, CalibrationData calibrationData) {

        }

        @Override
        public void onPsdUpdate(BleMeasuringUnit unit, double xPsd, double yPsd, double zPsd) {

        }

        @Override
        public void onAccelerometerUpdate(BleMeasuringUnit unit, double xAcc, double yAcc, double zAcc) {

        }

        @Override
        public void onBatteryUpdate(BleMeasuringUnit unit, int percentage) {

        }
    }

    /**
     * Class that is executed as delayed task. This reconnects with the device.
     */
    private class Reconnect implements Runnable {

        private BleMeasuringUnit mUnit;

        private Reconnect(BleMeasuringUnit unit) {
            mUnit = unit;
            // Registered when built, because postDelayed gives no other handle for handleStopScan
            // to cancel.
            mPendingExecution.add(this);
        }

        @Override
        public void run() {
            Log.i(TAG, "Reconnecting with unit " + mUnit.getBluetoothDevice().getAddress());
            // Removed before reconnecting, so a stop that comes later does not try to cancel a
            // task that has already run.
            mPendingExecution.remove(this);
            mUnit.connect(mContext);
            // Sets the same 25 s timeout as the first connect; the listener registered at the
            // first connect still gets this attempt's state changes.
            mUnit.setTimeout(CONNECT_TIMEOUT);
        }
    }

}
