package xjava.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class xMarchingTest {

	/** Surface area and triangle count of a result {points, normals, triangles}. */
	private static double[] areaCount(Object[] r) {
		// Index 0 of a result holds the points and index 2 the triangles. The triangle count is
		// returned as a double so area and count fit in one array.
		return new double[] {xMarching.surfaceArea((float[][])r[0], (int[][])r[2]), ((int[][])r[2]).length};
	}

	/**
	 * In the ramp 10*(x+y+z) the threshold 45 is reached halfway along every crossing edge inside the image, so each
	 * surface point inside the image has 10*(x+y+z) = 45, also when threads build the layers out of order.
	 */
	@Test
	void rampSurfaceLiesOnThreshold() {
		int mx = 5, my = 4, mz = 3;
		int[] imsk = new int[mx * my * mz];
		float[] fmsk = new float[imsk.length];
		// i % mx is x, i / mx % my is y and i / (mx * my) is z, so every voxel holds 10*(x+y+z).
		// For example, i = 23 gives (3, 0, 1) and the value 40.
		for (int i = 0; i < imsk.length; i++) fmsk[i] = imsk[i] = 10 * (i % mx + i / mx % my + i / (mx * my));
		Object[][] results = {
			new xMarching(mx, my, mz, 1, 1, 1, imsk, 45).marchingCubes(2),
			new xMarching(mx, my, mz, 1, 1, 1, fmsk, 45f).marchingCubes(2)};
		for (int r = 0; r < results.length; r++) {
			int inside = 0;
			for (float[] p : (float[][])results[r][0]) {
				assertTrue(Float.isFinite(p[0] + p[1] + p[2]), "result " + r);
				// Points outside the voxel grid are not held to the threshold, because the ramp is
				// only defined inside it.
				if (p[0] < 0 || p[1] < 0 || p[2] < 0 || p[0] > mx - 1 || p[1] > my - 1 || p[2] > mz - 1) continue;
				assertEquals(45, 10 * (p[0] + p[1] + p[2]), 1e-4, "result " + r);
				inside++;
			}
			// Without at least one checked point the loop above would pass trivially.
			assertTrue(inside > 0, "result " + r);
		}
	}

	/** More threads than cube layers: the threaded surface of a one-slice volume is the static one. */
	@Test
	void moreThreadsThanLayers() {
		int[] msk = new int[16];
		msk[5] = msk[6] = msk[9] = msk[10] = 100;
		Object[] st = xMarching.marchingCubes(4, 4, 1, 1, 1, 1, msk, 50);
		double[] exp = areaCount(st), got = areaCount(new xMarching(4, 4, 1, 1, 1, 1, msk, 50).marchingCubes(8));
		assertEquals(exp[1], got[1]);
		// Triangle counts must match exactly, areas only to a relative 1e-9.
		assertEquals(exp[0], got[0], 1e-9 * exp[0]);
	}

	/** Voxels at both ends of a 1x1x3 column: the normals of the middle border edges come from the mask mass. */
	@Test
	void zeroGradientOnBorderEdge() {
		int[] imsk = {100, 0, 100};
		boolean[] bmsk = {true, false, true};
		double[] exp = areaCount(xMarching.marchingCubes(1, 1, 3, 1, 1, 1, imsk, 50));
		// The boolean mask must give the same area as the int mask cut at 50.
		assertEquals(exp[0], areaCount(xMarching.marchingCubes(1, 1, 3, 1, 1, 1, bmsk))[0], 1e-9 * exp[0]);
		double[] got = areaCount(new xMarching(1, 1, 3, 1, 1, 1, imsk, 50).marchingCubes(1));
		assertEquals(exp[1], got[1]);
		assertEquals(exp[0], got[0], 1e-9 * exp[0]);
	}
}
