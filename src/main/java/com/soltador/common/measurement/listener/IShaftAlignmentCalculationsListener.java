/*
 * Declares the two callbacks through which shaft alignment results reach a listener; both take the
 * same ten values in the same order: horizontal angle, offset and foot moves first, then vertical
 * angle, offset and foot shims, then each plane's ratio.
 */
package com.soltador.common.measurement.listener;

/**
 * Receives the shaft alignment results, after the measurement and live.
 */
public interface IShaftAlignmentCalculationsListener extends ICalculationsListener {

    void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                 double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                 double horizontalRatio, double verticalRatio);

    void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                     double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                     double horizontalRatio, double verticalRatio);
}
