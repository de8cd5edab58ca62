/*
 * Fits measured data by linear least squares. Design matrices are built from roll angles
 * (constant, cosine, sine) or from powers of x, turned into normal equations by
 * leastSquareTransform using transposed and multiply, and solved by solveLinear through
 * Gauss–Jordan elimination with partial pivoting on an augmented matrix. Polynomial coefficients
 * are ordered lowest power first, matching powersOfX and polynomValue.
 */
package com.soltador.calculation;

import com.soltador.calculation.calibration.RollInclinationResult;
import com.soltador.utilities.Log;

public class GloiEquations {
	private static final String TAG = GloiEquations.class.getSimpleName();

	/**
	 * Returns null when elimination meets a pivot below 1e-10; A must be square with as many rows
	 * as b.
	 */
	public static double[][] solveLinear(double[][] A, double[][] b) {

		double[][] tmp = new double[A.length][A[0].length + b[0].length];

		for (int i = 0; i < tmp.length; i++) {
			for (int j = 0; j < A[0].length; j++)
				tmp[i][j] = A[i][j];
			for (int j = 0; j < b[0].length; j++)
				tmp[i][j + A[0].length] = b[i][j];
		}

		if (!gaussJordan(tmp))
			return null;

		double[][] result = new double[A.length][b[0].length];
		for (int i = 0; i < result.length; i++)
			for (int j = 0; j < result[0].length; j++)
				result[i][j] = tmp[i][j + A[0].length];

		return result;
	}

	public static double[][] transposed(double[] a) {
		// Wraps the vector as a single row, so an n-length input comes back as an n-by-1 column.
		double[][] transfer = new double[1][0];
		transfer[0] = a;
		return transposed(transfer);
	}

	public static double[][] transposed(double[][] a) {
		double[][] b = new double[a[0].length][a.length];
		for (int ix = 0; ix < a.length; ix++) {
			for (int iy = 0; iy < a[0].length; iy++) {
				b[iy][ix] = a[ix][iy];
			}
		}
		return b;
	}

	public static double[][] multiply(double[][] a, double[][] b) throws Exception {
		double[][] result;
		int m1, m2, n1, n2;
		m1 = a.length;
		n1 = a[0].length;
		m2 = b.length;
		n2 = b[0].length;
		if (n1 != m2)
			throw new Exception("Matrix size mismatch");

		result = new double[m1][n2];

		for (int ix = 0; ix < m1; ix++) {
			for (int iy = 0; iy < n2; iy++) {
				double value = 0;
				for (int common = 0; common < n1; common++) {
					value += a[ix][common] * b[common][iy];
				}
				result[ix][iy] = value;
			}
		}
		return result;
	}

	/**
	 * Builds the normal equations AᵀA x = Aᵀb, whose matrix is square with one row per column of
	 * A.
	 */
	public static LinearEquationSystem leastSquareTransform(double[][] A, double[][] b) throws Exception {
		double[][] transposedA = transposed(A);
		A = multiply(transposedA, A);
		b = multiply(transposedA, b);

		return new LinearEquationSystem(A, b);
	}

	public static boolean gaussJordan(double[][] tmp) {
		int baseRows = tmp.length;
		int baseCols = tmp[0].length;

		int i = 0;
		final double epsilon = 1.0e-10;
		for (i = 0; i < baseRows; i++) {
			int p = i;
			// Partial pivoting picks the row with the largest magnitude in column i to limit
			// rounding error.
			for (int j = i + 1; j < baseRows; j++)
				if (Math.abs(tmp[j][i]) > Math.abs(tmp[p][i]))
					p = j;

			double[] a = tmp[i];
			tmp[i] = tmp[p];
			tmp[p] = a;

			if (Math.abs(tmp[i][i]) < epsilon) {
				Log.w(TAG, "Gauss Jordan test failed, is singular " + tmp[i][i]);
				return false;
			}
			for (int j = i + 1; j < baseRows; j++) {
				double alpha = tmp[j][i] / tmp[i][i];
				for (int k = i; k < baseCols; k++) {
					tmp[j][k] -= tmp[i][k] * alpha;
				}
			}
		}

		// Back substitution runs bottom up, so when row i is reached its entries right of the
		// diagonal within the square part are already zero, and only columns from baseRows on need
		// dividing by the pivot.
		for (i = baseRows - 1; i >= 0; i--) {
			double value = tmp[i][i];
			for (int j = 0; j < i; j++) {
				for (int k = baseCols - 1; k >= i; k--) {
					tmp[j][k] = tmp[j][k] - tmp[i][k] * tmp[j][i] / value;
				}
			}

			tmp[i][i] = 1;
			for (int j = baseRows; j < baseCols; j++) {
				tmp[i][j] /= value;
			}
		}
		return true;

	}

	public static RollInclinationResult calculateRollInclinationWithRollArray(double[] roll, double[] data)
			throws Exception {
		double[][] A = new double[roll.length][3];
		for (int i = 0; i < roll.length; i++) {
			// Each row models data as c0 + c1·cos(roll) + c2·sin(roll) with roll in degrees; roll
			// 90 gives [1, 0, 1]. Three rolls that differ modulo 360 are needed for a non-singular
			// system.
			A[i] = new double[] { 1, Math.cos(roll[i] / 180 * Math.PI), Math.sin(roll[i] / 180 * Math.PI) };
		}

		LinearEquationSystem ls = leastSquareTransform(A, transposed(new double[][] { data }));
		double[][] ergebnis = GloiEquations.solveLinear(ls.A, ls.b);

		return new RollInclinationResult(ergebnis[0][0], ergebnis[1][0], ergebnis[2][0]);

	}

	public static double[][] polynomForFittingMeasuredValues(double[] x, double[][] data, int order) {

		double[][] A = new double[data.length][order];
		double[][] b = new double[data.length][data[0].length];

		for (int i = 0; i < data.length; i++) {
			// powersOfX returns order + 1 entries, so each row replaces the preallocated one and
			// the fit yields order + 1 coefficients per data column.
			A[i] = powersOfX(x[i], order);
			b[i] = data[i];
		}

		LinearEquationSystem ls = null;
		try {
			ls = leastSquareTransform(A, b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return GloiEquations.solveLinear(ls.A, ls.b);

	}

	public static double[] powersOfX(double x, int order) {
		// For x = 2 and order = 2 this gives [1, 2, 4].
		double[] A = new double[order + 1];
		for (int i = A.length - 1; i > -1; i--)
			A[i] = Math.pow(x, i);
		return A;
	}

	public static double polynomValue(double[] a, double x) {
		double result = 0;
		double xn = 1;
		// Sums a[i]·x^i using a running power; a = [1, 0, 3] and x = 2 give 1 + 0 + 12 = 13.
		for (int i = 0; i < a.length; i++) {
			result += a[i] * xn;
			xn *= x;
		}
		return result;
	}

}
