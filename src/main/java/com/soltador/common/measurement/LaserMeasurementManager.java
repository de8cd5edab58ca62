/*
 * Connects two laser units, a movable one and a stationary one, to an alignment calculation during
 * measurement. Each unit has a distance helper and a rotation helper. The constructor builds all
 * four helpers, registers them and this manager on a state machine, and starts them. onResume and
 * onPause pause or resume the helpers and start or stop a daemon thread that refreshes them about
 * every 16 ms. saveMeasuredValues and setLiveValues pull distances and rolls from the helpers into
 * mCalculations. The broadcast methods then read results back from mCalculations and send them to
 * each listener according to its interface. mCalculations is not assigned in this class, so it
 * must be set before any of these methods runs.
 */
package com.soltador.common.measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.soltador.calculation.ICalculation;
import com.soltador.calculation.ShaftCalculationAdv;
import com.soltador.calculation.SoftFootCalculation;
import com.soltador.calculation.SpacerCalculation;
import com.soltador.calculation.VerticalCalculation;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.calculation.calibration.Tksa71Calibrator;
import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IShaftAlignmentCalculationsListener;
import com.soltador.common.measurement.listener.ISoftFootCalculationsListener;
import com.soltador.common.measurement.listener.ISpacerAlignmentCalculationsListener;
import com.soltador.common.measurement.listener.IVerticalCalculationsListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class LaserMeasurementManager implements IMeasureStateListener, IMeasurementManager {

    private static final String TAG = LaserMeasurementManager.class.getSimpleName();
    /**
     * Used only to size the two position arrays when they are created. Any state index from
     * getMeasureState must therefore be 0, 1 or 2, or the array access throws.
     */
    private static int MEASUREMENTS_SIZE = 3;
    protected Context mContext;
    /**
     * Holds the stationary distance saved for each measurement state, indexed by the value
     * mCalculations.getMeasureState() returns.
     */
    protected double[] mMeasuredStationaryYPos = new double[MEASUREMENTS_SIZE];
    protected double[] mMeasuredMovableYPos = new double[MEASUREMENTS_SIZE];
    protected ICalculation mCalculations;
    /**
     * Mean of both units' rolls, recomputed on each successful saveMeasuredValues call. It uses
     * the fake rolls when fixed positions are on.
     */
    protected float mAverageRoll;
    /**
     * Notified by updateReverseMeasurementValue. addChangeListener does no duplicate check, so a
     * listener added twice is called twice.
     */
    protected List<ChangeListener> mChangeListeners = new ArrayList<>();
    /**
     * Set by the state machine through onNewMeasurementState, and null until the first state
     * arrives.
     */
    protected IMeasureState mCurrentMeasureState;
    private DeviceDistanceHelper mMovableDistanceHelper;
    private DeviceDistanceHelper mStationaryDistanceHelper;
    private DeviceRotationHelper mMovableRotationHelper;
    private DeviceRotationHelper mStationaryRotationHelper;
    /**
     * addListener keeps this free of duplicates. The broadcast methods iterate over a copy of it.
     */
    private List<ICalculationsListener> mCalculationListeners = new ArrayList<>();
    /**
     * Non-null only between onResume and the next onPause, so it marks whether the refresh thread
     * should be running.
     */
    private UpdateFilterThread mUpdateFilterThread;

    /**
     * When set, fake roll values are used instead of the measured ones
     */
    private boolean mUsesFixedPositions = false;

    protected BaseStateMachine mStateMachine;
    protected boolean mReverseMeasurement;

    /**
     * Constructor
     *
     * @param context is the Context, expected to be a BaseSensorActivity
     */
    public LaserMeasurementManager(Context context) {

        Log.v(TAG, "LaserMeasurementManager()");

        mContext = context;


        // The preference is consulted only when the resource flag is true. Otherwise the field
        // keeps its default of false.
        if (mContext.getResources().getBoolean(R.bool.uses_fixed_positions)) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            mUsesFixedPositions = sharedPreferences.getBoolean("fixed_positions", false);
        }

        // The rotation helpers are built after the flag is read because they take it as an
        // argument.
        mMovableRotationHelper = new DeviceRotationHelper(DeviceType.MOVABLE, mUsesFixedPositions);
        mMovableDistanceHelper = new DeviceDistanceHelper(DeviceType.MOVABLE);
        mStationaryRotationHelper = new DeviceRotationHelper(DeviceType.STATIONARY, mUsesFixedPositions);
        mStationaryDistanceHelper = new DeviceDistanceHelper(DeviceType.STATIONARY);

        // Registering the four helpers and this manager means every state change reaches the
        // helpers and also updates mCurrentMeasureState.
        mStateMachine = new BaseStateMachine();
        mStateMachine.addListener(mMovableDistanceHelper);
        mStateMachine.addListener(mMovableRotationHelper);
        mStateMachine.addListener(mStationaryDistanceHelper);
        mStateMachine.addListener(mStationaryRotationHelper);
        mStateMachine.addListener(this);

        // The helpers start here, but their periodic refresh only begins when onResume starts the
        // filter thread.
        mMovableRotationHelper.start();
        mMovableDistanceHelper.start();
        mStationaryRotationHelper.start();
        mStationaryDistanceHelper.start();

    }


    /**
     * Returns the live list, not a copy. Callers that iterate while listeners may change should
     * copy it, as the broadcast methods do.
     */
    protected List<ICalculationsListener> getListeners() {
        return mCalculationListeners;
    }

    @Override
    public void onNewMeasurementState(IMeasureState state) {
        mCurrentMeasureState = state;
    }

    @Override
    public void onResume() {

        mMovableRotationHelper.setPaused(false);
        mMovableDistanceHelper.setPaused(false);
        mStationaryRotationHelper.setPaused(false);
        mStationaryDistanceHelper.setPaused(false);

        // The null check stops a repeated onResume from starting a second refresh thread.
        if(mUpdateFilterThread == null) {
            mUpdateFilterThread = new UpdateFilterThread();
            // Daemon status keeps the thread from holding the process open if it is never stopped.
            mUpdateFilterThread.setDaemon(true);
            mUpdateFilterThread.start();
        }
    }

    @Override
    public void onPause() {

        mMovableRotationHelper.setPaused(true);
        mMovableDistanceHelper.setPaused(true);
        mStationaryRotationHelper.setPaused(true);
        mStationaryDistanceHelper.setPaused(true);

        // Clearing the flag lets the loop end after its current pass. Dropping the reference lets
        // the next onResume create a fresh thread, because a finished Thread cannot be restarted.
        if(mUpdateFilterThread != null) {
            mUpdateFilterThread.setRunning(false);
            mUpdateFilterThread = null;
        }
    }

    /**
     * Adds a listener that want's to listen to value updates
     *
     * @param listener is the listener to add
     */
    @Override
    public void addListener(ICalculationsListener listener) {

        // Duplicates are detected through equals, so an equal listener is ignored rather than
        // added again.
        if (!mCalculationListeners.contains(listener)) {
            mCalculationListeners.add(listener);
        }
    }

    /**
     * Removes an existing listener so that it will not receive updates any longer
     *
     * @param listener is the listener to remove
     */
    @Override
    public void removeListener(ICalculationsListener listener) {
        mCalculationListeners.remove(listener);
    }


    @Override
    public boolean saveMeasuredValues() {

        Log.v(TAG, "saveMeasuredValues()");

        // A NaN distance from either unit means there is no usable reading. In that case nothing
        // is stored and the method returns false.
        Double sDistance = mStationaryDistanceHelper.getDistanceForMeasurement();
        Double mDistance = mMovableDistanceHelper.getDistanceForMeasurement();

        if ( !sDistance.isNaN() && !mDistance.isNaN() ) {

            // The current state picks the slot in the position arrays, so it must fall within
            // 0..2.
            int state = mCalculations.getMeasureState();

            if (!mUsesFixedPositions) {

                // The average is a plain midpoint. For example, a movable roll of 10 and a
                // stationary roll of 20 give mAverageRoll 15.
                mAverageRoll = (mMovableRotationHelper.getMeasuredRoll() + mStationaryRotationHelper.getMeasuredRoll()) * 0.5f;

            } else {

                mAverageRoll = (mMovableRotationHelper.getFakeRoll() + mStationaryRotationHelper.getFakeRoll()) * 0.5f;
            }

            // Storing the distances per state lets getMeasuredStationaryPos and
            // getMeasuredMovablePos return the values for an earlier position later on.
            mMeasuredStationaryYPos[state] = sDistance;
            mMeasuredMovableYPos[state] = mDistance;

            if (!mUsesFixedPositions) {

                // The stationary values come first here, and each unit passes its own roll, not
                // mAverageRoll.
                mCalculations.setValuesForSC(sDistance, mDistance, mStationaryRotationHelper.getMeasuredRoll(), mMovableRotationHelper.getMeasuredRoll());

            } else {

                mCalculations.setValuesForSC(sDistance, mDistance, mStationaryRotationHelper.getFakeRoll(), mMovableRotationHelper.getFakeRoll());
            }

            return true;
        }

        return false;

    }

    @Override
    public void setLiveValues() {

        Log.v(TAG, "setLiveValues()");

        // Unlike saveMeasuredValues, there is no NaN check, so a missing reading reaches the live
        // calculation as NaN.
        double sDistance = mStationaryDistanceHelper.getDistanceForMeasurement();
        double mDistance = mMovableDistanceHelper.getDistanceForMeasurement();

        double sRoll = mStationaryRotationHelper.getMeasuredRoll();
        double mRoll = mMovableRotationHelper.getMeasuredRoll();

        // Fixed positions use the fake roll values
        if (mUsesFixedPositions) {
            sRoll = mStationaryRotationHelper.getFakeRoll();
            mRoll = mMovableRotationHelper.getFakeRoll();
        }

        Log.v(TAG, "setLiveValues() sDistance: " + sDistance + " mDistance: " + mDistance + " sRoll: " + sRoll + " mRoll: " + mRoll);

        // The values are set before broadcasting so that listeners read live results computed from
        // these readings.
        mCalculations.setLiveValuesForS(sDistance, mDistance, sRoll, mRoll);
        broadcastLiveValues();

    }

    @Override
    public abstract void startMeasuring(boolean specialXAsis);

    @Override
    public void broadcastValuesForShaftAlignment(double hAngle, double hOffset, double fMove, double bMove,
                                                 double vAngle, double vOffset, double fShims, double bShims, double hRatio, double vRatio) {

        android.util.Log.d(TAG, "broadcastValuesForShaftAlignment: ");

        // Iterating over a copy lets a listener add or remove listeners inside onValue without a
        // ConcurrentModificationException.
        List<ICalculationsListener> copyOfListeners = new ArrayList<>(getListeners());

        for (ICalculationsListener listener : copyOfListeners) {

            // Only shaft alignment listeners receive these values; all other listener types are
            // skipped.
            if (listener instanceof IShaftAlignmentCalculationsListener) {
                IShaftAlignmentCalculationsListener shaftAlignmentCalculationsListener = (IShaftAlignmentCalculationsListener) listener;
                // The horizontal angle, offset and ratio come from the arguments, while the other
                // values are read from mCalculations; the remaining move and shim arguments are not
                // forwarded.
                shaftAlignmentCalculationsListener.onValue(hAngle, hOffset, mCalculations.getFrontFootMove(), mCalculations.getBackFootMove(),
                        mCalculations.getVerticalAngle(), mCalculations.getVerticalOffset(), mCalculations.getFrontFootShims(), mCalculations.getBackFootShims(),
                        hRatio, mCalculations.getVerticalRatio());
            }
        }
    }

    @Override
    public void broadcastValues() {

        Log.v(TAG, "broadcastValues()");

        // Copied for the same reason as in the other broadcasts, so listeners can change
        // registration during the callback.
        final List<ICalculationsListener> copyOfListeners = new ArrayList<>(getListeners());

        for (ICalculationsListener listener : copyOfListeners) {

            // The chain is else-if, so a listener implementing several interfaces receives only
            // the first matching branch, checked in this order.
            if (listener instanceof IShaftAlignmentCalculationsListener) {

                IShaftAlignmentCalculationsListener lis = (IShaftAlignmentCalculationsListener) listener;
                lis.onValue(mCalculations.getHorizontalAngle(), mCalculations.getHorizontalOffset(), mCalculations.getFrontFootMove(), mCalculations.getBackFootMove(),
                        mCalculations.getVerticalAngle(), mCalculations.getVerticalOffset(), mCalculations.getFrontFootShims(), mCalculations.getBackFootShims(),
                        mCalculations.getHorizontalRatio(), mCalculations.getVerticalRatio());

            } else if (listener instanceof ISoftFootCalculationsListener) {

                // A soft foot listener requires mCalculations to be a SoftFootCalculation, or this
                // cast throws ClassCastException. The indices are passed in the order 0, 2, 3, 1.
                SoftFootCalculation sfc = (SoftFootCalculation) mCalculations;
                ISoftFootCalculationsListener lis = (ISoftFootCalculationsListener) listener;

                lis.onValue(sfc.getFrameDistortionIndex(0), sfc.getFrameDistortionIndex(2),
                        sfc.getFrameDistortionIndex(3), sfc.getFrameDistortionIndex(1));

            } else if (listener instanceof IVerticalCalculationsListener) {

                IVerticalCalculationsListener lis = (IVerticalCalculationsListener) listener;
                // The bolt result requires mCalculations to be a VerticalCalculation whenever a
                // vertical listener is registered.
                lis.onValue(mCalculations.getHorizontalAngle(), mCalculations.getHorizontalOffset(),
                        mCalculations.getVerticalAngle(), mCalculations.getVerticalOffset(), ((VerticalCalculation) mCalculations).getBoltResult(),
                        mCalculations.getHorizontalRatio(), mCalculations.getVerticalRatio());

            } else if (listener instanceof ISpacerAlignmentCalculationsListener) {

                ISpacerAlignmentCalculationsListener lis = (ISpacerAlignmentCalculationsListener) listener;
                // The A and B angles require mCalculations to be a SpacerCalculation whenever a
                // spacer listener is registered.
                lis.onValue(((SpacerCalculation) mCalculations).getHorizontalAAngle(), ((SpacerCalculation) mCalculations).getHorizontalBAngle(),
                        mCalculations.getFrontFootMove(), mCalculations.getBackFootMove(),
                        ((SpacerCalculation) mCalculations).getVerticalAAngle(), ((SpacerCalculation) mCalculations).getVerticalBAngle(),
                        mCalculations.getFrontFootShims(), mCalculations.getBackFootShims(),
                        mCalculations.getHorizontalRatio(), mCalculations.getVerticalRatio());
            }
        }
    }

    @Override
    public void broadcastLiveValues() {

        // There is no soft foot branch here, so soft foot listeners never receive live values.
        final List<ICalculationsListener> copyOfListeners = new ArrayList<>(getListeners());

        for (ICalculationsListener listener : copyOfListeners) {

            if (listener instanceof IShaftAlignmentCalculationsListener) {

                IShaftAlignmentCalculationsListener lis = (IShaftAlignmentCalculationsListener) listener;
                lis.onLiveValue(mCalculations.getHorizontalAngleLive(), mCalculations.getHorizontalOffsetLive(),
                        mCalculations.getFrontFootMoveLive(), mCalculations.getBackFootMoveLive(),
                        mCalculations.getVerticalAngleLive(), mCalculations.getVerticalOffsetLive(),
                        mCalculations.getFrontFootShimsLive(), mCalculations.getBackFootShimsLive(), mCalculations.getHorizontalRatioLive(), mCalculations.getVerticalRatioLive());

            } else if (listener instanceof IVerticalCalculationsListener) {

                IVerticalCalculationsListener lis = (IVerticalCalculationsListener) listener;
                lis.onLiveValue(mCalculations.getHorizontalAngleLive(), mCalculations.getHorizontalOffsetLive(),
                        mCalculations.getVerticalAngleLive(), mCalculations.getVerticalOffsetLive(), ((VerticalCalculation) mCalculations).getBoltResult(),
                        mCalculations.getHorizontalRatioLive(), mCalculations.getVerticalRatioLive());

            } else if (listener instanceof ISpacerAlignmentCalculationsListener) {

                ISpacerAlignmentCalculationsListener lis = (ISpacerAlignmentCalculationsListener) listener;
                lis.onLiveValue(((SpacerCalculation) mCalculations).getHorizontalAAngleLive(), ((SpacerCalculation) mCalculations).getHorizontalBAngleLive(),
                        mCalculations.getFrontFootMoveLive(), mCalculations.getBackFootMoveLive(),
                        ((SpacerCalculation) mCalculations).getVerticalAAngleLive(), ((SpacerCalculation) mCalculations).getVerticalBAngleLive(),
                        mCalculations.getFrontFootShimsLive(), mCalculations.getBackFootShimsLive(), mCalculations.getHorizontalRatioLive(), mCalculations.getVerticalRatioLive());

            }

        }
    }

    @Override
    public DeviceDistanceHelper getDeviceDistanceHelper(DeviceType deviceType) {
        // Any value other than MOVABLE, null included, returns the stationary helper.
        if (deviceType == DeviceType.MOVABLE) {
            return mMovableDistanceHelper;
        } else {
            return mStationaryDistanceHelper;
        }
    }

    /**
     * Applies the same rule as getDeviceDistanceHelper: anything but MOVABLE selects the
     * stationary unit.
     */
    @Override
    public DeviceRotationHelper getDeviceRotationHelper(DeviceType deviceType) {
        if (deviceType == DeviceType.MOVABLE) {
            return mMovableRotationHelper;
        } else {
            return mStationaryRotationHelper;
        }
    }

    @Override
    public void setCalibrationData(DeviceType deviceType, CalibrationData calibration) {

        if (mContext == null) {
            Log.w(TAG, "Context is null. Aborting");
            return;
        }

        // The context must be a BaseSensorActivity here, or the cast throws ClassCastException.
        BaseSensorActivity baseSensorActivity = (BaseSensorActivity) mContext;
        MeasuringUnit mu = baseSensorActivity.getUnitM();
        MeasuringUnit su = baseSensorActivity.getUnitS();

        // Each firmware string stays empty when its unit is not available.
        String FwVersionM = "";
        String FwVersionS = "";

        if (mu != null) {
            FwVersionM = mu.getFirmwareRevision();
        }

        if (su != null) {
            FwVersionS = su.getFirmwareRevision();
        }

        // The calibrator type depends only on the movable unit's name, even when calibrating the
        // stationary device. So if the movable unit is named "TKSA 71", both devices get
        // Tksa71Calibrator.
        if (mu != null && "TKSA 71".equals(mu.getName())) {

            // The alignment data is cast to PsdData in both branches, so a calibration carrying
            // any other type throws ClassCastException.
            PsdData psdData = (PsdData) calibration.getAlignmentData();

            if (DeviceType.MOVABLE == deviceType) {

                mMovableDistanceHelper.setCalibrator(new Tksa71Calibrator(psdData, FwVersionM));
                mMovableRotationHelper.setCalibrator(new AccelerometerCalibrator(calibration.getAccelerometerData()));

            } else {

                mStationaryDistanceHelper.setCalibrator(new Tksa71Calibrator(psdData, FwVersionS));
                mStationaryRotationHelper.setCalibrator( new AccelerometerCalibrator(calibration.getAccelerometerData()));
            }

        } else {

            // Shaft laser calibrators are used whenever the movable unit is missing or has another
            // name. The firmware string is still taken from the unit being calibrated.
            PsdData psdData = (PsdData) calibration.getAlignmentData();

            if (DeviceType.MOVABLE == deviceType) {

                mMovableDistanceHelper.setCalibrator(new ShaftLaserCalibrator(psdData, FwVersionM));
                mMovableRotationHelper.setCalibrator( new AccelerometerCalibrator(calibration.getAccelerometerData()));

            } else {

                mStationaryDistanceHelper.setCalibrator(new ShaftLaserCalibrator(psdData, FwVersionS));
                mStationaryRotationHelper.setCalibrator(new AccelerometerCalibrator(calibration.getAccelerometerData()));
            }
        }

    }

    @Override
    public void setFilterLength(float length) {
        // One filter length is applied to all four helpers, so both units filter alike.
        mMovableRotationHelper.setFilterLength(length);
        mMovableDistanceHelper.setFilterLength(length);
        mStationaryRotationHelper.setFilterLength(length);
        mStationaryDistanceHelper.setFilterLength(length);
    }

    @Override
    public ICalculation getCalculations() {
        return mCalculations;
    }

    @Override
    public void applyMachineSettings(Machine machine) {

        // The foot positions are made cumulative from the coupling centre. For example, with CToM
        // 100, MToF1 200 and F1ToF2 300, mF1 becomes 300 and f1F2 becomes 600.
        double sCenter = machine.getLengthSToC();
        double cMover = machine.getLengthCToM();
        double mF1 = cMover + machine.getLengthMToF1();
        double f1F2 = mF1 + machine.getLengthF1ToF2();

        // The vertical calculation reads the last two arguments as flange diameter and bolt count
        // (four, as it starts with); the spacer one also needs the spacer length, here the span
        // between the two units.
        if (mCalculations instanceof VerticalCalculation) {
            mCalculations.setLDSOfs(sCenter, cMover, machine.getCouplingDiameter(), 4);
        } else if (mCalculations instanceof SpacerCalculation) {
            ((SpacerCalculation) mCalculations).setLDSOfs(sCenter, cMover, mF1, f1F2, sCenter + cMover);
        } else {
            mCalculations.setLDSOfs(sCenter, cMover, mF1, f1F2);
        }

        // Thermal growth targets are passed only to ShaftCalculationAdv. The other calculation
        // types receive no targets.
        if (mCalculations instanceof ShaftCalculationAdv) {
            ShaftCalculationAdv adv = (ShaftCalculationAdv) mCalculations;
            adv.setTargetValues(machine.getThermalGrowthHorizontalAngle(), machine.getThermalGrowthHorizontalOffset(), machine.getThermalGrowthVerticalAngle(),
                    machine.getThermalGrowthVerticalOffset());
        }


    }

    @Override
    public IStateMachine getStateMachine() {
        return mStateMachine;
    }

    @Override
    public IMeasureState getCurrentMeasureState() {
        return mCurrentMeasureState;
    }

    public void addChangeListener(ChangeListener listener) {
        mChangeListeners.add(listener);
    }

    /**
     * The state index must be 0..2. A slot never saved or set reads 0.0.
     */
    public double getMeasuredStationaryPos(int state) {
        return mMeasuredStationaryYPos[state];
    }

    public double getMeasuredMovablePos(int state) {
        return mMeasuredMovableYPos[state];
    }

    /**
     * Overwrites a saved stationary distance without touching mCalculations, so the calculation
     * still holds what was last passed to it.
     */
    public void setMeasuredStationaryPos(int state, double dist) {
        mMeasuredStationaryYPos[state] = dist;
    }
    public void setMeasuredMovablePos(int state, double dist) {
        mMeasuredMovableYPos[state] = dist;
    }

    /**
     * Listeners are notified only when the value actually changes, so repeated calls with the same
     * value are silent.
     */
    public void updateReverseMeasurementValue(boolean value){
        if( mReverseMeasurement != value ){
            mReverseMeasurement = value;
            for (ChangeListener l : mChangeListeners) {

                l.setReverseMeasurement(mReverseMeasurement);
            }
        }
    }



    public interface ChangeListener {

        void setReverseMeasurement(boolean reverseMeasurement);
    }

    /**
     * Runs until setRunning(false), refreshing all four helpers once per frame.
     */
    private class UpdateFilterThread extends Thread {
        private long startTime;
        private long sleepTime;
        /**
         * A 16 ms frame gives roughly 60 refresh passes per second.
         */
        private long frameTime = 16;

        /**
         * These synthetic values are used only when mDebug is true. Nothing in this class sets it
         * to true.
         */
        private float testX = 0, testY = 0;
        private boolean mDebug = false;

        private boolean mRunning = true;

        public UpdateFilterThread() {

        }

        @Override
        public void run() {

            while (mRunning) {

                startTime = System.currentTimeMillis();

                // Feeds synthetic accelerometer values when debugging
                if (mDebug) {
                    // testX climbs by 0.01 per frame and wraps at 2, and testY mirrors it around
                    // 1. For example, testX 0.5 gives testY 0.5, and testX 1.5 gives testY -0.5.
                    testX += 0.01f;
                    testX %= 2;

                    testY = 1.0f - testX;

                    try {
                        // The two units receive the synthetic pair swapped, so their simulated
                        // tilts move in opposite directions.
                        mMovableRotationHelper.onAccelerometerValue(testX, testY, 0.0);
                        mStationaryRotationHelper.onAccelerometerValue(testY, testX, 0.0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Reapplying on every frame keeps the helpers' filtered values updated even when
                // no new sensor value has arrived.
                mMovableRotationHelper.reapplyMeasuredValues();
                mStationaryRotationHelper.reapplyMeasuredValues();
                mMovableDistanceHelper.reapplyMeasuredValues();
                mStationaryDistanceHelper.reapplyMeasuredValues();

                // The thread sleeps only for what is left of the frame. If the work took 5 ms, it
                // sleeps 11 ms; if the work took longer than 16 ms, it does not sleep.
                sleepTime = frameTime - (System.currentTimeMillis() - startTime);
                if (sleepTime > 0) {
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Called from onPause with false. The loop checks the flag once per pass, so it stops
         * after finishing the current frame.
         */
        public void setRunning(boolean running) {
            mRunning = running;
        }
    }
}
