/*
 * Runs the soft-foot measurement screen. onCreate starts a new report or reuses the ongoing one
 * held by the application object, then builds the GL view and the control fragment.
 * initializeListeners connects the measurement manager's state machine and its rotation, tolerance
 * and distance helpers to the GL view, the fragments, the shaft warning and this activity. State
 * changes arrive in onNewMeasurementState, which copies results onto the ongoing report, and
 * onValue keeps the as-found or as-corrected result current depending on mCorrectionStarted.
 * Device selection and machine info run as child activities and report back through
 * onActivityResult. storeSavedState and setMeasurementsFromBundle save and restore the units,
 * measured steps, UI state and scene rotation across recreation.
 */
package com.soltador.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.calculation.SoftFootCalculation;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.activity.ShowInfoActivity;
import com.soltador.common.analytics.MeasurementApi;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.helper.MeasureActivityHelper;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.listener.ISoftFootCalculationsListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.NotMeasuringState;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.MachinePhoto;
import com.soltador.softfoot.MachineInfoActivity;
import com.soltador.softfoot.R;
import com.soltador.softfoot.fragment.SensorStatusFragment;
import com.soltador.softfoot.gl.MyGLSurfaceView;
import com.soltador.softfoot.helper.FirebaseAnalyticsHelper;
import com.soltador.softfoot.measurement.AssistanceActivity;
import com.soltador.softfoot.measurement.SoftFootMeasurementManager;
import com.soltador.softfoot.measurement.fragment.MeasurementControlFragment;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.util.concurrent.Callable;

/**
 * Typed on the soft-foot machine and report so the base class's report hooks receive
 * SoftFootReport. It also takes button callbacks from the control fragment and live values from
 * the calculation.
 */
public class MeasureActivity extends BaseSensorActivity<SoftFootMachine, SoftFootReport> implements MeasurementControlFragment.IFragmentListener, ISoftFootCalculationsListener {
    private static final String TAG = MeasureActivity.class.getSimpleName();
    /**
     * Keys for the bundle that storeSavedState writes and setMeasurementsFromBundle reads back.
     * The same reader also accepts the intent extras.
     */
    private static final String BUNDLE_KEY_MOVABLE = "movable";
    private static final String BUNDLE_KEY_STATIONARY = "stationary";
    private static final String BUNDLE_KEY_IS_IN_DEMO = "is_in_demo";
    private static final String BUNDLE_STATE_MEASURE_STATE = "MeasureState";
    private static final String BUNDLE_STATE_SHAFT_CALC_STATE = "ShaftCalculationState";
    /**
     * Roll, StationaryPos and MovablePos are prefixes: the step index is appended, so two saved
     * steps use Roll0, Roll1, StationaryPos0, StationaryPos1 and so on.
     */
    private static final String BUNDLE_STATE_ROLL = "Roll";
    private static final String BUNDLE_STATE_LAST_DEMO_EVENT = "LastDemoEvent";
    private static final String BUNDLE_STATE_STATIONARY_POS = "StationaryPos";
    private static final String BUNDLE_STATE_MOVABLE_POS = "MovablePos";
    private static final String BUNDLE_UI_STATE = "state";
    private static final String BUNDLE_LASER_CONTROL = "laser_control";
    private static final String BUNDLE_STATE_SCENE_TRANSFORM = "SceneTransform";
    private static final String BUNDLE_CORRECTION_STARTED = "CorrectionStarted";
    /**
     * Request codes passed to the child activities and matched in onActivityResult; any other code
     * goes to the base class.
     */
    private static final int ACTION_SELECT_DEVICES = 1;
    private static final int ACTION_MACHINE_INFO = 2;
    private static final String REPORT_DONE = "report_done";
    private static final String REPORT_TAG = "report";
    private static final String MEASUREMENT_MINIATURE = "measurement_miniature";


    private Menu mMenu;
    /**
     * Built during field initialisation on the main thread, so its delayed posts run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private MeasurementControlFragment mMeasurementControlFragment;
    /**
     * Records which child screen is open so a recreated activity can reopen it. It is saved by
     * ordinal, so reordering the enum constants changes what old saved values mean.
     */
    private UIState mUIState = UIState.MEASURING;
    private MyGLSurfaceView mMyGLSurfaceView;
    private View mView;
    /**
     * Stays true from onBackPressed until the GL thread has taken the exit screenshot. While it is
     * true, onPause leaves the GL view running so the queued task can still execute.
     */
    private boolean mScreenshotPending = false;
    private boolean mCorrectionStarted; // true, after correction button is pressed

    private MeasureActivityHelper mActivityHelper;
    private FirebaseAnalytics mFirebaseAnalytics;

    private enum UIState {
        MEASURING, SELECTDEVICE, MACHINEINFO
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics instance used for the report_information and adjustment_information events and
        // passed into sendStart.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mActivityHelper = new MeasureActivityHelper<>(this);
        // Keeps the display on for as long as this window is shown, so a running measurement is
        // not interrupted by the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The manager must exist before initializeListeners and setMeasurementsFromBundle, both of
        // which read its helpers and state machine.
        mMeasurementManager = new SoftFootMeasurementManager(this);
        // True when the application holds no ongoing measurement; a new report is then created,
        // otherwise the existing report's info is loaded into the helper.
        final boolean addReport = ((TksaApplication) getApplication()).getOngoingMeasurement() == null;
        if (addReport) {
            SoftFootMachine machine = (SoftFootMachine) ((TksaApplication) getApplication()).getMachine();
            // Clears the static machine photo and its path so a new report does not show the
            // picture from an earlier one.
            MachinePhoto.setMachineBitmap(null);
            MachinePhoto.setPhotoPath(null);
            // The fallback machine is stored back on the application so later getMachine calls,
            // such as in showMachineInfo, see the same object.
            if (machine == null) {
                Log.d(TAG,"SoftFootMachine null");
                machine = new SoftFootMachine();
                ((TksaApplication) getApplication()).setMachine(machine);
            }
            SoftFootReport report = (SoftFootReport) mActivityHelper.createReport(SoftFootReport.class);
        } else {
            mActivityHelper.updateReportInfo(((TksaApplication) getApplication()).getOngoingMeasurement());
        }


        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_measure);
        mView = findViewById(android.R.id.content);

        mMyGLSurfaceView = (MyGLSurfaceView) findViewById(R.id.gl_surface_view);
        // The fragment is only created and given this listener here; it is placed into
        // measurement_container later, by onNewMeasurementState.
        mMeasurementControlFragment = MeasurementControlFragment.newInstance();
        mMeasurementControlFragment.addMeasureButtonListener(this);


        mActivityHelper.loadGLScene(mMyGLSurfaceView);
        setupToolbar(true);
        setToolbarTitle(getString(R.string.AppNamePrefixKey) + " - " + getString(R.string.AppNameSuffixKey));
        setToolbarSubTitle(null);
        // Placed after the GL view and the control fragment exist, because both are registered as
        // listeners.
        initializeListeners();
        mActivityHelper.checkGLViewOnTop(mMyGLSurfaceView);
        final Bundle extras = getIntent().getExtras();
        // Saved instance state takes precedence over intent extras; with neither, no units or
        // measured steps are restored here.
        if (savedInstanceState != null) {
            setMeasurementsFromBundle(savedInstanceState, addReport);
        } else if (extras != null) {
            setMeasurementsFromBundle(extras, addReport);
        }
        // Runs after the restore, so it sees whatever units setMeasurementsFromBundle set.
        decideUIState(addReport);

        final View machineInfoView = mView.findViewById(com.soltador.common.R.id.machine_info_icon);
        machineInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMachineInfo();
            }
        });

        // The machine info icon is a TextView drawn with a font from FontLoader.
        final TextView tv = (TextView) machineInfoView;
        tv.setTypeface(FontLoader.getTypeface(this, 2));
        // Devices whose resources set landscapeOnly are locked to landscape, with the sensor still
        // choosing between its two directions.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            android.util.Log.d(TAG, "onCreate: landscape only true inside if");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // insertNewReport and updateOldReport write through this helper.
        setReportDBHelper(new ReportDBHelper(new SoftFootDetailsDAO(this)));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume activity");
        // The GL renderer and the measurement manager resume together with the activity.
        mMyGLSurfaceView.onResume();
        mMeasurementManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause activity");
        // While the exit screenshot is pending, the GL view is paused from the back-press task
        // instead.
        if (!mScreenshotPending) {
            mMyGLSurfaceView.onPause();
        }
        mMeasurementManager.onPause();
        // Re-reads the filter setting from preferences on every pause, so the manager and the
        // control fragment use the same length.
        updateFilter();
    }

    @Override
    public void onBackPressed() {
        // Back is deferred: the screenshot is queued on the GL thread, then the GL view is paused
        // and the base back handling runs on the UI thread. This order keeps the renderer alive
        // until the capture is done.
        mScreenshotPending = true;
        mMyGLSurfaceView.enqueue(new Callable() {
            @Override
            public Object call() throws Exception {
                mActivityHelper.takeScreenshotOnExit();
                mScreenshotPending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // App shortcuts exist from API level 25 (N_MR1), so the resume shortcut is
                        // only added there.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            //adding resume shortcut on Home screen
                            ((TksaApplication) getApplication()).addResumeShortcut();
                        }
                        mMyGLSurfaceView.onPause();
                        // Written with MeasureActivity.super because the call sits inside an
                        // anonymous Runnable.
                        MeasureActivity.super.onBackPressed();
                    }
                });
                return null;
            }
        });
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void insertNewReport(SoftFootReport report) {
        Log.d(TAG, "insertNewReport()");
        // The generated id is stored on the report before the report is handed to the application.
        // REPORT_COUNT below logs this id.
        long id = getReportDBHelper().insert(report);
        report.setId(id);


        TksaApplication tksaApplication = (TksaApplication) getApplication();
        tksaApplication.setMeasurement(report);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean requirementsMet;
        Log.d("firebase_track2", "111111");
        // With no corrected result, the report counts as as-found. A requirement is met only when
        // each of the four values is strictly below its tolerance. For example, an offset
        // tolerance of 0.05 with a horizontal offset of 0.05 gives false.
        if (report.getResultAsCorrected() == null) {
            final SoftFootMeasurementResult result = (SoftFootMeasurementResult) report.getResultAsFound();
            requirementsMet = result.getHorizontalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    result.getVerticalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    result.getHorizontalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance() &&
                    result.getVerticalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance();
            //Log
            Bundle bundle = new Bundle();
            // Preference values default to 0 when absent, and every value is logged as a string.
            bundle.putString(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME, prefs.getLong("MeasurementStartTimeKey", 0L)+"");
            bundle.putString(FirebaseAnalyticsHelper.REPORT_COUNT, report.getId()+"");
            bundle.putString(FirebaseAnalyticsHelper.USES_HARDWARE, !isDemoMode()+"");
            bundle.putString(FirebaseAnalyticsHelper.AS_FOUND_TIME, prefs.getLong("AsFoundTimeKey",0L)+"");
            bundle.putString(FirebaseAnalyticsHelper.AS_FOUND_COUNT, prefs.getInt("AsFoundCountKey", 0)+"");
            bundle.putString(FirebaseAnalyticsHelper.REPORT_DATE, report.getDate()+"");
            mFirebaseAnalytics.logEvent("report_information",bundle);
            // The as-found creation event is sent with the movable unit.
            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_FOUND, getUnitM());
        } else {
            final SoftFootMeasurementResult result = (SoftFootMeasurementResult) report.getResultAsCorrected();
            requirementsMet = result.getHorizontalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    result.getVerticalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    result.getHorizontalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance() &&
                    result.getVerticalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance();

            if (report.getResultAsCorrected() != null) {
                //Log
                Bundle asBundle = new Bundle();
                asBundle.putString(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME, prefs.getLong("MeasurementStartTimeKey", 0L)+"");
                asBundle.putString(FirebaseAnalyticsHelper.REPORT_COUNT, report.getId()+"");
                asBundle.putString(FirebaseAnalyticsHelper.USES_HARDWARE, !isDemoMode()+"");

                asBundle.putString(FirebaseAnalyticsHelper.AS_CORRECTED_COUNT, prefs.getInt("AsCorrectedCountKey", 0)+"");
                asBundle.putString(FirebaseAnalyticsHelper.REPORT_DATE, report.getDate()+"");
                mFirebaseAnalytics.logEvent("report_information",asBundle);

                // A second event carries the vertical, horizontal and as-corrected timing values
                // read from preferences.
                Bundle asBundleAjustment = new Bundle();
                asBundleAjustment.putString(FirebaseAnalyticsHelper.VERTICAL_ADJUSTMENT_TIME, prefs.getLong("VerticalAdjustTimeKey",0L)+"");
                asBundleAjustment.putString(FirebaseAnalyticsHelper.HORIZONTAL_ADJUSTMENT_TIME, prefs.getLong("HorizontalAdjustTimeKey",0L)+"");
                asBundleAjustment.putString(FirebaseAnalyticsHelper.AS_CORRECTED_TIME, prefs.getLong("AsCorrectedTimeKey",0L)+"");
                mFirebaseAnalytics.logEvent("adjustment_information",asBundleAjustment);
                // The helper receives the same bundle that was logged as report_information,
                // together with the report.
                new FirebaseAnalyticsHelper(this).sendReport(asBundle,report);
            }

            // The as-corrected event also carries whether all four corrected values were within
            // tolerance.
            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, getUnitM(), requirementsMet);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void updateOldReport(SoftFootReport report) {
        Log.d(TAG, "updateOldReport()");
        // The row is always updated. The analytics event below is sent only when a corrected
        // result exists, and its requirement check uses the as-found values.
        getReportDBHelper().update(report);

        if (report.getResultAsCorrected() != null) {
            final SoftFootMeasurementResult resultAsFound = (SoftFootMeasurementResult) report.getResultAsFound();
            final boolean requirementsMet = resultAsFound.getHorizontalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    resultAsFound.getVerticalOffset() < ((SoftFootMachine) report.getMachine()).getAcceptableOffsetTolerance() &&
                    resultAsFound.getHorizontalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance() &&
                    resultAsFound.getVerticalAngle() < ((SoftFootMachine) report.getMachine()).getAcceptableAngleTolerance();

            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, getUnitM(), requirementsMet);
        }
    }

    @Override
    protected void registerListeners() {
        // With no bound sensor service there is nothing to register; the base class calls this
        // again once the service is available.
        if (getSensorService() == null) {
            return;
        }
        Log.d(TAG, "Registering sensor service listeners");
        try {
            // Each stream is registered once per device: accelerometer data goes to the rotation
            // helpers, and photo diode data goes to the distance helpers.
            getSensorService().registerConnectionListener(getConnectionListener());
            getSensorService().registerAccelerometerListener(DeviceType.STATIONARY, mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY));
            getSensorService().registerAccelerometerListener(DeviceType.MOVABLE, mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE));
            getSensorService().registerPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(DeviceType.STATIONARY));
            getSensorService().registerPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(DeviceType.MOVABLE));

            getSensorService().registerBatteryListener(mSensorStatusFragment.getBatteryStub());
            // The shaft warning gets its own battery and connection events and forwards its
            // warnings to the sensor status fragment.
            getSensorService().registerBatteryListener(mShaftWarning.getBatteryStub());
            getSensorService().registerConnectionListener(mShaftWarning.getConnectionListener());
            mShaftWarning.addListener(mSensorStatusFragment);
            // Calibration data is requested only after every listener above is registered. A
            // RemoteException stops at the failing call, and the listeners after it stay
            // unregistered.
            getSensorService().requestCalibrationData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unregisterListeners() {
        if (getSensorService() == null) {
            return;
        }
        Log.d(TAG, "Unregistering sensor service listeners");
        try {
            // Mirrors registerListeners with the same listener objects, so each registration has a
            // matching removal. No calibration request is made here.
            getSensorService().unregisterConnectionListener(getConnectionListener());
            getSensorService().unregisterAccelerometerListener(DeviceType.MOVABLE, mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE));
            getSensorService().unregisterAccelerometerListener(DeviceType.STATIONARY, mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY));
            getSensorService().unregisterPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(DeviceType.MOVABLE));
            getSensorService().unregisterPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(DeviceType.STATIONARY));
            getSensorService().unregisterBatteryListener(mSensorStatusFragment.getBatteryStub());
            getSensorService().unregisterBatteryListener(mShaftWarning.getBatteryStub());
            getSensorService().unregisterConnectionListener(mShaftWarning.getConnectionListener());
            mShaftWarning.removeListener(mSensorStatusFragment);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorStatusClosed() {
        // The GL view stops rendering while the sensor status panel is open and resumes when it
        // closes.
        if (mMyGLSurfaceView != null) {
            mMyGLSurfaceView.onResume();
        }
    }

    @Override
    public void onSensorStatusOpened() {
        if (mMyGLSurfaceView != null) {
            mMyGLSurfaceView.onPause();
        }
    }

    @Override
    protected AbstractSensorStatusFragment instantiateSensorStatusFragment() {
        // Supplies the soft-foot sensor status fragment that the base class shows.
        return SensorStatusFragment.newInstance();
    }

    private void decideUIState(final boolean addReport) {
        // Queued on the GL thread, so it runs once the GL view processes its queue, then switches
        // to the UI thread to start activities. A missing unit opens device selection with the
        // default movable; otherwise, a new report opens machine info.
        mMyGLSurfaceView.enqueue(new Callable() {
            @Override
            public Object call() throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getUnitM() == null || getUnitS() == null) {
                            // show connect at start
                            showSelectDevices(true);
                        } else if (addReport) {
                            // show machine info at start
                            showMachineInfo();
                        }
                    }
                });
                return null;
            }
        });
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.v(TAG, "onActivityResult()");
        switch (requestCode) {
        case ACTION_SELECT_DEVICES:
            // Whatever the result code, machine info opens 100 ms later unless the sensor status
            // panel is visible.
            if (!mSensorStatusFragment.isVisible()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // show machine info when connect closes on top
                        showMachineInfo();
                    }
                }, 100);
            }
            if (resultCode == RESULT_OK) {
                setDemoMode(SelectDeviceActivity.getDemoMode(data.getExtras()));
                // Demo mode uses two Demo units with empty model numbers and fixed serial labels
                // instead of real hardware.
                if (isDemoMode()) {
                    final Demo stationary = new Demo(DeviceType.STATIONARY);
                    stationary.setModelNo("");
                    stationary.setSerialNo("Demo 1");
                    setUnitS(stationary);
                    final Demo movable = new Demo(DeviceType.MOVABLE);
                    movable.setModelNo("");
                    movable.setSerialNo("Demo 2");
                    setUnitM(movable);
                } else {
                    // Compare the selected measuring units with the ones from MeasuringUnitManager
                    boolean change = false;
                    final MeasuringUnit selectedStationary = getUnitS();
                    final MeasuringUnit selectedMovable = getUnitM();
                    final MeasuringUnit managedStationary = MeasuringUnitManager.getStationary();
                    final MeasuringUnit managedMovable = MeasuringUnitManager.getMovable();
                    // The manager is seeded with the selected units where it holds none; the
                    // locals keep the old values, so the comparisons below still see null.
                    if (managedStationary == null) {
                        MeasuringUnitManager.setStationary(selectedStationary);
                    }
                    if (managedMovable == null) {
                        MeasuringUnitManager.setMovable(selectedMovable);
                    }
                    // Check if stationary has been changed
                    if (selectedStationary != null && (managedStationary == null || selectedStationary.getSerialNo() == null
                            || selectedStationary.getSerialNo().equals(managedStationary.getSerialNo()))) {
                    } else {
                        change = true;
                        setUnitS(managedStationary);
                    }
                    // Check if movable has been changed
                    if (selectedMovable == null || selectedMovable != null && managedMovable != null && selectedMovable.getSerialNo() != null
                            && !selectedMovable.getSerialNo().equals(managedMovable.getSerialNo())) {
                        change = true;
                        setUnitM(managedMovable);
                    }
                    if (change) {
                        Log.i(TAG, "Measuring units has changed. Disconnecting from the previously selected units.");
                        // Disconnect from measuring units
                        disconnectFromMeasuringUnits();
                    }
                }

                // Turn on laser control
                Log.i(TAG, "Sensor status is visible. Turning on lasers");
                // Lasers are switched on before the serials are copied and the units are
                // connected.
                controlMeasuringUnitLaser(getUnitM(), getUnitS(), true);
                // Demo reports store only the serial, and hardware reports store "name, serial",
                // the same format storeSavedState writes.
                if(isDemoMode()){
                    ((TksaApplication)getApplication()).getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getSerialNo());
                    ((TksaApplication)getApplication()).getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getSerialNo());
                }
                else {
                    ((TksaApplication)getApplication()).getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getName() + ", "+getUnitS().getSerialNo());
                    ((TksaApplication)getApplication()).getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getName() + ", "+getUnitM().getSerialNo());
                }
                connectToMeasuringUnits(getUnitM(), getUnitS());
                mShaftWarning.setDemoMode(isDemoMode());
            }
            // Set for both the OK and the non-OK result, so a later recreate restores the
            // measuring view.
            mUIState = UIState.MEASURING;
            break;
        case ACTION_MACHINE_INFO:
            if (data != null) {
                // Machine settings are applied only when the child activity returned data. When it
                // reports changed distances, the GL view is told to redraw with them.
                mMeasurementManager.applyMachineSettings(((TksaApplication) getApplication()).getMachine());
                final Bundle machineInfo = data.getExtras();
                final boolean updateViewOnly = MachineInfoActivity.getUpdatedDistances(machineInfo);
                if(updateViewOnly){
                    mMyGLSurfaceView.onNewDistances();
                }
            }
            updateFilter();
            // Measuring restarts when there is no state yet, or in the not-measuring state.
            if (mMeasurementManager.getCurrentMeasureState() == null || mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_NOT_MEASURING_ID) {
                mMeasurementManager.startMeasuring(true);
            }
            // Only when both units are missing does the sensor status panel open, 100 ms after
            // returning.
            if (getUnitM() == null && getUnitS() == null) {
                // No selected units, show connect at start
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSensorStatus();
                    }
                }, 100);
            }
            mUIState = UIState.MEASURING;
            break;
            default:
                // Request codes other than the two above are handled by the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initializeListeners() {
        // Called once from onCreate. The GL view follows state, rotation and tolerance, and this
        // activity follows state and calculation values.
        mMeasurementManager.getStateMachine().addListener(mMyGLSurfaceView);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addRotationListener(mMyGLSurfaceView);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addRotationListener(mMyGLSurfaceView);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addToleranceListener(mMyGLSurfaceView);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addToleranceListener(mMyGLSurfaceView);

        mMeasurementManager.getStateMachine().addListener(this);
        mMeasurementManager.addListener(this);

        // The control fragment listens to every source: values, state, rotation, tolerance and
        // both distance helpers.
        mMeasurementManager.addListener(mMeasurementControlFragment);
        mMeasurementManager.getStateMachine().addListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addRotationListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addRotationListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addToleranceListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addToleranceListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.MOVABLE).addListener(mMeasurementControlFragment);
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.STATIONARY).addListener(mMeasurementControlFragment);

        // The sensor status fragment only needs rotation and distance from each device.
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addRotationListener(mSensorStatusFragment);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addRotationListener(mSensorStatusFragment);
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.MOVABLE).addListener(mSensorStatusFragment);
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.STATIONARY).addListener(mSensorStatusFragment);

        // Add listeners for Shaft Warning Helper
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.MOVABLE).addListener(mShaftWarning);
        mMeasurementManager.getDeviceDistanceHelper(DeviceType.STATIONARY).addListener(mShaftWarning);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).addRotationListener(mShaftWarning);
        mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).addRotationListener(mShaftWarning);
        mMeasurementManager.getStateMachine().addListener(mShaftWarning);
        // The shaft warning passes its results on to the control fragment.
        mShaftWarning.addListener(mMeasurementControlFragment);
    }

    public void saveMeasuredValues() {
        // Stores the current reading as the next measurement step.
        mMeasurementManager.saveMeasuredValues();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onNewMeasurementState(IMeasureState state) {
        // The base class handles the state first. The control fragment is then put into its
        // container again on each state change.
        super.onNewMeasurementState(state);
        Log.v(TAG, "onNewMeasurementState() " + BaseStateMachine.resolveStateName(state));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.measurement_container, mMeasurementControlFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // State changes can arrive after onSaveInstanceState, where a plain commit would throw, so
        // state loss is allowed.
        fragmentTransaction.commitAllowingStateLoss();
        switch (state.getId()) {
            case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
            case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
                // Both result states take the manager's current result and place it on the ongoing
                // report.
                final SoftFootMeasurementResult currentResult = (SoftFootMeasurementResult) ((SoftFootMeasurementManager) mMeasurementManager).getMeasurementResult();
                final SoftFootReport report = (SoftFootReport) ((TksaApplication) getApplication()).getOngoingMeasurement();

                // The as-found result state stores the current result as the as-found result, and
                // the as-corrected result state as the corrected result, on the ongoing report.
                if (BaseStateMachine.STATE_RESULT_AS_FOUND_ID == state.getId()) {
                    report.setResultAsFound(currentResult);
                } else {
                    report.setResultAsCorrected(currentResult);
                }
                break;
            case BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID:
                // Starting the corrected FL-loose step clears the calculation so corrected values
                // are not mixed with found ones.
                mMeasurementManager.getCalculations().restartMeasurement();
                break;
            // The first Found step (FL loose) restarts the calculation and reapplies the
            // ongoing report's machine settings before the start event is sent.
            case BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID:
                // A new found pass clears the correction flag, so onValue writes as-found results
                // again.
                mCorrectionStarted = false;
                mMeasurementManager.getCalculations().restartMeasurement();
                mMeasurementManager.applyMachineSettings(((TksaApplication) getApplication()).getOngoingMeasurement().getMachine());
                Bundle bundle = new Bundle();
                // The start event is sent with an empty bundle.
                getAnalytics().getMeasurementApi().sendStart(getUnitM(), mFirebaseAnalytics, bundle);
                break;
        }
        // The toolbar title follows the subtitle resource of the new state.
        setToolbarTitle(getResources().getString(state.getSubtitle()));
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void storeSavedState(Bundle outState) {
        Log.v(TAG, "storeSavedState()");
        // The device serial strings are refreshed on the ongoing report before saving, in the same
        // format used in onActivityResult.
        if(getUnitS()!=null) {
            android.util.Log.d(TAG, "storeSavedState: getUnitS" + getUnitS().getName());
            if(isDemoMode()){
                ((TksaApplication) getApplication()).getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getSerialNo());
            }
            else
                ((TksaApplication) getApplication()).getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getName() + ", "+getUnitS().getSerialNo());

        }
        if(getUnitM()!=null) {
            android.util.Log.d(TAG, "storeSavedState: getUnitM " + getUnitM().getName());

            if(isDemoMode()){
                ((TksaApplication) getApplication()).getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getSerialNo());
            }
            else
                ((TksaApplication) getApplication()).getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getName() + ", "+ getUnitM().getSerialNo());

        }
        outState.putParcelable(BUNDLE_KEY_MOVABLE, getUnitM());
        outState.putParcelable(BUNDLE_KEY_STATIONARY, getUnitS());
        outState.putBoolean(BUNDLE_KEY_IS_IN_DEMO, isDemoMode());
        outState.putBoolean(BUNDLE_LASER_CONTROL, isLaserControl());
        outState.putBoolean(BUNDLE_CORRECTION_STARTED, mCorrectionStarted);
        outState.putParcelable(BUNDLE_STATE_MEASURE_STATE, mMeasurementManager.getCurrentMeasureState());
        // The count of completed steps decides how many triples are written. For example, a count
        // of 2 writes StationaryPos0, StationaryPos1, MovablePos0, MovablePos1, Roll0 and Roll1.
        int measureState = mMeasurementManager.getCalculations().getMeasureState();
        outState.putInt(BUNDLE_STATE_SHAFT_CALC_STATE, measureState);
        for (int i = 0; i < measureState; i++) {
            outState.putDouble(BUNDLE_STATE_STATIONARY_POS + i, ((LaserMeasurementManager) mMeasurementManager).getMeasuredStationaryPos(i));
            outState.putDouble(BUNDLE_STATE_MOVABLE_POS + i, ((LaserMeasurementManager) mMeasurementManager).getMeasuredMovablePos(i));
            outState.putDouble(BUNDLE_STATE_ROLL + i, mMeasurementManager.getCalculations().getRoll(i));
        }
        // Saved as an ordinal and read back by index in setMeasurementsFromBundle.
        outState.putInt(BUNDLE_UI_STATE, mUIState.ordinal());
        // The GL scene's X, Y and Z rotations are saved so the view keeps its orientation after
        // recreation.
        float xyz[] = new float[] { mMyGLSurfaceView.getRotationX(), mMyGLSurfaceView.getRotationY(), mMyGLSurfaceView.getRotationZ() };
        outState.putFloatArray(BUNDLE_STATE_SCENE_TRANSFORM, xyz);
    }

    @Override
    public void onMeasureButtonClicked() {
        saveMeasuredValues();
    }

    @Override
    public void onRemeasure() {
        // Restarts with true; the restore path uses false.
        mMeasurementManager.startMeasuring(true);
    }

    @Override
    public void onMeasurementDone() {
        // The final screenshot is queued on the GL thread. The measurement is then marked done,
        // and the activity finishes.
        mMyGLSurfaceView.enqueue(new Callable() {
            @Override
            public Object call() throws Exception {
                mActivityHelper.takeScreenshotOnExit();
                return null;
            }
        });

        setMeasurementDone(true);
        finish();
    }

    @Override
    public void onStartAlignment() {
        ((SoftFootMeasurementManager) mMeasurementManager).startCorrection();
        mCorrectionStarted = true;
    }

    @Override
    public void onAssistanceButton() {
        AssistanceActivity.startActivityForResult(this, mView, -1);
    }


    public MeasurementControlFragment getMeasurementControlFragment() {
        return mMeasurementControlFragment;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onValue(double horizontalAngle, double horizontalOffset, double verticalAngle, double verticalOffset) {
        // Each value set is shown in the GL view as floats, and a fresh result object is built
        // from the doubles.
        mMyGLSurfaceView.displayValues((float) horizontalAngle, (float) horizontalOffset, (float) verticalAngle, (float) verticalOffset);
        SoftFootMeasurementResult result = new SoftFootMeasurementResult();
        result.setHorizontalAngle(horizontalAngle);
        result.setHorizontalOffset(horizontalOffset);
        result.setVerticalAngle(verticalAngle);
        result.setVerticalOffset(verticalOffset);

        // Any image data already on the replaced result is copied over, so new values do not drop
        // a captured image.
        if(mCorrectionStarted){
            if(((TksaApplication) getApplication()).getOngoingMeasurement().getResultAsCorrected() != null)
                result.setImageData(((TksaApplication) getApplication()).getOngoingMeasurement().getResultAsCorrected().getImageData());
            ((TksaApplication) getApplication()).getOngoingMeasurement().setResultAsCorrected(result);
        }else {
            if(((TksaApplication) getApplication()).getOngoingMeasurement().getResultAsFound() != null)
                result.setImageData(((TksaApplication) getApplication()).getOngoingMeasurement().getResultAsFound().getImageData());
            ((TksaApplication) getApplication()).getOngoingMeasurement().setResultAsFound(result);
        }
    }

    @SuppressLint("LongLogTag")
    private void setMeasurementsFromBundle(final Bundle bundle, final boolean addReport) {
        Log.v(TAG, "setMeasurementFromBundle()");
        // Units always come from the manager first. The laser setting is read even for a new
        // report, which then returns early.
        setUnitM(MeasuringUnitManager.getMovable());
        setUnitS(MeasuringUnitManager.getStationary());
        setLaserControl(bundle.getBoolean(BUNDLE_LASER_CONTROL));

        if (addReport) {
            return;
        }

        setDemoMode(bundle.getBoolean(BUNDLE_KEY_IS_IN_DEMO));
        mCorrectionStarted = bundle.getBoolean(BUNDLE_CORRECTION_STARTED);
        // MeasuringUnitManager keeps no demo units, so they come back from the bundle.
        if (isDemoMode()) {
            setUnitM((MeasuringUnit) bundle.getParcelable(BUNDLE_KEY_MOVABLE));
            setUnitS((MeasuringUnit) bundle.getParcelable(BUNDLE_KEY_STATIONARY));
        }
        // A Demo unit from either source switches demo mode on, even if the saved flag was false.
        if (getUnitM() instanceof Demo || getUnitS() instanceof Demo) {
            setDemoMode(true);
        }
        if (!isDemoMode()) {
            try {
                // Real units are announced to the connection listener as if newly found.
                getConnectionListener().onNewDevice(getUnitM());
                getConnectionListener().onNewDevice(getUnitS());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // UI
        final int id = bundle.getInt(BUNDLE_UI_STATE, UIState.MEASURING.ordinal());
        try {
            mUIState = UIState.values()[id];
            switch (mUIState) {
            case MACHINEINFO:
                showMachineInfo();
                break;
            case SELECTDEVICE:
                // Device selection reopens without preferring the default movable.
                showSelectDevices(false);
                break;
            case MEASURING:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Measurement state and calculations
        mMeasurementManager.getStateMachine().setState(new NotMeasuringState(mMeasurementManager.getStateMachine()));
        mMeasurementManager.getCalculations().init();
        updateFilter();
        mMeasurementManager.startMeasuring(false);
        mMeasurementManager.applyMachineSettings(((TksaApplication) getApplication()).getMachine());
        int measureState = bundle.getInt(BUNDLE_STATE_SHAFT_CALC_STATE);
        // Each saved step feeds both the calculation and the manager's stored positions. A missing
        // key reads as 0.0, the Bundle default.
        for (int i = 0; i < measureState; i++) {
            ((SoftFootCalculation) mMeasurementManager.getCalculations()).setValuesForSC(bundle.getDouble(BUNDLE_STATE_STATIONARY_POS + i),
                    bundle.getDouble(BUNDLE_STATE_MOVABLE_POS + i), bundle.getDouble(BUNDLE_STATE_ROLL + i));
            ((LaserMeasurementManager) mMeasurementManager).setMeasuredStationaryPos(i, bundle.getDouble(BUNDLE_STATE_STATIONARY_POS + i));
            ((LaserMeasurementManager) mMeasurementManager).setMeasuredMovablePos(i, bundle.getDouble(BUNDLE_STATE_MOVABLE_POS + i));
        }
        // The saved state is applied later: first after the current UI message, then through the
        // GL queue, then back on the UI thread. At that point the scene and the replayed data are
        // in place.
        final IMeasureState savedMeasureState = (IMeasureState) bundle.getParcelable(BUNDLE_STATE_MEASURE_STATE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMyGLSurfaceView.enqueue(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final float[] xyz = bundle.getFloatArray(BUNDLE_STATE_SCENE_TRANSFORM);
                                // The rotation is restored only when one was saved.
                                if (xyz != null) {
                                    mMyGLSurfaceView.setSceneTransform(xyz);
                                }
                                // With no saved state, the machine stays in the not-measuring
                                // state set above.
                                if (savedMeasureState == null) {
                                    return;
                                }
                                // For the result and correction states, the indices are
                                // recomputed and broadcast before the state is set, so listeners
                                // see values at the moment the state arrives.
                                if (savedMeasureState.getId() == BaseStateMachine.STATE_RESULT_AS_FOUND_ID
                                               || savedMeasureState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID
                                               || savedMeasureState.getId() == BaseStateMachine.STATE_CORRECTION_ID) {
                                    ((SoftFootCalculation) mMeasurementManager.getCalculations()).calculateFrameDistortionIndices();
                                    mMeasurementManager.broadcastValues();
                                }
                                mMeasurementManager.getStateMachine().setState(savedMeasureState);
                            }
                        });
                        return null;
                    }
                });
            }
        }, 0);
    }

    @SuppressLint("LongLogTag")
    private void updateFilter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Filter length is 1 unless the extended filter is enabled. Then the stored length,
        // defaulting to 2 as the settings screen shows, is used. The manager and the control
        // fragment always receive the same value.
        int filterLength = 1;
        if (prefs.getBoolean("extended_filter", false)) {
            filterLength = prefs.getInt("filter_length", 2);
        }
        // Passing the same value to both keeps the displayed filter length in step with the one
        // the manager uses.
        mMeasurementManager.setFilterLength(filterLength);
        mMeasurementControlFragment.setFilterLength(filterLength);
    }

    private void showSelectDevices(final boolean useDefaultMovable) {
        // Opens device selection 700 ms later. The UI state is recorded only when the activity
        // actually starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // store current status, so that on rotate we can go back to right view
                mUIState = UIState.SELECTDEVICE;
                // tell service to leave the connection open
                setKeepConnection();

                SelectDeviceActivity.startActivityForResult(MeasureActivity.this, mView, true, useDefaultMovable, getUnitS(), getUnitM(), true, ACTION_SELECT_DEVICES);
            }
        }, 700);
    }

    private void showMachineInfo() {
        // store current status, so that on rotate we can go back to right view
        mUIState = UIState.MACHINEINFO;
        // tell service to leave the connection open
        setKeepConnection();

        // Passes the application's machine and which side of the GL view the machine sits on.
        MachineInfoActivity.startActivityForResult(this, ((TksaApplication) getApplication()).getMachine(), mView, ACTION_MACHINE_INFO, mMyGLSurfaceView.isOnLeftSide());
    }

    @Override
    public void requestSelectHardware(View v) {
        // Hardware menu item has been selected, show hardware selection
        // store current status, so that on rotate we can go back to right view
        mUIState = UIState.SELECTDEVICE;
        // tell service to leave the connection open
        setKeepConnection();

        // Same as showSelectDevices but immediate, launched from the tapped view and without
        // preferring the default movable.
        SelectDeviceActivity.startActivityForResult(this, v, true, false, getUnitS(), getUnitM(), true, ACTION_SELECT_DEVICES);
    }

    @Override
    public void requestShowInformation(View v) {
        // store current status, so that on rotate we can go back to right view
        mUIState = UIState.SELECTDEVICE;
        // tell service to leave the connection open
        setKeepConnection();

        // Opens the unit information screen for both selected units. No result is expected.
        ShowInfoActivity.startActivity(this, getUnitS(), getUnitM());
    }

    @Override
    public void onDevicesConnected() {
    }
}
