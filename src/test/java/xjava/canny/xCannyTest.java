/*
 * Tests of the Canny code on small synthetic volumes. A ball of 200 in a background of 50 feeds
 * the xFilter program and xCanny3D edges. Tiny 8 x 8 x 8 arrays test hysteresis in four forms:
 * flat double, flat float, and slice arrays of double and of float. Two 2D programs must write
 * their output files, and a cube checks that the thinned xnCanny3D edges are mirror-symmetric.
 * Flat arrays use x + nx*y + nx*ny*z; slice arrays hold z first, then x + nx*y.
 */
package xjava.canny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.filter.xFilter;

/** 3D Canny edges and their hysteresis, flat and per slice, and the volume path of xFilter. */
class xCannyTest {

	/**
	 * These are the ball volume's dimensions; the ball's centre (12,12,8) sits in their middle.
	 */
	static final int MX = 24, MY = 24, MZ = 16;

	@BeforeAll
	static void quiet() {
		// The four ps fields are static, so discarding their output once here holds for every test
		// in the class.
		PrintStream none = new PrintStream(PrintStream.nullOutputStream());
		xConnectRegion3D.ps = none;
		xConnectRegion3Df.ps = none;
		xnConnectRegion3D.ps = none;
		xnConnectRegion3Df.ps = none;
	}

	// a ball of value 200 and radius 5 around (12,12,8) in a background of 50
	static int[] ball() {
		// x runs fastest, then y, then z.
		int[] v = new int[MX * MY * MZ];
		for (int z = 0; z < MZ; z++)
			for (int y = 0; y < MY; y++)
				for (int x = 0; x < MX; x++)
					v[x + y * MX + z * MX * MY] = dist(x, y, z) <= 5 ? 200 : 50;
		return v;
	}

	static double dist(int x, int y, int z) {
		return Math.sqrt((x - 12) * (x - 12) + (y - 12) * (y - 12) + (z - 8) * (z - 8));
	}

	@Test
	void filterProgramSegmentsTheBall(@TempDir Path tmp) {
		// Backslashes become forward slashes, so the "%s/Msk_%04d.tif" names built below match the
		// directory on any platform.
		String dir = tmp.toString().replace('\\', '/');
		xImageVolIO.writeVol(dir, "b_", ball(), new int[] {MX, MY, MZ}, new double[] {1, 1, 1});
		// After the run, the loop expects one Msk_NNNN.tif in dir for each of the 16 slices, with
		// nonzero pixels only near the ball.
		xFilter.main(new String[] {"-i", dir});
		int inside = 0;
		for (int z = 0; z < MZ; z++) {
			File f = new File(xjava.printf.xFormat.sprintf("%s/Msk_%04d.tif", new xjava.printf.xParam().put(dir).put(z)));
			assertTrue(f.exists(), f.getPath());
			int[] m = xImageVolIO.readIma(f.getPath())[0];
			for (int i = 0; i < MX * MY; i++)
				if (m[i] != 0) {
					// A mask voxel may lie up to 6 from the centre, one voxel beyond the radius of
					// 5.
					assertTrue(dist(i % MX, i / MX, z) <= 6, "mask voxel outside the ball: " + i + ", " + z);
					inside++;
				}
			if (z == 8) assertTrue(m[12 + 12 * MX] != 0, "ball centre not in the mask");
		}
		// A ball of radius 5 holds roughly 500 voxels, so more than 200 is a loose lower bound on
		// the mask.
		assertTrue(inside > 200, "mask voxels: " + inside);
	}

	@Test
	void edgesLieOnTheBallSurface() {
		int[] b = ball();
		double[] v = new double[b.length];
		for (int i = 0; i < v.length; i++) v[i] = b[i];
		double[] e = xCanny3D.canny3DEdge(MX, MY, MZ, v, 1, 1, 1, 10, 20);
		int n = 0;
		for (int i = 0; i < e.length; i++)
			if (e[i] > 0) {
				// i / MX % MY gives y and i / (MX*MY) gives z; edge voxels must lie between 3 and
				// 7 from the centre, around the surface at 5.
				double d = dist(i % MX, i / MX % MY, i / (MX * MY));
				assertTrue(d > 3 && d < 7, "edge at distance " + d);
				n++;
			}
		assertTrue(n > 100, "edge voxels: " + n);
	}

	// strong voxel (3,3,3), weak chain (4..6,3,3) joined to it, weak voxel (2,6,6) on its own
	static final int[] STRONG = {3 + 3 * 8 + 3 * 64}, CHAIN = {4 + 3 * 8 + 3 * 64, 5 + 3 * 8 + 3 * 64, 6 + 3 * 8 + 3 * 64},
		LONE = {2 + 6 * 8 + 6 * 64};

	/**
	 * With the thresholds 1.0 and 50.0 used below, 100 is above both and 5 lies between them, so
	 * only hysteresis decides the weak voxels.
	 */
	static double[] hyst() {
		double[] v = new double[512];
		v[STRONG[0]] = 100;
		for (int i : CHAIN) v[i] = 5;
		v[LONE[0]] = 5;
		return v;
	}

	static void assertHysteresis(double[] out) {
		assertEquals(100, out[STRONG[0]], 1e-6);
		for (int i : CHAIN) assertEquals(5, out[i], 1e-6);
		// The lone weak voxel touches no strong voxel and must be cleared.
		assertEquals(0, out[LONE[0]], 1e-6);
	}

	@Test
	void hysteresisKeepsWeakVoxelsJoinedToStrongOnes() {
		double[] v = hyst();
		float[] f = new float[v.length];
		double[][] s = new double[8][64];
		float[][] sf = new float[8][64];
		// One loop fills the flat float copy and both slice copies (z = i / 64, in-slice index i %
		// 64) from the same values.
		for (int i = 0; i < v.length; i++) { f[i] = (float) v[i]; s[i / 64][i % 64] = v[i]; sf[i / 64][i % 64] = f[i]; }
		assertHysteresis(xConnectRegion3D.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, v));
		float[] of = xConnectRegion3Df.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, f);
		double[] od = new double[512], on = new double[512], onf = new double[512];
		double[][] sn = xnConnectRegion3D.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, s);
		float[][] snf = xnConnectRegion3Df.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, sf);
		// The results are copied back into flat double arrays, so assertHysteresis can check all
		// four variants.
		for (int i = 0; i < 512; i++) { od[i] = of[i]; on[i] = sn[i / 64][i % 64]; onf[i] = snf[i / 64][i % 64]; }
		assertHysteresis(od);
		assertHysteresis(on);
		assertHysteresis(onf);
	}

	@Test
	void sizeFilterDropsSmallStrongRegions() {
		// one strong voxel at (2,2,2) with a weak neighbour, two strong voxels at (5,5,5), (5,5,6)
		double[] v = new double[512];
		// aw = a + 8 is (2,3,2), next to a in y; b2 = b1 + 64 is (5,5,6), next to b1 in z.
		int a = 2 + 2 * 8 + 2 * 64, aw = a + 8, b1 = 5 + 5 * 8 + 5 * 64, b2 = b1 + 64;
		v[a] = 100; v[aw] = 5; v[b1] = 100; v[b2] = 100;
		double[][] s = new double[8][64];
		float[][] sf = new float[8][64];
		float[] f = new float[512];
		for (int i = 0; i < 512; i++) { s[i / 64][i % 64] = v[i]; sf[i / 64][i % 64] = (float) v[i]; f[i] = (float) v[i]; }
		// With the size argument 2, region a is cleared although it has two voxels, since only one
		// of them is strong; the region of two strong voxels b1, b2 is kept.
		double[] o = xConnectRegion3D.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, 2, v);
		float[] of = xConnectRegion3Df.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, 2, f);
		double[][] on = xnConnectRegion3D.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, 2, s);
		float[][] onf = xnConnectRegion3Df.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, 2, sf);
		for (int i : new int[] {a, aw}) {
			assertEquals(0, o[i], 1e-6);
			assertEquals(0, of[i], 1e-6);
			assertEquals(0, on[i / 64][i % 64], 1e-6);
			assertEquals(0, onf[i / 64][i % 64], 1e-6);
		}
		for (int i : new int[] {b1, b2}) {
			assertEquals(100, o[i], 1e-6);
			assertEquals(100, of[i], 1e-6);
			assertEquals(100, on[i / 64][i % 64], 1e-6);
			assertEquals(100, onf[i / 64][i % 64], 1e-6);
		}
	}

	@Test
	void lineProgramLogsWithoutSmoothingAndConnectsRegions(@TempDir Path tmp) {
		// a dark line on a bright 16x16 image; sigma 0.5 switches smoothing off
		int[] ima = new int[256];
		// Column 8 is the dark line (20); every other pixel is 200.
		for (int i = 0; i < 256; i++) ima[i] = i % 16 == 8 ? 20 : 200;
		String in = tmp.resolve("l.tif").toString();
		xImageVolIO.writeIma(in, ima, 16, 16);
		// The program's static ps is swapped for a discarding stream and restored in finally.
		PrintStream old = xCannyLine2D.ps;
		xCannyLine2D.ps = new PrintStream(PrintStream.nullOutputStream());
		try {
			xCannyLine2D.main(new String[] {"-i", in, "-o", tmp.toString(), "-g", "0.5", "-l", "0.01", "0.1", "-v"});
		} finally {
			xCannyLine2D.ps = old;
		}
		// The output name is the input's base name l with the suffix _diff2nd2D.tif, written into
		// the -o directory.
		assertTrue(tmp.resolve("l_diff2nd2D.tif").toFile().exists());
	}

	@Test
	void runReachingTheRightBorderOfTheLastInteriorRowIsLinked() {
		// 4x3 low image with every pixel set, one high pixel at (1,1)
		double[] low = new double[12], high = new double[12];
		float[] lowf = new float[12], highf = new float[12];
		java.util.Arrays.fill(low, 1);
		java.util.Arrays.fill(lowf, 1);
		// In the 4 x 3 image, index 5 is (1,1) and index 6 is (2,1), the right end of the only
		// interior row; the link must reach it.
		high[5] = highf[5] = 1;
		assertEquals(1, new xConnectRegion2D(high, low, 4, 3).getConn()[6], 1e-6);
		assertEquals(1, new xConnectRegion2Df(highf, lowf, 4, 3).getConn()[6], 1e-6);
	}

	@Test
	void sixNeighbourHysteresisKeepsDiagonalVoxelsApart() {
		// a strong voxel at (2,2,2) and a weak one at (3,3,2), which only touch along an edge
		int s = 2 + 2 * 8 + 2 * 64, w = 3 + 3 * 8 + 2 * 64;
		float[] f = new float[512];
		f[s] = 100;
		f[w] = 5;
		assertEquals(0, xConnectRegion3Df.connectRegion3D(8, 8, 8, 6, 1.0, 50.0, f)[w], 1e-6);
		// The variant with a size argument of 1 must also keep the two voxels apart under
		// 6-connectivity.
		assertEquals(0, xConnectRegion3Df.connectRegion3D(8, 8, 8, 6, 1.0, 50.0, 1, f)[w], 1e-6);
		assertEquals(5, xConnectRegion3Df.connectRegion3D(8, 8, 8, 26, 1.0, 50.0, f)[w], 1e-6);
	}

	@Test
	void floodFillDoesNotWrapIntoTheNextRow() {
		// 3x3x1: a seed at the end of the first row, data at the start of the second row
		double[] seeds = new double[9], im = new double[9];
		float[] seedsf = new float[9], imf = new float[9];
		// In a 3 x 3 slice, index 2 is (2,0) and index 3 is (0,1); they are next to each other in
		// the array but not in the image, so index 3 must stay 0.
		seeds[2] = im[2] = im[3] = 1;
		seedsf[2] = imf[2] = imf[3] = 1;
		assertEquals(0, xConnectRegion3D.connectRegion3D(3, 3, 1, 6, seeds, im)[3], 1e-6);
		assertEquals(0, xConnectRegion3D.connectRegion3Df(3, 3, 1, 6, seedsf, imf)[3], 1e-6);
		assertEquals(0, xConnectRegion3Df.connectRegion3Df(3, 3, 1, 6, seedsf, imf)[3], 1e-6);
		// the slice-array float path of xnCanny3D: a strong voxel at the row end, a weak one after it
		float[][] v = new float[1][9];
		v[0][2] = 100;
		v[0][3] = 5;
		// Even under 26-connectivity, the weak voxel at (0,1) is not a neighbour of the strong one
		// at (2,0).
		assertEquals(0, xnConnectRegion3D.connectRegion3D(3, 3, 1, 26, 1f, 50f, v)[0][3], 1e-6);
	}

	@Test
	void floodFillReachesEveryNeighbourOfAPoint() {
		// a seed in the middle of 5x5x5 with its six face neighbours above the low threshold
		float[][] cand = new float[5][25], conf = new float[5][25];
		cand[2][12] = 100;
		// Index 12 is (2,2); 7 and 17 are its y neighbours, 11 and 13 its x neighbours, and slices
		// 1 and 3 hold its z neighbours.
		conf[2][12] = conf[1][12] = conf[3][12] = conf[2][7] = conf[2][17] = conf[2][11] = conf[2][13] = 5;
		float[][] o = xnConnectRegion3Df.connectRegion3D(5, 5, 5, 6, cand, conf);
		for (int i : new int[] {7, 11, 13, 17}) assertEquals(5, o[2][i], 1e-6, "neighbour " + i);
		assertEquals(5, o[1][12], 1e-6);
		assertEquals(5, o[3][12], 1e-6);
	}

	@Test
	void cannyProgramConvertsColourToGrey(@TempDir Path tmp) {
		int[] pix = new int[32 * 32];
		// The left 16 columns get one RGB colour and the right 16 another, so grey conversion
		// leaves a vertical step.
		for (int i = 0; i < pix.length; i++) pix[i] = i % 32 < 16 ? 0x204060 : 0xc0e0f0;
		String in = tmp.resolve("c.tif").toString(), out = tmp.resolve("o.tif").toString();
		xImageVolIO.writeRgbIma(in, pix, 32, 32);
		xzCanny2D.main(new String[] {"-i", in, "-o", out, "-tg"});
		assertTrue(new File(out).exists());
	}

	// a smoothed cube centred in 32^3: thinned edges must be mirror-symmetric in x, which swaps
	// the directions {1,0,1} and {1,0,-1}
	@Test
	void thinnedCubeEdgesAreMirrorSymmetric() {
		int n = 32;
		double[][] v = new double[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				v[z][i] = Math.max(Math.abs(i % n - 15.5), Math.max(Math.abs(i / n - 15.5), Math.abs(z - 15.5))) < 8 ? 200 : 50;
		v = xnCanny3D.runCanny3D(n, n, n, v, 1, 1, 1, true, false, false, true, 2, 2, 2, 0, 0)[0];
		float[][] f = new float[n][n * n];
		for (int z = 0; z < n; z++) for (int i = 0; i < n * n; i++) f[z][i] = (float) v[z][i];
		double[][] d1 = xnCanny3D.canny3DEdge(n, n, n, v, 1, 1, 1, true), d2 = xnCanny3D.canny3DEdge(n, n, n, v, 1, 1, 1, false, true)[0];
		float[][] f1 = xnCanny3D.canny3DEdge(n, n, n, f, 1, 1, 1, true), f2 = xnCanny3D.canny3DEdge(n, n, n, f, 1, 1, 1, false, true)[0];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				// m is the same row with x mirrored to n - 1 - x.
				int m = n - 1 - i % n + i / n * n;
				assertEquals(d1[z][i] > 0, d1[z][m] > 0, "double " + i + ", " + z);
				assertEquals(d2[z][i] > 0, d2[z][m] > 0, "double with angles " + i + ", " + z);
				assertEquals(f1[z][i] > 0, f1[z][m] > 0, "float " + i + ", " + z);
				assertEquals(f2[z][i] > 0, f2[z][m] > 0, "float with angles " + i + ", " + z);
			}
	}
}
