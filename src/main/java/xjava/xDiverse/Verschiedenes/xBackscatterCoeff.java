/*
 * Prints, for each of eight fixed atomic numbers, the value of a cubic polynomial in that number,
 * with negative results replaced by zero.
 */
package xjava.xDiverse.Verschiedenes;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xBackscatterCoeff {
    public static void main(String[] args) {
        int[] ans = {1, 8, 12, 13, 14, 16, 20, 26};

        for (int i = 0; i < ans.length; i++) {
            xFormat.printf("Backscattering coefficient of atomic number %3d: %7f\n", new xParam().put(ans[i]).put(backscatteringCoefficient(ans[i])));
        }
    }

    /**
     * Cubic polynomial in the atomic number, clamped at zero.
     */
    public static double backscatteringCoefficient(int an) {
        double b = -0.0254 + 0.016 * an - 1.86e-4 * an * an + 8.30e-7 * an * an * an;
        // For an = 1 the polynomial gives about -0.00959, so 0 is returned.
        return b > 0 ? b : 0;
    }
}
