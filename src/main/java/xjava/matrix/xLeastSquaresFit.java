/*
 * Fits coefficients to a design matrix and target vector by least squares; main runs a four-row
 * example.
 */
package xjava.matrix;

public class xLeastSquaresFit {

    public static void main(String[] args) {
	double[][] x = {{1, 1}, {4, 2}, {9, 3}, {16, 4}};
	double[]   y = {4, 8, 24, 32};

	xVector xx = lsFit(new xMatrix(x), new xVector(y));

	System.out.println("xx:\n" + xx.toString("%10.6f"));
    }

    public static xVector lsFit(final xMatrix a, final xVector b) {
	return new xVector((a.trn().mul(a)).inv().mul(a.trn().mul(b)));
    }

}
