package com.soltador.common.measurement.fragment;

import android.view.View;

import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;

/**
 * The control bar of the measurement screen: it follows the states, rolls, positions and
 * tolerances, and tells its listeners which button the user pressed.
 */
public interface IMeasurementControlFragment extends View.OnClickListener, IToleranceLimitListener, IMeasureStateListener,
        IDeviceDistanceListener, IDeviceRotationListener {

    /**
     * The host of the control bar, told about the user's actions.
     */
    interface IFragmentListener {

        void onMeasureButtonClicked();

        void onRemeasure();

        void onStartAlignment();

        void onMeasurementDone();

        /**
         * Asks the host to open the sensor status dialog.
         */
        void openSensorStatus();
    }

    /**
     * Registers the host that is told about the bar's button presses.
     */
    void addMeasureButtonListener(IFragmentListener listener);
}
