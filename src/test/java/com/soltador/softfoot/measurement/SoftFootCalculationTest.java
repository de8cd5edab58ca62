package com.soltador.softfoot.measurement;

import com.soltador.calculation.SoftFootCalculation;
import com.soltador.common.measurement.listener.ISoftFootCalculationsListener;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Frame distortion per foot, worked by hand: FDI = 2 (B - F) [(S_T - S_L) - (M_T - M_L)] / (LDS + LDM)
 * with LDS = S-C + 0.009, LDM = C-M + 0.009 and B - F = F1-F2; readings in the order FL, BR, FR, BL,
 * each loose then tightened.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftFootCalculationTest {

	@Test
	public void eightReadingsGiveOneValuePerFoot() {
		SoftFootMeasurementManager manager = new SoftFootMeasurementManager(RuntimeEnvironment.getApplication());
		SoftFootMachine machine = new SoftFootMachine();
		// LDS = 0.1 + 0.009 = 0.109 and LDM = 0.1 + 0.009 = 0.109, so LDS + LDM = 0.218 and B - F
		// = 0.3; M-F1 is not in the formula.
		machine.setLengthSToC(0.1);
		machine.setLengthCToM(0.1);
		machine.setLengthMToF1(0.2);
		machine.setLengthF1ToF2(0.3);
		SoftFootCalculation calculation = (SoftFootCalculation) manager.getCalculations();
		// Starts from no readings, so the eight below fill FL, BR, FR, BL in order.
		calculation.restartMeasurement();
		manager.applyMachineSettings(machine);

		// Pairs per foot: FL gives S 0.05, M -0.05, so 0.1; BR gives M 0.01, so -0.01; FR gives S
		// 0.02; BL gives 0.
		double[] stationary = {0, 0.05, 0, 0, 0, 0.02, 0, 0};
		double[] movable = {0, -0.05, 0, 0.01, 0, 0, 0, 0};
		for (int i = 0; i < 8; i++) {
			calculation.setValuesForSC(stationary[i], movable[i], 0, 0);
		}
		// a ninth reading is dropped
		calculation.setValuesForSC(1, 1, 0, 0);

		// 2 * 0.3 * 0.1 / 0.218 = 0.275229 (FL), 2 * 0.3 * 0.02 / 0.218 = 0.0550459 (FR),
		// 0 (BL), 2 * 0.3 * -0.01 / 0.218 = -0.0275229 (BR)
		final double[] expected = {0.2752294, 0.0550459, 0, -0.0275229};
		final double[] heard = new double[4];
		manager.addListener(new ISoftFootCalculationsListener() {
			@Override
			public void onValue(double frontLeft, double frontRight, double backLeft, double backRight) {
				heard[0] = frontLeft;
				heard[1] = frontRight;
				heard[2] = backLeft;
				heard[3] = backRight;
			}
		});
		// Fetched before the broadcast; the asserts below read the values from this object.
		SoftFootMeasurementResult result = manager.getMeasurementResult();
		manager.broadcastValues();

		assertArrayEquals(expected, heard, 1e-6);
		// the stored result keeps the feet under the fields the screen stores them under
		assertEquals(expected[0], result.getHorizontalAngle(), 1e-6);
		assertEquals(expected[1], result.getHorizontalOffset(), 1e-6);
		assertEquals(expected[2], result.getVerticalAngle(), 1e-6);
		assertEquals(expected[3], result.getVerticalOffset(), 1e-6);
	}
}
