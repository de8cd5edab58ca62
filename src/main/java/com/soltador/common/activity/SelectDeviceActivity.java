/*
 * Lets the user pick a stationary and a movable measuring unit from Bluetooth LE devices and hands
 * the choice back to the activity that launched it. The caller starts it through
 * startActivityForResult, which passes three flags as extras. onCreate seeds mMeasuringUnitList
 * with the units already held by MeasuringUnitManager and hosts SelectDeviceFragment. onResume
 * binds to SensorService and starts scanning, and onPause undoes both. Units reach
 * onNewMeasuringUnit from the scanner callback and from the service's listener, and are passed on
 * to the fragment. When the fragment reports a choice, the private finish decides for each listed
 * unit whether to disconnect it, stores the pair in MeasuringUnitManager and sets the result.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.SelectDeviceFragment;
import com.soltador.common.helper.BleScanner;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.common.util.GpsUtils;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own ServiceConnection, scanner callback and fragment listener, so callbacks
 * from all three share the fields below.
 */
public class SelectDeviceActivity extends AppCompatActivity implements SelectDeviceFragment.OnSelectUnitListener, BleScanner.BleScannerCallback, ServiceConnection {

    private static final String TAG = SelectDeviceActivity.class.getSimpleName();
    private static final String TRANSITION_NAME = "select_device";
    private static final String KEY_MOVABLE = "movable";
    private static final String KEY_STATIONARY = "stationary";
    private static final String KEY_DEMO_MODE = "demo_mode";
    private static final String KEY_SHOW_DEMO_MODE_BUTTON = "demo_button";
    /**
     * Request code compared in onRequestPermissionsResult to recognise the answer to
     * requestScanPermissions.
     */
    private static final String KEY_SELECTED_STATIONARY = "selected_stationary";
    private static final String KEY_SELECTED_MOVABLE = "selected_movable";
    private static final String KEY_KEEP_CONNECTION = "keep_connection";
    private static final String KEY_USE_PREFERRED_UNITS = "use_preferred_units";
    private static final int REQUESTED_BLE_PERMISSIONS = 201;

    private SelectDeviceFragment mSelectDeviceFragment;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks for
     * null first.
     */
    private ISensorService mSensorService;
    private BleScanner mBleScanner;
    /**
     * Written by the GPS callback in onScanRequest.
     */
    private boolean isGPS = false;
    /**
     * Starts from the KEY_KEEP_CONNECTION extra and is set to true whenever the service reports an
     * already selected unit; finish reads it to decide whether the chosen units stay connected.
     */
    private boolean mKeepConnection = false;
    /**
     * Every BLE unit this activity has seen, without repeated serial numbers; finish walks it to
     * keep or disconnect each unit and then empties it.
     */
    private List<BleMeasuringUnit> mMeasuringUnitList = new ArrayList<>();

    /**
     * A single instance is kept so the same object that was registered with the service can later
     * be unregistered.
     */
    private final ConnectionListener mConnectionListener = new ConnectionListener();
    /**
     * Only onSelectedDevices does anything; the other three callbacks are empty.
     */
    protected class ConnectionListener extends IConnectionListener.Stub {

        @Override
        public void onNewDevice(MeasuringUnit measuringUnit) throws RemoteException {
        }

        @Override
        public void onConnectionStatus(SensorState sensorState) throws RemoteException {
        }

        @Override
        public void onCalibrationData(DeviceType deviceType, MeasuringUnit measuringUnit) throws RemoteException {
        }

        @Override
        public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException {
            Log.v(TAG, "onSelectedDevices()");
            // Each reported unit that is a BleMeasuringUnit is fed through onNewMeasuringUnit like
            // a scan result, and mKeepConnection is raised so finish can leave it connected if it
            // is chosen again.
            if (stationary == null && movable == null) {
                Log.i(TAG, "No selected devices found");
            } else {
                if (stationary != null && stationary instanceof BleMeasuringUnit) {
                    Log.i(TAG, "Found selected Stationary.");
                    onNewMeasuringUnit((BleMeasuringUnit) stationary);
                    mKeepConnection = true;
                }
                if (movable != null && movable instanceof BleMeasuringUnit) {
                    Log.i(TAG, "Found selected Movable.");
                    onNewMeasuringUnit((BleMeasuringUnit) movable);
                    mKeepConnection = true;
                }
            }
        }
    }

    /**
     * Only the three flags travel in the intent; onCreate reads them back with the same keys.
     * REORDER_TO_FRONT brings an existing instance of this activity forward instead of stacking a
     * new one.
     */
    public static void startActivityForResult(AppCompatActivity activity, View view, boolean showDemoButton, boolean useSelectedUnits, MeasuringUnit movable, MeasuringUnit stationary, boolean keepConnection, int requestCode){
        Log.v(TAG, "startActivityForResult()");

        Intent intent = new Intent(activity, SelectDeviceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_DEMO_MODE_BUTTON, showDemoButton);
        args.putBoolean(KEY_USE_PREFERRED_UNITS, useSelectedUnits);
        args.putBoolean(KEY_KEEP_CONNECTION, keepConnection);
        intent.putExtras(args);

        // The shared-element transition on view under TRANSITION_NAME is requested only on this
        // branch (SDK below LOLLIPOP); the other branch starts without options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, TRANSITION_NAME).toBundle();
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Reads a result bundle; Bundle.getBoolean yields false when the key is absent.
     */
    public static boolean getDemoMode(Bundle bundle) {
        return bundle.getBoolean(KEY_DEMO_MODE);
    }

    /**
     * Returns null when the bundle has no parcelable under this key.
     */
    public static MeasuringUnit getMovable(Bundle bundle) {
        return bundle.getParcelable(KEY_MOVABLE);
    }

    public static MeasuringUnit getStationary(Bundle bundle) {
        return bundle.getParcelable(KEY_STATIONARY);
    }

//***********************************************************************************************************
//  Lifecycle
//***********************************************************************************************************

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        setContentView(R.layout.activity_for_dialog);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            // Only change orientation to landscape if told to
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Defaults used when the intent has no extras: demo button shown, preferred units not
        // used, nothing preselected.
        boolean showDemoMode = true;
        boolean useSelectedUnits = false;
        MeasuringUnit selectedMovable = null;
        MeasuringUnit selectedStationary = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mKeepConnection = extras.getBoolean(KEY_KEEP_CONNECTION, false);
            showDemoMode = extras.getBoolean(KEY_SHOW_DEMO_MODE_BUTTON, true);
            useSelectedUnits = extras.getBoolean(KEY_USE_PREFERRED_UNITS, false);

            // Units already held by MeasuringUnitManager go into mMeasuringUnitList first, so
            // finish can keep or disconnect them and a later scan report with the same serial is
            // not added a second time. This only happens when the intent carries extras.
            if(MeasuringUnitManager.getStationary() != null){
                selectedStationary = MeasuringUnitManager.getStationary();
                if(selectedStationary instanceof BleMeasuringUnit){
                    mMeasuringUnitList.add((BleMeasuringUnit) selectedStationary);
                }
                Log.v(TAG, "Found selected stationary " + selectedStationary.getSerialNo());
            }

            if(MeasuringUnitManager.getMovable() != null){
                selectedMovable= MeasuringUnitManager.getMovable();
                if(selectedMovable instanceof BleMeasuringUnit){
                    mMeasuringUnitList.add((BleMeasuringUnit) selectedMovable);
                }
                Log.v(TAG, "Found selected movable " + selectedMovable.getSerialNo());
            }


        } else {
            Log.v(TAG, "Bundle is null");
        }

        // Registered here and unregistered in onDestroy; it restarts scanning when Bluetooth comes
        // on.
        IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intent);

        // The activity registers as the scanner's callback here and unregisters in onDestroy.
        mBleScanner = new BleScanner(getApplicationContext());
        mBleScanner.registerCallback(this);

        // After a recreation the FragmentManager restores the fragment under its tag, so it is
        // reused instead of added twice; only a new fragment receives the launch arguments.
        mSelectDeviceFragment = (SelectDeviceFragment) getSupportFragmentManager().findFragmentByTag(SelectDeviceFragment.TAG);
        if (mSelectDeviceFragment == null) {
            mSelectDeviceFragment = SelectDeviceFragment.newInstance(showDemoMode, useSelectedUnits, selectedStationary, selectedMovable);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mSelectDeviceFragment, SelectDeviceFragment.TAG)
                    .commit();
        }

        // Touches outside the dialog-style window do not close it; only select, demo or cancel end
        // the activity.
        setFinishOnTouchOutside(false);
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");

        // Binding happens on every resume; onServiceConnected then registers the listener and asks
        // for the selected devices.
        bindToSensorService();

        // Start scanning
        onScanRequest();
        // The fragment is marked as scanning even when onScanRequest only asked for permissions; a
        // denial in onRequestPermissionsResult sets it back to false.
        mSelectDeviceFragment.setIsScanning(true);
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause()");

        // Undoes onResume: the service listener is dropped and the scan stops while the activity
        // is not in front.
        unbindToSensorService();

        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
        mSelectDeviceFragment.setIsScanning(false);
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");

        // mReceiver is a final field set at construction, so this check always passes.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);

        mBleScanner.unregisterCallback(this);
        mBleScanner = null;
        // setBluetooth(true) asks the adapter to turn on if it is off.
        setBluetooth(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            // Only change orientation to landscape if told to
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUESTED_BLE_PERMISSIONS) {
            // An empty result array, which the platform delivers when the request is interrupted,
            // falls to the else branch like a denial of the first permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean allPermissionGranted = true;

                // The first entry is granted, so the loop looks for a later denial; for example
                // [GRANTED, DENIED] leaves allPermissionGranted false, no scan starts and the
                // fragment keeps its current scanning state.
                for (Integer i : grantResults) {
                    if(i!=null && i != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                        break;
                    }
                }

                if(allPermissionGranted) {
                    mSelectDeviceFragment.setIsScanning(true);
                    onScanRequest();
                }

            } else {
                mSelectDeviceFragment.setIsScanning(false);
            }
        }
    }

//***********************************************************************************************************
//  ServiceConnection
//***********************************************************************************************************

    /**
     * onServiceConnected
     * @param componentName
     * @param iBinder
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.v(TAG, "onServiceConnected()");
        // Connections for any other component class are ignored.
        if (SensorService.class.getName().equals(componentName.getClassName())) {
            mSensorService = ISensorService.Stub.asInterface(iBinder);

            // asInterface returns null for a null binder, in which case nothing is registered.
            if (mSensorService == null) {
                return;
            }

            try {
                // The listener is registered before requestSelectedDevices so the service's answer
                // reaches onSelectedDevices.
                mSensorService.registerConnectionListener(mConnectionListener);
                mSensorService.requestSelectedDevices();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onServiceDisconnected
     * @param componentName
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.v(TAG, "onServiceDisconnected()");
        // Only the reference is dropped; unbindToSensorService then skips the unbind because it
        // sees null.
        mSensorService = null;
    }

//***********************************************************************************************************
//  Interaction to Fragment
//***********************************************************************************************************

    /**
     * onScanRequest
     * Checks and requests permissions
     */
    @Override
    public void onScanRequest() {
        Log.v(TAG, "onScanRequest()");
        // On Android P and later GpsUtils is also asked to turn GPS on; the scan below does not
        // wait for that answer.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            GpsUtils gpsUtils = new GpsUtils(this);
            gpsUtils.turnGPSOn(isGPSEnable -> { // turn on the GPS
                isGPS = isGPSEnable;
            });
        }

        // With any permission missing no scan starts here; onRequestPermissionsResult calls
        // onScanRequest again once all requested permissions are granted.
        if (!hasScanPermissions()) {
            requestScanPermissions();
        } else {
            if(mBleScanner != null) {
                // The scan starts only if the adapter is already on; otherwise setBluetooth(true)
                // turns it on, the STATE_ON broadcast calls onScanRequest again and that second
                // call starts the scan.
                if(BluetoothAdapter.getDefaultAdapter().isEnabled())
                    mBleScanner.startScan(BluetoothAdapter.getDefaultAdapter());

                setBluetooth(true); // Attempt to turn on bluetooth
            } else {
                // Reached when mBleScanner is null, which is the case after onDestroy.
                Log.w(TAG, "Bluetooth adapter is null");
            }
        }
    }

    /**
     * onUnitSelected
     * @param movable
     * @param stationary
     */
    @Override
    public void onUnitSelected(MeasuringUnit movable, MeasuringUnit stationary) {
        Log.v(TAG, "onUnitSelected()");
        // The false argument marks a real selection, not demo mode.
        finish(movable, stationary, false);
    }

    /**
     * onDemoModeSelected
     */
    @Override
    public void onDemoModeSelected() {
        // In demo mode the service is told to disconnect, and finish with null units disconnects
        // every unit in the list.
        if (mSensorService != null) {
            try {
                mSensorService.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        finish(null, null, true);
    }

    /**
     * onCancel
     */
    @Override
    public void onCancel() {
        // Cancelling leaves MeasuringUnitManager and the connections of the listed units as they
        // are.
        setResult(RESULT_CANCELED);
        finish();
    }

//***********************************************************************************************************
//  Interaction to SensorService
//***********************************************************************************************************

    /**
     * onNewDevice
     * Updates mSelectDeviceFragment
     * @param measuringUnit a new device detected over BLE
     */
    @Override
    public void onNewMeasuringUnit(BleMeasuringUnit measuringUnit) {

        Log.i(TAG, "---------------------------");
        Log.i(TAG, "onNewDevice");
        Log.i(TAG, "Name: " + measuringUnit.getName());
        Log.i(TAG, "Class: " + measuringUnit.getClass().getSimpleName());
        Log.i(TAG, "Serial no: " + measuringUnit.getSerialNo());
        Log.i(TAG, "Device type: " + measuringUnit.getDeviceType());

        // Units are matched by serial number; a listed unit with a null serial never matches. For
        // example, with "A" listed, a second report for "A" is not added again, but the fragment
        // is still called.
        boolean alreadyAdded = false;
        for(BleMeasuringUnit listUnit : mMeasuringUnitList){
            if(listUnit.getSerialNo() != null && listUnit.getSerialNo().equals(measuringUnit.getSerialNo())) {
                alreadyAdded = true;
            }
        }

        if(!alreadyAdded) {
            mMeasuringUnitList.add(measuringUnit);
        }

        // Reports can arrive on a binder thread through ConnectionListener, so the fragment is
        // only updated on the UI thread.
        SelectDeviceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelectDeviceFragment.addDevice(measuringUnit);
            }
        });
    }

    /**
     * onError
     */
    @Override
    public void onError() {
        // Turning the adapter off triggers STATE_OFF in mReceiver, which asks for it to be turned
        // on again; the following STATE_ON then restarts scanning.
        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
        setBluetooth(false);
    }

//***********************************************************************************************************
//  Internals
//***********************************************************************************************************

    /**
     * bindToSensorService
     * bind to SensorService
     */
    private void bindToSensorService() {
        Log.v(TAG, "bindToSensorService()");

        Intent intent = new Intent(this, SensorService.class);
        try {
            // If binding throws SecurityException, it is only printed and mSensorService stays
            // null.
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * unbindToSensorService
     * unbind to SensorService
     */
    private void unbindToSensorService() {
        Log.v(TAG, "unbindToSensorService()");

        // Without a connected service neither the listener nor the binding is released here.
        if (mSensorService == null) {
            Log.w(TAG, "Sensor service is null. Cannot unbind from sensor service.");
            return;
        }

        // unbindService throws IllegalArgumentException when this connection is not bound; it is
        // logged so pausing does not crash.
        try {
            try {
                mSensorService.unregisterConnectionListener(mConnectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    //***********************************************************************************************************
//  Permissions
//***********************************************************************************************************

    /**
     * Checks for permission for BLE advertising and scanning.
     * @return true if all permissions are granted.
     */
    private boolean hasScanPermissions() {
        boolean permissionBT = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean permissionBTAdmin = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Scanning needs all four permissions granted.
        boolean hasPermissions = permissionBT && permissionBTAdmin && permissionLocationFine && permissionLocationCoarse;

        Log.v(TAG, "hasScanPermissions() " + hasPermissions);
        return hasPermissions;
    }

    /**
     * Helper method for requesting permissions for BLE advertising and scanning.
     */
    private void requestScanPermissions() {
        Log.v(TAG, "requestScanPermissions()");
        // Only the permissions that are still missing are requested, in the order BLUETOOTH,
        // BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, and grantResults comes
        // back in that same order.
        List<String> list = new ArrayList<String>();

        boolean permissionBT = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean permissionBTAdmin = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Nothing is requested when all four are already granted.
        if (permissionBT && permissionBTAdmin && permissionLocationFine && permissionLocationCoarse) {
            return;
        } else {
            if (!permissionBT) {
                list.add(Manifest.permission.BLUETOOTH);
            }

            if (!permissionBTAdmin) {
                list.add(Manifest.permission.BLUETOOTH_ADMIN);
            }

            if (!permissionLocationFine) {
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissionLocationCoarse) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            String[] splitArray = list.toArray(new String[list.size()]);
            ActivityCompat.requestPermissions(this, splitArray, REQUESTED_BLE_PERMISSIONS);
        }
    }

//***********************************************************************************************************
//  Helpers
//***********************************************************************************************************

    /**
     * finish
     * @param movable
     * @param stationary
     */
    private void finish(MeasuringUnit movable, MeasuringUnit stationary, boolean isDemoMode) {

        // Decides for every listed unit whether it stays connected. Demo mode disconnects all of
        // them. Otherwise a unit is kept only if mKeepConnection is set and its serial matches the
        // movable or the stationary. For example, with list {A, B}, movable A, stationary C and
        // mKeepConnection true, A stays connected and selected while B is disconnected; with
        // mKeepConnection false both are disconnected.
        Intent intent = new Intent();

        // Iterate over all used units and disconnect from those not used
        for(BleMeasuringUnit unit : mMeasuringUnitList) {

            if(unit == null) {
                continue; // Skip null entries
            }

            boolean disconnect = false;
            if(isDemoMode){
                disconnect = true;
            } else if(mKeepConnection && (unit.getSerialNo().equals(movable.getSerialNo()) || unit.getSerialNo().equals(stationary.getSerialNo()))) {
                disconnect = false;
            } else{
                disconnect = true;
            }

            if(disconnect) {
                Log.d(TAG, "(finish) Disconnecting from unit: " + unit.getSerialNo());
                unit.setUnitSeleced(false);
                unit.disconnect();
            } else {
                unit.setUnitSeleced(true);
                // keep connected
                Log.d(TAG, "(finish) Keeping connection to unit: " + unit.getSerialNo());
            }
        }
        // Emptied once every unit has been dealt with, so none is handled twice.
        mMeasuringUnitList.clear(); // Clear all since units are handled

        // Only the demo flag goes into the result intent; the chosen units are published through
        // MeasuringUnitManager, and demo mode stores null for both.
        intent.putExtra(KEY_DEMO_MODE, isDemoMode);
        MeasuringUnitManager.setMovable(movable);
        MeasuringUnitManager.setStationary(stationary);

        setResult(RESULT_OK, intent);
        // Calls the platform's no-argument finish, not this overload.
        finish();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // A missing state extra yields ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Toasts are shown only while logging is enabled.
                        if(Log.isEnabled()) {
                            Log.i(TAG, "Bluetooth off");
                            Toast.makeText(SelectDeviceActivity.this, "Bluetooth off", Toast.LENGTH_SHORT).show();
                        }
                        // When Bluetooth goes off, scanning stops and the adapter is asked to turn
                        // on again; its STATE_ON broadcast then calls onScanRequest.
                        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
                        setBluetooth(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if(Log.isEnabled()) {
                            Log.i(TAG, "Turning Bluetooth off..");
                            Toast.makeText(SelectDeviceActivity.this, "Turning Bluetooth off..", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if(Log.isEnabled()) {
                            Log.i(TAG, "Bluetooth on");
                            Toast.makeText(SelectDeviceActivity.this, "Bluetooth on", Toast.LENGTH_SHORT).show();
                        }
                        onScanRequest();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if(Log.isEnabled()) {
                            Log.i(TAG, "Turning Bluetooth on...");
                            Toast.makeText(SelectDeviceActivity.this, "Turning Bluetooth on..", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * setBluetooth
     * @param enable true to enable BT, false to disable
     * @return
     */
    private static boolean setBluetooth(boolean enable) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = btAdapter.isEnabled();
        if (enable && !isEnabled) {
            return btAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return btAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }
}
