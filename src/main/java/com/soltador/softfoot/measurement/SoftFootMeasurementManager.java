/*
 * Runs the soft-foot measurement sequence on top of the shared laser measurement manager, using
 * the base class's state machine, current state and calculation object. The constructor installs a
 * SoftFootCalculation and eight-slot arrays for the stationary and movable readings.
 * startMeasuring picks an as-found or corrected run, saveMeasuredValues moves to the next state
 * after each successful save, and startCorrection switches to the correction state between runs.
 * getMeasurementResult copies the computed frame distortion indices into a fresh result object.
 */
package com.soltador.softfoot.measurement;

import android.content.Context;

import com.soltador.calculation.SoftFootCalculation;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.ResultAsCorrectedState;
import com.soltador.common.measurement.state.ResultAsFoundState;
import com.soltador.softfoot.measurement.state.Correction;
import com.soltador.softfoot.measurement.state.MeasureFLLooseCorrected;
import com.soltador.softfoot.measurement.state.MeasureFLLooseFound;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;

public class SoftFootMeasurementManager extends LaserMeasurementManager {

    private static String TAG = SoftFootMeasurementManager.class.getSimpleName();

    public SoftFootMeasurementManager(Context context) {
        super(context);
        mCalculations = new SoftFootCalculation();
        // Each array holds eight values, and the control fragment lists eight measure states for
        // each run.
        mMeasuredStationaryYPos = new double[8];
        mMeasuredMovableYPos = new double[8];
    }

    @Override
    public void startMeasuring(boolean start) {
        if (start) {
            // A false argument does nothing. A run starts at the corrected first point only when
            // the current state is the correction state, and otherwise at the as-found first
            // point, including when no state exists yet.
            if (mCurrentMeasureState != null && mCurrentMeasureState.getId() == BaseStateMachine.STATE_CORRECTION_ID) {
                mStateMachine.setState(MeasureFLLooseCorrected.class);
            } else {
                mStateMachine.setState(MeasureFLLooseFound.class);
            }
        }
    }

    @Override
    public boolean saveMeasuredValues() {
        // The state advances only when the base save succeeds, so after a failed save the same
        // point is still the one being measured.
        boolean rVal = super.saveMeasuredValues();

        if (rVal) {
            // A state's own next state takes priority. The last point of each run has none and
            // maps to its matching result state, and any other state without a next state stays
            // where it is.
            if (mCurrentMeasureState.getNextState() != null) {
                mStateMachine.setState(mCurrentMeasureState.getNextState());
            } else if (mCurrentMeasureState.getId() == BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID) {
                mStateMachine.setState(ResultAsFoundState.class);
            } else if (mCurrentMeasureState.getId() == BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID) {
                mStateMachine.setState(ResultAsCorrectedState.class);
            }

            // This check runs after the transition, so as soon as the current state is a result
            // state the indices are recomputed before broadcastValues sends them out.
            if (mCurrentMeasureState.getId() == BaseStateMachine.STATE_RESULT_AS_FOUND_ID || mCurrentMeasureState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID) {
                ((SoftFootCalculation) mCalculations).calculateFrameDistortionIndices();
                broadcastValues();
            }
        }

        return rVal;
    }

    public void startCorrection() {
        // After this, a later startMeasuring(true) sees the correction state and begins the
        // corrected run.
        mStateMachine.setState(Correction.class);
    }

    /**
     * Builds a new result object on each call from the current calculation, so later measurements
     * do not change a result already handed out. The frame distortion indices are stored under the
     * same fields as MeasureActivity.onValue stores them: FL, FR, BL, BR.
     */
    public SoftFootMeasurementResult getMeasurementResult() {
        SoftFootCalculation calculation = (SoftFootCalculation) mCalculations;
        // The indices are recomputed here so the result reflects the latest saved readings even if
        // no result state triggered the calculation.
        calculation.calculateFrameDistortionIndices();
        SoftFootMeasurementResult mResult = new SoftFootMeasurementResult();
        mResult.setHorizontalAngle(calculation.getFrameDistortionIndex(0));
        mResult.setHorizontalOffset(calculation.getFrameDistortionIndex(2));
        mResult.setVerticalAngle(calculation.getFrameDistortionIndex(3));
        mResult.setVerticalOffset(calculation.getFrameDistortionIndex(1));
        return mResult;
    }
}
