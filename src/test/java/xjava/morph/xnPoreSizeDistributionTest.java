package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Pore size distribution of a ball-shaped pore: spheres of growing radius that fit into it. */
class xnPoreSizeDistributionTest {

	@Test
	void ballPoreOfRadiusFour() {
		int n = 13, c = 6;
		// msk: true is solid; the pore is the ball |p - c|^2 <= 16 (257 voxels)
		boolean[][] msk = new boolean[n][n * n];
		int pores = 0;
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				int x = i % n - c, y = i / n - c, zz = z - c;
				msk[z][i] = x * x + y * y + zz * zz > 16;
				if (!msk[z][i]) pores++;
			}
		assertEquals(257, pores);
		xnPoreSizeDistribution psd = new xnPoreSizeDistribution(n, n, n, 2, 2, 2, msk);
		psd.calcPSD(new double[] {2, 4, 6, 8, 10}, false);
		// voxel size 2: the centre lies sqrt(17) voxels = 8.25 from the solid, only it holds a sphere of radius 8
		assertEquals(257, psd.anzvox[0]);
		assertEquals(257, psd.anzvox[1]);
		assertEquals(1, psd.anzvox[4]);
		assertEquals(0, psd.anzvox[5]);
		assertEquals(257 * 8.0, psd.psd[1], 1e-9);
		assertEquals(4, psd.imsk[c][c + c * n]);
		assertEquals(-1, psd.imsk[0][0]);
	}

	/** 2D MIP from the low y border of two 9 x 9 slices: channels of 3 and 1 pixels across, flow rates of both slices. */
	@Test
	void sliceMipFlowRatesOfAllSlices() {
		boolean[][] msk = new boolean[2][81];
		for (int i = 0; i < 81; i++) {
			msk[0][i] = i % 9 < 3 || i % 9 > 5;
			msk[1][i] = i % 9 != 4;
		}
		xnPoreSizeDistribution psd = new xnPoreSizeDistribution(9, 9, 2, 1, 1, 1, msk);
		psd.calcPSD2D(new double[] {1, 2}, false, 0, 0);
		// radius 2 passes the wide channel only: 3 of the 3 + 1 exit pixels reached
		assertEquals(100, psd.flowRate[2][1], 1e-9);
		assertEquals(75, psd.flowRate[2][2], 1e-9);
		assertEquals(75, psd.flowRate[1][2], 1e-9);
	}
}
