/*
 * Checks 3D thinning on three shapes. The helpers build boxes in a flat x + y*mx + z*mx*my mask
 * and count a voxel's 26-neighbours. A solid bar must thin to one connected line on its centre
 * row, with no branches. A thick ring must keep a closed loop. A box with a one-voxel cavity must
 * still seal that cavity off from the outside.
 */
package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** 3D thinning: a bar shrinks to its one-voxel centre line, loops and cavities stay. */
class xPalagyiTest {

	static int neighbours(boolean[] s, int mx, int my, int mz, int p) {
		int x = p % mx, y = p / mx % my, z = p / (mx * my), n = 0;
		for (int dz = -1; dz <= 1; dz++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int X = x + dx, Y = y + dy, Z = z + dz;
					// Skips the voxel itself and any offset outside the volume, so border voxels
					// count fewer neighbours rather than wrapping into other rows or slices.
					if ((dx | dy | dz) == 0 || X < 0 || Y < 0 || Z < 0 || X >= mx || Y >= my || Z >= mz) continue;
					if (s[X + Y * mx + Z * mx * my]) n++;
				}
		return n;
	}

	static boolean[] box(int mx, int my, int mz, int x0, int x1, int y0, int y1, int z0, int z1) {
		boolean[] m = new boolean[mx * my * mz];
		for (int z = z0; z <= z1; z++)
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++) m[x + y * mx + z * mx * my] = true;
		return m;
	}

	@Test
	void barThinsToItsCentreLine() {
		int mx = 24, my = 9, mz = 9;
		boolean[] bar = box(mx, my, mz, 1, 22, 2, 6, 2, 6); // 22 x 5 x 5, centre y = z = 4
		boolean[] copy = bar.clone();
		xPalagyi pal = new xPalagyi(mx, my, mz, bar);
		boolean[] skel = pal.thinning();
		// Thinning must not write into the mask it was given.
		assertArrayEquals(copy, bar);
		int n = 0, ends = 0;
		for (int p = 0; p < skel.length; p++) {
			if (!skel[p]) continue;
			n++;
			assertEquals(4, p / mx % my);
			assertEquals(4, p / (mx * my));
			int nb = neighbours(skel, mx, my, mz, p);
			// Line voxels have two neighbours and ends have one; exactly two ends below rules out
			// branches.
			assertTrue(nb == 1 || nb == 2);
			if (nb == 1) ends++;
		}
		assertEquals(2, ends);
		// The check lets the ends be shortened by up to 8 of the 22 columns, but no more.
		assertTrue(n >= 14, "line of " + n + " voxels");
		// Exactly one 26-connected component, so the line is not broken anywhere.
		assertEquals(1, xnLabeln.labelnBuf(mx, my, mz, skel, false).length);
	}

	@Test
	void ringKeepsItsLoopAndHollowBoxItsCavity() {
		// square ring 3 voxels thick around a 3 x 3 hole, 3 slices high
		int mx = 11, my = 11, mz = 5;
		boolean[] ring = box(mx, my, mz, 1, 9, 1, 9, 1, 3);
		for (int z = 1; z <= 3; z++)
			for (int y = 4; y <= 6; y++)
				for (int x = 4; x <= 6; x++) ring[x + y * mx + z * mx * my] = false;
		xnPalagyi pal = new xnPalagyi(mx, my, mz, ring);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The stream is static, so every xnPalagyi logs into this buffer until it is set back
		// below.
		xnPalagyi.ps = new PrintStream(log, true);
		pal.doLog = true;
		pal.thinning();
		xnPalagyi.ps = System.out;
		assertTrue(log.toString().contains("iteration 1:"));
		for (int p = 0; p < pal.result.length; p++)
			if (pal.result[p]) assertEquals(2, neighbours(pal.result, mx, my, mz, p), "closed loop at " + p);
		// Only the lengths of the two results are compared, i.e. that both cover the whole volume.
		assertEquals(new xPalagyi(mx, my, mz, ring).thinning().length, pal.result.length);

		// 7^3 box with a 1-voxel cavity: the thinned set still encloses it
		boolean[] hollow = box(9, 9, 9, 1, 7, 1, 7, 1, 7);
		hollow[4 + 4 * 9 + 4 * 81] = false;
		boolean[] skel = new xPalagyi(9, 9, 9, hollow).thinning();
		// white voxels reached from the corner by face steps: the cavity is not among them
		boolean[] seen = new boolean[skel.length];
		int[] stack = new int[skel.length];
		int sp = 0;
		// The flood fill starts at corner voxel 0, which lies outside the box because the box
		// starts at 1.
		stack[sp++] = 0;
		seen[0] = true;
		while (sp > 0) {
			int p = stack[--sp];
			for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
				int x = p % 9 + d[0], y = p / 9 % 9 + d[1], z = p / 81 + d[2], q = x + 9 * y + 81 * z;
				// Only the 6 face steps are taken, so the fill cannot slip through diagonal gaps
				// between skeleton voxels.
				if (x < 0 || y < 0 || z < 0 || x > 8 || y > 8 || z > 8 || seen[q] || skel[q]) continue;
				seen[q] = true;
				stack[sp++] = q;
			}
		}
		// The cavity voxel must be neither kept by thinning nor reached from outside.
		assertTrue(!skel[4 + 4 * 9 + 4 * 81] && !seen[4 + 4 * 9 + 4 * 81]);
	}
}
