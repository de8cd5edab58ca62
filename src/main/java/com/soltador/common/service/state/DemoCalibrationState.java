/*
 * Simulates sensor readings for a demo by animating a movable and a stationary unit from a start
 * DeviceValue to an end DeviceValue over a fixed travel time. A repeating timer drives each step.
 * Each tick turns the time elapsed since construction into a 0–1 fraction and eases it with an
 * accelerate-decelerate curve. It then moves the angle along the shorter way around the circle and
 * the two photodiode readings in a straight line, and sends the results as accelerometer and
 * photodiode updates. The timer is queued when the state is entered and removed when it is left. A
 * demo event code picks the next demo state and hands it the current values, so the next animation
 * starts where this one stopped.
 */
package com.soltador.common.service.state;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontal;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalNine;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalRotation;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVertical;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalRotation;
import com.soltador.common.service.state.shaftalignment.DemoNineState;
import com.soltador.common.service.state.shaftalignment.DemoNineStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoThreeState;
import com.soltador.common.service.state.shaftalignment.DemoThreeStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoTwelveState;
import com.soltador.common.service.state.shaftalignment.DemoTwelveStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateFound;
import com.soltador.common.service.state.softfoot.DemoBLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLTStateFound;
import com.soltador.common.service.state.softfoot.DemoBRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRLStateFound;
import com.soltador.common.service.state.softfoot.DemoBRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRTStateFound;
import com.soltador.common.service.state.softfoot.DemoFLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLLStateFound;
import com.soltador.common.service.state.softfoot.DemoFLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLTStateFound;
import com.soltador.common.service.state.softfoot.DemoFRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRLStateFound;
import com.soltador.common.service.state.softfoot.DemoFRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRTStateFound;
import com.soltador.common.service.state.vertical.DemoAlignStateAxisA;
import com.soltador.common.service.state.vertical.DemoAlignStateAxisB;
import com.soltador.common.service.state.vertical.DemoAlignStateRotateToNinety;
import com.soltador.common.service.state.vertical.DemoAlignStateRotateToOneEighty;
import com.soltador.common.service.state.vertical.DemoAlignStateShimVertical;
import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

public class DemoCalibrationState extends DemoBaseState
{
	private static final String TAG = DemoCalibrationState.class.getSimpleName();
	/**
	 * Start and end readings for each unit: an angle in radians plus the two photodiode readings
	 * y1 and y2. Every tick blends between each from/to pair, and the constructor stores them as
	 * given.
	 */
	private final DeviceValue mMovableFrom, mMovableTo, mStationaryFrom, mStationaryTo;

	/**
	 * Target period between ticks; onTimer subtracts its own run time from it so the rhythm stays
	 * close to this value.
	 */
	private static final int UPDATE_INTERVAL_MS = 83;
	/**
	 * Passed unchanged as the third argument of every photodiode update, for both units.
	 */
	private static final double AMPLIFICATION_VALUE = 40.;

	/**
	 * mStartTime is taken in the constructor, not in onEnterState, so the animation clock already
	 * runs before the state is entered. mTravelTime is the total animation length in milliseconds.
	 */
	private long mStartTime, mTravelTime;
	/**
	 * Maps the linear 0–1 time fraction onto an eased curve that keeps 0 at 0, 0.5 at 0.5 and 1 at
	 * 1; for example 0.25 becomes about 0.146.
	 */
	private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

	public DemoCalibrationState(final ISensorServiceStateMachine stateMachine, final String tag, final MeasuringUnit movableUnit, final MeasuringUnit stationaryUnit, final DeviceValue movableFrom, final DeviceValue movableTo, final DeviceValue stationaryFrom,
			final DeviceValue stationaryTo, final long travelTime)
	{
		super(stateMachine, tag, movableUnit, stationaryUnit);
		mMovableFrom = movableFrom;
		mMovableTo = movableTo;
		mStationaryFrom = stationaryFrom;
		mStationaryTo = stationaryTo;
		mTravelTime = travelTime;
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void onEnterState()
	{
		// Starts the tick loop; each onTimer call then queues the next one, so no further setup is
		// needed.
		getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
	}

	@Override
	public void onExitState()
	{
		// Stops the self-rescheduling loop so no updates are sent after the state is left.
		getStateMachine().removeTimer();
	}

	@Override
	public void onTimer()
	{
		// Taken before the work so the next delay can allow for the time spent computing and
		// sending.
		long approximateStartTime = System.currentTimeMillis();
		// The fraction is clamped at 1, so once the travel time has passed every tick repeats the
		// end values instead of overshooting.
		float animationPosition = getNormalizedTime(mStartTime, mTravelTime, System.currentTimeMillis());
		animationPosition = mInterpolator.getInterpolation(animationPosition);

		double movableAngle = getAngle(mMovableFrom, mMovableTo, animationPosition);
		double movableX = getXfromAngle(movableAngle);
		double movableY = getYfromAngle(movableAngle);
		double movableZ = getZfromAngle(DeviceType.MOVABLE, movableAngle);

		double movableY1 = getY1(mMovableFrom, mMovableTo, animationPosition);
		double movableY2 = getY2(mMovableFrom, mMovableTo, animationPosition);

		double stationaryAngle = getAngle(mStationaryFrom, mStationaryTo, animationPosition);
		// The stationary values pass through a float cast before being kept as double, unlike the
		// movable ones.
		double stationaryX = (float) getXfromAngle(stationaryAngle);
		double stationaryY = (float) getYfromAngle(stationaryAngle);
		double stationaryZ = (float) getZfromAngle(DeviceType.STATIONARY, stationaryAngle);

		double stationaryY1 = getY1(mStationaryFrom, mStationaryTo, animationPosition);
		double stationaryY2 = getY2(mStationaryFrom, mStationaryTo, animationPosition);

		// Accelerometer updates for both units are sent before the photodiode updates, on every
		// tick.
		sendAccelerometerUpdate(DeviceType.MOVABLE, movableX, movableY, movableZ);
		sendAccelerometerUpdate(DeviceType.STATIONARY, stationaryX, stationaryY, stationaryZ);

		sendPhotoDiodeUpdate(DeviceType.MOVABLE, movableY1, movableY2, AMPLIFICATION_VALUE);
		sendPhotoDiodeUpdate(DeviceType.STATIONARY, stationaryY1, stationaryY2, AMPLIFICATION_VALUE);

		ISensorServiceStateMachine stateMachine = getStateMachine();
		if (null != stateMachine)
		{
			// Keeps ticks near 83 ms apart: if computing and sending took 20 ms, the next timer is
			// queued for 63 ms.
			long remainingTime = UPDATE_INTERVAL_MS - (System.currentTimeMillis() - approximateStartTime);
			stateMachine.queueTimer(remainingTime);
		}
	}

	/**
	 * Takes its result from mStartTime, mTravelTime and the current clock. For a 2000 ms travel
	 * time, 500 ms after construction the remaining time is 1500, 1500/2000 = 0.75, and d = 0.25.
	 * After 2500 ms the remaining time is -500, so d = 1.25, which is clamped to 1. There is no
	 * lower clamp; d is 0 right at construction.
	 */
	private float getNormalizedTime(long startTime, long travelTime, long now)
	{
		float d = 1f - (float) (mStartTime + mTravelTime - System.currentTimeMillis()) / (float) mTravelTime;
		if (1 < d)
		{
			d = 1f;
		}
		return d;

	}

	/**
	 * Steps from the start angle toward the end angle by the fraction step, taking the shorter way
	 * around the circle. The result is then wrapped back into the range -π to π.
	 */
	private double getAngle(DeviceValue from, DeviceValue to, float step)
	{
		double diff = to.angle - from.angle;
		// A difference above π means going the other way is shorter. Subtracting 2π turns, for
		// example, a +5.0 rad difference into about -1.283 rad.
		if (diff > FloatMath.PI)
			diff = (from.angle + (diff - FloatMath.TWO_PI) * step);
		else if (diff < -FloatMath.PI)
			diff = (from.angle + (diff + FloatMath.TWO_PI) * step);
		else
			diff = from.angle + diff * step;

		// The interpolated angle can leave the -π to π range. For example, going from 3.0 to -3.0
		// gives a difference of -6.0, which becomes about 0.283. At step 1 that yields 3.283,
		// which is wrapped to about -3.0.
		if (diff > FloatMath.PI)
			diff -= FloatMath.TWO_PI;
		else if (diff < -FloatMath.PI)
			diff += FloatMath.TWO_PI;
		return diff;
	}

	/**
	 * Linear blend of the first photodiode reading: fraction 0 gives from.y1 and fraction 1 gives
	 * to.y1. The fraction comes from the interpolator, so the reading eases in and out like the
	 * angle.
	 */
	private static double getY1(DeviceValue from, DeviceValue to, float animationPosition)
	{
		return from.y1 + (animationPosition * (to.y1 - from.y1));
	}

	/**
	 * Same linear blend as getY1, applied to the second photodiode reading.
	 */
	private static double getY2(DeviceValue from, DeviceValue to, float animationPosition)
	{
		return from.y2 + (animationPosition * (to.y2 - from.y2));
	}

	/**
	 * Together with getYfromAngle, places the angle on a unit circle with both signs flipped:
	 * angle 0 gives x = -1, y = 0, and angle π/2 gives x = 0, y = -1.
	 */
	protected static double getXfromAngle(double angle)
	{
		return -Math.cos(angle);
	}

	protected static double getYfromAngle(double angle)
	{
		return -Math.sin(angle);
	}

	/**
	 * Ignores the angle and returns a constant that depends only on the unit: -π/2 for the movable
	 * unit and +π/2 for the stationary one.
	 */
	protected static double getZfromAngle(DeviceType device, double angle)
	{
		return (device == DeviceType.MOVABLE) ? -Math.PI / 2 : Math.PI / 2;
	}

	@Override
	public void onDemoEvent(final int demoEvent)
	{
		final ISensorServiceStateMachine stateMachine = getStateMachine();

		Log.d(TAG, "onDemoEvent " + demoEvent);
		// Recomputes the current eased position the same way onTimer does, so the values handed on
		// match what was last shown, give or take the time since the last tick.
		float movablePosition = getNormalizedTime(mStartTime, mTravelTime, System.currentTimeMillis());
		movablePosition = mInterpolator.getInterpolation(movablePosition);

		double movableAngle = getAngle(mMovableFrom, mMovableTo, movablePosition);
		double movableY1 = getY1(mMovableFrom, mMovableTo, movablePosition);
		double movableY2 = getY2(mMovableFrom, mMovableTo, movablePosition);
		double stationaryAngle = getAngle(mStationaryFrom, mStationaryTo, movablePosition);
		double stationaryY1 = getY1(mStationaryFrom, mStationaryTo, movablePosition);
		double stationaryY2 = getY2(mStationaryFrom, mStationaryTo, movablePosition);
		// Code 1 and any code not listed leave newState null, so the state machine stays in this
		// calibration state.
		BaseState newState = null;
		if (demoEvent == 0)
		{
			// Code 0 goes to IdleState and ignores the computed values.
			newState = new IdleState(stateMachine);
		}
		else if (2 == demoEvent)
		{
			// Most branches pass both units' current angle and photodiode readings as the starting
			// values of the next state, so its animation continues from here without a jump.
			newState = new DemoNineState(stateMachine, getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (3 == demoEvent)
		{
			newState = new DemoTwelveState(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (4 == demoEvent)
		{
			newState = new DemoThreeState(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (5 == demoEvent)
		{
			newState = new DemoNineStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (6 == demoEvent)
		{
			newState = new DemoTwelveStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (7 == demoEvent)
		{
			newState = new DemoThreeStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (13 == demoEvent)
		{
			newState = new DemoAlignStateVerticalRotation(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (8 == demoEvent)
		{
			newState = new DemoAlignStateVertical(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (9 == demoEvent)
		{
			// This branch and code 12 pass only the movable angle; the photodiode readings and the
			// stationary angle are not passed on.
			newState = new DemoAlignStateVerticalCorrected(getStateMachine(), getMovable(), getStationary(), movableAngle);
		}
		else if (14 == demoEvent)
		{
			newState = new DemoAlignStateHorizontalRotation(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (11 == demoEvent)
		{
			newState = new DemoAlignStateHorizontal(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (15 == demoEvent)
		{
			newState = new DemoAlignStateHorizontalNine(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (12 == demoEvent)
		{
			newState = new DemoAlignStateHorizontalCorrected(getStateMachine(), getMovable(), getStationary(), movableAngle);
		}
		else if (10 == demoEvent)
		{
			// Code 10 returns to the connecting state and passes no measured values.
			newState = new DemoConnectingState(getStateMachine(), getMovable(), getStationary());
		}
		else if (1 == demoEvent)
		{
			newState = null;
		}
		else if (20 == demoEvent)
		{
			newState = new DemoFLLStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (21 == demoEvent)
		{
			newState = new DemoFLTStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (24 == demoEvent)
		{
			newState = new DemoFRLStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (25 == demoEvent)
		{
			newState = new DemoFRTStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (26 == demoEvent)
		{
			newState = new DemoBLLStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (27 == demoEvent)
		{
			newState = new DemoBLTStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (22 == demoEvent)
		{
			newState = new DemoBRLStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (23 == demoEvent)
		{
			newState = new DemoBRTStateFound(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (28 == demoEvent)
		{
			// Codes 28 to 35 pass y1 in both photodiode slots for each unit, so the next state
			// starts with equal readings on its two channels.
			newState = new DemoFLLStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (29 == demoEvent)
		{
			newState = new DemoFLTStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (32 == demoEvent)
		{
			newState = new DemoFRLStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (33 == demoEvent)
		{
			newState = new DemoFRTStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (34 == demoEvent)
		{
			newState = new DemoBLLStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (35 == demoEvent)
		{
			newState = new DemoBLTStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (30 == demoEvent)
		{
			newState = new DemoBRLStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (31 == demoEvent)
		{
			newState = new DemoBRTStateCorrected(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY1), new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
		}
		else if (36 == demoEvent)
		{
			// Code 36 keeps the current angles but replaces the photodiode readings with fixed
			// values for both units.
			DeviceValue movableValue = new DeviceValue(movableAngle, 31810.0, 31181.0);
			DeviceValue stationaryValue = new DeviceValue(stationaryAngle, 28617.0, 34028.0);
			newState = new DemoAlignStateAxisA(getStateMachine(), getMovable(), getStationary(), movableValue, stationaryValue);
		}
		else if (37 == demoEvent)
		{
			newState = new DemoAlignStateAxisB(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (38 == demoEvent)
		{
			newState = new DemoAlignStateRotateToNinety(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (39 == demoEvent)
		{
			newState = new DemoAlignStateRotateToOneEighty(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		else if (40 == demoEvent)
		{
			newState = new DemoAlignStateShimVertical(getStateMachine(), getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}

		else if (41 == demoEvent)
		{
			newState = new DemoSixState(stateMachine, getMovable(), getStationary(), new DeviceValue(movableAngle, movableY1, movableY2), new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
		}
		Log.d(DemoCalibrationState.class.getSimpleName(), "onDemoEvent" + newState);
		// The switch happens only when a branch produced a state; onNextState receives the new
		// state, which then starts its own timer in its onEnterState.
		if (null != newState)
		{
			stateMachine.onNextState(newState);
		}

	}

	@Override
	public void onControlLaser(final MeasuringUnit unit, final boolean on)
	{
		// Ignore.
	}

	@Override
	public void onPauseRequest()
	{
	}

	@Override
	public void onResumeRequest()
	{
	}
}
