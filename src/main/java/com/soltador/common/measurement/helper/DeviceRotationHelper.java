package com.soltador.common.measurement.helper;

import android.os.RemoteException;
import android.util.Log;

import com.soltador.GlobalValues;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.AccelerometerCalibrator.CalibratedData;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener.ToleranceState;
import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.filter.TrimMeanFilter;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.AbstractGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class will take accelerometer values, calibrate them and
 * lowpass-filter them. Then it calculates the roll angle of the device (phi)
 * and the tilt angle of the device (theta). In addition it holds the current
 * tolerance limit of the device (how good is the phi value matching a SOLL
 * state). It returns the values for phi, theta and the tolerance limit level to
 * a list of registered listeners. The listeners automatically get notified
 * after registration with the latest roll value and the tolerance limit.
 * 
 */
public class DeviceRotationHelper extends IAccelerometerListener.Stub implements
		IMeasureStateListener, AbstractGLSurfaceView.IFakeRotationListener {
	
	/**
	 * Tag used for logging
	 */
	private static final String TAG = DeviceRotationHelper.class.getSimpleName();
	
	/**
	 * The maximum tolerance level to get EXCELLENT state
	 */
	private static final float TOLERANCE_LEVEL_EXCELLENT = FloatMath.PI / 180.0F * 10.0F;

	private static final float HUNDRED_THIRTY_FIVE_DEGREES = FloatMath.PI / 180.0F * 135.0F;
	
	/**
	 * Number of values that are averaged for measured values
	 */
	private static final int NO_OF_SAMPLES = 12;
	
	private static boolean sUseThirdStateException = false;
	
	/**
	 * The length (window) for the low pass filtering
	 */
	private float mFilterLength = 1f;

	/**
	 * The model for the device. This device type is used for calibration
	 */
	private DeviceType mType;

	/**
	 * The latest measured orientation of the device (roll).
	 */
	private float mRoll;

	/**
	 * The current tolerance limit
	 */
	private ToleranceState mToleranceLevel;
	
	/**
	 * States used for the value of the tolerance level
	 */
	private final static ToleranceState EXCELLENT = ToleranceState.EXCELLENT;
	private final static ToleranceState ACCEPTABLE_NEG = ToleranceState.ACCEPTABLE_NEG;
	private final static ToleranceState ACCEPTABLE_POS = ToleranceState.ACCEPTABLE_POS;
	private final static ToleranceState WRONG_POS = ToleranceState.WRONG_POS;
	private final static ToleranceState WRONG_NEG = ToleranceState.WRONG_NEG;


	/**
	 * Filter for the averaged calibrated measured X values during the
	 * measurement states
	 */
	private TrimMeanFilter filterMeasurementX;

	/**
	 * Filter for the averaged calibrated measured Y values during the
	 * measurement states
	 */
	private TrimMeanFilter filterMeasurementY;

	/**
	 * Filter for the averaged calibrated measured Z values during the
	 * measurement states
	 */
	private TrimMeanFilter filterMeasurementZ;

	/**
	 * Filter for the averaged calibrated X feedback values
	 */
	private TrimMeanFilter filterFeedbackX;

	/**
	 * Filter for the averaged calibrated Y feedback values
	 */
	private TrimMeanFilter filterFeedbackY;

	/**
	 * Filter for the averaged calibrated Z feedback values
	 */
	private TrimMeanFilter filterFeedbackZ;

	/**
	 * The accelerometer calibrator used to calibrate the raw accelerometer
	 * values
	 */
	private AccelerometerCalibrator mCalibrator;

	/**
	 * Helper variable reused by the calibrator to avoid new allocations.
	 */
	private CalibratedData tempData;

	/**
	 * Defines if the current tolerance level should be broadcast again
	 */
	private boolean mRequestUpdate = false;

	/**
	 * The current measurement state of the application
	 */
	private IMeasureState mCurrentState = null;

	/**
	 * List of rotation listener that should get notified about the rotation
	 * value
	 */
	private final List<IDeviceRotationListener> mRotationListenerList;

	/**
	 * List of tolerance listeners that should get notified about the tolerance
	 * level
	 */
	private final List<IToleranceLimitListener> mToleranceListenerList;

	/**
	 * Used for synchronization access to rotationlistener
	 */
	private final Object rotationLock = new Object();

	/**
	 * Used for synchronization access to tolerancelistener
	 */
	private final Object toleranceLock = new Object();

	/**
	 * if the helper currently does not respond
	 */
	private boolean mPaused;

	/**
	 * used to check if the helper still is working
	 */
	private long mLastValueReceivedTime = 0;

	/**
	 * The roll phi of the device relative to the surface the device is lying on
	 * (used for low pass filtering)
	 */
	private float mFilteredRoll;

	/**
	 * The roll value received from the fake rotation source
	 */
	private float mFakeRoll;
	
	/**
	 * used to determine if this view is based on fixed positions or relative
	 * measurements
	 */
	private boolean mUsesFixedPositions = false;

	/**
	 * Constructor
	 * 
	 * @param type
	 *            The model of the device this helper is attached to
	 * @param fixedPositions
	 *            whether the view is based on fixed positions
	 */
	public DeviceRotationHelper(final DeviceType type, final boolean fixedPositions) {
		mRotationListenerList = new ArrayList<IDeviceRotationListener>();
		mToleranceListenerList = new ArrayList<IToleranceLimitListener>();
		mUsesFixedPositions = fixedPositions;
		mCalibrator = new AccelerometerCalibrator();
		mType = type;
		reset();
		mPaused = false;
	}

	/**
	 * Calibrates the accelerometer values, adds them to the measurement
	 * filters, checks the tolerance and notifies the rotation listeners.
	 * 
	 * @see com.soltador.common.service.IAccelerometerListener#onAccelerometerValue(double,
	 *      double, double)
	 */
	@Override
	public void onAccelerometerValue(final double valueX,
			final double valueY, final double valueZ) throws RemoteException {
		// Samples are dropped until a measurement state is known, because checkTolerance reads the
		// target roll and deviance from that state.
		if (mCurrentState == null || mPaused)
			return;

		// tempData is passed back in so the calibrator can reuse the same object;
		// reapplyMeasuredValues later reads the last calibrated sample from it.
		tempData = mCalibrator.calibratedValue(valueX, valueY, valueZ, tempData);
		
		filterMeasurementX.addValue(tempData.getX());
		filterMeasurementY.addValue(tempData.getY());
		filterMeasurementZ.addValue(tempData.getZ());

		// the states with the ids 11, 12 and 16 skip the tolerance check
		if (mCurrentState != null) {
			final int id = mCurrentState.getId();
			// Tolerance is not checked from accelerometer samples in fixed-position mode; there it
			// is driven by onFakeRollValue instead.
			if (id != 11 && id != 12 && id != 16 && !mUsesFixedPositions) {
				checkTolerance();
			}
		}

		synchronized (rotationLock) {
			for (final IDeviceRotationListener listener : mRotationListenerList) {
				if(!mUsesFixedPositions){
					// The roll is recalculated from the measurement filters on every sample,
					// which also stores it in mRoll.
					listener.onRotationMeasurementValue(mType, getMeasuredRoll(), 0);
				} else {

					// In fixed-position mode ShaftWarning listeners get the fake roll and OpenGL
					// views get no measurement value, while all other listeners get the measured
					// roll.
					if(listener instanceof ShaftWarning ){												
						listener.onRotationMeasurementValue(mType, getFakeRoll(), 0);
					}
					else if( listener instanceof AbstractGLSurfaceView ) {
						// OpenGL views get no measurement value here
					}
					else {						
						listener.onRotationMeasurementValue(mType, getMeasuredRoll(), 0);
					}
				}
			}
		}
		
		// This timestamp is what reapplyMeasuredValues compares against its 500 ms limit to detect
		// that values have stopped arriving.
		mLastValueReceivedTime = System.currentTimeMillis();
	}

	@Override
	public void onFakeRollValue(float fakeRoll) {
		mFakeRoll = fakeRoll;
		// This call needs a current measurement state; mCurrentState is cast to BaseState and
		// dereferenced without a null check.
		checkTolerance();
	}

	/**
	 * Resets the MeasureState attribute of this class.
	 * 
	 * @param newState
	 *            the new state.
	 */
	@Override
	public void onNewMeasurementState(final IMeasureState newState) {
		mCurrentState = newState;
		// A new state starts as UNDEFINED with a pending rebroadcast, so listeners get the level
		// once even if it matches the previous one.
		mToleranceLevel = ToleranceState.UNDEFINED;
		mRequestUpdate = true;
	}

	/**
	 * Initializes all filter.
	 */
	private void reset() {
		// The Y feedback and measurement filters are given 1 as their third argument and the X and
		// Z filters 0, consistent with a device lying flat reading (0, 1, 0), the value
		// runCalibrationTest seeds the feedback filters with.
		filterFeedbackX = new TrimMeanFilter(0.5f, 60, 0);
		filterFeedbackY = new TrimMeanFilter(0.5f, 60, 1);
		filterFeedbackZ = new TrimMeanFilter(0.5f, 60, 0);
		// Measurement filters use the configurable length and NO_OF_SAMPLES; changing the filter
		// length rebuilds all filters and drops their history.
		filterMeasurementX = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES, 0);
		filterMeasurementY = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES, 1);
		filterMeasurementZ = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES, 0);
		mToleranceLevel = ToleranceState.UNDEFINED;
	}

	/**
	 * Determines the roll of the sensor relative to the target roll of the
	 * current state and broadcasts the resulting tolerance level.
	 */
	private void checkTolerance() {

		// get the target angle of the current sensor state
		float targetRoll = mCurrentState.getTargetRoll();
		// The current state must be a BaseState; any other IMeasureState implementation makes this
		// cast throw.
		final float acceptableDeviance = ((BaseState) mCurrentState).getAcceptableDeviance();
		final int previousMeasureLength = mCurrentState.getPreviousMeasurements().length;
		
		// handle previous measurements
		if (previousMeasureLength > 0) {
			// do not accept states where the current roll approx. equals to one
			// of the previous measurements
			for (final float previousMeasurement : mCurrentState.getPreviousMeasurements()) {
				// A current roll within about ±0.35 rad (0.11·π, roughly 20 degrees) of any
				// previous measurement is rejected as WRONG, so the same position cannot be
				// measured twice; the sign of the difference to the target picks WRONG_POS or
				// WRONG_NEG.
				if (inRange(resolveWhichRollValueToUse() - previousMeasurement, -FloatMath.PI * 0.11f, FloatMath.PI * 0.11f)) {
					updateToleranceLimitAndBroadcast(resolveWhichRollValueToUse()
							- targetRoll < 0 ? WRONG_POS : WRONG_NEG, "based on old measurement states");
					return;
				}
			}

			// special case of a third measurement state with two previous
			// measurements: if the previous measurements are less than 135
			// degrees apart, the target is 180 degrees from the initial position,
			// otherwise 90 degrees
			if (sUseThirdStateException && (!mUsesFixedPositions)) {
				if ((previousMeasureLength == 2)) {
					// get roll of initial position
					final float initialPosition = mCurrentState.getPreviousMeasurements()[0];
					// the difference between previous measurements
					final float diff = mCurrentState.getPreviousMeasurements()[1] - initialPosition;
					// The difference of the two previous rolls is not wrapped, so a negative
					// difference always counts as less than 135 degrees and selects the 180-degree
					// target.
					if (diff < HUNDRED_THIRTY_FIVE_DEGREES) {
						targetRoll = initialPosition + FloatMath.PI;
					} else {
						// non-negative initial position: subtract 90 degrees
						if (!(initialPosition < 0.0)) {
							targetRoll = initialPosition - FloatMath.HALF_PI;
						} else {
							targetRoll = initialPosition + FloatMath.HALF_PI;
						}
					}

					// if value gets > 180 degrees we have to wrap around to
					// normalize values between -180 and +180
					if (targetRoll > FloatMath.PI) {
						targetRoll -= FloatMath.TWO_PI;
					}
				}
			}

			// calculate diff of calibrated roll value to the target roll
			float diff = resolveWhichRollValueToUse() - targetRoll;
			// if values are out of range we need a wrap around
			if (diff > FloatMath.PI) {
				diff -= FloatMath.TWO_PI;
			} else if (diff < -FloatMath.PI) {
				diff += FloatMath.TWO_PI;
			}
			
			//decide on the tolerance limit according to the current diff
			if (inRange(diff, -TOLERANCE_LEVEL_EXCELLENT, TOLERANCE_LEVEL_EXCELLENT)) {
				// A repeated EXCELLENT is not broadcast again, while the ACCEPTABLE and WRONG
				// results below are broadcast on every call.
				if(mToleranceLevel!=EXCELLENT){
					updateToleranceLimitAndBroadcast(EXCELLENT, "based on old measurement states");
				}				
			} else {
				if (diff < 0.0f) {
					updateToleranceLimitAndBroadcast(!mUsesFixedPositions ? ACCEPTABLE_POS : WRONG_POS, "based on old measurement states");
				} else {
					updateToleranceLimitAndBroadcast(!mUsesFixedPositions ? ACCEPTABLE_NEG : WRONG_NEG, "based on old measurement states");
				}
			}
			return;
		}
		
		// A NaN target roll means the state has no target, so without previous measurements no
		// tolerance is computed.
		if (!Float.isNaN(targetRoll)) {
			// calculate diff of calibrated roll value to the target roll
			float diff = resolveWhichRollValueToUse() - targetRoll;
			// if values are out of range we need a wrap around
			if (diff > FloatMath.PI)
				diff -= FloatMath.TWO_PI;
			else if (diff < -FloatMath.PI)
				diff += FloatMath.TWO_PI;

			if (!mUsesFixedPositions) {
				// decide on the tolerance limit according to the current diff
				if (inRange(diff, -TOLERANCE_LEVEL_EXCELLENT, TOLERANCE_LEVEL_EXCELLENT)) {
					if (mToleranceLevel != EXCELLENT) {
						Log.d(TAG, "checkTolerance: " + diff + " BroadCasting EXCELLENT" + TOLERANCE_LEVEL_EXCELLENT);
					}
					updateToleranceLimitAndBroadcast(EXCELLENT);
				} else if (inRange(diff, -acceptableDeviance, 0.0f) && (mToleranceLevel != ACCEPTABLE_POS)) {
					Log.e(TAG,"checkTolerance: mUsesFixedPositions acceptable pos");
					updateToleranceLimitAndBroadcast(ACCEPTABLE_POS);
				} else if (inRange(diff, 0.0f, acceptableDeviance) && (mToleranceLevel != ACCEPTABLE_NEG)) {
					Log.e(TAG, "Acceptable  checkTolerance: Diff " + diff + "Tolerance Level" + acceptableDeviance
							+ "Range " + inRange(diff, 0.0f, acceptableDeviance) + " Tolerance level "
							+ mToleranceLevel);
					updateToleranceLimitAndBroadcast(ACCEPTABLE_NEG);
				} else if (diff > 0 && diff > acceptableDeviance &&  (mToleranceLevel != WRONG_NEG)) {
					Log.e(TAG, "checkTolerance: diff > 0 mUsesFixedPositions wrong pos"+diff +" acceptable "+acceptableDeviance+" mToleranceLevel "+mToleranceLevel);
					updateToleranceLimitAndBroadcast(ToleranceState.WRONG_NEG);
				} else if (diff < 0 && diff < -acceptableDeviance && (mToleranceLevel != WRONG_POS)) {
					Log.e(TAG, "checkTolerance: diff < 0 mUsesFixedPositions wrong pos");
					updateToleranceLimitAndBroadcast(WRONG_POS);
				} else if (mRequestUpdate) {
					mRequestUpdate = false;
					// in all other cases rebroadcast the current level once
					updateToleranceLimitAndBroadcast(mToleranceLevel);
				}
			} else {
				// In fixed-position mode anything outside the excellent band but within the
				// acceptable deviance is reported as WRONG rather than ACCEPTABLE.
				if (inRange(diff, -TOLERANCE_LEVEL_EXCELLENT, TOLERANCE_LEVEL_EXCELLENT)) {					
					if (mToleranceLevel != EXCELLENT) {
						updateToleranceLimitAndBroadcast(EXCELLENT);
					}				
				} else if (inRange(diff, -acceptableDeviance, 0.0f)
						&& (mToleranceLevel != WRONG_POS)) {
					updateToleranceLimitAndBroadcast(WRONG_POS);
					
				} else if (inRange(diff, 0.0f, acceptableDeviance)
						&& (mToleranceLevel != WRONG_NEG)) {
					updateToleranceLimitAndBroadcast(WRONG_NEG);
					
				} else if (inRange(diff, 0.0f, acceptableDeviance)
						&& (mToleranceLevel != WRONG_NEG)) {
					updateToleranceLimitAndBroadcast(WRONG_NEG);

				} else if (inRange(diff, -acceptableDeviance, 0.0f)
						&& (mToleranceLevel != WRONG_POS)) {
					updateToleranceLimitAndBroadcast(WRONG_POS);

				} else if (mRequestUpdate) {
					updateToleranceLimitAndBroadcast(mToleranceLevel);
					mRequestUpdate = false;
				}				
			}						
		}
	}

	/**
	 * Updates the measurement tolerance and notifies all resistent listeners
	 * 
	 * @param newTolerance
	 *            The new tolerance state.
	 */
	private void updateToleranceLimitAndBroadcast(final ToleranceState newTolerance) {
		updateToleranceLimitAndBroadcast(newTolerance, "");
	}

	private void updateToleranceLimitAndBroadcast(final ToleranceState newTolerance, final String details) {
		mToleranceLevel = newTolerance;
		// The listener list is iterated here without toleranceLock.
		for (final IToleranceLimitListener listener : mToleranceListenerList) {
			listener.onToleranceLimitReached(getClass(), mType, newTolerance);
		}
	}

	/**
	 * Resolves which calculated roll value should currently be used depending
	 * on whether the view is set to fixed positions or not.
	 */
	private float resolveWhichRollValueToUse() {
		if (!mUsesFixedPositions) {
			return mFilteredRoll;
		} else {
			return mFakeRoll;
		}
	}

	/**
	 * Runs the calibrator test.
	 */
	private void runCalibrationTest() {
		final double[][] calibrationSamples = { { -1.047, -0.029, 0.004 }, { 0.010, 1.010, -0.021 },
				{ -0.009, 0.014, 1.014 }, { -0.036, -1.033, 0.018 }, { -0.018, -0.032, -1.014 }, { 1.021, 0.010, -0.006 } };
		com.soltador.utilities.Log.d(TAG, "Calibrator test for the 1000 device ------------------------");
		for (int i = 0; i < calibrationSamples.length; i++) {
			tempData = mCalibrator.calibratedValue(calibrationSamples[i][0], calibrationSamples[i][1], calibrationSamples[i][2], tempData);
		}
		final double[][] calibrationSamples1 = { { -1.030, -0.020, 0.020 }, { 0.020, 1.010, 0.020 }, { -0.010, -0.000, 1.030 }, { -0.030, -1.010, 0.020 }, { -0.000, -0.000, -0.990 }, 
			{ 1.020, 0.020, 0.025 } };
		com.soltador.utilities.Log.d(TAG, "Calibrator test for the 0100 device ------------------------");
		for (int i = 0; i < calibrationSamples1.length; i++) {
			tempData = mCalibrator.calibratedValue(calibrationSamples1[i][0], calibrationSamples1[i][1], calibrationSamples1[i][2], tempData);
		}
		// The feedback filters are seeded with a flat orientation (0, 1, 0), which gives a roll of
		// 0 until real samples arrive.
		tempData.set(0, 1, 0);
		filterFeedbackX.resetValues(tempData.getX());
		filterFeedbackY.resetValues(tempData.getY());
		filterFeedbackZ.resetValues(tempData.getZ());
	}

	/**
	 * Set the paused state to true/false
	 * 
	 * @param paused
	 *            pause the tracking or not
	 */
	public void setPaused(final boolean paused) {
		mPaused = paused;
	}

	/**
	 * Initialize all filters and unpause the helper.
	 */
	public void start() {
		reset();
		mPaused = false;
	}

	/**
	 * Add a rotation listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addRotationListener(final IDeviceRotationListener listener) {
		synchronized (rotationLock) {
			mRotationListenerList.add(listener);
			com.soltador.utilities.Log.d(TAG, "addRotationListener mRoll " + mRoll);
			// A newly added listener gets the latest roll as feedback at once, with a tilt of 0.
			listener.onRotationFeedbackValue(mType, mRoll, 0f);
		}
	}

	/**
	 * Add a tolerance listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addToleranceListener(final IToleranceLimitListener listener) {
		synchronized (toleranceLock) {
			mToleranceListenerList.add(listener);
			// A newly added listener gets the current tolerance level at once, which may be
			// UNDEFINED.
			listener.onToleranceLimitReached(this.getClass(), mType, mToleranceLevel);
		}
	}

	/**
	 * Get the latest measured roll.
	 * 
	 * @return latest roll
	 */
	public float getMeasuredRoll() {
		if (filterMeasurementX != null){
			
			// Roll is the negated atan2 of the averaged X over Y, giving a value in (-π, π]; for
			// example X = 0, Y = 1 gives 0, and X = 1, Y = 0 gives -π/2.
			mRoll = (float) -Math.atan2(filterMeasurementX.filter(), filterMeasurementY.filter());
	
			// the stationary device reports the inverted roll
			if (mType== DeviceType.STATIONARY) {
				// For the stationary device the roll is negated, so both devices report roll with
				// the same sign convention.
				mRoll = -mRoll;
			}
			return mRoll;
		}
		return 0;
	}

	public float getFakeRoll() {
		return mFakeRoll;
	}
	
	/**
	 * Set the calibrator.
	 * 
	 * @param calibrator
	 *            used calibrator
	 */
	public void setCalibrator(final AccelerometerCalibrator calibrator) {
		mCalibrator = calibrator;
		runCalibrationTest();
	}

	/**
	 * Reapply measured values to all listeners again. If no value was received
	 * within the last 500ms, the listeners get NaN values instead.
	 */
	public void reapplyMeasuredValues() {
		// If the helper is working but there were no new values coming from the service,
		// notify the listeners with NaN values and return after this.
		if (!mPaused && (System.currentTimeMillis() - mLastValueReceivedTime) > 500){
			synchronized (rotationLock) {
				for (final IDeviceRotationListener listener : mRotationListenerList) {
					listener.onRotationFeedbackValue(mType, Float.NaN, Float.NaN);
				}
			}
			return;
		}
		// Without a calibrated sample yet there is nothing to feed the filters; the same stale
		// tempData is added again on each call until a new sample arrives.
		if (mPaused || tempData == null || filterFeedbackX == null) return;
	
		filterFeedbackX.addValue(tempData.getX());
		filterFeedbackY.addValue(tempData.getY());
		filterFeedbackZ.addValue(tempData.getZ());
	
		final double x = filterFeedbackX.filter();
		final double y = filterFeedbackY.filter();
		final double z = filterFeedbackZ.filter();
		// Feedback roll uses the same formula as the measured roll but on the slower feedback
		// filters (window 0.5, 60 samples), so it reacts more smoothly than the measurement path.
		mFilteredRoll = (float) -Math.atan2(x, y);
		
		// Update Rotation value in GlobalValues
		if (mType == DeviceType.MOVABLE) {
			GlobalValues.mRollMovable = mFilteredRoll;
			if(GlobalValues.mRollMovable < 0.0f) {
				GlobalValues.mRolls = mFilteredRoll; 
				GlobalValues.isMovableNegative = true;
			} else {
				GlobalValues.isMovableNegative = false;
			}
		} else {
			if (mType == DeviceType.STATIONARY) {
				final float mRollStationary = (float) Math.toDegrees(mFilteredRoll);
				com.soltador.utilities.Log.d("AAA", "mRollStationary " + mRollStationary );
				
				final float mRollMovableInDegree = (float) Math.toDegrees(GlobalValues.mRollMovable);
				com.soltador.utilities.Log.d("AAA", "mRollMovableInDegree " + mRollMovableInDegree +" mRolls "+GlobalValues.mRolls );
				if(GlobalValues.mRolls == mFilteredRoll) {
					com.soltador.utilities.Log.d("AAA2", "IN IF " +GlobalValues.mRolls +" , "+mFilteredRoll);
					mFilteredRoll = GlobalValues.mRolls;
					
				} else if (GlobalValues.mRolls > 0) {
					// positive rolls keep the filtered roll unchanged
				} else if (GlobalValues.mRolls < 0) {
					mFilteredRoll = -mFilteredRoll; 
				} else {
					if(GlobalValues.isMovableNegative) {
						com.soltador.utilities.Log.d("AAA", "Movable negative and mFilteredRoll " + mFilteredRoll);
						if(mFilteredRoll>0) {
							mFilteredRoll = -mFilteredRoll; 
						}
					} else if (!GlobalValues.isMovableNegative){
						com.soltador.utilities.Log.d("AAA", "Movable not negative");
						if(mFilteredRoll<0) {
							mFilteredRoll = -1*mFilteredRoll;
						} 
					} else if (GlobalValues.mRollMovable != mFilteredRoll){
						float absRollValue = Math.abs(mRollStationary-mRollMovableInDegree);
						com.soltador.utilities.Log.d("AAA", "absRollValue " + absRollValue+" mRollMovable "+GlobalValues.mRollMovable );
						if(Math.abs(absRollValue)>2) {
							mFilteredRoll = GlobalValues.mRollMovable;
						} 
					} else {
						mFilteredRoll = Math.abs(mFilteredRoll);
					}
				}
			}
		}
	
		// Tilt is the angle of Z against the length of the X/Y plane, in [-π/2, π/2]; for example
		// (0, 1, 1) gives π/4.
		final float theta = (float) Math.atan2(z, Math.sqrt(x * x + y * y));
		synchronized (rotationLock) {						
			for (final IDeviceRotationListener listener : mRotationListenerList) {
				if(!mUsesFixedPositions) {
					// In relative mode every listener receives this value once, and ShaftWarning
					// and other non-OpenGL listeners receive it a second time below.
					listener.onRotationFeedbackValue(mType, mFilteredRoll, theta);	
					if(listener instanceof ShaftWarning){
						com.soltador.utilities.Log.d(TAG, "ShaftWarning instance "+ mFilteredRoll);
						listener.onRotationFeedbackValue(mType, mFilteredRoll, theta);
					}
					else if( listener instanceof AbstractGLSurfaceView ) {
						// OpenGL views get only the first value
					} else {
						if(mType == DeviceType.STATIONARY) {
							listener.onRotationFeedbackValue(mType, mFilteredRoll, theta);
						} else {
							listener.onRotationFeedbackValue(mType, mFilteredRoll, theta);
						}
					} 
				} else {
					com.soltador.utilities.Log.d(TAG, "For OTHERS");
					listener.onRotationFeedbackValue(mType, mFilteredRoll, theta);
				}				
			}			
		}
	}

	/**
	 * Set the filter length.
	 * 
	 * @param length
	 *            new length
	 */
	public void setFilterLength(final float length) {
		mFilterLength = length;
		reset();
	}

	/**
	 * Convert from rad to degree.
	 * 
	 * @param radAngle
	 *            rad-value
	 * @return converted value in degree
	 */
	public static float radToDegree(final float radAngle) {
		// For example π/2 gives 90.
		return radAngle / FloatMath.PI * 180.0f;
	}

	/**
	 * Use third state exception. Necessary due to the fact that the measurement
	 * routine has three and not two measurement states for a very special case.
	 */
	public static void setUseThirdStateException() {
		// This flag is static and is never cleared here, so once set it applies to every helper
		// instance.
		sUseThirdStateException = true;
	}

	/**
	 * Remove tolerance listener. After this call the given listener won't
	 * receive tolerance data anymore.
	 * 
	 * @param listener
	 *            listener to remove
	 */
	public void removeToleranceListener(final IToleranceLimitListener listener) {
		synchronized (toleranceLock) {
			mToleranceListenerList.remove(listener);
		}
	}

	/**
	 * Remove all registered rotation listeners.
	 */
	public void clearRotationListeners() {
		synchronized (rotationLock) {
			mRotationListenerList.clear();
		}
	}

	/**
	 * Remove all registered tolerance listeners.
	 */
	public void clearToleranceListeners() {
		synchronized (toleranceLock) {
			mToleranceListenerList.clear();
		}
	}
	
	/**
	 * Check if the given value is in the given range.
	 * 
	 * @param value
	 *            value to check
	 * @param min
	 *            minimum value
	 * @param max
	 *            maximum value
	 * @return true if the value is in range
	 */
	private boolean inRange(final float value, final float min, final float max) {
		// Both bounds are exclusive, so a diff of exactly 0 or exactly ± the deviance falls in no
		// band.
		return value < max && value > min;
	}

	public float getRollFromPreviousBundle() {
		if (!mUsesFixedPositions) {
			com.soltador.utilities.Log.d(TAG, "getRollFromPreviousBundle: mFilteredRoll "+mFilteredRoll);
			return mFilteredRoll;
		} else {
			com.soltador.utilities.Log.d(TAG, "getRollFromPreviousBundle: mFakeRoll "+mFakeRoll);
			return mFakeRoll;
		}
	}

	/**
	 * Set the previous round value from the previous bundle
	 * @param mRollFromBundle
	 */
	public void setPreviosuMRoll(Float mRollFromBundle) {
		Log.d(TAG, "setPreviosuMRoll: mRollFromBundle "+mRollFromBundle);
		// Restores the roll saved by getRollFromPreviousBundle; a null argument throws when it is
		// unboxed.
		mFilteredRoll = mRollFromBundle;
		Log.d(TAG, "setPreviosuMRoll: mRoll "+mFilteredRoll);
	}
}
