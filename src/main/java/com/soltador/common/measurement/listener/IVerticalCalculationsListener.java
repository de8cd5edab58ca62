package com.soltador.common.measurement.listener;

/**
 * Receives the vertical (flange) alignment results with the shim of each bolt, after the
 * measurement and live.
 */
public interface IVerticalCalculationsListener extends ICalculationsListener {

    /**
     * Unlike the shaft listener there are no foot moves or foot shims; the shims come per bolt in
     * boltResult.
     */
    void onValue(double horizontalAngle, double horizontalOffset, double verticalAngle, double verticalOffset,
                 double[] boltResult, double horizontalRatio, double verticalRatio);

    void onLiveValue(double horizontalAngle, double horizontalOffset, double verticalAngle, double verticalOffset,
                     double[] boltResult, double horizontalRatio, double verticalRatio);
}
