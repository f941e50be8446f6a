/*
 * Checks several distance-map classes against distances worked out by hand and against a
 * brute-force search over all background voxels. The classes cover Euclidean, chessboard and
 * cityblock maps, over flat or per-slice arrays, in float or double. Voxels are indexed x + y*mx +
 * z*mx*my, and true marks foreground. Each map gives the distance to the nearest false voxel, with
 * the voxel sides scaling the steps along each axis. The slices helper turns a flat mask into the
 * per-slice form that the boolean[][] classes take.
 */
package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Distance maps of small masks against distances worked out by hand and by brute force. */
class xDistTransDxyzTest {

	/** Distance of voxel p to the nearest false voxel by trying all of them; metric 0 Euclidean, 1 chessboard, 2 cityblock. */
	static double brute(int metric, int mx, int my, double[] d, boolean[] o, int p) {
		// Background voxels have distance 0 by definition.
		if (!o[p]) return 0;
		// Stays infinite when the mask has no false voxel, the same value the maps must give in
		// that case.
		double best = Double.POSITIVE_INFINITY;
		for (int q = 0; q < o.length; q++) {
			if (o[q]) continue;
			// The y coordinate is q / mx % my because q / mx counts whole rows across all slices.
			double ax = Math.abs(q % mx - p % mx) * d[0], ay = Math.abs(q / mx % my - p / mx % my) * d[1];
			double az = Math.abs(q / (mx * my) - p / (mx * my)) * d[2];
			best = Math.min(best, metric == 0 ? Math.sqrt(ax * ax + ay * ay + az * az)
				: metric == 1 ? Math.max(ax, Math.max(ay, az)) : ax + ay + az);
		}
		return best;
	}

	static boolean[][] slices(int mxy, boolean[] o) {
		// One row per slice of mxy pixels, each row in the same x + y*mx order as the flat mask.
		boolean[][] s = new boolean[o.length / mxy][mxy];
		for (int i = 0; i < o.length; i++) s[i / mxy][i % mxy] = o[i];
		return s;
	}

	@Test
	void anisotropicMapsOfOneBackgroundVoxel() {
		// 4 x 3 x 2 volume, voxel 2 x 3 x 5, only (0,0,0) is background
		int mx = 4, my = 3, mz = 2;
		boolean[] o = new boolean[mx * my * mz];
		java.util.Arrays.fill(o, true);
		o[0] = false;
		// Offsets from the background voxel: 3 steps of 2 = 6, 2 steps of 3 = 6, 1 step of 5 = 5.
		// That gives Euclidean sqrt(97), chessboard max 6 and cityblock 6 + 6 + 5 = 17.
		int p = 3 + 2 * mx + 1 * mx * my; // (3,2,1): offsets 6, 6, 5
		float[] euc = xEucDistTransDxyzF32.calcDist(mx, my, mz, 2, 3, 5, o);
		assertEquals(Math.sqrt(36 + 36 + 25), euc[p], 1e-5);
		// Index mx is (0,1,0), one step along y of size 3.
		assertEquals(3.0, euc[1 * mx], 1e-6);
		xCheDistTransDxyzF32 che = new xCheDistTransDxyzF32(mx, my, mz, 2, 3, 5, o);
		che.calcDist(2);
		assertEquals(6.0, che.result[p], 1e-6);
		xnCitDistTransDxyzF32 cit = new xnCitDistTransDxyzF32(mx, my, mz, 2, 3, 5, slices(mx * my, o));
		cit.calcDist(2);
		// Slice 1, in-slice index 3 + 2*mx, is the same voxel p.
		assertEquals(17.0, cit.result[1][3 + 2 * mx], 1e-6);
		xEucDistTransDxyz dbl = new xEucDistTransDxyz(mx, my, mz, 2, 3, 5, o);
		dbl.calcDist(3);
		// The double map is held to 1e-12, where the float maps get 1e-5 or 1e-6.
		assertEquals(Math.sqrt(97), dbl.result[p], 1e-12);
		assertEquals(0.0, dbl.result[0]);
	}

	@Test
	void withoutBackgroundAllDistancesAreInfinite() {
		boolean[][] all = {{true, true, true, true}};
		// A single 2 x 2 slice with every voxel set, so there is no background to measure to.
		xnEucDistTransDxyzF32 e = new xnEucDistTransDxyzF32(2, 2, 1, 1, 1, 1, all);
		e.calcDist();
		for (float v : e.result[0]) assertEquals(Float.POSITIVE_INFINITY, v);
	}

	@Test
	void everyMapMatchesBruteForceOnRandomMasks() {
		// The fixed seed makes the run and voxel numbers in a failure message repeat on the next
		// run.
		Random r = new Random(7);
		for (int it = 0; it < 300; it++) {
			// Sizes start at 1, so volumes of a single row, column or slice are included.
			int mx = 1 + r.nextInt(8), my = 1 + r.nextInt(8), mz = 1 + r.nextInt(6);
			// Every third run uses unit voxels; the others use sides between 0.3 and 3.3 per axis.
			double[] d = (it % 3 == 0) ? new double[] {1, 1, 1}
				: new double[] {0.3 + 3 * r.nextDouble(), 0.3 + 3 * r.nextDouble(), 0.3 + 3 * r.nextDouble()};
			boolean[] o = new boolean[mx * my * mz];
			// A random fill fraction per run gives masks from nearly empty to nearly full, some
			// with no background at all.
			double fill = r.nextDouble();
			for (int i = 0; i < o.length; i++) o[i] = r.nextDouble() < fill;
			boolean[][] os = slices(mx * my, o);
			int np = 1 + it % 3;
			xEucDistTransDxyzF32 euc = new xEucDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], o);
			euc.calcDist(np);
			xnEucDistTransDxyzF32 neuc = new xnEucDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], os);
			neuc.calcDist(np);
			xCheDistTransDxyzF32 che = new xCheDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], o);
			che.calcDist(np);
			xnCheDistTransDxyzF32 nche = new xnCheDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], os);
			nche.calcDist(np);
			xnCitDistTransDxyzF32 ncit = new xnCitDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], os);
			ncit.calcDist(np);
			xCitDistTransDxyzF32 cit = new xCitDistTransDxyzF32(mx, my, mz, d[0], d[1], d[2], o);
			cit.calcDist(np);
			xEucDistTransDxyz dbl = new xEucDistTransDxyz(mx, my, mz, d[0], d[1], d[2], o);
			dbl.calcDist(np);
			for (int p = 0; p < o.length; p++) {
				String at = "run " + it + ", voxel " + p;
				int z = p / (mx * my), xy = p % (mx * my);
				double e = brute(0, mx, my, d, o, p), c = brute(1, mx, my, d, o, p), t = brute(2, mx, my, d, o, p);
				// The tolerance grows with the distance, 1e-4 * (1 + e), for the float maps, while
				// the double map is held to 1e-9.
				assertEquals(e, euc.result[p], 1e-4 * (1 + e), at);
				assertEquals(e, neuc.result[z][xy], 1e-4 * (1 + e), at);
				assertEquals(e, dbl.result[p], 1e-9 * (1 + e), at);
				assertEquals(c, che.result[p], 1e-4 * (1 + c), at);
				assertEquals(c, nche.result[z][xy], 1e-4 * (1 + c), at);
				assertEquals(t, ncit.result[z][xy], 1e-4 * (1 + t), at);
				assertEquals(t, cit.result[p], 1e-4 * (1 + t), at);
			}
		}
	}

	@Test
	void calcDistSortGivesTheVoxelsByRisingDistance() {
		// One row of 8 with background at x = 3, so each distance is simply |x - 3|.
		boolean[] o = {true, true, true, false, true, true, true, true};
		xEucDistTransDxyz edt = new xEucDistTransDxyz(8, 1, 1, 1, 1, 1, o);
		Object[] s = edt.calcDistSort(2);
		double[] dist = (double[]) s[0];
		int[] order = (int[]) s[1];
		assertArrayEquals(new double[] {3, 2, 1, 0, 1, 2, 3, 4}, edt.result, 1e-12);
		for (int i = 0; i < order.length; i++) assertEquals(edt.result[order[i]], dist[i], 0.0);
		for (int i = 1; i < dist.length; i++) assertTrue(dist[i - 1] <= dist[i]);
		assertEquals(3, order[0]);
		// Voxel 3 is the only zero and voxel 7 the only distance 4, so their places are fixed; the
		// order of tied voxels is left open.
		assertEquals(7, order[7]);
	}
}
