package com.soltador.calculation;

/**
 * A point of the train model: x horizontal, y vertical, z along the train.
 */
public class Point3d {
    public double x;
    public double y;
    public double z;

    /**
     * All coordinates start at 0. set replaces all three at once.
     */
    public Point3d() {
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
