/*
 * Checks labelling on masks drawn as strings, where '#' is set and rows are joined in raster
 * order. The mask helper is also used by xMorphOpsTest. The tests fix how labelnBuf orders
 * components and indices, and the slice form's {in-slice index, slice} pairs. They also cover the
 * data form, which splits different values and skips one background value, the labels of labeln,
 * and how mask2buf groups indices by value.
 */
package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Connected-component labelling: 8-connected in 2D, 26-connected in 3D, equal values in data. */
class xnLabelnTest {

	static boolean[] mask(String... rows) {
		StringBuilder sb = new StringBuilder();
		for (String r : rows) sb.append(r);
		boolean[] m = new boolean[sb.length()];
		for (int i = 0; i < m.length; i++) m[i] = sb.charAt(i) == '#';
		return m;
	}

	@Test
	void diagonalPixelsJoinIn2D() {
		boolean[] m = mask(
			"#..#.",
			".#.#.",
			"....#",
			"##...");
		int[][] comp = xnLabeln.labelnBuf(5, 4, 1, m, false);
		assertEquals(3, comp.length);
		// components in the raster order of their first pixel, indices ascending
		assertArrayEquals(new int[] {0, 6}, comp[0]);
		// 3 = (3,0) and 8 = (3,1) share an edge, while 8 and 14 = (4,2) meet only at a corner.
		assertArrayEquals(new int[] {3, 8, 14}, comp[1]);
		assertArrayEquals(new int[] {15, 16}, comp[2]);
	}

	@Test
	void cornerVoxelsJoinIn3DAndSlicesGiveIndexSlicePairs() {
		// 4 x 3 x 3: (0,0,0)-(1,1,1)-(2,2,2) touch at corners; (3,0,0) stands alone
		boolean[] m = new boolean[36];
		// Indices 0, 17 and 34 are (0,0,0), (1,1,1) and (2,2,2).
		m[0] = m[1 + 4 + 12] = m[2 + 8 + 24] = m[3] = true;
		int[][] comp = xnLabeln.labelnBuf(4, 3, 3, m, false);
		assertEquals(2, comp.length);
		assertArrayEquals(new int[] {0, 17, 34}, comp[0]);
		assertArrayEquals(new int[] {3}, comp[1]);
		boolean[][] sl = new boolean[3][12];
		for (int i = 0; i < 36; i++) sl[i / 12][i % 12] = m[i];
		int[][][] pairs = xnLabeln.labelnBuf(4, 3, 3, sl, false);
		assertEquals(2, pairs.length);
		// Voxel 17 lies in slice 1 at in-slice index 5, given as {index, slice}.
		assertArrayEquals(new int[] {5, 1}, pairs[0][1]);
		assertArrayEquals(new int[] {3, 0}, pairs[1][0]);
	}

	@Test
	void dataValuesLabelApartAndBackgroundIsLeftOut() {
		int[] data = {
			5, 5, 7, 0,
			0, 7, 7, 0,
			9, 9, 9, 5};
		// background 9: 5|5, the 7s, the 0s (two pieces), the lone 5
		int[][] buf = xnLabeln.labelnBuf(4, 3, data, 9, false);
		assertEquals(5, buf.length);
		assertArrayEquals(new int[] {0, 1}, buf[0]);
		assertArrayEquals(new int[] {2, 5, 6}, buf[1]);
		assertArrayEquals(new int[] {3, 7}, buf[2]);
		assertArrayEquals(new int[] {4}, buf[3]);
		int[] lbl = xnLabeln.labeln(4, 3, 1, data, 9, false);
		// Labels run from 1 in the order of the components above, and the value-9 background gets
		// 0.
		assertArrayEquals(new int[] {1, 1, 2, 3, 4, 2, 2, 3, 0, 0, 0, 5}, lbl);
		float[] f = new float[data.length];
		for (int i = 0; i < f.length; i++) f[i] = data[i];
		// Float data gives the same 5 components.
		assertEquals(5, xnLabeln.labelnBuf(4, 3, 1, f, 9, false).length);
	}

	@Test
	void mask2bufListsEachValueButTheExcluded() {
		// 0 is excluded; the groups come by rising value: -1 at index 2, then 3 at indices 0 and
		// 3.
		int[][] buf = xnLabeln.mask2buf(new int[] {3, 0, -1, 3, 0}, new int[] {0});
		assertEquals(2, buf.length);
		assertArrayEquals(new int[] {2}, buf[0]);
		assertArrayEquals(new int[] {0, 3}, buf[1]);
	}
}
