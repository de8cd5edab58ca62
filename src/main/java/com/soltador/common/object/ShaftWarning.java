/*
 * Turns feedback from a stationary and a movable measuring unit into one current setup warning and
 * pushes it to registered listeners. Rotation feedback feeds a debounced roll-difference counter
 * and optional upside-down checks. Distance feedback sets per-unit no-laser, not-centered and
 * near-edge flags, and the inner battery and connection stubs set low-battery flags and the
 * calibrated units. Every change that may alter a warning ends in updateWarningMessage, which
 * ranks each unit's flags into a State, keeps the higher-ranked of the two, loads its text and
 * description from string resources and calls each listener. The measurement state decides which
 * distance limits apply and whether a roll difference counts as backlash or as an angle
 * difference.
 */
package com.soltador.common.object;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import com.soltador.common.R;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the notifications on {@link IDeviceRotationListener#onRotationFeedbackValue(DeviceType, float, float)} and
 * {@link IDeviceDistanceListener#onDistanceFeedbackValue(DeviceType, double)} and {@link IBatteryListener} and evaluates them.
 * Notifies {@link ShaftWarningListener} the calculated results.
 */
public class ShaftWarning implements IDeviceRotationListener, IDeviceDistanceListener, IMeasureStateListener {

	private static final String TAG = ShaftWarning.class.getSimpleName();

    /**
     * Severity order: updateWarningMessage keeps the constant with the larger ordinal of the two
     * units, so reordering these constants changes which unit's warning is shown overall. For
     * example UPSIDE_DOWN outranks NO_LASER here, even though evaluateWarningState checks no-laser
     * first for a single unit.
     */
    public enum State {
        STATE_NONE,
        STATE_DEFAULT,
        STATE_BATTERY_LOW,
        STATE_BACKLASH,
        STATE_ANGLE_DIFF,
        STATE_NEAR_EDGE,
        STATE_NOT_CENTERED,
        STATE_NO_LASER,
        STATE_UPSIDE_DOWN,
        STATE_NO_CONNECTION,
        STATE_END;
    };

    private static final int BATTERY_LOW_LEVEL_WARNING = 10; //Notify warning if battery level is lower than 10
	private static final double CENTER_VALUE = 0.002;	// Laser is centered if measurement is between -0.002 and 0.002
	private static final double NEAR_EDGE_VALUE = 0.007;	// Laser is developing near edge if measurement is outside -0.007 and 0.007
	/**
	 * Measurement rotation value difference (roll) limit between the stationary and the movable
	 */
	public static final double ANGLE_THRESHOLD = 2.0; // Angle threshold in degrees
	/**
	 * Float copy of ANGLE_THRESHOLD in degrees, compared in checkRoll against the roll difference
	 * of the two units.
	 */
	private static final float ROTATION_DIFF_TRESHOLD = ((float) ANGLE_THRESHOLD); //angle diff between the stationary and the movable
	
	private static final int NOT_INIT = -1;
	
	/**
	 * Limit the backlash counter is clamped to once it changes sign
	 */
	private static final int BACKLASH_LEVEL_WARNING = 40;
	/**
	 * Overall warning, the higher-ranked of mLastStateStationary and mLastStateMovable, recomputed
	 * in updateWarningMessage.
	 */
	private State mWarningState = State.STATE_NONE;
	private boolean mDemoMode = false;
	private Context mContext;
	/**
	 * When false for a unit, its no-laser, not-centered and near-edge flags are still tracked but
	 * ignored by evaluateWarningState.
	 */
	private boolean mLaserControlMovable;
	private boolean mLaserControlStationary;
	private State mLastStateMovable = State.STATE_NONE;
	private State mLastStateStationary = State.STATE_NONE;
	private BatteryStub mBatteryStub;
	private ConnectionListener mConnectionListener;
	/**
	 * True in every measurement state except the four ids listed in onNewMeasurementState. It
	 * switches the distance check from centering to near-edge and turns a roll difference from
	 * STATE_ANGLE_DIFF into STATE_BACKLASH.
	 */
	private boolean mMeasurementStarted;
	private boolean mStationaryUpsideDown;
	private boolean mMovableUpsideDown;
	private boolean mStationaryNoLaser;
	private boolean mMovableNoLaser;
	private boolean mStationaryNotCentered;
	private boolean mMovableNotCentered;
	private boolean mStationaryNearEdge;
	private boolean mMovableNearEdge;
	/**
	 * Signed debounce counter shared by both units. A positive value means the roll difference is
	 * over the threshold, and the sign only flips after enough opposite samples (see checkRoll).
	 */
	private int mBacklashWarning;
	private boolean mStationaryBatteryLevelLow;
	private boolean mMovableBatteryLevelLow;
	/**
	 * Last roll reported per unit, in radians, kept so that a sample from one unit is compared
	 * with the latest from the other. Both start at 0.
	 */
	private float mOldRollStationary;
	private float mOldRollMovable;
	private double mBacklashTolerance = Math.toRadians(ANGLE_THRESHOLD);
	private String mWarningText;
	private String mWarningDescription;
	private boolean mUseUpsideDown = false;
	private boolean mUseBacklash = true;
	/**
	 * Receives the overall warning plus each unit's own state on every re-evaluation, and once on
	 * registration.
	 */
	public interface ShaftWarningListener {
		void onWarning(State currentWarning, State stationaryWarning, State movableWarning);
	}
	private List<ShaftWarningListener> mWarningListeners = new ArrayList<>();
	private MeasuringUnit mStationary;
	private MeasuringUnit mMovable;

	/**
	 * The context is only used to load warning strings. The battery and connection stubs are built
	 * here and handed out by getBatteryStub and getConnectionListener.
	 */
	public ShaftWarning(Context ctx) {
		mContext = ctx;
		mBatteryStub = new BatteryStub();
		mConnectionListener = new ConnectionListener();

	}

	@Override
	public void onRotationMeasurementValue(DeviceType deviceType, float rotationRoll, float angleDiff) {
		// Not used
	}

	@Override
	public void onRotationFeedbackValue(DeviceType deviceType, float rotationRoll, float rotationTilt) {
		// In demo mode the flags stay as setDemoMode cleared them, while battery and connection
		// callbacks still update.
		if (mDemoMode) {
			// Do not update if demo mode
			return;
		}

		boolean isNewWarning = false;
		switch (deviceType) {
			case STATIONARY: mOldRollStationary = rotationRoll; break;
			case MOVABLE: mOldRollMovable = rotationRoll; break;
		}

		// Runs on every sample from either unit, so the counter advances once per sample, not once
		// per pair.
		isNewWarning = checkRoll(mOldRollStationary, mOldRollMovable);

		if (mUseUpsideDown) {
			if (deviceType == DeviceType.STATIONARY) {
				// Tilt arrives in radians. The stationary unit counts as upside down below -45
				// degrees and the movable one above +45 degrees, and only while upside-down
				// checking is enabled.
				isNewWarning |= setStationarySetUpsideDown(Math.toDegrees(rotationTilt) < -45);
			}else
			if (deviceType == DeviceType.MOVABLE) {
				isNewWarning |= setMovableSetUpsideDown(Math.toDegrees(rotationTilt) > 45);
			}
		}

		// Listeners are only notified when a flag or the counter's sign actually changed, not on
		// every sample.
		if (isNewWarning) {
			updateWarningMessage();
		}
	}

	/**
	 * Hysteresis on the roll difference. Trace from 0: a sample over 2 degrees makes the counter
	 * 1, which reports a change and is set straight to 40, and further high samples hold it at 40.
	 * From 40 it takes 40 low samples to reach 0, which reports a change and jumps to -40. From
	 * -40 it takes 41 high samples to reach 1 again. Mixed high and low samples cancel each other.
	 */
	private boolean checkRoll(float rotRollStationary, float rotRollMovable) {
		boolean isNewWarning = false;

		// Is between diffTolerance
		float angleDiff = Math.abs(Math.abs((float) Math.toDegrees(rotRollStationary) - (float) Math.toDegrees(rotRollMovable)));
		// Example: a stationary roll of 0.10 rad is about 5.73 degrees and a movable roll of 0.05
		// rad about 2.86 degrees. The difference of about 2.86 is over 2.0, so the counter rises.
		if (angleDiff > ROTATION_DIFF_TRESHOLD) {
			mBacklashWarning ++;
			if (mBacklashWarning == 1) {
				isNewWarning = true;
			}
			if (mBacklashWarning > BACKLASH_LEVEL_WARNING || mBacklashWarning == 1) {
				mBacklashWarning = BACKLASH_LEVEL_WARNING;        // prevent overflow
			}
		} else {
			mBacklashWarning --;
			if (mBacklashWarning == 0) {
				isNewWarning = true;
			}
			if (mBacklashWarning < -BACKLASH_LEVEL_WARNING || mBacklashWarning == 0) {
				mBacklashWarning = -BACKLASH_LEVEL_WARNING;
			}
		}
		return isNewWarning;
	}


	@Override
	public void onDistanceMeasurementValue(DeviceType deviceType, double value) {
		// Not used
	}

	@Override
	public void onDistanceFeedbackValue(DeviceType deviceType, double value) {
		if (mDemoMode) {
			// Do not update if demo mode
			return;
		}

		boolean isNewWarning = false;

			if (deviceType == DeviceType.STATIONARY) {
				// NaN marks a missing laser spot. Because Math.abs(NaN) > x is false, a NaN sample
				// also lands in the final branch and clears the not-centered and near-edge flags.
				isNewWarning |= setStationaryNoLaser(Double.valueOf(value).isNaN());
				// Before measurement starts the spot must lie within plus or minus CENTER_VALUE,
				// and this branch leaves the near-edge flag as it was. Once started, only the
				// wider NEAR_EDGE_VALUE limit applies. Example: 0.005 before start gives not
				// centered, but after start gives no warning; 0.009 after start gives near edge.
				if (Math.abs(value) > CENTER_VALUE && !mMeasurementStarted) {
					isNewWarning |= setStationaryNotCentered(true);
				} else if (Math.abs(value) > NEAR_EDGE_VALUE) {
					isNewWarning |= setStationaryNearEdge(true);
					isNewWarning |= setStationaryNotCentered(false);
				} else {
					isNewWarning |= setStationaryNearEdge(false);
					isNewWarning |= setStationaryNotCentered(false);
				}
			}else
			if (deviceType == DeviceType.MOVABLE) {
				// Same rules as the stationary branch, applied to the movable unit's flags.
				isNewWarning |= setMovableNoLaser(Double.valueOf(value).isNaN());

				if (Math.abs(value) > CENTER_VALUE && !mMeasurementStarted) {
					isNewWarning |= setMovableNotCentered(true);
				} else if (Math.abs(value) > NEAR_EDGE_VALUE) {
					isNewWarning |= setMovableNearEdge(true);
					isNewWarning |= setMovableNotCentered(false);
				} else {
					isNewWarning |= setMovableNearEdge(false);
					isNewWarning |= setMovableNotCentered(false);
				}
			}


		if (isNewWarning) {
			updateWarningMessage();
		}
	}

    @Override
    public void onNewMeasurementState(IMeasureState iMeasureState) {
        // Re-evaluates at once because the started flag switches between backlash and angle
        // difference. The not-centered and near-edge flags only follow the new limits on the next
        // distance sample.
        Log.v(TAG, "onNewMeasurementState() " + BaseStateMachine.resolveStateName(iMeasureState));
        // Measurement counts as started in every state except these state ids
        mMeasurementStarted = iMeasureState.getId() != BaseStateMachine.STATE_IDLE_ID &&
                iMeasureState.getId() != BaseStateMachine.STATE_NOT_MEASURING_ID &&
                iMeasureState.getId() != BaseStateMachine.STATE_MEASURE_1_FOUND_ID &&
                iMeasureState.getId() != BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID;
        updateWarningMessage();
    }

	@Override
	public void onMeasurementComplete() {
		// Not used
	}

	/**
	 * Ranks one unit's conditions in a fixed order and returns the first that holds: no calibrated
	 * unit, then no laser, not centered and near edge (each only with laser control on), then
	 * upside down, then a positive counter, then low battery, otherwise STATE_NONE. Example: a
	 * connected unit with laser control off, low battery and a counter of -40 yields
	 * STATE_BATTERY_LOW.
	 */
	private State evaluateWarningState(MeasuringUnit deviceCal, boolean useLaserControl, boolean noLaser, boolean notCentered, boolean nearEdge,
	                                   boolean useUpsideDown, boolean upsideDown, boolean useBacklash, int backlashLevel, boolean measurementStarted, boolean batteryLow) {

        State warningState = State.STATE_NONE;

        // A null unit means onCalibrationData has not delivered one for it, or delivered null.
        // This outranks every other condition.
        if (deviceCal == null) {
            warningState = State.STATE_NO_CONNECTION;
        } else if (noLaser && useLaserControl) {
            warningState = State.STATE_NO_LASER;
        } else if (notCentered && useLaserControl) {
            warningState = State.STATE_NOT_CENTERED;
        } else if (nearEdge && useLaserControl) {
            warningState = State.STATE_NEAR_EDGE;
        } else if (useUpsideDown && upsideDown) {
            warningState = State.STATE_UPSIDE_DOWN;
        } else if (useBacklash && backlashLevel > 0) {
            if (measurementStarted) {
                warningState = State.STATE_BACKLASH;
            } else
            { warningState = State.STATE_ANGLE_DIFF;}
        } else if (batteryLow) {
            warningState = State.STATE_BATTERY_LOW;
        }
        return warningState;
    }
    /**
     * Resets every per-unit flag and the counter to 0, then recomputes both unit states without
     * notifying. With the counter at 0, the next roll sample flips it immediately, as traced in
     * checkRoll.
     */
    private void clearWarnings() {
        // Make sure we clear all the warnings so they don't stay when switching from demo to real mode.
        mStationaryBatteryLevelLow = false;
        mMovableBatteryLevelLow = false;
        mStationaryNoLaser = false;
        mMovableNoLaser = false;
        mStationaryUpsideDown = false;
        mMovableUpsideDown = false;
        mStationaryNotCentered = false;
        mMovableNotCentered = false;
        mStationaryNearEdge = false;
        mMovableNearEdge = false;
        mBacklashWarning = 0;

        mLastStateStationary = evaluateWarningState(
                mStationary,
                mLaserControlStationary,
                mStationaryNoLaser,
                mStationaryNotCentered,
                mStationaryNearEdge,
                mUseUpsideDown,
                mStationaryUpsideDown,
                mUseBacklash,
                mBacklashWarning,
                mMeasurementStarted,
                mStationaryBatteryLevelLow);

        mLastStateMovable = evaluateWarningState(
                mMovable,
                mLaserControlMovable,
                mMovableNoLaser,
                mMovableNotCentered,
                mMovableNearEdge,
                mUseUpsideDown,
                mMovableUpsideDown,
                mUseBacklash,
                mBacklashWarning,
                mMeasurementStarted,
                mMovableBatteryLevelLow);

    }

    /**
     * Must run after any change to flags, units, laser control or measurement state, because the
     * getters and listeners only see what it last computed.
     */
    private void updateWarningMessage() {
		mLastStateStationary = evaluateWarningState(
				mStationary,
				mLaserControlStationary,
				mStationaryNoLaser,
				mStationaryNotCentered,
				mStationaryNearEdge,
				mUseUpsideDown,
				mStationaryUpsideDown,
				mUseBacklash,
				mBacklashWarning,
				mMeasurementStarted,
				mStationaryBatteryLevelLow);

		mLastStateMovable = evaluateWarningState(
				mMovable,
				mLaserControlMovable,
				mMovableNoLaser,
				mMovableNotCentered,
				mMovableNearEdge,
				mUseUpsideDown,
				mMovableUpsideDown,
				mUseBacklash,
				mBacklashWarning,
				mMeasurementStarted,
				mMovableBatteryLevelLow);

		// Example: a stationary STATE_BATTERY_LOW (ordinal 2) and a movable STATE_NEAR_EDGE
		// (ordinal 5) give STATE_NEAR_EDGE overall.
		int warningLevel = Math.max(mLastStateStationary.ordinal(), mLastStateMovable.ordinal());
		mWarningState = State.values()[warningLevel];
		Log.v(TAG, "Warning-state: " + mWarningState);

		// For STATE_NONE, STATE_DEFAULT and STATE_END, the text and description keep whatever the
		// last warning set, so getWarningText can still return an earlier string while the state
		// is STATE_NONE.
		switch (mWarningState) {
			case STATE_NONE: // show nothing
				break;
			case STATE_END:
				break;
			case STATE_DEFAULT: // show nothing
				break;
			case STATE_NO_CONNECTION:
				mWarningText = mContext.getResources().getString(R.string.NoConnectionKey);

				// The description names which unit is missing: both, only the stationary one, or
				// only the movable one.
				if (mLastStateStationary == State.STATE_NO_CONNECTION && mLastStateMovable == State.STATE_NO_CONNECTION) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoConnectionDescriptionKey);
				} else if (mLastStateStationary == State.STATE_NO_CONNECTION) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoSConnectionDescriptionKey);
				} else if (mLastStateMovable == State.STATE_NO_CONNECTION) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoMConnectionDescriptionKey);
				}
				break;
			case STATE_NO_LASER:
				// Check also bluetooth is enabled / disabled
				if (! isBluetoothEnabled()) {
					mWarningText = mContext.getResources().getString(R.string.BluetoothOffKey);
					mWarningDescription = mContext.getResources().getString(R.string.SetupBluetoothOffDescriptionKey);
					break;
				}

				mWarningText = mContext.getResources().getString(R.string.NoLaserKey);

				if (mLastStateStationary == State.STATE_NO_LASER && mLastStateMovable == State.STATE_NO_LASER) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoLaserDescriptionKey);
				} else if (mLastStateStationary == State.STATE_NO_LASER) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoSLaserDescriptionKey);
				} else if (mLastStateMovable == State.STATE_NO_LASER) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNoMLaserDescriptionKey);
				}

				break;
			case STATE_UPSIDE_DOWN: // upside down
				mWarningText = mContext.getResources().getString(R.string.UpsideDownKey);
				mWarningDescription = mContext.getResources().getString(R.string.SetupUpsideDownDescriptionKey);
				break;
			case STATE_NOT_CENTERED:
				mWarningText = mContext.getResources().getString(R.string.LaserNotCenteredKey);
				// If both units are not centered, only the stationary description is shown. Near
				// edge below follows the same order.
				if (mLastStateStationary == State.STATE_NOT_CENTERED) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupSNotCenteredDescriptionKey);
				} else if (mLastStateMovable == State.STATE_NOT_CENTERED) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupMNotCenteredDescriptionKey);
				}
				break;
			case STATE_NEAR_EDGE:
				mWarningText = mContext.getResources().getString(R.string.LaserNearEdgeKey);
				if (mLastStateStationary == State.STATE_NEAR_EDGE) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNearSEdgeDescriptionKey);
				} else if (mLastStateMovable == State.STATE_NEAR_EDGE) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupNearMEdgeDescriptionKey);
				}
				break;
			case STATE_BACKLASH: // show backlash
				mWarningText = mContext.getResources().getString(R.string.BacklashKey);
				mWarningDescription = mContext.getResources().getString(R.string.SetupBacklashDescriptionKey);
				break;
			case STATE_ANGLE_DIFF:
				mWarningText = mContext.getResources().getString(R.string.VerifySetupAngleDifferenceKey);
				mWarningDescription = mContext.getResources().getString(R.string.SetupAngleDifferenceDescriptionKey);
				break;
			case STATE_BATTERY_LOW: // battery level
				mWarningText = mContext.getResources().getString(R.string.BatteryLowKey);
				if (mLastStateStationary == State.STATE_BATTERY_LOW && mLastStateMovable == State.STATE_BATTERY_LOW) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupBatteryLowDescriptionKey);
				} else if (mLastStateStationary == State.STATE_BATTERY_LOW) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupBatterySLowDescriptionKey);
				} else if (mLastStateMovable == State.STATE_BATTERY_LOW) {
					mWarningDescription = mContext.getResources().getString(R.string.SetupBatteryMLowDescriptionKey);
				}
				break;
		}

		// Iterates over a snapshot, so a listener that adds or removes listeners inside onWarning
		// does not disturb the loop over the list.
		ShaftWarningListener[] listeners = mWarningListeners.toArray(new ShaftWarningListener[mWarningListeners.size()]);

		// Dispatch holds this object's monitor, while the state computation above runs without it.
		synchronized (this) {
			for (ShaftWarningListener listener : listeners) {
				if (listener != null) {
					listener.onWarning(mWarningState, mLastStateStationary, mLastStateMovable);
				}
			}
		}
	}

	/**
	 * Return <code>true</code> if bluetooth is enabled.
	 */
	public boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		return bluetoothAdapter.isEnabled();
	}

	/**
	 * Each setter stores the flag and returns true only when it changed. Callers OR these results
	 * together to decide whether to re-evaluate.
	 */
	private boolean setStationarySetUpsideDown(boolean upsideDown) {
		boolean isNewWarning = (mStationaryUpsideDown != upsideDown);
		mStationaryUpsideDown = upsideDown;
		return isNewWarning;
	}
	private boolean setStationaryNoLaser(boolean noLaser) {
		boolean isNewWarning = (mStationaryNoLaser != noLaser);
		mStationaryNoLaser = noLaser;
		return isNewWarning;
	}
	private boolean setStationaryNotCentered(boolean notCentered) {
		boolean isNewWarning = (mStationaryNotCentered != notCentered);
		mStationaryNotCentered = notCentered;
		return isNewWarning;
	}
	private boolean setStationaryNearEdge(boolean nearEdge) {
		boolean isNewWarning = (mStationaryNearEdge != nearEdge);
		mStationaryNearEdge= nearEdge;
		return isNewWarning;
	}
	private boolean setMovableSetUpsideDown(boolean upsideDown) {
		boolean isNewWarning = (mMovableUpsideDown != upsideDown);
		mMovableUpsideDown = upsideDown;
		return isNewWarning;
	}
	private boolean setMovableNoLaser(boolean noLaser) {
		boolean isNewWarning = (mMovableNoLaser != noLaser);
		mMovableNoLaser = noLaser;
		return isNewWarning;
	}
	private boolean setMovableNotCentered(boolean notCentered) {
		boolean isNewWarning = (mMovableNotCentered != notCentered);
		mMovableNotCentered = notCentered;
		return isNewWarning;
	}
	private boolean setMovableNearEdge(boolean nearEdge) {
		boolean isNewWarning = (mMovableNearEdge != nearEdge);
		mMovableNearEdge= nearEdge;
		return isNewWarning;
	}

	public String getWarningText() {
		return mWarningText;
	}
	public String getWarningDescription() {
		return mWarningDescription;
	}

	public State getWarningState() {
		return mWarningState;
	}

	/**
	 * Only changes whether later evaluations use the upside-down flags; it neither re-evaluates
	 * nor notifies by itself.
	 */
	public void toggleUpsideDown(boolean upsideDown) {
		mUseUpsideDown = upsideDown;
	}

	/**
	 * Like toggleUpsideDown, but for the roll-difference warning.
	 */
	public void toggleBacklash(boolean backlash) {
		mUseBacklash = backlash;
	}

	public BatteryStub getBatteryStub() {
		return mBatteryStub;
	}

	public IConnectionListener.Stub getConnectionListener() {
		return mConnectionListener;
	}

	/**
	 * The listener is added even when null, since null entries are skipped when notifying. A
	 * non-null listener immediately receives the current states.
	 */
	public void addListener(ShaftWarningListener listener) {
		mWarningListeners.add(listener);
		if (listener != null) {
            listener.onWarning(mWarningState, mLastStateStationary, mLastStateMovable);
        }
	}

	/**
	 * Removes one matching entry, so a listener added twice stays registered once.
	 */
	public void removeListener(ShaftWarningListener shaftWarningListener) {
		mWarningListeners.remove(shaftWarningListener);
	}

	/**
	 * Stub for battery callbacks. It writes the outer object's low-battery flags and re-evaluates
	 * on every call, in demo mode too.
	 */
	public class BatteryStub extends IBatteryListener.Stub {
		/**
		 * Holds the level from the most recent report of either unit.
		 */
		private int lastBatteryLevel;

		/**
		 * Private, so only the outer class creates the instance returned by getBatteryStub.
		 */
		private BatteryStub() {}

		@Override
		public void onBatteryLevel(DeviceType deviceType, int batteryLevel) throws RemoteException {
			Log.v(TAG, "onBatteryLevel() deviceType: " + deviceType.toString() + " level: " + batteryLevel);
			lastBatteryLevel = batteryLevel;
			if (deviceType == DeviceType.STATIONARY) {
				// Levels below 10 count as low; 10 and above do not.
				if (batteryLevel < BATTERY_LOW_LEVEL_WARNING) {
					mStationaryBatteryLevelLow = true;
				} else {
					mStationaryBatteryLevelLow = false;
				}
			} else if (deviceType == DeviceType.MOVABLE) {
				if (batteryLevel < BATTERY_LOW_LEVEL_WARNING) {
					mMovableBatteryLevelLow = true;
				} else {
					mMovableBatteryLevelLow = false;
				}
			}
			updateWarningMessage();
		}

		@Override
		public void onChargingStatus(DeviceType deviceType, boolean charging) throws RemoteException {
			Log.v(TAG, "onChargingStatus() deviceType: " + deviceType.toString() + " charging: " + charging);
			if (deviceType == DeviceType.STATIONARY) {
				if (lastBatteryLevel < BATTERY_LOW_LEVEL_WARNING) {
					mStationaryBatteryLevelLow = true;
				} else {
					mStationaryBatteryLevelLow = false;
				}
			} else if (deviceType == DeviceType.MOVABLE) {
				if (lastBatteryLevel < BATTERY_LOW_LEVEL_WARNING) {
					mMovableBatteryLevelLow = true;
				} else {
					mMovableBatteryLevelLow = false;
				}
			}
			updateWarningMessage();
		}
	}

	/**
	 * Stores the calibrated units. onConnectionStatus only re-evaluates and does not read
	 * sensorState.
	 */
	private class ConnectionListener extends IConnectionListener.Stub {
		@Override
		public void onConnectionStatus(SensorState sensorState) throws RemoteException {
			Log.v(TAG, "onConnectionStatus() " + sensorState);
			updateWarningMessage();
		}

		@Override
		public void onNewDevice(MeasuringUnit measuringUnit) throws RemoteException {

		}

		@Override
		public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException {

        }

		@Override
        public void onCalibrationData(DeviceType deviceType, MeasuringUnit measuringUnit) throws RemoteException {
			Log.v(TAG, "onCalibrationData() deviceType: " + deviceType.toString());
			// A null measuringUnit makes that unit report STATE_NO_CONNECTION.
			if (DeviceType.MOVABLE == deviceType) {
				mMovable = measuringUnit;
			} else if (DeviceType.STATIONARY == deviceType) {
				mStationary = measuringUnit;
			}
			updateWarningMessage();
        }
    };

	/**
	 * Clears all flags on every switch, so warnings from real feedback do not carry into demo mode
	 * or back, then notifies listeners.
	 */
	public void setDemoMode(boolean demoMode) {
		Log.v(TAG, "setDemoMode() demoMode: " + demoMode);
		mDemoMode = demoMode;
		clearWarnings();
		updateWarningMessage();
	}

    /**
     * Turning laser control off hides that unit's laser-related warnings at once, while its flags
     * keep updating underneath.
     */
    public void setLaserControlStationary(boolean laserControl) {
        Log.v(TAG, "setLaserControlStationary() laserControl: " + laserControl);
        mLaserControlStationary = laserControl;
		updateWarningMessage();
    }

    public void setLaserControlMovable(boolean laserControl) {
        Log.v(TAG, "setLaserControlMovable() laserControl: " + laserControl);
        mLaserControlMovable = laserControl;
		updateWarningMessage();
    }
}
