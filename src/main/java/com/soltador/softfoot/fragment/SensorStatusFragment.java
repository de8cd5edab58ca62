package com.soltador.softfoot.fragment;

import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.softfoot.R;

/**
 * The sensor status dialog of the soft foot measurement.
 */
public class SensorStatusFragment extends AbstractSensorStatusFragment {

    /**
     * Takes no arguments and sets no bundle.
     */
    public static SensorStatusFragment newInstance() {
        return new SensorStatusFragment();
    }

    @Override
    protected int getLayout() {
        // The base class shows this layout.
        return R.layout.fragment_sensor_status;
    }
}
