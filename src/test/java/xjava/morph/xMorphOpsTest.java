package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
		// Index 8 is pixel (1,1), the hole inside the ring; index 3 is pixel (3,0), which lies in
		// the background.
		assertEquals(true, filled[8]);
		assertEquals(false, filled[3]);
	}

	@Test
	void sliceWiseVolumeKeepsObjectsJoinedAcrossSlices() {
		// a 3-voxel column through 3 slices, and one lone voxel
		boolean[][] m = new boolean[3][4 * 4];
		for (int z = 0; z < 3; z++) m[z][5] = true;
		m[1][15] = true;
		// Through the slices the column is one object of 3 voxels, above the limit 2; voxel 15 of
		// slice 1 touches nothing and is dropped.
		boolean[][] open = new xnMorphOps(4, 4, 3, m).bwareaopen(2, 26);
		for (int z = 0; z < 3; z++) assertEquals(true, open[z][5]);
		assertEquals(false, open[1][15]);
	}
}
