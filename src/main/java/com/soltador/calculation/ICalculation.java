/*
 * Contract of an alignment calculation. The caller sets the offsets with setLDSOfs and feeds the
 * measured positions and rolls of both units through setValuesForSC. Live positions and rolls go
 * through setLiveValuesForS. It then reads angles, offsets, ratios, foot moves and shims, each in
 * a measured and a live variant.
 */
package com.soltador.calculation;

/**
 * A calculation fed with the stationary and movable laser positions of the measure states; the
 * measurement manager reads its results through these getters.
 */
public interface ICalculation {

    /**
     * Returns an ICalculation, so it can be chained right after construction.
     */
    ICalculation init();

    void restartMeasurement();

    void setLDSOfs(double ldsOfs, double ldmOfs, double frontFootOfs, double backFootOfs);

    void setValuesForSC(double stationaryYPos, double movableYPos, double stationaryRoll, double movableRoll);

    /**
     * Takes the same four arguments as setValuesForSC; its results are read through the getters
     * ending in Live.
     */
    void setLiveValuesForS(double stationaryYPos, double movableYPos, double stationaryRoll, double movableRoll);

    int getMeasureState();

    double getRoll(int pos);

    double getHorizontalAngle();

    double getHorizontalAngleLive();

    double getHorizontalOffset();

    double getHorizontalOffsetLive();

    double getHorizontalRatio();

    double getHorizontalRatioLive();

    double getVerticalAngle();

    double getVerticalAngleLive();

    double getVerticalOffset();

    double getVerticalOffsetLive();

    double getVerticalRatio();

    double getVerticalRatioLive();

    double getFrontFootMove();

    double getFrontFootMoveLive();

    double getBackFootMove();

    double getBackFootMoveLive();

    double getFrontFootShims();

    double getFrontFootShimsLive();

    double getBackFootShims();

    double getBackFootShimsLive();
}
