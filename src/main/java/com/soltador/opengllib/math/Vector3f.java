package com.soltador.opengllib.math;

import java.io.Serializable;

/**
 * A vector of three floats, used for positions and translations in the scene graph.
 * Methods ending in "Local" and {@link #interpolate(Vector3f, float)} change this vector;
 * {@link #add(float, float, float)} returns a new one.
 */
public class Vector3f implements Serializable, Cloneable {

    private static final long serialVersionUID = 3214765089420671937L;

    float x;
    float y;
    float z;

    /**
     * Creates the vector (0, 0, 0).
     */
    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public Vector3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3f set(Vector3f vector) {
        return set(vector.x, vector.y, vector.z);
    }

    /**
     * @return a new vector holding this vector plus (x, y, z); this vector is unchanged.
     */
    public Vector3f add(float x, float y, float z) {
        return new Vector3f(this.x + x, this.y + y, this.z + z);
    }

    /**
     * Adds the given vector to this one.
     *
     * @return this vector
     */
    public Vector3f addLocal(Vector3f vector) {
        x += vector.x;
        y += vector.y;
        z += vector.z;
        return this;
    }

    /**
     * Moves this vector the given share of the way toward end: 0 leaves it, 1 makes it equal to end.
     *
     * @return this vector
     */
    public Vector3f interpolate(Vector3f end, float amount) {
        x = (1 - amount) * x + amount * end.x;
        y = (1 - amount) * y + amount * end.y;
        z = (1 - amount) * z + amount * end.z;
        return this;
    }

    @Override
    public Vector3f clone() {
        return new Vector3f(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Vector3f)) {
            return false;
        }
        Vector3f that = (Vector3f) other;
        return Float.compare(x, that.x) == 0 && Float.compare(y, that.y) == 0
                && Float.compare(z, that.z) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Float.floatToIntBits(x);
        hash = 31 * hash + Float.floatToIntBits(y);
        hash = 31 * hash + Float.floatToIntBits(z);
        return hash;
    }
}
