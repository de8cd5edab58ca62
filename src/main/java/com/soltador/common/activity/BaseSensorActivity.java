/*
 * Base activity for measurement screens that drive a pair of measuring units, a movable one and a
 * stationary one, through the bound SensorService. onResume binds to the service, and
 * onServiceConnected then registers the subclass listeners, connects both units and sets their
 * lasers. The inner MainConnectionListener receives calibration data and connection status from
 * the service, stores the units and passes calibration data to the measurement manager.
 * onNewMeasurementState maps each state-machine state to a demo event number and a wanted laser
 * setting, and sends those events to the service either at once or through delayed Handler posts.
 * When the activity finishes, a completed ongoing report held by the application is inserted or
 * updated through subclass hooks, and the result code is set.
 */
package com.soltador.common.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.soltador.GlobalValues;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.fragment.sensorstatus.SensorStatusFragmentListener;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Subclasses supply report insert and update, listener registration, the saved-state contents and
 * the sensor status dialog; finish casts the application's ongoing CommonReport to GenericReport
 * for the insert and update hooks.
 */
public abstract class BaseSensorActivity<GenericMachine extends Machine, GenericReport extends CommonReport<GenericMachine>> extends ToolbarActivity implements ServiceConnection, IMeasureStateListener, SensorStatusFragmentListener, DialogInterface.OnDismissListener {

	private static final String TAG = BaseSensorActivity.class.getSimpleName();

	/**
	 * Last status pushed by onConnectionStatus; openSensorStatus hands it to the dialog before
	 * showing it.
	 */
	protected SensorState mSensorState;

	protected AbstractSensorStatusFragment mSensorStatusFragment;

	/**
	 * Set only through setUnitM and setUnitS, which onCalibrationData calls; while either is null,
	 * the connect and laser helpers return without doing anything.
	 */
	private MeasuringUnit mMovable, mStationary;

	protected IMeasurementManager mMeasurementManager;

	private ISensorService mSensorService;

	private static final String REPORT_TAG = "report";

	private static final String REPORT_DONE = "report_done";

	/**
	 * Subclasses reach this through getConnectionListener, typically to register it with the
	 * service.
	 */
	private BaseSensorActivity<GenericMachine, GenericReport>.MainConnectionListener mConnectionListener = new MainConnectionListener();

	/**
	 * mResumed is true between onResume and onPause; mDemoMode stops the real connection and laser
	 * calls in onResume and in the laser change at the end of onNewMeasurementState.
	 */
	private boolean mKeepConnection, mResumed, mPreviousKeepConnection, mIsMeasurementDone, mDemoMode;

	/**
	 * Current demo event number; onNewMeasurementState and its delayed runnables update it, and
	 * onCalibrationData sends it when a Demo stationary unit reports in.
	 */
	private int mDemoEvent = 3;

	/**
	 * Wanted laser state, on at start; result and shim states turn it off, and measuring and
	 * aligning states turn it back on.
	 */
	private boolean mLaserControl = true;
	
	/**
	 * The same key is read from the saved state or the launching intent, and written on save and
	 * on pause.
	 */
	private static final String BUNDLE_MEASUREMENT_DIRECTION = "BUNDLE_MEASUREMENT_DIRECTION";

	private ReportDBHelperInterface<GenericReport> mReportDBHelper;

	/**
	 * Swaps the first and third event numbers of the three-step measurements in
	 * onNewMeasurementState.
	 */
	protected boolean mReverseMeasurement = false;

	protected ShaftWarning mShaftWarning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mShaftWarning = new ShaftWarning(this);
		
		// After recreation the fragment manager has already restored the dialog under its tag, so
		// it is reused instead of a second one being created.
		mSensorStatusFragment = (AbstractSensorStatusFragment)getSupportFragmentManager().findFragmentByTag(AbstractSensorStatusFragment.TAG);
		 
		if (mSensorStatusFragment == null) {
			mSensorStatusFragment = instantiateSensorStatusFragment();
		}
		
		Bundle extras = getIntent().getExtras();
		
		// Saved state wins over the intent extras; if neither has the key, the direction stays
		// forward (false).
		if (savedInstanceState != null) {
			mReverseMeasurement = savedInstanceState.getBoolean(BUNDLE_MEASUREMENT_DIRECTION);
		}
		else if (extras!=null && extras.containsKey(BUNDLE_MEASUREMENT_DIRECTION)) {
			mReverseMeasurement = extras.getBoolean(BUNDLE_MEASUREMENT_DIRECTION);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// lock screen orientation to landscape if configured
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			// Sensor landscape still lets the device turn between the two landscape directions.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	/**
	 * Takes effect only when onCreate left no fragment, i.e. when instantiateSensorStatusFragment
	 * returned null.
	 */
	protected void loadSensorStatusFragment (AbstractSensorStatusFragment fragment) {
		if (mSensorStatusFragment == null) {
			mSensorStatusFragment = fragment;
		}
	}

	@Override
	public void onResume() {
		// Set before anything else so that onServiceConnected, if it runs after this, also sets
		// the lasers.
		mResumed = true;
		super.onResume();
		Log.d(TAG, "onResume()");

		// On the first resume the service is not bound yet, so both calls return early;
		// onServiceConnected repeats them once the binder arrives.
		if (!mDemoMode) {
			connectToMeasuringUnits(mMovable, mStationary);
			controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
		}
		
		
		// Bind is requested on every resume; with BIND_AUTO_CREATE the service is created if
		// needed, and the result arrives in onServiceConnected.
		bindToSensorService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Android throws IllegalArgumentException if this connection is not bound, which is caught
		// and logged.
		try {
			// unbind services
			unbindService(this);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	@Override
	public void onPause() {
		mResumed = false;
		super.onPause();
		Log.v(TAG, "onPause()");
		// Keeps the direction and subclass state in the application each time the screen leaves
		// the foreground.
		storeMeasuredResults();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.v(TAG, "onDismiss()");
		onSensorStatusClosed();

		// openSensorStatus forces the lasers on while mLaserControl is off, so they are turned off
		// again here once the dialog closes.
		if (!isDemoMode() && !mLaserControl) {
			controlMeasuringUnitLaser(mMovable, mStationary, false);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.v(TAG, "onServiceConnected()");

		String serviceName = SensorService.class.getName();

		// Connections to any other component are ignored.
		if (serviceName.equals(name.getClassName())) {
			mSensorService = ISensorService.Stub.asInterface(binder);

			// Runs after mSensorService is set, so the subclass implementation can reach the
			// service through getSensorService.
			registerListeners();

			// connect to units
			connectToMeasuringUnits(mMovable, mStationary);

			// When not resumed, the next onResume sets the lasers instead.
			if (mResumed) {
				Log.v(TAG, "Controlling laser in resumed state.");
				controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
			}

			Log.d(TAG, "Connected to SensorService");

			if (mSensorStatusFragment != null) {

				mSensorStatusFragment.onSensorServiceConnected(true);

			}

		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v(TAG, "onServiceDisconnected()");

		if (mSensorStatusFragment != null) {
			mSensorStatusFragment.onSensorServiceConnected(false);
		}

	}

	@Override
	public void finish() {
		Log.v(TAG, "finish()");

		CommonReport newReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

		// Writes only when the measurement is flagged done, an ongoing report exists and the
		// report asks for it; otherwise the result is RESULT_CANCELED.
		if (mIsMeasurementDone && newReport != null && newReport.shouldWeModifyDb()) {

			final Intent extras = new Intent();
			{
				extras.putExtra(REPORT_DONE, mIsMeasurementDone);
			}

			// Reports that have an as-found result are also serialized with Gson into the default
			// shared preferences under the key "myobject"; commit writes synchronously.
			if (newReport.getResultAsFound() != null) {
				Context appContext = getApplicationContext();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				SharedPreferences.Editor editor = prefs.edit();
				Gson gson = new Gson();
				String json = gson.toJson(newReport);
				editor.putString("myobject", json);
				editor.commit();
			}



			// Insert path: the machine photo is cloned to a new file first; any exception is only
			// printed, and the insert still goes ahead with the old photo data.
			if (newReport.shouldWeUseInsert())
			{
				try {
					String path = ImageHelper.cloneImageFile(this, newReport.getMachine().getPhotoData());
					newReport.getMachine().setPhotoData(path);

				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.insertNewReport((GenericReport)newReport);
			}
			else
			{
				// Update path only for a stored report (id other than -1); the notes, report name,
				// company and operator from GlobalValues replace the report's own before the
				// update.
				if (newReport.getId() != -1) {
					Log.d(TAG, "INSIDE ELSE1 "+newReport.getNotes());
					newReport.setNotes(GlobalValues.report_notes);
					newReport.getCompany().setCompany(GlobalValues.companyName);
					newReport.getCompany().setOperator(GlobalValues.operatorName);
					newReport.setName(GlobalValues.report_name);

					this.updateOldReport((GenericReport) newReport);
				}
			}

			// The result intent carries only the done flag, which getIsMeasurementDoneFromBundle
			// reads back.
			setResult(RESULT_OK, extras);
		} else {
			Log.d(TAG, "Not modifying db");
			setResult(RESULT_CANCELED);
		}

		super.finish();
	}

	@Override
	public ShaftWarning getShaftWarning() {
		return  mShaftWarning;
	}

	protected abstract void insertNewReport(GenericReport report);
	protected abstract void updateOldReport(GenericReport report);
	protected abstract void storeSavedState (Bundle savedState);
	protected abstract void registerListeners ();
	protected abstract void unregisterListeners ();
	protected abstract AbstractSensorStatusFragment instantiateSensorStatusFragment ();
	public abstract void requestSelectHardware (View view);

	public void setKeepConnection() {
		mKeepConnection = true;
	}

	public void forceLasersOn() {
		controlMeasuringUnitLaser(mMovable, mStationary, true);
	}

	/**
	 * A RemoteException is printed and the call returns; nothing is retried until the next resume
	 * or service connection.
	 */
	protected void connectToMeasuringUnits(MeasuringUnit movable, MeasuringUnit stationary) {

		if (getSensorService() == null || movable == null || stationary == null) {
			return;
		}

		Log.d(TAG, "Connecting to devices " + movable.getSerialNo() + " and " + stationary.getSerialNo());

		try {
			getSensorService().connect(movable, stationary);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	protected void disconnectFromMeasuringUnits() {

		Log.v(TAG, "disconnectFromMeasuringUnits()");

		if (getSensorService() == null) {
			return;
		}

		try {
			getSensorService().disconnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Also mirrors the state into ShaftWarning; if the first controlLaser throws, the second unit
	 * and the warning are left unchanged.
	 */
	protected void controlMeasuringUnitLaser(MeasuringUnit movable, MeasuringUnit stationary, boolean enable) {

		if (getSensorService() == null || movable == null || stationary == null) {
			return;
		}

		Log.d(TAG, "Controlling laser of devices " + movable.getSerialNo() + " and " + stationary.getSerialNo());

		try {
			getSensorService().controlLaser(movable, enable);
			getSensorService().controlLaser(stationary, enable);
			getShaftWarning().setLaserControlStationary(enable);
			getShaftWarning().setLaserControlMovable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void bindToSensorService() {
		Log.v(TAG, "bindToSensorService()");

		Intent intent = new Intent(this, SensorService.class);

		try {
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}

	public void openSensorStatus() {
		Log.v(TAG, "openSensorStatus()");

		FragmentManager fm = getSupportFragmentManager();

		// The latest connection status is pushed before showing, so the dialog opens with the
		// current state.
		mSensorStatusFragment.setSensorState(mSensorState);


		// Showing only when not already visible avoids adding the dialog twice.
		if (!mSensorStatusFragment.isVisible()) {
			try {
				mSensorStatusFragment.show(fm, AbstractSensorStatusFragment.TAG);
				onSensorStatusOpened();

				if (!isDemoMode() && !mLaserControl) {
					controlMeasuringUnitLaser(mMovable, mStationary, true);
				}
			}catch (IllegalStateException ex){
				Log.e(TAG,ex.getMessage());
			}
		}

	}

	public abstract void onSensorStatusOpened();

	public abstract void onSensorStatusClosed();

	public abstract void onDevicesConnected();

	// IMeasureStateListener method
	@Override
	public void onNewMeasurementState(IMeasureState state) {

		Log.v(TAG, "onNewMeasurementState " + state.toString());

		// -1 means no event is sent right away; the delayed cases below send theirs from their own
		// runnables.
		int event = -1;

		// Starts from the current wanted state; only a change picked by a case leads to a hardware
		// call at the end.
		boolean laserControl = mLaserControl;

		switch (state.getId()) {

			case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
				// Forward order gives 2, 3, 4 for measure 1, 2, 3; reverse gives 4, 3, 2. The
				// corrected states below do the same with 5, 6, 7.
				event = !mReverseMeasurement ? 2 : 4;
				laserControl = true;
				break;

			case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
				event = 3;
				break;

			case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
				event = mReverseMeasurement ? 2 : 4;
				break;

			case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_1_CORRECTED_ID:
				event = !mReverseMeasurement ? 5 : 7;
				laserControl = true;
				break;

			case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_2_CORRECTED_ID:
				event = 6;
				break;

			case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_3_CORRECTED_ID:
				event = mReverseMeasurement ? 5 : 7;
				break;

			// Result, shim and remeasure screens turn the lasers off.
			case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
			case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
			case BaseStateMachine.STATE_ALIGN_SHIM:
			case BaseStateMachine.STATE_REMEASURE:
				event = -1;
				laserControl = false;
				break;

			case BaseStateMachine.STATE_ALIGN_HORIZONTAL:

				event = -1;

				Handler finishHandler;

				finishHandler = new Handler();

				// Example: if the vertical step left mDemoEvent at 8, event 14 (reverse) or 39
				// (forward) goes out at 2 s and the closing event at 6 s; otherwise only the
				// closing event is sent, at 2 s.
				int aDelay = 2000;

				// an extra demo event goes first, so the follow-up one is delayed further
				if (mDemoEvent == 8) {

					finishHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							mDemoEvent = mReverseMeasurement ? 14 : 39;

							if (mSensorService != null) {

								try {
									mSensorService.onDemoEvent(mDemoEvent);
								} catch (RemoteException e) {
									e.printStackTrace();
								}

							}

						}
					}, 2000);

					aDelay = 6000;

				}

				finishHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						CommonReport openReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

						// The closing event is 12 when a corrected result exists, else 11
						// (reverse) or 15 (forward).
						if (openReport.getResultAsCorrected() != null) {
							mDemoEvent = 12;
						} else {
							mDemoEvent = mReverseMeasurement ? 11 : 15;
						}

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, aDelay);

				laserControl = true;
				break;

			case BaseStateMachine.STATE_ALIGN_VERTICAL:

				// Sends 13 at 3 s, then at 9 s sends 9 if a corrected result exists, else 8; the 8
				// later makes the horizontal step send its extra event.
				final Handler awaitFootHandler = new Handler();

				awaitFootHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						mDemoEvent = 13;

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, 3000);

				awaitFootHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						CommonReport openReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

						if (openReport.getResultAsCorrected() != null) {
							mDemoEvent = 9;
						} else {
							mDemoEvent = 8;
						}

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, 9000);

				laserControl = true;
				event = -1;
				break;

			// Eight-point sequences use 20 to 27 for found and 28 to 35 for corrected; only the
			// first point of each turns the lasers on.
			case BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID:
				event = 20;
				laserControl = true;
				break;

			case BaseStateMachine.STATE_MEASURE_FLT_FOUND_ID:
				event = 21;
				break;

			case BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID:
				event = 22;
				break;

			case BaseStateMachine.STATE_MEASURE_BRT_FOUND_ID:
				event = 23;
				break;

			case BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID:
				event = 24;
				break;

			case BaseStateMachine.STATE_MEASURE_FRT_FOUND_ID:
				event = 25;
				break;

			case BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID:
				event = 26;
				break;

			case BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID:
				event = 27;
				break;

			case BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID:
				event = 28;
				laserControl = true;
				break;

			case BaseStateMachine.STATE_MEASURE_FLT_CORRECTED_ID:
				event = 29;
				break;

			case BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID:
				event = 30;
				break;

			case BaseStateMachine.STATE_MEASURE_BRT_CORRECTED_ID:
				event = 31;
				break;

			case BaseStateMachine.STATE_MEASURE_FRL_CORRECTED_ID:
				event = 32;
				break;

			case BaseStateMachine.STATE_MEASURE_FRT_CORRECTED_ID:
				event = 33;
				break;

			case BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID:
				event = 34;
				break;

			case BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID:
				event = 35;
				break;

			// At 3 s sends 12 if a corrected result exists, else 36; axis B below does the same
			// with 37.
			case BaseStateMachine.STATE_ALIGN_AXIS_A:

				final Handler awaitSecondRangeHandler = new Handler();

				awaitSecondRangeHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						CommonReport openReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

						if (openReport.getResultAsCorrected() != null) {
							mDemoEvent = 12;
						} else {
							mDemoEvent = 36;
						}

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, 3000);

				laserControl = true;
				event = -1;
				break;

			case BaseStateMachine.STATE_ALIGN_AXIS_B:

				final Handler awaitThirdRangeHandler = new Handler();

				awaitThirdRangeHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						CommonReport openReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

						if (openReport.getResultAsCorrected() != null) {
							mDemoEvent = 12;
						} else {
							mDemoEvent = 37;
						}

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, 3000);

				laserControl = true;
				event = -1;
				break;

			case BaseStateMachine.STATE_ALIGN_SHIM_VERTICAL:

				final Handler failedHandler = new Handler();

				failedHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						CommonReport openReport = ((TksaApplication) getApplication()).getOngoingMeasurement();

						// With a corrected result, mDemoEvent is left as it is and that same
						// number is sent again.
						if (openReport.getResultAsCorrected() == null) {
							mDemoEvent = 40;
						}

						if (mSensorService != null) {

							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}, 1000);

				laserControl = false;
				event = -1;
				break;

			case BaseStateMachine.STATE_MEASURE_4_FOUND_ID:
				event = 41;
				break;

			case BaseStateMachine.STATE_VALUES_MEASUREMENT_ID:

				// step to the next demo event
				switch (mDemoEvent) {
					case 2:
						event = 3;
						break;
					case 3:
						event = 4;
						break;
					case 4:
						event = 41;
						break;
					case 41:
						event = 2;
						break;
				}

				laserControl = true;
				break;

		}


		if (event > -1) {

			// Remembered so that the values-measurement cycle and onCalibrationData continue from
			// this number.
			mDemoEvent = event;

			if (mSensorService != null) {
				try {
					mSensorService.onDemoEvent(mDemoEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}

		// In demo mode mLaserControl is never changed here, so the wanted state is kept as it was.
		if (laserControl != mLaserControl && !mDemoMode) {
			mLaserControl = laserControl;
			// The argument order does not matter, since both units get the same setting.
			controlMeasuringUnitLaser(mStationary, mMovable, mLaserControl);
		}
		
	}

	public ISensorService getSensorService() {
		return mSensorService;
	}

	public boolean isLaserControl() {
		return mLaserControl;
	}

	/**
	 * Only stores the wanted state; hardware follows on the next call that passes mLaserControl,
	 * such as in onResume, onServiceConnected or onCalibrationData.
	 */
	public void setLaserControl(boolean laserControl) {
		Log.v(TAG, "setLaserControl() " + laserControl);
		mLaserControl = laserControl;
	}

	private void storeMeasuredResults() {

		// Holds the same contents as onSaveInstanceState writes, but stored in the application
		// instead of the system bundle.
		Bundle saveInstanceState = new Bundle();
		saveInstanceState.putBoolean(BUNDLE_MEASUREMENT_DIRECTION, mReverseMeasurement);
		storeSavedState(saveInstanceState);

		((TksaApplication) getApplication()).setStoredBundle(saveInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_MEASUREMENT_DIRECTION, mReverseMeasurement);
		storeSavedState(outState);
	}


	protected BaseSensorActivity<GenericMachine, GenericReport>.MainConnectionListener getConnectionListener() {
		return mConnectionListener;
	}

	public class MainConnectionListener extends IConnectionListener.Stub {

		protected MainConnectionListener() {

		}

		@Override
		public void onCalibrationData(DeviceType type, MeasuringUnit unit) throws RemoteException {

			Log.v(TAG, "onCalibrationData()");

			// Calibration data may be null; it is then neither printed nor passed to the manager.
			CalibrationData data = unit.getCalibrationData();

			if (Log.isEnabled() && data != null) {
				data.print();
			}

			if (DeviceType.MOVABLE == type) {
				setUnitM(unit);
			} else if (DeviceType.STATIONARY == type) {
				setUnitS(unit);
			}

			if (mMeasurementManager != null && data != null) {
				mMeasurementManager.setCalibrationData(type, data);
			}

			// A Demo stationary unit reports in by this callback, so the current demo event is
			// sent and the subclass learns the devices are connected.
			if (type == DeviceType.STATIONARY) {
				if (unit instanceof Demo) {
					mSensorService.onDemoEvent(mDemoEvent);
					onDevicesConnected();
				}
			}

			// Earlier connect and laser calls were no-ops while a unit was null, so the lasers are
			// set here once both units are known.
			if (mResumed && mMovable!=null && mStationary!=null) {
				controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
			}

		}

		@Override
		public void onNewDevice(MeasuringUnit unit) throws RemoteException {

		}

		@Override
		public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException {

		}

		@Override
		public void onConnectionStatus(SensorState sensorState) throws RemoteException {
			Log.v(TAG, "onConnectionStatus()");
			Log.d(TAG, "Connection status changed: " + sensorState);

			mSensorState = sensorState;

			// The status is stored even while the dialog is missing, so openSensorStatus can pass
			// it on later.
			if (mSensorStatusFragment != null) {
				mSensorStatusFragment.setSensorState(sensorState);
			}

		}

	};

	public boolean isDemoMode() {
		return mDemoMode;
	}

	public void setDemoMode(boolean demoMode) {
		mDemoMode = demoMode;
	}

	/**
	 * Disconnects the units as well; finish reads the flag to decide whether to write the report.
	 */
	protected void setMeasurementDone(boolean done) {
		mIsMeasurementDone = done;
		disconnectFromMeasuringUnits();
	}

	public static CommonReport getReportFromBundle(Intent extras) {
		// Returns the parcelable stored under "report", or null if the intent has none.
		return (CommonReport) extras.getParcelableExtra(REPORT_TAG);
	}

	public static boolean getIsMeasurementDoneFromBundle(Intent extras) {
		// Returns false when the key is absent, for example for a RESULT_CANCELED result, which
		// carries no intent.
		return extras.getBooleanExtra(REPORT_DONE, false);
	}

	@Override
	public SensorState getSensorState() {
		return mSensorState;
	}

	@Override
	public MeasuringUnit getUnitS() {
		Log.v(TAG, "getUnitS()");
		return mStationary;
	}

	@Override
	public MeasuringUnit getUnitM() {
		Log.v(TAG, "getUnitM()");
		return mMovable;
	}

	protected void setUnitS(MeasuringUnit unitS) {
		mStationary = unitS;
	}

	protected void setUnitM(MeasuringUnit unitM) {
		mMovable = unitM;
	}

	public void setReportDBHelper(ReportDBHelperInterface reportDBHelper) {
		mReportDBHelper = reportDBHelper;
	}

	public ReportDBHelperInterface<GenericReport> getReportDBHelper() {
		return mReportDBHelper;
	}

	public int getDemoEvent() {
		return mDemoEvent;
	}

	public void setDemoEvent(int demoEvent) {
		mDemoEvent = demoEvent;
	}
	
	public void setReverseMeasurement(boolean reverseMeasurement) {
		mReverseMeasurement = reverseMeasurement;
	}

}
