/*
 * Checks that gauss3D, blurring only along z, turns a unit point in a 1x1x7 volume into a
 * symmetric peaked profile and leaves its input array as it was. It also checks that nngauss2D
 * spreads a central point in a 5x5 image equally along its row and its column.
 */
package xjava.gauss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Separable and NaN-aware Gauss filters. */
class xGaussTest {

	@Test
	void zOnlyFilterOfAPointIsSymmetricAndKeepsTheInput() {
		// a point in the middle of a 1x1x7 volume, filtered along z only
		float[] v = new float[7];
		v[3] = 1;
		float[] g = xGauss.gauss3D(v, 1, 1, 7, 1, 1, 1, 0, 0, 2);
		assertEquals(g[2], g[4], 1e-6);
		assertEquals(g[1], g[5], 1e-6);
		assertTrue(g[3] > g[2] && g[2] > g[1] && g[1] > 0, "not a Gaussian: " + java.util.Arrays.toString(g));
		assertEquals(1, v[3], 0);
	}

	@Test
	void nanAwareFilterSpreadsAlongRowsAndColumns() {
		double[] v = new double[25];
		v[12] = 1;
		double[] g = xGauss.nngauss2D(v, 5, 5, 1, 1, 1, 1);
		assertTrue(g[11] > 0 && g[7] > 0, "row or column neighbour not weighted");
		assertEquals(g[11], g[13], 1e-12);
		assertEquals(g[7], g[17], 1e-12);
		assertEquals(g[11], g[7], 1e-12);
		// The diagonal neighbour gets less weight than the direct ones but still more than zero.
		assertTrue(g[6] > 0 && g[6] < g[7]);
	}
}
