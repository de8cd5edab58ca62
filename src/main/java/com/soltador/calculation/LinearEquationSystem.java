package com.soltador.calculation;

/**
 * A linear equation system A*x = b, e.g. the normal equations (A^T A) x = A^T b that
 * {@link GloiEquations#leastSquareTransform} builds; b may hold several right-hand columns.
 */
public class LinearEquationSystem {
	/**
	 * Held by reference: getA and getB return these very arrays, so changes to them show through.
	 */
	final double[][] A;
	final double[][] b;

	public LinearEquationSystem(double[][] A, double[][] b) {
		this.A = A;
		this.b = b;
	}

	public double[][] getA() {
		return A;
	}

	public double[][] getB() {
		return b;
	}
}
