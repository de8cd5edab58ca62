/*
 * Holds the data shared by the measuring states: id, subtitle and button string resources, tag,
 * owning state machine, class of the next state, a target roll with an acceptable deviance, and
 * the previous measurements. Subclasses only pass their constants to the constructor. Through
 * Android's Parcelable, writeToParcel writes the runtime class name and six fields in a fixed
 * order, and CREATOR reads them back in that order, rebuilds the instance reflectively and
 * reapplies the next state and target roll. reverseTargetRoll flips the target only while fewer
 * than three previous measurements are stored.
 */
package com.soltador.common.measurement.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.calculation.CalculationUtil;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

import java.lang.reflect.InvocationTargetException;

public abstract class BaseState implements IMeasureState
{
    private static final String TAG = BaseState.class.getSimpleName();

    /**
     * Android finds this static CREATOR to rebuild states, so the reads below must stay in the
     * exact order writeToParcel writes.
     */
    public static final Parcelable.Creator<IMeasureState> CREATOR = new Parcelable.Creator<IMeasureState>()
    {
        public IMeasureState createFromParcel(Parcel in)
        {
            IMeasureState state = null;
            String typeName = in.readString();
            Class<?> type = null;

            // If the name does not resolve, type stays null; the first constructor lookup below
            // then throws, the final catch logs it and null is returned.
            try
            {
                type = Class.forName(typeName);
            }
            catch (ClassNotFoundException e1)
            {
                e1.printStackTrace();
            }

            try
            {
                int id = in.readInt();
                String className = in.readString();
                double targetRoll = in.readDouble();
                int subtitle = in.readInt();
                String tag = in.readString();
                int buttonText = in.readInt();
                Class<? extends IMeasureState> nextState = null;
                // writeToParcel writes an empty string for a missing next state, so an empty or
                // null name leaves nextState null; an unknown name is logged and also leaves it
                // null.
                if(className != null && className.length() > 0)
                {
                    try
                    {
                        nextState = (Class<? extends IMeasureState>) Class.forName(className);
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Try the full constructor first, then fall back to the state-machine-only and no-arg constructors
                try
                {
                    // Only this path uses the parcelled id, subtitle, tag and button text; the
                    // fallbacks take them from the subclass constants. No path here supplies a
                    // state machine, so getStateMachine returns null on a restored state.
                    state = (IMeasureState) type.getConstructor(IStateMachine.class, int.class, Class.class, double.class, int.class, String.class, int.class).newInstance(null, id, nextState, targetRoll, subtitle, tag, buttonText);

                } catch (NoSuchMethodException ex)
                {
                    try
                    {
                        // The concrete states only declare this one-argument constructor, so they
                        // are rebuilt through it and the parcelled next state and target roll are
                        // applied afterwards.
                        state = (IMeasureState) type.getDeclaredConstructor(IStateMachine.class).newInstance(new Object[]{null});
                    } catch (NoSuchMethodException ex2)
                    {
                        try
                        {
                            // Last resort for a class with a no-argument constructor; any failure
                            // is only logged and state stays null.
                            state = (IMeasureState) type.getDeclaredConstructor().newInstance();
                        } catch (NoSuchMethodException ex3)
                        {
                            ex3.printStackTrace();
                        }
                        catch (IllegalArgumentException ex4)
                        {
                            ex4.printStackTrace();
                        }
                        catch (InstantiationException ex5)
                        {
                            ex5.printStackTrace();
                        }
                        catch (IllegalAccessException ex6)
                        {
                            ex6.printStackTrace();
                        }
                        catch (InvocationTargetException ex7)
                        {
                            ex7.printStackTrace();
                        }
                    }
                }
                // Applied after construction because the one-argument constructors set their own
                // constant next state and target; the parcelled values win, so a target flipped by
                // reverseTargetRoll survives a restore.
                if (state != null)
                {
                    state.setNextState(nextState);
                    state.setTargetRoll((float) targetRoll);
                }
            }
            catch (InstantiationException e)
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
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        public IMeasureState[] newArray(int size)
        {
            return new IMeasureState[size];
        }
    };

    private final int mId;
    private final int mSubtitle;
    private final IStateMachine mStateMachine;
    private final int mButtonText;
    /**
     * Unlike the final fields, this can be replaced by setNextState and by the parcel restore.
     */
    private Class<? extends IMeasureState> mNextState;
    private float mTargetRoll;
    /**
     * Only changed through setAcceptableDeviance; it is not written to the parcel, so a restored
     * state has this default or whatever its constructor sets.
     */
    private float mAcceptableDeviance = 0.388f * FloatMath.PI;
    private final String mTag;
    /**
     * Starts empty rather than null because reverseTargetRoll reads its length;
     * setPreviousMeasurements stores the given array reference as is, so it must be given a
     * non-null array.
     */
    private float[] mPreviousMeasurements = new float[0];

    /**
     * The double target goes through setTargetRoll, so it is narrowed to float and logged at
     * construction.
     */
    public BaseState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetRoll,
                     int subtitle, String tag, int buttonText)
    {
        this.mStateMachine = stateMachine;
        mId = id;
        mTag = tag;
        mSubtitle = subtitle;
        setTargetRoll((float) targetRoll);
        this.mNextState = nextState;
        mButtonText = buttonText;
    }

    /**
     * BaseStateMachine.setState calls this on entry and onExitState on leaving; both do nothing in
     * this class.
     */
    @Override
    public void onEnterState()
    {

    }

    @Override
    public void onExitState()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The runtime class name comes first so CREATOR can pick the subclass; the float target is
        // widened to double and a null next state becomes an empty string.
        String classname = getClass().getName();
        dest.writeString(classname);
        dest.writeInt(mId);
        dest.writeString(mNextState != null ? mNextState.getName() : "");
        dest.writeDouble(mTargetRoll);
        dest.writeInt(mSubtitle);
        dest.writeString(mTag);
        dest.writeInt(mButtonText);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void setNextState(Class<? extends IMeasureState> state)
    {
        mNextState = state;
    }

    @Override
    public Class<? extends IMeasureState> getNextState()
    {
        return mNextState;
    }

    @Override
    public IStateMachine getStateMachine()
    {
        return mStateMachine;
    }

    @Override
    public int getSubtitle()
    {
        return mSubtitle;
    }

    @Override
    public int getId()
    {
        return mId;
    }

    @Override
    public float getTargetRoll()
    {
        return mTargetRoll;
    }

    @Override
    public void setTargetRoll(float targetRoll)
    {
        Log.v(TAG, "setTargetRoll() " + targetRoll);
        this.mTargetRoll = targetRoll;
    }

    @Override
    public void reverseTargetRoll()
    {
        // With three or more stored measurements the call changes nothing.
        if (mPreviousMeasurements.length < 3)
        {
            // Adds FloatMath.PI, reduces modulo FloatMath.TWO_PI and hands the result to
            // convertToHalfCircle; for a target of 0 the value passed on is FloatMath.PI %
            // FloatMath.TWO_PI.
            float newTargetRoll = CalculationUtil.convertToHalfCircle((mTargetRoll + FloatMath.PI) % FloatMath.TWO_PI);

            Log.v(TAG, "reverseTargetRoll() currentTargetRoll: " + DeviceRotationHelper.radToDegree(mTargetRoll) + " newTargetRoll: " + DeviceRotationHelper.radToDegree(newTargetRoll));

            // Written directly rather than through setTargetRoll, so only the degree log above is
            // emitted.
            mTargetRoll = newTargetRoll;
        }
    }

    @Override
    public float[] getPreviousMeasurements()
    {
        return mPreviousMeasurements;
    }

    @Override
    public void setPreviousMeasurements(float[] measurements)
    {
        mPreviousMeasurements = measurements;
    }

    @Override
    public int getButtonText()
    {
        return mButtonText;
    }

    /**
     * Not part of the interface methods overridden here, so callers need a BaseState reference to
     * reach it.
     */
    public float getAcceptableDeviance()
    {
        return mAcceptableDeviance;
    }

    public void setAcceptableDeviance(float mAcceptableDeviance)
    {
        this.mAcceptableDeviance = mAcceptableDeviance;
    }
}
