package com.soltador.opengllib.math;

import java.io.Serializable;

/**
 * A rotation stored as the quaternion (x, y, z, w).
 * <p>
 * Euler angles follow one order throughout: {@link #fromAngles(float, float, float)} takes the
 * angles about X, Y and Z and applies them to a vector in the order X, then Z, then Y
 * (q = qY * qZ * qX); {@link #toAngles(float[])} gives them back in the same order. The angle
 * about Y is the one the measuring units roll about ({@link #getRoll()}).
 */
public class Quaternion implements Serializable, Cloneable {

    private static final long serialVersionUID = -6409541826385283754L;

    float x;
    float y;
    float z;
    float w;

    /**
     * Creates the identity rotation.
     */
    public Quaternion() {
        w = 1;
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion set(Quaternion q) {
        x = q.x;
        y = q.y;
        z = q.z;
        w = q.w;
        return this;
    }

    /**
     * Sets this rotation from angles in radians about X, Y and Z, applied in the order X, Z, Y.
     *
     * @return this quaternion
     */
    public Quaternion fromAngles(float xAngle, float yAngle, float zAngle) {
        float sx = (float) Math.sin(xAngle * 0.5f), cx = (float) Math.cos(xAngle * 0.5f);
        float sy = (float) Math.sin(yAngle * 0.5f), cy = (float) Math.cos(yAngle * 0.5f);
        float sz = (float) Math.sin(zAngle * 0.5f), cz = (float) Math.cos(zAngle * 0.5f);
        // qY * qZ first, then times qX
        float yzX = sy * sz, yzY = sy * cz, yzZ = cy * sz, yzW = cy * cz;
        w = yzW * cx - yzX * sx;
        x = yzW * sx + yzX * cx;
        y = yzY * cx + yzZ * sx;
        z = yzZ * cx - yzY * sx;
        return this;
    }

    /**
     * Writes the angles about X, Y and Z (radians) that {@link #fromAngles} turns into this
     * rotation. This quaternion is unchanged.
     *
     * @param angles an array of three floats, or null for a new one
     * @return the angles
     */
    public float[] toAngles(float[] angles) {
        if (angles == null) {
            angles = new float[3];
        } else if (angles.length != 3) {
            throw new IllegalArgumentException("Angles array must have three elements");
        }
        float sqx = x * x, sqy = y * y, sqz = z * z, sqw = w * w;
        float unit = sqx + sqy + sqz + sqw;
        float test = x * y + z * w;
        if (test > 0.499f * unit) {
            // Z at +90 degrees: only the sum of the X and Y turns is defined, all of it goes to Y
            angles[0] = 0;
            angles[1] = 2 * (float) Math.atan2(x, w);
            angles[2] = (float) (Math.PI / 2);
        } else if (test < -0.499f * unit) {
            angles[0] = 0;
            angles[1] = -2 * (float) Math.atan2(x, w);
            angles[2] = (float) (-Math.PI / 2);
        } else {
            angles[0] = (float) Math.atan2(2 * (x * w - y * z), -sqx + sqy - sqz + sqw);
            angles[1] = (float) Math.atan2(2 * (y * w - x * z), sqx - sqy - sqz + sqw);
            angles[2] = (float) Math.asin(2 * test / unit);
        }
        return angles;
    }

    /**
     * @return the angle about Y, the axis the measuring units roll about
     */
    public float getRoll() {
        return toAngles(null)[1];
    }

    /**
     * Writes the 3x3 rotation matrix row by row into m[0..2], m[4..6] and m[8..10]. The other
     * entries of m are left as they are.
     *
     * @return m
     */
    public float[] toRotationMatrix(float[] m) {
        float norm = x * x + y * y + z * z + w * w;
        float s = norm > 0 ? 2 / norm : 0;
        float xs = x * s, ys = y * s, zs = z * s;
        float xx = x * xs, xy = x * ys, xz = x * zs, xw = w * xs;
        float yy = y * ys, yz = y * zs, yw = w * ys;
        float zz = z * zs, zw = w * zs;
        m[0] = 1 - (yy + zz);
        m[1] = xy - zw;
        m[2] = xz + yw;
        m[4] = xy + zw;
        m[5] = 1 - (xx + zz);
        m[6] = yz - xw;
        m[8] = xz - yw;
        m[9] = yz + xw;
        m[10] = 1 - (xx + yy);
        return m;
    }

    /**
     * Stores this * q in result (the rotation q followed by this one). Result may be this or q.
     *
     * @param result the quaternion to hold the product, or null for a new one
     * @return result
     */
    public Quaternion mult(Quaternion q, Quaternion result) {
        if (result == null) {
            result = new Quaternion();
        }
        float rw = w * q.w - x * q.x - y * q.y - z * q.z;
        float rx = w * q.x + x * q.w + y * q.z - z * q.y;
        float ry = w * q.y - x * q.z + y * q.w + z * q.x;
        float rz = w * q.z + x * q.y - y * q.x + z * q.w;
        result.x = rx;
        result.y = ry;
        result.z = rz;
        result.w = rw;
        return result;
    }

    /**
     * Sets this to this * q.
     *
     * @return this quaternion
     */
    public Quaternion multLocal(Quaternion q) {
        return mult(q, this);
    }

    /**
     * Rotates the given vector in place by this rotation.
     *
     * @return the vector
     */
    public Vector3f multLocal(Vector3f v) {
        float[] m = toRotationMatrix(new float[11]);
        float vx = v.x, vy = v.y, vz = v.z;
        v.x = m[0] * vx + m[1] * vy + m[2] * vz;
        v.y = m[4] * vx + m[5] * vy + m[6] * vz;
        v.z = m[8] * vx + m[9] * vy + m[10] * vz;
        return v;
    }

    /**
     * Turns this into its inverse rotation.
     *
     * @return this quaternion
     */
    public Quaternion inverseLocal() {
        float norm = x * x + y * y + z * z + w * w;
        if (norm > 0) {
            float inv = 1 / norm;
            x *= -inv;
            y *= -inv;
            z *= -inv;
            w *= inv;
        }
        return this;
    }

    /**
     * Sets this to the spherical interpolation between from and to, along the shorter arc:
     * t = 0 gives from, t = 1 gives to. This may be from or to.
     *
     * @return this quaternion
     */
    public Quaternion slerp(Quaternion from, Quaternion to, float t) {
        float x1 = from.x, y1 = from.y, z1 = from.z, w1 = from.w;
        float x2 = to.x, y2 = to.y, z2 = to.z, w2 = to.w;
        float dot = x1 * x2 + y1 * y2 + z1 * z2 + w1 * w2;
        if (dot < 0) {
            // q and -q are the same rotation; take the one on the shorter arc
            x2 = -x2;
            y2 = -y2;
            z2 = -z2;
            w2 = -w2;
            dot = -dot;
        }
        float scale1 = 1 - t;
        float scale2 = t;
        // Close rotations are blended linearly, where sin(theta) would be near zero
        if (1 - dot > 0.1f) {
            double theta = Math.acos(dot);
            double invSin = 1 / Math.sin(theta);
            scale1 = (float) (Math.sin((1 - t) * theta) * invSin);
            scale2 = (float) (Math.sin(t * theta) * invSin);
        }
        x = scale1 * x1 + scale2 * x2;
        y = scale1 * y1 + scale2 * y2;
        z = scale1 * z1 + scale2 * z2;
        w = scale1 * w1 + scale2 * w2;
        return this;
    }

    @Override
    public Quaternion clone() {
        return new Quaternion(x, y, z, w);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Quaternion)) {
            return false;
        }
        Quaternion that = (Quaternion) other;
        return Float.compare(x, that.x) == 0 && Float.compare(y, that.y) == 0
                && Float.compare(z, that.z) == 0 && Float.compare(w, that.w) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Float.floatToIntBits(x);
        hash = 31 * hash + Float.floatToIntBits(y);
        hash = 31 * hash + Float.floatToIntBits(z);
        hash = 31 * hash + Float.floatToIntBits(w);
        return hash;
    }
}
