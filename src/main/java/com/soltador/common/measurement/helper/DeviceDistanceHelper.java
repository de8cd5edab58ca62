package com.soltador.common.measurement.helper;

import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.calculation.calibration.ShaftlaserDetectorValue;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener.ToleranceState;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IPhotoDiodeListener;
import com.soltador.filter.TrimMeanFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The distance twin of {@link DeviceRotationHelper}: it takes the two detector outputs of one
 * unit, turns them into the laser position on the detector with the unit's calibrator (in metres,
 * NaN when the unit sees no laser) and low-pass filters it. It hands the position to its distance
 * listeners and tells those that are also {@link IToleranceLimitListener}s whether the position
 * can be measured: WRONG while there is no position, EXCELLENT when centred, ACCEPTABLE otherwise.
 */
public class DeviceDistanceHelper extends IPhotoDiodeListener.Stub implements IMeasureStateListener {

	private static final String TAG = DeviceDistanceHelper.class.getSimpleName();

	/**
	 * The calibrators give millimetres, the listeners and the calculation use metres.
	 */
	private static final double MILLIMETRES_TO_METRES = 0.001;

	/**
	 * A position within this distance of the detector's centre counts as centred [m]
	 */
	private static final double CENTERED_LIMIT = 0.002;

	/**
	 * Without a new value for this long the position counts as lost [ms]
	 */
	private static final long NO_VALUE_TIMEOUT_MS = 500;

	/**
	 * Number of values that are averaged for measured values (per filter length)
	 */
	private static final int NO_OF_SAMPLES = 12;

	private final DeviceType mType;

	private final List<IDeviceDistanceListener> mListeners = new CopyOnWriteArrayList<>();

	private final List<IToleranceLimitListener> mToleranceListeners = new CopyOnWriteArrayList<>();

	private final Object mLock = new Object();

	private ShaftLaserCalibrator mCalibrator;

	private TrimMeanFilter mFilterMeasurement;

	private TrimMeanFilter mFilterFeedback;

	private float mFilterLength = 1f;

	/**
	 * The latest calibrated position [m], NaN when the laser is not on the detector
	 */
	private double mPosition = Double.NaN;

	/**
	 * The last position that was not NaN, tells on which side the laser left the detector
	 */
	private double mLastValidPosition;

	/**
	 * True when the filters hold no position yet, so the next one fills them
	 */
	private boolean mFiltersEmpty = true;

	private long mLastValueReceivedTime;

	private boolean mPaused;

	private ToleranceState mToleranceLevel;

	private boolean mRequestUpdate;

	public DeviceDistanceHelper(DeviceType type) {
		mType = type;
		// Builds the filters, so they exist before the first value arrives.
		reset();
	}

	/**
	 * Calibrates the detector values of this helper's unit (the service sends the values of both
	 * units to every listener), filters the position and tells the listeners.
	 */
	@Override
	public void onPhotoDiodeValue(DeviceType deviceType, double y1, double y2, double amplification) {
		// Values of the other unit, and all values while paused, are dropped; the filters keep
		// what they hold.
		if (deviceType != mType || mPaused) {
			return;
		}
		final ShaftLaserCalibrator calibrator = mCalibrator;
		// Without a calibrator every value is NaN, so the unit counts as seeing no laser. A
		// calibrated 1.5 mm gives 0.0015 m.
		final double position = calibrator == null ? Double.NaN
				: calibrator.calibratedValue(new ShaftlaserDetectorValue(y1, y2, amplification)) * MILLIMETRES_TO_METRES;
		final double measured;
		synchronized (mLock) {
			mPosition = position;
			mLastValueReceivedTime = System.currentTimeMillis();
			if (Double.isNaN(position)) {
				// A lost laser empties the filters, so the next position is not averaged with
				// positions from before the loss.
				mFiltersEmpty = true;
				measured = Double.NaN;
			} else {
				mLastValidPosition = position;
				// The first position after a loss fills both filters with itself.
				if (mFiltersEmpty) {
					mFilterMeasurement.resetValues(position);
					mFilterFeedback.resetValues(position);
					mFiltersEmpty = false;
				} else {
					// The feedback filter is fed only in reapplyMeasuredValues.
					mFilterMeasurement.addValue(position);
				}
				measured = mFilterMeasurement.filter();
			}
		}
		// Listeners are called outside the lock; the copy-on-write list allows adding listeners
		// during the loop.
		for (IDeviceDistanceListener listener : mListeners) {
			listener.onDistanceMeasurementValue(mType, measured);
		}
	}

	/**
	 * Feeds the latest position into the feedback filter and hands the result to the listeners,
	 * NaN if no value arrived within the last 500 ms. Called regularly by the measurement manager.
	 */
	public void reapplyMeasuredValues() {
		if (mPaused) {
			return;
		}
		final double feedback;
		synchronized (mLock) {
			// A unit that stops sending counts as lost after 500 ms, even without a NaN value.
			if (Double.isNaN(mPosition) || System.currentTimeMillis() - mLastValueReceivedTime > NO_VALUE_TIMEOUT_MS) {
				feedback = Double.NaN;
			} else {
				mFilterFeedback.addValue(mPosition);
				feedback = mFilterFeedback.filter();
			}
		}
		for (IDeviceDistanceListener listener : mListeners) {
			listener.onDistanceFeedbackValue(mType, feedback);
		}
		checkTolerance(feedback);
	}

	/**
	 * @return the filtered position for a reading [m], NaN if the unit has no position now
	 */
	public Double getDistanceForMeasurement() {
		synchronized (mLock) {
			if (Double.isNaN(mPosition) || System.currentTimeMillis() - mLastValueReceivedTime > NO_VALUE_TIMEOUT_MS) {
				return Double.NaN;
			}
			// The same NaN and 500 ms rules as for the feedback apply.
			return mFilterMeasurement.filter();
		}
	}

	private void checkTolerance(double position) {
		final ToleranceState level;
		if (Double.isNaN(position)) {
			// The side comes from the last valid position: -0.003 gives WRONG_POS. Before any
			// position it is 0, which gives WRONG_NEG.
			level = mLastValidPosition < 0 ? ToleranceState.WRONG_POS : ToleranceState.WRONG_NEG;
		} else if (Math.abs(position) <= CENTERED_LIMIT) {
			level = ToleranceState.EXCELLENT;
		} else {
			// For example, -0.003 m gives ACCEPTABLE_POS and 0.0015 m gives EXCELLENT.
			level = position < 0 ? ToleranceState.ACCEPTABLE_POS : ToleranceState.ACCEPTABLE_NEG;
		}
		// Listeners hear only a change, or the level once after a new state.
		if (level != mToleranceLevel || mRequestUpdate) {
			mToleranceLevel = level;
			mRequestUpdate = false;
			for (IToleranceLimitListener listener : mToleranceListeners) {
				listener.onToleranceLimitReached(getClass(), mType, level);
			}
		}
	}

	/**
	 * Adds a distance listener; one that is also a tolerance listener gets the tolerance too, at
	 * once if it is known already.
	 */
	public void addListener(IDeviceDistanceListener listener) {
		mListeners.add(listener);
		if (listener instanceof IToleranceLimitListener) {
			mToleranceListeners.add((IToleranceLimitListener) listener);
			final ToleranceState level = mToleranceLevel;
			// A new listener gets the last level at once, without waiting for a change.
			if (level != null) {
				((IToleranceLimitListener) listener).onToleranceLimitReached(getClass(), mType, level);
			}
		}
	}

	/**
	 * A new state broadcasts the tolerance again with the next value.
	 */
	@Override
	public void onNewMeasurementState(IMeasureState state) {
		mRequestUpdate = true;
	}

	public void setCalibrator(ShaftLaserCalibrator calibrator) {
		mCalibrator = calibrator;
	}

	/**
	 * Sets the filter length [s]; the filters restart.
	 */
	public void setFilterLength(float length) {
		mFilterLength = length;
		// The filters restart with the new length; the pause state is kept.
		reset();
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
	}

	/**
	 * Empties the filters and unpauses the helper.
	 */
	public void start() {
		reset();
		mPaused = false;
	}

	private void reset() {
		synchronized (mLock) {
			// A position known already fills the new filters, so they do not start from zero.
			mFiltersEmpty = Double.isNaN(mPosition);
			// The 0 only fills the filters; with mFiltersEmpty set, the next position resets them.
			final double initial = mFiltersEmpty ? 0 : mPosition;
			mFilterMeasurement = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES, initial);
			// The feedback filter always uses 0.5 s and 60 samples, whatever the filter length.
			mFilterFeedback = new TrimMeanFilter(0.5f, 60, initial);
		}
	}
}
