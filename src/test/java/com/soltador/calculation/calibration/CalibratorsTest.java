package com.soltador.calculation.calibration;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The calibrators' conversions, worked by hand from their formulas, with the PSD and accelerometer
 * tables of the demo units (DemoConnectingState, TKSA 51 layout).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalibratorsTest {

	/**
	 * Nine reference points; index 4 (12) is the middle point that the zero offset is taken from.
	 */
	private static final float[] REF = {7.99999f, 8.99999f, 9.99998f, 11f, 12f, 13f, 14f, 14.99999f, 15.99999f};
	private static final float[] Y1 = {40794.375f, 38528.5f, 36007.875f, 33533.375f, 31180.125f, 28606.75f, 25997.375f, 23425.875f, 21134.25f};
	private static final float[] Y2 = {21489.875f, 23994.75f, 26329f, 28754.25f, 31198.125f, 33441.5f, 35644f, 37754.75f, 40406.5f};

	/**
	 * A fresh PsdData per call, so no calibrator shares its table with another.
	 */
	private static PsdData demoPsd() {
		PsdData psd = new PsdData();
		psd.setTimestamp(446981988);
		psd.setRefValues(REF);
		psd.setRawValuesY1(Y1);
		psd.setRawValuesY2(Y2);
		return psd;
	}

	/**
	 * Only the Tksa71 cases use the amplitude; the shaft-laser cases pass 0 for it.
	 */
	private static double value(ShaftLaserCalibrator c, double y1, double y2, double amp) {
		return c.calibratedValue(new ShaftlaserDetectorValue(y1, y2, amp));
	}

	@Test
	public void shaftLaserConvertsWithinItsWindow() {
		ShaftLaserCalibrator c = new ShaftLaserCalibrator(demoPsd(), "1.2.0");
		// Ks = slope of ref over (y1 - y2) / (y1 + y2) = -12.84632; zero = Ks * g(middle point)
		// = 0.0037070; (30000, 20000): Ks * 0.2 - zero = -2.57297
		assertEquals(-2.57297, value(c, 30000, 20000, 0), 1e-5);
		assertTrue(c.isCalibrationValid());
		// the middle calibration point reads zero
		assertEquals(0, value(c, Y1[4], Y2[4], 0), 1e-9);

		// firmware below 1.0.0 reports Ks with the other sign
		assertEquals(2.57297, value(new ShaftLaserCalibrator(demoPsd(), "0.9.12"), 30000, 20000, 0), 1e-5);

		// out of the window: a channel NaN, below 240 or above 62976; a sum below 35000 or above 73000
		assertTrue(Double.isNaN(value(c, Double.NaN, 30000, 0)));
		// 239 and 62977 each sit one step outside the channel limits of 240 and 62976.
		assertTrue(Double.isNaN(value(c, 239, 40000, 0)));
		assertTrue(Double.isNaN(value(c, 62977, 5000, 0)));
		// 17000 + 17999 = 34999, one under the 35000 sum floor.
		assertTrue(Double.isNaN(value(c, 17000, 17999, 0)));
		// 40000 + 33001 = 73001, one over the sum ceiling.
		assertTrue(Double.isNaN(value(c, 40000, 33001, 0)));
		// A sum of exactly 73000 still converts, so the ceiling is inclusive.
		assertEquals(-12.84632 * (40000 - 33000) / 73000.0 - 0.0037070, value(c, 40000, 33000, 0), 1e-5);
	}

	@Test
	public void tksa71ScalesByAmplitudeAndCorrects() {
		Tksa71Calibrator c = new Tksa71Calibrator(10.0);
		// Yr = 0.2; amplitude 40 (band 30..180): f = 2.05167941 / (1/40 + 2.035173767) = 0.995878,
		// times 1.004396: Ys = 2.000509; table segment 1.977431..2.079553 -> 2.0..2.1: 2.022599
		assertEquals(2.022599, value(c, 30000, 20000, 40), 1e-6);
		// the sign is kept: Yr = -0.2 gives -2.022599
		assertEquals(-2.022599, value(c, 20000, 30000, 40), 1e-6);
		// amplitude 2000 and above has no scale factor
		assertTrue(Double.isNaN(value(c, 30000, 20000, 2000)));
		// The Tksa71 calibrator keeps the same channel window: 239 is under 240.
		assertTrue(Double.isNaN(value(c, 239, 40000, 40)));
		// 20000 + 14999 = 34999, under the sum floor.
		assertTrue(Double.isNaN(value(c, 20000, 14999, 40)));

		// from a unit's table the middle calibration point reads about zero (its zero offset of
		// 0.0037 is taken off, as for the other units)
		Tksa71Calibrator unit = new Tksa71Calibrator(demoPsd(), "1.0.0");
		// Looser tolerance than the shaft laser: after the table correction the middle point only
		// reads about zero.
		assertEquals(0, value(unit, Y1[4], Y2[4], 40), 1e-4);
	}

	@Test
	public void accelerometerMapsTheSixPosesOntoTheAxes() {
		AccelerometerData data = new AccelerometerData();
		// In each pose one axis reads about ±1 and the others the small offset a.
		final float a = -0.0029755547f;
		final float one = 0.99999994f;
		// The six poses in order are -z, +y, -x, -y, +x, +z.
		data.setxValues(new float[] {a, a, -one, a, one, a});
		data.setyValues(new float[] {-0.0029296875f, one, a, -one, -0.0032603941f, a});
		data.setzValues(new float[] {-one, a, a, a, a, one});
		AccelerometerCalibrator c = new AccelerometerCalibrator(data);

		// least-squares [x y z 1] X = axis of each pose; X is about the identity with the row
		// (0.00198, 0.00202, 0.00198) for the constant term
		AccelerometerCalibrator.CalibratedData out = c.calibratedValue(0.5, 0.5, 0, null);
		// 0.5 plus about 0.00198 from the constant row; y and z shift by their own constant terms.
		assertEquals(0.5019824, out.getX(), 1e-6);
		assertEquals(0.5020937, out.getY(), 1e-6);
		assertEquals(0.0019866, out.getZ(), 1e-6);

		// without a table the values pass through
		out = new AccelerometerCalibrator().calibratedValue(0.5, 0.5, 0, null);
		// Zero tolerance: with no table the value must come back unchanged.
		assertEquals(0.5, out.getX(), 0);
	}
}
