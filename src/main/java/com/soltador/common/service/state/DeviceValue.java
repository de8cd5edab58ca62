package com.soltador.common.service.state;

/**
 * One simulated reading of a demo unit: its angle in radians and the two raw photo diode outputs
 * (Y1 bottom, Y2 top).
 */
public class DeviceValue
{
    /**
     * Angle in radians; the soft foot demos use -pi/2 for the movable unit and +pi/2 for the
     * stationary unit.
     */
    public final double angle;
    public final double y1;
    public final double y2;

    /**
     * All fields are final, so a changed reading needs a new instance.
     */
    public DeviceValue(double angle, double y1, double y2)
    {
        this.angle = angle;
        this.y1 = y1;
        this.y2 = y2;
    }
}
