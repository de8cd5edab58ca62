package com.soltador.common.measurement.listener;

/**
 * Receives the spacer alignment results (angles of both spacer ends), after the measurement and
 * live.
 */
public interface ISpacerAlignmentCalculationsListener extends ICalculationsListener {

    /**
     * Same order as the shaft alignment listener, with the angles of the two spacer ends in place
     * of angle and offset.
     */
    void onValue(double horizontalAAngle, double horizontalBAngle, double frontFootMove, double backFootMove,
                 double verticalAAngle, double verticalBAngle, double frontFootShims, double backFootShims,
                 double horizontalRatio, double verticalRatio);

    void onLiveValue(double horizontalAAngle, double horizontalBAngle, double frontFootMove, double backFootMove,
                     double verticalAAngle, double verticalBAngle, double frontFootShims, double backFootShims,
                     double horizontalRatio, double verticalRatio);
}
