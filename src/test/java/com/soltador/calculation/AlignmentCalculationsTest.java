package com.soltador.calculation;

import android.app.Application;
import android.os.Parcel;

import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.objects.Machine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Shaft, spacer, vertical and train results against values worked by hand from their formulas.
 * Readings go in directly (index 0, 1, 2), so the circle fit of a full measurement is left out.
 * Units: metres and radians; LDS = S-C + 0.009, LDM = C-M + 0.009, span = LDS + LDM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlignmentCalculationsTest {

	/**
	 * Three readings per unit at indices 0, 1, 2, then one calculation of offsets and angles.
	 */
	private static void read(ShaftCalculation c, double[] s, double[] m) {
		for (int i = 0; i < 3; i++) {
			c.setStationaryYPos(i, s[i]);
			c.setMovableYPos(i, m[i]);
		}
		c.calculateOffsetsAndAngles();
	}

	/** The manager as a screen holds it, with the calculation under test. */
	private static LaserMeasurementManager manager(final ICalculation calculation) {
		return new LaserMeasurementManager(RuntimeEnvironment.getApplication()) {
			{
				// The instance initializer puts the calculation into the manager before the test
				// calls into it.
				mCalculations = calculation;
			}

			@Override
			public void startMeasuring(boolean specialXAsis) {
			}
		};
	}

	private static Machine machine(double sToC, double cToM, double mToF1, double f1ToF2) {
		Machine machine = new Machine();
		machine.setLengthSToC(sToC);
		machine.setLengthCToM(cToM);
		machine.setLengthMToF1(mToF1);
		machine.setLengthF1ToF2(f1ToF2);
		return machine;
	}

	@Test
	public void shaftAnglesOffsetsAndFeet() {
		ShaftCalculationAdv c = new ShaftCalculationAdv().init();
		// With S-C = C-M = 0.1 the span is 0.218; F = 0.3 and B = 0.6, as the foot results below
		// show.
		c.setLDSOfs(0.1, 0.1, 0.3, 0.6);
		read(c, new double[] {0, 0.0005, 0.001}, new double[] {0, -0.0005, -0.001});
		// hA = atan(((0.001 - 0) - (-0.001 - 0)) / 2 / 0.218) = 0.0045871, hO = 0
		assertEquals(0.0045871, c.getHorizontalAngle(), 1e-7);
		assertEquals(0, c.getHorizontalOffset(), 1e-12);
		// feet = hA * F + hO, hA * B + hO
		assertEquals(0.0013761, c.getFrontFootMove(), 1e-7);
		assertEquals(0.0027523, c.getBackFootMove(), 1e-7);
		// only the shaft-offset cosine term is left vertically: lInc = 2 * 0.15 * (1 / cos hA - 1)
		assertEquals(-1.448e-5, c.getVerticalAngle(), 1e-7);
		assertEquals(0, c.getVerticalOffset(), 1e-9);

		// target values are taken off the result
		c.setTargetValues(0.001, 0.0002, 0, 0);
		// Targets take effect only on recalculating.
		c.calculateOffsetsAndAngles();
		assertEquals(0.0035871, c.getHorizontalAngle(), 1e-7);
		assertEquals(-0.0002, c.getHorizontalOffset(), 1e-12);
		// 0.0035871 * 0.3 - 0.0002 = 0.0008761.
		assertEquals(0.0035871 * 0.3 - 0.0002, c.getFrontFootMove(), 1e-7);
	}

	@Test
	public void spacerAnglesFromMachineSettings() {
		SpacerCalculation c = new SpacerCalculation().init();
		manager(c).applyMachineSettings(machine(0.1, 0.1, 0.2, 0.3));
		read(c, new double[] {0, 0.0005, 0.001}, new double[] {0, 0, 0});
		// hR = atan(0.001 / 2 / 0.218) = 0.0022936, hO = -0.001 * 0.109 / 2 / 0.218 = -0.00025;
		// spacer length L = S-C + C-M = 0.2: A = hR / 2 + hO / L = -0.0001032, B = hR - A
		assertEquals(-0.0001032, c.getHorizontalAAngle(), 1e-7);
		assertEquals(0.0023968, c.getHorizontalBAngle(), 1e-7);
		assertEquals(c.getVerticalRatio() / 2 + c.getVerticalOffset() / 0.2, c.getVerticalAAngle(), 1e-12);
		// feet from the machine: F = C-M + M-F1 = 0.3
		assertEquals(0.0022936 * 0.3 - 0.00025, c.getFrontFootMove(), 1e-7);
	}

	@Test
	public void verticalBoltShimsFromMachineSettings() {
		VerticalCalculation c = new VerticalCalculation();
		Machine machine = machine(0.1, 0.1, 0.2, 0.3);
		// D = 0.3, so each bolt term is 0.15 * hR.
		machine.setCouplingDiameter(0.3);
		manager(c).applyMachineSettings(machine);
		// Worked: r = 0.15 * 0.001 * cos(pi i / 2) = 0.00015, 0, -0.00015, 0; subtracting the
		// maximum 0.00015 gives the expected shims.
		read(c, new double[] {0, 0.000109, 0.000218}, new double[] {0, -0.000109, -0.000218});
		// hR = atan(0.000436 / 2 / 0.218) = 0.001, vR ~ 0; bolt i at 2 pi i / 4:
		// r_i = D / 2 * (hR cos - vR sin), shim_i = r_i - max r
		assertArrayEquals(new double[] {0, -0.00015, -0.0003, -0.00015}, c.getBoltResult(), 1e-6);
	}

	@Test
	public void trainFollowsItsLockedFeet() {
		TrainCalculation train = new TrainCalculation();
		for (int motor = 0; motor < 3; motor++) {
			train.setLengthCtoF1(motor, 0.1);
			train.setLengthF1toF2(motor, 0.1);
			train.setLengthF2toC(motor, 0.1);
		}
		train.setResultOffset(0, 0.001, 0, 0, 0);
		train.updateLockedFeetConditionally();
		// motor 0 locked: everything behind coupling 0 stands 0.001 aside
		assertEquals(0, train.getComponent(0).hOffset, 1e-12);
		assertEquals(0.001, train.getComponent(1).hOffset, 1e-12);
		assertEquals(0.001, train.getComponent(2).hOffset, 1e-12);

		train.setLockedFeet(4, 5);
		// motor 2 locked: motor 0 moves instead
		assertEquals(-0.001, train.getComponent(0).hOffset, 1e-12);
		assertEquals(0, train.getComponent(1).hOffset, 1e-12);
		assertEquals(0, train.getComponent(2).hOffset, 1e-12);

		// a saved train comes back with its lengths, results and locked feet
		Parcel parcel = Parcel.obtain();
		train.writeToParcel(parcel, 0);
		// Rewind before reading, as writing left the position at the end.
		parcel.setDataPosition(0);
		TrainCalculation restored = TrainCalculation.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(0.1, restored.getLengthF2toC(2), 0);
		assertEquals(-0.001, restored.getComponent(0).hOffset, 0);
		assertEquals(4, restored.getLockedFoot1());
	}
}
