/*
 * Helpers for 3x3 matrices stored as flat 9-element float arrays. invert3x3 takes the determinant,
 * writes the adjugate into result, then scales it in place by 1/det through multLocal3x3; the
 * multiply and transpose helpers change and return the array passed in.
 */
package com.soltador.opengllib.math;

/**
 * 数学类：
 * 矩阵相关
 */

@SuppressWarnings("unused")
public class MathUtil {

    public static float invSqrt(float value) {
        return (float) (1.0 / Math.sqrt(value));
    }

    /**
     * A null result gets a new array; a zero determinant returns a fresh all-zero array, leaving
     * result untouched.
     */
    public static float[] invert3x3(float[] vals,float[] result) {
        if(result == null) {
            result = new float[9];
        }
        float det = determinant3x3(vals);

        if (Math.abs(det) <= 0) {
                return new float[9];
        }//parallelepiped without volume, non-invertible

        // Each entry is a 2x2 cofactor stored in transposed position, so result holds the
        // adjugate.
        result[0] = vals[4] * vals[8] - vals[5] * vals[7];
        result[1] = vals[2] * vals[7] - vals[1] * vals[8];
        result[2] = vals[1] * vals[5] - vals[2] * vals[4];
        result[3] = vals[5] * vals[6] - vals[3] * vals[8];
        result[4] = vals[0] * vals[8] - vals[2] * vals[6];
        result[5] = vals[2] * vals[3] - vals[0] * vals[5];
        result[6] = vals[3] * vals[7] - vals[4] * vals[6];
        result[7] = vals[1] * vals[6] - vals[0] * vals[7];
        result[8] = vals[0] * vals[4] - vals[1] * vals[3];

        float invDet = 1.0F / det;

        return multLocal3x3(result, invDet);
    }

    public static float[] multLocal3x3(float[] vals, float scalar) {
        vals[0] *= scalar;
        vals[1] *= scalar;
        vals[2] *= scalar;
        vals[3] *= scalar;
        vals[4] *= scalar;
        vals[5] *= scalar;
        vals[6] *= scalar;
        vals[7] *= scalar;
        vals[8] *= scalar;
        return vals;
    }

    /**
     * Expands along vals[0..2]; for the identity, fCo00 is 1 and the others 0, giving 1.
     */
    public static float determinant3x3(float[] vals) {
        float fCo00 = vals[4] * vals[8] - vals[5] * vals[7];
        float fCo10 = vals[5] * vals[6] - vals[3] * vals[8];
        float fCo20 = vals[3] * vals[7] - vals[4] * vals[6];
        float fDet = vals[0] * fCo00 + vals[1] * fCo10 + vals[2] * fCo20;
        return fDet;
    }

    /**
     * Diagonal entries 0, 4 and 8 stay put.
     */
    public static float[] transposeMatrix3x3(float[] vals) {
        float temp;
        temp = vals[1];
        vals[1] = vals[3];
        vals[3] = temp;
        temp = vals[2];
        vals[2] = vals[6];
        vals[6] = temp;
        temp = vals[5];
        vals[5] = vals[7];
        vals[7] = temp;
        return vals;
    }
}
