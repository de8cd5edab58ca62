package com.soltador.common.measurement.listener;

/**
 * Receives the frame distortion index of each foot.
 */
public interface ISoftFootCalculationsListener extends ICalculationsListener {

    /**
     * Arguments run front left, front right, back left, then back right.
     */
    void onValue(double frontLeft, double frontRight, double backLeft, double backRight);
}
