package com.soltador.common.measurement;

import com.soltador.calculation.ICalculation;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.Machine;

/**
 * Runs a measurement: the helpers that turn the units' values into rolls and positions, the state
 * machine that steps through the readings, and the calculation fed with them.
 */
public interface IMeasurementManager {

    /**
     * Follows the host's lifecycle, paired with onPause.
     */
    void onResume();

    void onPause();

    void addListener(ICalculationsListener listener);

    void removeListener(ICalculationsListener listener);

    /**
     * Stores the current positions and rolls as the reading of the current state.
     *
     * @return false when a unit has no valid position, so nothing was stored
     */
    boolean saveMeasuredValues();

    void setLiveValues();

    void startMeasuring(boolean start);

    void broadcastValuesForShaftAlignment(double hAngle, double hOffset, double fMove, double bMove,
                                          double vAngle, double vOffset, double fShims, double bShims, double hRatio, double vRatio);

    void broadcastValues();

    void broadcastLiveValues();

    /**
     * Each unit type has its own distance helper and its own rotation helper.
     */
    DeviceDistanceHelper getDeviceDistanceHelper(DeviceType deviceType);

    DeviceRotationHelper getDeviceRotationHelper(DeviceType deviceType);

    /**
     * Each unit type gets its own calibration.
     */
    void setCalibrationData(DeviceType deviceType, CalibrationData calibration);

    /**
     * The distance helpers take this length in seconds and restart their filters.
     */
    void setFilterLength(float length);

    ICalculation getCalculations();

    void applyMachineSettings(Machine machine);

    IStateMachine getStateMachine();

    IMeasureState getCurrentMeasureState();
}
