package xjava.matrix;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * Eigenvalues and eigenvectors of a real square matrix, computed by Jama's
 * EigenvalueDecomposition. For a symmetric matrix the eigenvalues come in ascending
 * order and column i of V is the eigenvector of eigenvalue i.
 */
public class xEigenvalues {
	private final EigenvalueDecomposition eig;

	public xEigenvalues(double[][] a) {
		eig = new EigenvalueDecomposition(new Matrix(a));
	}

	/** real parts of the eigenvalues */
	public double[] getRealEigenvalues() {
		// Only the real parts are returned here. For complex pairs, the imaginary parts are not
		// passed on by this class.
		return eig.getRealEigenvalues();
	}

	/** eigenvector matrix, eigenvectors in the columns */
	public double[][] getV() {
		// Column i belongs to eigenvalue i of getRealEigenvalues.
		return eig.getV().getArray();
	}
}
