package xjava.region;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Region growing in flat and slice volumes, shrinking with and without splits. */
class xRegionGrowTest {

	// two 5x5x5 cubes joined by a single voxel at (6,3,3) in a 13x7x7 volume
	static boolean[] dumbbell() {
		boolean[] m = new boolean[13 * 7 * 7];
		for (int z = 0; z < 7; z++)
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 13; x++)
					m[x + y * 13 + z * 91] = (1 <= y && y <= 5 && 1 <= z && z <= 5 && (1 <= x && x <= 5 || 7 <= x && x <= 11))
						|| (x == 6 && y == 3 && z == 3);
		return m;
	}

	static int components(int mx, int my, int mz, boolean[] m) {
		boolean[] left = m.clone();
		int n = 0;
		for (int i = 0; i < left.length; i++)
			if (left[i]) {
				for (int p : xnn7RegGrow3D.reggro3D(mx, my, mz, i, 26, left)) left[p] = false;
				n++;
			}
		return n;
	}

	@Test
	void splitShrinkProgramCutsTheDumbbellAtItsNeck(@TempDir Path tmp) throws Exception {
		boolean[] m = dumbbell();
		StringBuilder sb = new StringBuilder();
		for (int z = 0; z < 7; z++) {
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 13; x++) sb.append(m[x + y * 13 + z * 91] ? '1' : '0');
				sb.append('\n');
			}
			sb.append('\n');
		}
		Path dev = Files.createDirectories(tmp.resolve("xjava/morph/Develop"));
		Files.writeString(dev.resolve("xMsk00.txt"), sb.toString());
		String home = System.getProperty("HOME");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setProperty("HOME", tmp.toString() + "/");
			System.setOut(new PrintStream(buf, true));
			xSplitShrink3D.main(new String[] {"0"});
		} finally {
			System.setOut(out);
			if (home == null) System.clearProperty("HOME"); else System.setProperty("HOME", home);
		}
		assertTrue(buf.toString().contains("Number of splits: 1"), buf.toString());
		// the mask itself, through the same call: the neck goes, both cubes stay
		int[] sp = new int[1];
		boolean[] ret = xSplitShrink3D.splitShrink3D(13, 7, 7, 1, 1, 1, m, 1, 1, sp);
		assertFalse(ret[6 + 3 * 13 + 3 * 91]);
		assertEquals(2, components(13, 7, 7, ret));
	}

	@Test
	void unsplitShrinkThinsWithoutCuttingOrShortening() {
		// the dumbbell stays one piece
		boolean[] m = dumbbell();
		int[] order = new int[m.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		boolean[] s = xUnsplitShrink3D.unsplitShrink3D(13, 7, 7, m, order);
		int n = 0, k = 0;
		for (int i = 0; i < s.length; i++) if (s[i]) { n++; assertTrue(m[i]); }
		for (boolean b : m) if (b) k++;
		assertTrue(n > 0 && n < k);
		assertEquals(1, components(13, 7, 7, s));
		// a line along x keeps every voxel, its ends included
		boolean[] line = new boolean[9 * 3 * 3];
		for (int x = 1; x < 8; x++) line[x + 36] = true;
		assertArrayEquals(line, xUnsplitShrink3D.unsplitShrink3D(9, 3, 3, line, new int[] {1 + 36, 7 + 36, 4 + 36, 2 + 36}));
	}

	@Test
	void flatGrowWithStackBufferClearsItsMarks() {
		// values 0..3 in a 6x4x3 volume; the voxels with 1 <= v <= 2 form two pieces split by x == 3
		int mx = 6, my = 4, mz = 3;
		double[] v = new double[mx * my * mz];
		for (int i = 0; i < v.length; i++) v[i] = (i % mx == 3) ? 0 : 1 + (i / mx) % 2;
		xnn7RegGrow3D rg = new xnn7RegGrow3D(mx, my, mz, 6);
		boolean[] visited = new boolean[v.length];
		int[][] stack = new int[1][1];
		int[] reg = rg.reggro3D(0, 1, 2, v, visited, stack);
		assertEquals(3 * my * mz, reg.length);
		assertEquals(0, reg[0]);
		for (int p : reg) assertTrue(p % mx < 3);
		for (boolean b : visited) assertFalse(b);
		assertTrue(stack[0].length > 1);
		float[] f = new float[v.length];
		for (int i = 0; i < f.length; i++) f[i] = (float) v[i];
		// v == 2 from (4,1,0): x = 4, 5 of row 1 through all slices
		assertEquals(2 * mz, rg.reggro3D(mx + 4, 2, 2, f, null, stack).length);
		assertEquals(0, rg.reggro3D(3, 1, 2, f, visited, stack).length);
	}

	@Test
	void sliceGrowsGivePairsAndKeepTheirMarks() {
		int mx = 5, my = 5, mz = 4;
		float[][] v = new float[mz][mx * my];
		// a bright column through all slices at (1,1), a bright point at (3,3) in slice 2
		for (int z = 0; z < mz; z++) v[z][1 + 5] = 10;
		v[2][3 + 15] = 10;
		xnn6RegGrow3D rg = new xnn6RegGrow3D(mx, my, mz, 26);
		boolean[][] done = new boolean[mz][mx * my];
		int[][] reg = rg.reggro3D(new int[] {6, 0}, 5, Double.MAX_VALUE, v, done);
		assertEquals(mz, reg.length);
		for (int[] p : reg) { assertEquals(6, p[0]); assertTrue(done[p[1]][p[0]]); }
		assertEquals(0, rg.reggro3D(new int[] {6, 3}, 5, Double.MAX_VALUE, v, done).length);
		double[][] d = new double[mz][mx * my];
		d[2][18] = 10;
		assertArrayEquals(new int[][] {{18, 2}}, rg.reggro3D(new int[] {18, 2}, 5, 20, d, null));
		// the mask grow with the seed list reduces the mask to what the seeds reach
		boolean[][] msk = new boolean[mz][mx * my];
		for (int z = 0; z < mz; z++) for (int i = 0; i < mx * my; i++) msk[z][i] = v[z][i] > 0;
		int[][] got = xnnRegGrow3D.reggro3D(mx, my, mz, new int[][] {{6, 1}}, 6, msk);
		assertEquals(mz, got.length);
		assertFalse(msk[2][18]);
		for (int z = 0; z < mz; z++) assertTrue(msk[z][6]);
		assertEquals(1, xnnRegGrow3D.reggro3D(mx, my, mz, new int[][] {{18, 2}}, 6, 5, 20, v).length);
	}
}
