package com.soltador.common.fragment.sensorstatus;

import android.view.View;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.SensorState;

/**
 * The host of the sensor status dialog: it gives the units and their state, and opens the screens
 * the dialog's rows lead to.
 */
public interface SensorStatusFragmentListener {

	/**
	 * May return null; the dialog then shows the setup-OK text.
	 */
	ShaftWarning getShaftWarning();

	/**
	 * The status dialog does not read this; it gets the state through setSensorState.
	 */
	SensorState getSensorState();

	MeasuringUnit getUnitS();

	MeasuringUnit getUnitM();

	/**
	 * Opens the information about the selected units.
	 */
	void requestShowInformation(View view);

	/**
	 * Opens the selection of the measuring units.
	 */
	void requestSelectHardware(View view);
}
