/*
 * Stand-in for matlabcontrol.extensions.MatlabNumericArray (matlabcontrol drives a MATLAB session,
 * a host program, not rebuilt): a real MATLAB array, its values in MATLAB's column-major order.
 */
package matlabcontrol.extensions;

public class MatlabNumericArray {
    private final double[] real;
    private final int[] lengths;

    MatlabNumericArray(double[] real, int[] lengths) {
        this.real = real;
        this.lengths = lengths;
    }

    public int[] getLengths() {
        return lengths.clone();
    }

    public double[][] getRealArray2D() {
        double[][] a = new double[lengths[0]][lengths[1]];
        for (int c = 0; c < lengths[1]; c++)
            for (int r = 0; r < lengths[0]; r++)
                a[r][c] = real[r + c * lengths[0]];
        return a;
    }

    public double[][][] getRealArray3D() {
        int p3 = lengths.length > 2 ? lengths[2] : 1;
        double[][][] a = new double[lengths[0]][lengths[1]][p3];
        for (int p = 0; p < p3; p++)
            for (int c = 0; c < lengths[1]; c++)
                for (int r = 0; r < lengths[0]; r++)
                    a[r][c][p] = real[r + (c + p * lengths[1]) * lengths[0]];
        return a;
    }
}
