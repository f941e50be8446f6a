package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Area opening and hole filling, which rest on the labelling of xnLabeln. */
class xMorphOpsTest {

	@Test
	void areaOpeningDropsSmallObjectsAndFillsSmallHoles() {
		boolean[] m = xnLabelnTest.mask(
			"###...#",
			"#.#..#.",
			"###....",
			".......");
		// objects: the ring of 8 and the diagonal pair of 2 (8-connected)
		assertArrayEquals(xnLabelnTest.mask(
			"###....",
			"#.#....",
			"###....",
			"......."), xMorphOps.bwareaopen(7, 4, 1, m, 3));
		// holes: the ring's hole of 1 pixel is filled, the background of 17 is kept
		boolean[] filled = xMorphOps.bwinvareaopen(7, 4, 1, m, 2);
		assertEquals(true, filled[8]);
		assertEquals(false, filled[3]);
	}

	@Test
	void sliceWiseVolumeKeepsObjectsJoinedAcrossSlices() {
		// a 3-voxel column through 3 slices, and one lone voxel
		boolean[][] m = new boolean[3][4 * 4];
		for (int z = 0; z < 3; z++) m[z][5] = true;
		m[1][15] = true;
		boolean[][] open = new xnMorphOps(4, 4, 3, m).bwareaopen(2, 26);
		for (int z = 0; z < 3; z++) assertEquals(true, open[z][5]);
		assertEquals(false, open[1][15]);
	}

	@Test
	void programFiltersTheEndSlicesByTheFaceAreaOfTheMinimumSize(@TempDir Path tmp) throws Throwable {
		// a 4 x 4 x 2 block in slices 1 and 2 and a single voxel on top of it in slice 0
		int[] v = new int[6 * 6 * 3];
		for (int z = 1; z < 3; z++) for (int y = 1; y < 5; y++) for (int x = 1; x < 5; x++) v[x + y * 6 + z * 36] = 150;
		v[2 + 2 * 6] = 150;
		String in = tmp.resolve("v").toString(), out = tmp.resolve("o").toString();
		xImageVolIO.writeVol(in, "s", v, new int[] {6, 6, 3}, new double[] {1, 1, 1});
		// 8 voxels give 4 pixels in 2D, so the single voxel of slice 0 is removed
		xnMorphOps.main(new String[] {"-f", in, "-o", out, "-t", "100", "200", "-ao", "8"});
		int[][] res = (int[][]) xImageVolIO.nreadVol(out, 'i', false)[3];
		assertEquals(0, res[0][2 + 2 * 6]);
		assertEquals(255, res[1][2 + 2 * 6]);
	}
}
