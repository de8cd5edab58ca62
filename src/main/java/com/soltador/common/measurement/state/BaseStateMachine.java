/*
 * Drives the measuring flow: it holds the current IMeasureState, swaps it on request while calling
 * the exit hook of the old state and the enter hook of the new one, and notifies each registered
 * listener of the change. States can be given as instances or as classes; classes are instantiated
 * reflectively through their one-argument IStateMachine constructor with this machine passed in.
 * The integer constants are the ids states report through getId, and resolveStateName turns such
 * an id back into its constant's name as text.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.utilities.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class BaseStateMachine implements IStateMachine
{
    private static final String TAG = BaseStateMachine.class.getSimpleName();

    /**
     * Ids 0 to 17 run without gaps; 18, 19, 36 and 37 are not defined here, so resolveStateName
     * returns its default text for them.
     */
    public static final int STATE_IDLE_ID = 0;
    public static final int STATE_START_ID = 1;
    public static final int STATE_MEASURE_1_FOUND_ID = 2;
    public static final int STATE_MEASURE_2_FOUND_ID = 3;
    public static final int STATE_MEASURE_3_FOUND_ID = 4;
    public static final int STATE_MEASURE_1_CORRECTED_ID = 5;
    public static final int STATE_MEASURE_2_CORRECTED_ID = 6;
    public static final int STATE_MEASURE_3_CORRECTED_ID = 7;
    public static final int STATE_ALIGN_ID = 8;
    public static final int STATE_ALIGN_CORRECTED_ID = 9;
    public static final int STATE_CONNECTING_ID = 10;
    public static final int STATE_RESULT_AS_FOUND_ID = 11;
    public static final int STATE_RESULT_AS_CORRECTED_ID = 12;
    public static final int STATE_NOT_MEASURING_ID = 13;
    public static final int STATE_ALIGN_SHIM = 14;
    public static final int STATE_ALIGN_HORIZONTAL = 15;
    public static final int STATE_REMEASURE = 16;
    public static final int STATE_ALIGN_VERTICAL = 17;
    /**
     * The found ids 20 to 27 and the corrected ids 28 to 35 use the same order, so each corrected
     * id is its found id plus 8, e.g. FLL 20 and 28, BLT 27 and 35.
     */
    public static final int STATE_MEASURE_FLL_FOUND_ID = 20;
    public static final int STATE_MEASURE_FLT_FOUND_ID = 21;
    public static final int STATE_MEASURE_BRL_FOUND_ID = 22;
    public static final int STATE_MEASURE_BRT_FOUND_ID = 23;
    public static final int STATE_MEASURE_FRL_FOUND_ID = 24;
    public static final int STATE_MEASURE_FRT_FOUND_ID = 25;
    public static final int STATE_MEASURE_BLL_FOUND_ID = 26;
    public static final int STATE_MEASURE_BLT_FOUND_ID = 27;
    public static final int STATE_MEASURE_FLL_CORRECTED_ID = 28;
    public static final int STATE_MEASURE_FLT_CORRECTED_ID = 29;
    public static final int STATE_MEASURE_BRL_CORRECTED_ID = 30;
    public static final int STATE_MEASURE_BRT_CORRECTED_ID = 31;
    public static final int STATE_MEASURE_FRL_CORRECTED_ID = 32;
    public static final int STATE_MEASURE_FRT_CORRECTED_ID = 33;
    public static final int STATE_MEASURE_BLL_CORRECTED_ID = 34;
    public static final int STATE_MEASURE_BLT_CORRECTED_ID = 35;
    /**
     * Ids 38 to 49 continue without gaps.
     */
    public static final int STATE_CORRECTION_ID = 38;
    public static final int STATE_ALIGN_AXIS_A = 39;
    public static final int STATE_ALIGN_AXIS_B = 40;
    public static final int STATE_ALIGN_SHIM_VERTICAL = 41;
    public static final int STATE_VERTICAL_1_CORRECTED_ID = 42;
    public static final int STATE_VERTICAL_2_CORRECTED_ID = 43;
    public static final int STATE_VERTICAL_3_CORRECTED_ID = 44;
    public static final int STATE_MEASURE_4_FOUND_ID = 45;
    public static final int STATE_VALUES_MEASUREMENT_ID = 46;
    public static final int STATE_FULL_RESULT_FOUND_ID = 47;
    public static final int STATE_FULL_RESULT_CORRECTED_ID = 48;
    public static final int STATE_PRE_ALIGN_ID = 49;

    /**
     * A plain list: a listener added twice is notified twice, and remove drops only the first
     * match.
     */
    private List<IMeasureStateListener> mMeasureStateListeners = new ArrayList<IMeasureStateListener>();
    /**
     * Null until the first setState, and again after setState is given a null class.
     */
    private IMeasureState mCurrentState;
    private boolean mReverseMeasuring;

    /**
     * Uses the declared constructor with a single IStateMachine parameter and passes this machine;
     * a class without it throws NoSuchMethodException, and an exception thrown inside the
     * constructor arrives wrapped in InvocationTargetException.
     */
    private IMeasureState createState(Class<? extends IMeasureState> val) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        Constructor<?> constructor = val.getDeclaredConstructor(IStateMachine.class);
        return (IMeasureState) constructor.newInstance(this);
    }

    @Override
    public void addListener(IMeasureStateListener listener)
    {
        mMeasureStateListeners.add(listener);
    }

    @Override
    public void removeListener(IMeasureStateListener listener)
    {
        mMeasureStateListeners.remove(listener);
    }

    /**
     * The old state exits before the field changes and the new state enters before listeners hear
     * of it, so listeners only see a state that has run onEnterState. The argument must not be
     * null, since onEnterState is called on it; there is no same-state check, so passing the
     * current instance exits and re-enters it.
     */
    @Override
    public void setState(IMeasureState state)
    {
        Log.d(TAG, " setState " + state);
        IMeasureState lastState = mCurrentState;
        if (lastState != null)
        {
            lastState.onExitState();
        }
        mCurrentState = state;
        mCurrentState.onEnterState();
        // Listeners must not add or remove listeners inside onNewMeasurementState, since the
        // for-each over the ArrayList would then throw ConcurrentModificationException.
        for (IMeasureStateListener lst : mMeasureStateListeners)
        {
            lst.onNewMeasurementState(mCurrentState);
        }
    }

    /**
     * Builds a new instance per switch, so data such as previous measurements or a flipped target
     * roll does not carry over from an earlier instance of the same class.
     */
    @Override
    public void setState(Class<? extends IMeasureState> val)
    {
        if (val != null)
        {
            // Compares exact classes, so asking for the class already current does nothing: no new
            // instance, no hooks, no notification.
            boolean sameState = mCurrentState != null && val == mCurrentState.getClass();
            if (!sameState)
            {
                // Any reflective failure is only printed; the current state stays as it was and no
                // listener is called.
                try
                {
                    IMeasureState state = createState(val);
                    setState(state);
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Clearing skips onExitState on the old state and notifies no listener, unlike a
            // normal switch.
            mCurrentState = null;
        }
    }

    /**
     * currentState must not be null, since getId is called on it. Example: a state whose getId
     * returns 39 yields "STATE_ALIGN_AXIS_A", while 18 falls through to the default text.
     */
    public static String resolveStateName(IMeasureState currentState)
    {
        String result = "";
        switch (currentState.getId())
        {
            case STATE_IDLE_ID:
                result = "STATE_IDLE_ID";
                break;
            case STATE_START_ID:
                result = "STATE_START_ID";
                break;
            case STATE_MEASURE_1_FOUND_ID:
                result = "STATE_MEASURE_1_FOUND_ID";
                break;
            case STATE_MEASURE_2_FOUND_ID:
                result = "STATE_MEASURE_2_FOUND_ID";
                break;
            case STATE_MEASURE_3_FOUND_ID:
                result = "STATE_MEASURE_3_FOUND_ID";
                break;
            case STATE_MEASURE_1_CORRECTED_ID:
                result = "STATE_MEASURE_1_CORRECTED_ID";
                break;
            case STATE_MEASURE_2_CORRECTED_ID:
                result = "STATE_MEASURE_2_CORRECTED_ID";
                break;
            case STATE_MEASURE_3_CORRECTED_ID:
                result = "STATE_MEASURE_3_CORRECTED_ID";
                break;
            case STATE_ALIGN_ID:
                result = "STATE_ALIGN_ID";
                break;
            case STATE_ALIGN_CORRECTED_ID:
                result = "STATE_ALIGN_CORRECTED_ID";
                break;
            case STATE_CONNECTING_ID:
                result = "STATE_CONNECTING_ID";
                break;
            case STATE_RESULT_AS_FOUND_ID:
                result = "STATE_RESULT_AS_FOUND_ID";
                break;
            case STATE_RESULT_AS_CORRECTED_ID:
                result = "STATE_RESULT_AS_CORRECTED_ID";
                break;
            case STATE_NOT_MEASURING_ID:
                result = "STATE_NOT_MEASURING_ID";
                break;
            case STATE_ALIGN_SHIM:
                result = "STATE_ALIGN_SHIM";
                break;
            case STATE_ALIGN_HORIZONTAL:
                result = "STATE_ALIGN_HORIZONTAL";
                break;
            case STATE_REMEASURE:
                result = "STATE_REMEASURE";
                break;
            case STATE_ALIGN_VERTICAL:
                result = "STATE_ALIGN_VERTICAL";
                break;
            case STATE_MEASURE_FLL_FOUND_ID:
                result = "STATE_MEASURE_FLL_FOUND_ID";
                break;
            case STATE_MEASURE_FLT_FOUND_ID:
                result = "STATE_MEASURE_FLT_FOUND_ID";
                break;
            case STATE_MEASURE_BRL_FOUND_ID:
                result = "STATE_MEASURE_BRL_FOUND_ID";
                break;
            case STATE_MEASURE_BRT_FOUND_ID:
                result = "STATE_MEASURE_BRT_FOUND_ID";
                break;
            case STATE_MEASURE_FRL_FOUND_ID:
                result = "STATE_MEASURE_FRL_FOUND_ID";
                break;
            case STATE_MEASURE_FRT_FOUND_ID:
                result = "STATE_MEASURE_FRT_FOUND_ID";
                break;
            case STATE_MEASURE_BLL_FOUND_ID:
                result = "STATE_MEASURE_BLL_FOUND_ID";
                break;
            case STATE_MEASURE_BLT_FOUND_ID:
                result = "STATE_MEASURE_BLT_FOUND_ID";
                break;
            case STATE_MEASURE_FLL_CORRECTED_ID:
                result = "STATE_MEASURE_FLL_CORRECTED_ID";
                break;
            case STATE_MEASURE_FLT_CORRECTED_ID:
                result = "STATE_MEASURE_FLT_CORRECTED_ID";
                break;
            case STATE_MEASURE_BRL_CORRECTED_ID:
                result = "STATE_MEASURE_BRL_CORRECTED_ID";
                break;
            case STATE_MEASURE_BRT_CORRECTED_ID:
                result = "STATE_MEASURE_BRT_CORRECTED_ID";
                break;
            case STATE_MEASURE_FRL_CORRECTED_ID:
                result = "STATE_MEASURE_FRL_CORRECTED_ID";
                break;
            case STATE_MEASURE_FRT_CORRECTED_ID:
                result = "STATE_MEASURE_FRT_CORRECTED_ID";
                break;
            case STATE_MEASURE_BLL_CORRECTED_ID:
                result = "STATE_MEASURE_BLL_CORRECTED_ID";
                break;
            case STATE_MEASURE_BLT_CORRECTED_ID:
                result = "STATE_MEASURE_BLT_CORRECTED_ID";
                break;
            case STATE_CORRECTION_ID:
                result = "STATE_CORRECTION_ID";
                break;
            case STATE_ALIGN_AXIS_A:
                result = "STATE_ALIGN_AXIS_A";
                break;
            case STATE_ALIGN_AXIS_B:
                result = "STATE_ALIGN_AXIS_B";
                break;
            case STATE_ALIGN_SHIM_VERTICAL:
                result = "STATE_ALIGN_SHIM_VERTICAL";
                break;
            case STATE_VERTICAL_1_CORRECTED_ID:
                result = "STATE_VERTICAL_1_CORRECTED_ID";
                break;
            case STATE_VERTICAL_2_CORRECTED_ID:
                result = "STATE_VERTICAL_2_CORRECTED_ID";
                break;
            case STATE_VERTICAL_3_CORRECTED_ID:
                result = "STATE_VERTICAL_3_CORRECTED_ID";
                break;
            case STATE_MEASURE_4_FOUND_ID:
                result = "STATE_MEASURE_4_FOUND_ID";
                break;
            case STATE_VALUES_MEASUREMENT_ID:
                result = "STATE_VALUES_MEASUREMENT_ID";
                break;
            case STATE_FULL_RESULT_FOUND_ID:
                result = "STATE_FULL_RESULT_FOUND_ID";
                break;
            case STATE_FULL_RESULT_CORRECTED_ID:
                result = "STATE_FULL_RESULT_CORRECTED_ID";
                break;
            case STATE_PRE_ALIGN_ID:
                result = "STATE_PRE_ALIGN_ID";
                break;
            // Catches the undefined ids and any id that has a constant but no case here, so each
            // new id constant needs a matching case.
            default:
                result = "undefined state name";
        }
        return result;
    }
}
