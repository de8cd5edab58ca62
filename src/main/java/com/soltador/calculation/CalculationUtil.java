package com.soltador.calculation;

import com.soltador.math.FloatMath;

public class CalculationUtil {


	/**
	 * Maps a measured angle onto a display value that eases out: slope is steepest just past the
	 * dead zone and flattens to a fixed limit. Example with zero 0: |angle| 0.005 gives temp 0.5,
	 * (1 - 0.125) * 0.01 * 1400 = 12.25; any |angle| >= zero + 0.01 gives 14.
	 */
	public static double convertAngleToVisualAngle(double angle, double zero) {

		final double maxAngle = 0.01;
		// Values inside the dead zone "zero" show as 0; the sign is dropped here and restored
		// after the curve.
		double temp = Math.abs(angle) - zero;
		if (temp < 0)
			temp = 0;
		temp = 1 - (temp / maxAngle);
		if (temp < 0)
			temp = 0;
		double visual = (1 - Math.pow(temp, 3)) * maxAngle;
		if (angle < 0)
			visual = -visual;

		visual *= 1400;

		return visual;
	}

	/**
	 * Same easing curve as the angle version with a range of 0.001 and scale 20000, so the output
	 * saturates at +/-20.
	 */
	public static double convertOffsetToVisualOffset(double offset, double zero) {

		final double maxOffset = 0.001;
		double temp = Math.abs(offset) - zero;
		if (temp < 0)
			temp = 0;
		temp = 1 - (temp / maxOffset);
		if (temp < 0)
			temp = 0;
		double visual = (1 - Math.pow(temp, 3)) * maxOffset;
		if (offset < 0)
			visual = -visual;

		visual *= 20000;

		return visual;
	}


	public static float calculateTargetRollForSecondMeasurement(float roll) {
		// Every second measurement differs 90° in roll compared to the initial roll
		float tempRoll = convertToFullCircle(roll);
		// Rotates by 90° and, if the result lands in the lower half (90°..270°), flips it by 180°
		// so the target always stays within +/-90° of zero after conversion.
		tempRoll = (tempRoll + FloatMath.HALF_PI) % FloatMath.TWO_PI;
		if (tempRoll > FloatMath.HALF_PI && tempRoll < 1.5f * FloatMath.PI)
			tempRoll = (tempRoll + FloatMath.PI) % FloatMath.TWO_PI;
		return convertToHalfCircle(tempRoll);
	}

	public static float calculateTargetRollForThirdMeasurement(float init, float after) {
		float targetRoll;

		float fullInit = convertToFullCircle(init);
		float fullAfter = convertToFullCircle(after);
		float rollFrom = Math.min(fullInit, fullAfter);
		float rollTo = Math.max(fullInit, fullAfter);
		float deltaRoll = rollTo - rollFrom;

		// shortest angular distance between both rolls
		float shortestDelta = deltaRoll;
		if (deltaRoll > FloatMath.PI)
			shortestDelta = FloatMath.TWO_PI - deltaRoll;

		// The threshold is 180° minus 45° (0.7853982 is pi/4).
		if (shortestDelta < FloatMath.PI - 0.7853982f)
		// if rolls between measurement differ more than 45° then we can add or
		// subtract 180° to get the opposite position
		{
			// get roll which is nearest
			if (!(Math.abs(init) > Math.abs(after)))
				targetRoll = fullAfter;
			else
				targetRoll = fullInit;

			// add or subtract 180°
			if (shortestDelta > 0)
				targetRoll = targetRoll - FloatMath.PI;
			else
				targetRoll = targetRoll + FloatMath.PI;

		}
		else if (shortestDelta < FloatMath.PI)
			targetRoll = rollTo + deltaRoll / 2;
		else
			targetRoll = rollTo - ((rollFrom - rollTo) / 2);

		// Branches can leave targetRoll outside 0..2pi by up to one turn; this folds it back into
		// -pi..pi.
		targetRoll = convertToHalfCircle(targetRoll);

		return targetRoll;
	}

	public static float calculateMaxDevianceForThirdMeasurement(float init, float after, float roll) {
		float deviance;

		init = convertToFullCircle(init);
		after = convertToFullCircle(after);
		float rollFrom = Math.min(init, after);
		float rollTo = Math.max(init, after);

		// Pads the distance to the nearest edge of the measured range by 0.111 * pi (about 20°).
		if (roll > rollTo)
			deviance = Math.abs(convertToHalfCircle(roll - rollTo + 0.111f * FloatMath.PI));
		else
			deviance = Math.abs(convertToHalfCircle(roll - rollFrom - 0.111f * FloatMath.PI));

		return deviance;
	}


	/**
	 * Folds only by a single turn, so input must already lie within -3pi..3pi.
	 */
	public static float convertToHalfCircle(float angle) {
		if (angle > FloatMath.PI)
			angle -= FloatMath.TWO_PI;
		else if (angle < -FloatMath.PI)
			angle += FloatMath.TWO_PI;
		return angle;
	}

	/**
	 * Negative input is shifted once before the modulo; values below -2pi stay negative because
	 * Java % keeps the dividend's sign.
	 */
	public static float convertToFullCircle(float angle) {
		if (angle < 0)
			angle += FloatMath.TWO_PI;
		angle = angle % FloatMath.TWO_PI;
		return angle;
	}

	public static float diffAngles(float angle1, float angle2) {
		angle1 = convertToFullCircle(angle1);
		angle2 = convertToFullCircle(angle2);

		// absolute angle between angle1 and angle2
		float angle = Math.abs(angle1 - angle2);

		if (angle > FloatMath.PI)
			angle = FloatMath.TWO_PI - angle;

		return angle;
	}


	/**
	 * Calculates the offsets for a given array of distances and the roll angles of the sensor.
	 * 
	 * @param distances
	 *            measured distances; this array is overwritten with the result
	 * @param angles
	 *            roll angles in degree
	 * @return the passed distances array containing the calculated values
	 */
	public static double[] calculateOffsetsAndAnglesWithRoll(final double[] distances,
			final double[] angles) {
		// the radii of the ball is added here!
		double P0x = (distances[0] + 1.0f) * Math.cos((90 - angles[0]) * FloatMath.PI / 180.0f);
		// Converts each polar reading (distance plus the ball radius of 1, angle measured from the
		// y-axis) into Cartesian coordinates.
		double P0y = (distances[0] + 1.0f) * Math.sin((90 - angles[0]) * FloatMath.PI / 180.0f);

		double P1x = (distances[1] + 1.0f) * Math.cos((90 - angles[1]) * FloatMath.PI / 180.0f);
		double P1y = (distances[1] + 1.0f) * Math.sin((90 - angles[1]) * FloatMath.PI / 180.0f);

		double P2x = (distances[2] + 1.0f) * Math.cos((90 - angles[2]) * FloatMath.PI / 180.0f);
		double P2y = (distances[2] + 1.0f) * Math.sin((90 - angles[2]) * FloatMath.PI / 180.0f);

		// closed form solution of circle
		double a1 = P0x * P0x + P0y * P0y;
		double a2 = P1x * P1x + P1y * P1y;
		double a3 = P2x * P2x + P2y * P2y;
		double b1 = P2y - P1y;
		double b2 = P0y - P2y;
		double b3 = P1y - P0y;
		double c1 = P1x - P2x;
		double c2 = P2x - P0x;
		double c3 = P0x - P1x;

		// Centre of the circle through the three points; collinear points make the denominator 0
		// and yield infinite or NaN results.
		double Sx = 0.5f * (a1 * b1 + a2 * b2 + a3 * b3) / (b1 * P0x + b2 * P1x + b3 * P2x);
		double Sy = 0.5f * (a1 * c1 + a2 * c2 + a3 * c3) / (c1 * P0y + c2 * P1y + c3 * P2y);
		double radius = Math.sqrt((P0x - Sx) * (P0x - Sx) + (P0y - Sy) * (P0y - Sy));

		// Removes the ball radius added above so the offsets refer to the surface.
		radius -= 1.0f;
		distances[0] = radius - Sx;
		distances[1] = radius + Sy;
		distances[2] = radius + Sx;
		return distances;
	}

	@Deprecated
	public static double convertRadianToRatio(double d) {
		return d;

	}

}
