package com.soltador.common.measurement.helper;

import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener.ToleranceState;
import com.soltador.common.service.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The distance helper turns detector values into a position in metres and tells whether the unit
 * may measure: Record stays disabled while a unit reports WRONG.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDistanceHelperTest {

	/**
	 * The callback asserts its sender, so any event from another helper class or for another unit
	 * type fails the test.
	 */
	private static class Listener implements IDeviceDistanceListener, IToleranceLimitListener {
		final List<ToleranceState> states = new ArrayList<>();
		double feedback;

		@Override
		public void onDistanceMeasurementValue(DeviceType type, double value) {
		}

		@Override
		public void onDistanceFeedbackValue(DeviceType type, double value) {
			feedback = value;
		}

		@Override
		public void onMeasurementComplete() {
		}

		@Override
		public void onToleranceLimitReached(Class helperClass, DeviceType type, ToleranceState state) {
			assertEquals(DeviceDistanceHelper.class, helperClass);
			assertEquals(DeviceType.MOVABLE, type);
			states.add(state);
		}

		/**
		 * Fails if no state has arrived yet; addListener is expected to report one at once.
		 */
		ToleranceState last() {
			return states.get(states.size() - 1);
		}
	}

	/**
	 * A calibration whose nine points give position = 10 mm * (y1 - y2) / (y1 + y2).
	 */
	private static ShaftLaserCalibrator calibrator() {
		// The references run from -4 to 4 mm; y1 + y2 is always 60000, inside the sum window, and
		// (y1 - y2) / (y1 + y2) = ref / 10. For example, ref 2 gives 36000 and 24000, a ratio of
		// 0.2.
		float[] ref = new float[9], y1 = new float[9], y2 = new float[9];
		for (int i = 0; i < 9; i++) {
			ref[i] = i - 4;
			y1[i] = 30000 * (1 + ref[i] / 10);
			y2[i] = 30000 * (1 - ref[i] / 10);
		}
		PsdData data = new PsdData();
		data.setRefValues(ref);
		data.setRawValuesY1(y1);
		data.setRawValuesY2(y2);
		return new ShaftLaserCalibrator(data, "N/A");
	}

	private static void send(DeviceDistanceHelper helper, DeviceType type, double millimetres) {
		// Uses the same formula as the calibration, so the reading equals the given millimetres
		// exactly.
		helper.onPhotoDiodeValue(type, 30000 * (1 + millimetres / 10), 30000 * (1 - millimetres / 10), 40);
		// Values are pushed to the listeners only on reapply.
		helper.reapplyMeasuredValues();
	}

	@Test
	public void positionInMetresAndToleranceFollowTheLaser() {
		DeviceDistanceHelper helper = new DeviceDistanceHelper(DeviceType.MOVABLE);
		helper.setCalibrator(calibrator());
		Listener listener = new Listener();
		helper.addListener(listener);

		send(helper, DeviceType.MOVABLE, 1.0);
		// 1.0 mm is reported as 0.001 m.
		assertEquals(0.001, helper.getDistanceForMeasurement(), 1e-9);
		assertEquals(0.001, listener.feedback, 1e-9);
		assertEquals(ToleranceState.EXCELLENT, listener.last());

		// the service sends the other unit's values to every helper
		send(helper, DeviceType.STATIONARY, -5.0);
		assertEquals(0.001, helper.getDistanceForMeasurement(), 1e-9);

		// off the detector (sum of the outputs too low): no position, Record must stay disabled
		helper.onPhotoDiodeValue(DeviceType.MOVABLE, 10000, 10000, 40);
		helper.reapplyMeasuredValues();
		assertTrue(helper.getDistanceForMeasurement().isNaN());
		assertEquals(ToleranceState.WRONG_NEG, listener.last());

		// back on the detector, off centre: measurable
		send(helper, DeviceType.MOVABLE, -3.0);
		assertEquals(-0.003, helper.getDistanceForMeasurement(), 1e-9);
		assertEquals(ToleranceState.ACCEPTABLE_POS, listener.last());

		// a listener added later learns the current level at once
		Listener late = new Listener();
		helper.addListener(late);
		assertEquals(ToleranceState.ACCEPTABLE_POS, late.last());
	}

	@Test
	public void aUnitThatStopsSendingLosesItsPosition() throws InterruptedException {
		DeviceDistanceHelper helper = new DeviceDistanceHelper(DeviceType.MOVABLE);
		helper.setCalibrator(calibrator());
		Listener listener = new Listener();
		helper.addListener(listener);
		send(helper, DeviceType.MOVABLE, 0.5);
		assertEquals(ToleranceState.EXCELLENT, listener.last());

		// Waits longer than the helper keeps a value without a fresh reading.
		Thread.sleep(600);
		helper.reapplyMeasuredValues();
		assertTrue(helper.getDistanceForMeasurement().isNaN());
		assertTrue(Double.isNaN(listener.feedback));
		assertEquals(ToleranceState.WRONG_NEG, listener.last());
	}
}
