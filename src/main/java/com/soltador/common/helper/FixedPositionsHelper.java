/*
 * Drives the fixed-position rotation steps of a measurement. Each new measure state picks a
 * RotationPos, turns it into a roll in radians, pushes that roll to the current measure state and
 * animates the GL view's arrow and measuring-unit roll towards it. Some states start the animation
 * at once and others after a Handler delay. The positions used so far are kept as enum ordinals in
 * mMeasuredPositions, which is cleared at the first measurement and at a full result and can be
 * saved to and restored from a Bundle. onToggled93Pressed and onRemeasure start the animation,
 * which uses mCurrentMeasureState, so onNewMeasurementState must have run before either of them is
 * called.
 */
package com.soltador.common.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.ISensorService;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.utilities.Log;

import java.util.ArrayList;

public class FixedPositionsHelper implements IMeasureStateListener {
    private static final String TAG = "FixedPositionsHelper";

    // Fixed position animations
    public static final int ARROW_ANIMATION_LENGTH = 1500; //ms
    public static final int MEASURING_UNIT_ANIMATION_LENGTH = 2500; //ms
    /**
     * Same value that resolveRotationForPosition returns for NINE, so a target equal to it means
     * the NINE side.
     */
    public static final float FIXED_POSITIONS_START = FloatMath.HALF_PI;
    /**
     * Roll target in radians that startFixedPositionAnimation animates to; it starts at the NINE
     * roll.
     */
    private float mCurrentFixedPositionTargetRoll = FIXED_POSITIONS_START;
    private RotationPos mCurrentPosition = RotationPos.NINE;

    /**
     * Ordinals of the RotationPos values used in the current measurement, in the order they were
     * reached; the third measurement reads this list to choose the side not yet measured.
     */
    private ArrayList<Integer> mMeasuredPositions = new ArrayList<Integer>();

    /**
     * Chooses trainRollCheck instead of shaftRollCheck when the first measurement decides between
     * THREE and NINE.
     */
    private boolean mUseTrainRollCheck = false;

    /**
     * Both animators are created on first use and then reused, with only their target value
     * replaced.
     */
    private ObjectAnimator mArrowRollAnimator;
    private ObjectAnimator mUnitRollAnimator;

    /**
     * Last state passed to onNewMeasurementState; startFixedPositionAnimation dereferences it and
     * throws if no state has arrived yet.
     */
    private IMeasureState mCurrentMeasureState;

    private AbstractGLSurfaceView mGLSurfaceView;
    private AbstractMeasurementControlFragment mMeasurementControlFragment;
    private IMeasurementManager mMeasurementManager;
    private ISensorService mSensorService;
    private boolean mDemoMode = false;

    public FixedPositionsHelper(AbstractGLSurfaceView glSurfaceView,
                                AbstractMeasurementControlFragment measurementControlFragment,
                                IMeasurementManager measurementManager,
                                ISensorService sensorService,
                                boolean demoMode) {
        this.mGLSurfaceView = glSurfaceView;
        this.mMeasurementControlFragment = measurementControlFragment;
        this.mMeasurementManager = measurementManager;
        this.mSensorService = sensorService;
        this.mDemoMode = demoMode;
    }

    private void setCurrentFixedPositionTarget(float rotation) {
        Log.d(TAG, "setCurrentFixedPositionTarget(" + rotation + ")");
        this.mCurrentFixedPositionTargetRoll = rotation;
    }

    private void setLastFixedPositionTarget(float rotation) {
        // Only logged, the value is not stored
        Log.d(TAG, "setLastFixedPositionTarget(" + rotation + ")");
    }

    /**
     * ObjectAnimator drives the GL view's "fixedPositionArrowRoll" property by reflection through
     * its setter. Given a single value, it reads the start value from the property's current
     * value, so each run moves from wherever the arrow is to targetRoll.
     */
    private ObjectAnimator initArrowRollAnimator(float targetRoll) {
        Log.d(TAG, "initArrowRollAnimator(" + targetRoll + ")");
        if(this.mArrowRollAnimator == null) {
            mArrowRollAnimator = ObjectAnimator.ofFloat(this.mGLSurfaceView, "fixedPositionArrowRoll",
                new float[]{ targetRoll });
            mArrowRollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mArrowRollAnimator.setDuration(ARROW_ANIMATION_LENGTH);
            // With auto-cancel off, starting this animator does not cancel other animators on the
            // same target and property.
            mArrowRollAnimator.setAutoCancel(false);
        } else {
            mArrowRollAnimator.setFloatValues(targetRoll);
        }

        return mArrowRollAnimator;
    }

    /**
     * Built the same way as the arrow animator but lasts 2500 ms instead of 1500 ms. Because the
     * listener is added only when the animator is created, it is attached exactly once.
     */
    private ObjectAnimator initUnitRollAnimator(float targetRoll) {
        Log.d(TAG, "initUnitRollAnimator(" + targetRoll + ")");
        if(this.mUnitRollAnimator == null) {
            mUnitRollAnimator = ObjectAnimator.ofFloat(this.mGLSurfaceView, "fixedPositionUnitRoll",
                new float[]{ targetRoll });
            mUnitRollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mUnitRollAnimator.setDuration(MEASURING_UNIT_ANIMATION_LENGTH);
            mUnitRollAnimator.setAutoCancel(false);
            // When the longer unit animation ends, the toggle flag is cleared and recording is
            // enabled again, so the record button follows the end of the visible motion.
            mUnitRollAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "initUnitRollAnimator() end");
                    mMeasurementControlFragment.setIsToggling93(false);
                    mMeasurementControlFragment.enableRecordButton();
                }
            });
        } else {
            mUnitRollAnimator.setFloatValues(targetRoll);
        }

        return mUnitRollAnimator;
    }

    /**
     * Both animators get the same target roll, and the target is also set on mCurrentMeasureState,
     * so the animation and the state agree on where the unit should be.
     */
    private void startFixedPositionAnimation() {
        Log.d(TAG, "startFixedPositionAnimation() " + this.mCurrentFixedPositionTargetRoll);
        initArrowRollAnimator(this.mCurrentFixedPositionTargetRoll).start();
        initUnitRollAnimator(this.mCurrentFixedPositionTargetRoll).start();
        mCurrentMeasureState.setTargetRoll(mCurrentFixedPositionTargetRoll);
    }

    @Override
    public void onNewMeasurementState(IMeasureState measurementState) {
        this.mCurrentMeasureState = measurementState;
        switch (measurementState.getId()) {
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
                mMeasuredPositions.clear();
                // The live roll of the movable part picks the starting side. For example, with the
                // shaft check a roll of -0.3 gives THREE (target -π/2) and 0.2 gives NINE (π/2);
                // with the train check 1.0 gives THREE and 0.5 gives NINE.
                float currentRoll = this.mGLSurfaceView.getMovablePart().getLocalRotation().getRoll();
                boolean rollCheck = mUseTrainRollCheck ? trainRollCheck(currentRoll) : shaftRollCheck(currentRoll);
                if(rollCheck) {
                    mCurrentPosition = RotationPos.THREE;
                } else {
                    mCurrentPosition = RotationPos.NINE;
                }
                mCurrentFixedPositionTargetRoll = resolveRotationForPosition(mCurrentPosition);
                mMeasuredPositions.add(mCurrentPosition.ordinal());
                mMeasurementManager.getCurrentMeasureState().setTargetRoll(mCurrentFixedPositionTargetRoll);
                // Feed the target roll to both rotation helpers as a fake roll value
                mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).onFakeRollValue(mCurrentFixedPositionTargetRoll);
                mMeasurementManager.getDeviceRotationHelper(DeviceType.STATIONARY).onFakeRollValue(mCurrentFixedPositionTargetRoll);
                // The Handler is bound to the Looper of the calling thread. The runnable reads
                // mCurrentFixedPositionTargetRoll only when it runs 3000 ms later, so a toggle
                // made during the delay changes where the animation goes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                    }
                }, 3000);
                break;
            // The second measurement always uses TWELVE, roll 0.
            case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
                this.mCurrentPosition = RotationPos.TWELVE;
                mMeasuredPositions.add(RotationPos.TWELVE.ordinal());
                mCurrentFixedPositionTargetRoll = resolveRotationForPosition(mCurrentPosition);
                setCurrentFixedPositionTarget(mCurrentFixedPositionTargetRoll);
                mMeasurementManager.getCurrentMeasureState().setTargetRoll(mCurrentFixedPositionTargetRoll);
                startFixedPositionAnimation();
                break;
            case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
                // The third measurement takes whichever side is not yet recorded. For example,
                // [NINE, TWELVE] leads to THREE and [THREE, TWELVE] leads to NINE.
                if(mMeasuredPositions.contains(RotationPos.NINE.ordinal())) {
                    this.mCurrentPosition = RotationPos.THREE;
                } else {
                    this.mCurrentPosition = RotationPos.NINE;
                }
                mCurrentFixedPositionTargetRoll = resolveRotationForPosition(mCurrentPosition);
                mMeasuredPositions.add(mCurrentPosition.ordinal());
                setCurrentFixedPositionTarget(mCurrentFixedPositionTargetRoll);
                mMeasurementManager.getCurrentMeasureState().setTargetRoll(mCurrentFixedPositionTargetRoll);
                startFixedPositionAnimation();
                break;
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
                // The target is only recomputed when the position changes; if it is already
                // TWELVE, the existing target roll is animated again after 5000 ms.
                if(mCurrentPosition != RotationPos.TWELVE) {
                    mCurrentPosition = RotationPos.TWELVE;
                    setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                        if (mDemoMode && mSensorService != null) {
                            try {
                                mSensorService.onDemoEvent(8);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to queue demo event.", e);
                            }
                        }
                    }
                }, 5000);
               break;
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                // Only leaving TWELVE changes the position, to THREE; from NINE or THREE the
                // current side is kept.
                if(mCurrentPosition == RotationPos.TWELVE) {
                    mCurrentPosition = RotationPos.THREE;
                    setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                        if (mDemoMode && mSensorService != null) {
                            try {
                                mSensorService.onDemoEvent(11);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to queue demo event.", e);
                            }
                        }
                    }
                }, 3000);
                break;
            case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
            case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
                mMeasuredPositions.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Only the list of measured positions is persisted; mCurrentPosition and the target roll are
     * not.
     */
    public void storeSavedState(Bundle savedInstanceState) {
        savedInstanceState.putIntegerArrayList("MEASURED_POSITIONS", mMeasuredPositions);
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
        // The null check keeps the current list when the Bundle has no entry under the key.
        if(savedInstanceState.getIntegerArrayList("MEASURED_POSITIONS") != null) {
            mMeasuredPositions = savedInstanceState.getIntegerArrayList("MEASURED_POSITIONS");
        }
    }

    /**
     * Flips between NINE and THREE and rewrites the last recorded entry of the old position so the
     * list keeps matching the side in use. For example, [0,1,2] at THREE becomes [0,1,0] at NINE.
     */
    public void onToggled93Pressed() {
        Log.d(TAG, "onToggled93Pressed()");

        // TWELVE gives -1, so leaving TWELVE (which always goes to NINE) records nothing in the
        // list.
        int measuredIndex = mCurrentPosition == RotationPos.TWELVE ? -1
                : mMeasuredPositions.lastIndexOf(mCurrentPosition.ordinal());
        if(mCurrentPosition == RotationPos.NINE) {
            mCurrentPosition = RotationPos.THREE;
        } else {
            mCurrentPosition = RotationPos.NINE;
        }
        if(measuredIndex >= 0) {
            mMeasuredPositions.set(measuredIndex, mCurrentPosition.ordinal());
        }
        float targetRoll = resolveRotationForPosition(mCurrentPosition);
        mMeasurementManager.getCurrentMeasureState().setTargetRoll(targetRoll);
        setCurrentFixedPositionTarget(targetRoll);
        startFixedPositionAnimation();

        if (mDemoMode && mSensorService != null) {
            // States other than the three checked here send -1.
            int wantedDemoEvent = -1;
            if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_MEASURE_1_FOUND_ID) {
                wantedDemoEvent = mCurrentPosition == RotationPos.NINE ? 2 : 4;
            } else if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID) {
                wantedDemoEvent = mCurrentPosition == RotationPos.NINE ? 5 : 7;
            } else if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                wantedDemoEvent = mCurrentPosition == RotationPos.NINE ? 15 : 11;
            }
            try {
                mSensorService.onDemoEvent(wantedDemoEvent);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to queue demo event.", e);
            }
            ((LaserMeasurementManager) mMeasurementManager).updateReverseMeasurementValue(targetRoll != FIXED_POSITIONS_START);
        }
    }

    /**
     * Re-runs the animation towards the current side unless at TWELVE. The measure state's target
     * is then taken from the movable rotation helper's fake roll, which onNewMeasurementState fed
     * at the first measurement.
     */
    public void onRemeasure() {
        if(mCurrentPosition != RotationPos.TWELVE) {
            setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
            startFixedPositionAnimation();
        }
        mMeasurementManager.getCurrentMeasureState().setTargetRoll(mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).getFakeRoll());
    }

    /**
     * Rolls are in radians: TWELVE 0, NINE +π/2, THREE -π/2. Any constant without a case would
     * give NaN.
     */
    private float resolveRotationForPosition(RotationPos position) {
        switch(position) {
            case TWELVE:
                return 0;
            case NINE:
                return FloatMath.HALF_PI;
            case THREE:
                return -FloatMath.HALF_PI;
            default:
                return Float.NaN;
        }
    }

    public void setUseTrainRollCheck(boolean value) {
        this.mUseTrainRollCheck = value;
    }

    private boolean shaftRollCheck(float currentRoll) {
        // Zero counts as not negative and leads to NINE.
        return currentRoll < 0.0f;
    }

    private boolean trainRollCheck(float currentRoll) {
        // 45 degrees in radians
        return currentRoll > 0.7853982f;
    }

    /**
     * The ordinals 0, 1 and 2 are what mMeasuredPositions and the saved Bundle hold, so reordering
     * the constants changes the meaning of restored lists.
     */
    private enum RotationPos {
        NINE,TWELVE,THREE
    }
}
