package xjava.pixgroup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xPixgroupTest {

	/** A uniform image merges into one region, which is kept. */
	@Test
	void uniformImageIsOneRegion() {
		xPixgroup pg = new xPixgroup(new int[4][5]);
		pg.calculate();
		assertEquals(1, pg.getAnzRegions());
		// 4 x 5 = 20 pixels.
		assertEquals(20, pg.getPixbuf(0).length);
	}

	/** Two halves of different values give two regions, also the one holding pixel 0. */
	@Test
	void twoHalvesAreTwoRegions() {
		int[][] im = new int[4][6];
		for (int[] row : im) for (int x = 3; x < 6; x++) row[x] = 10;
		xPixgroup pg = new xPixgroup(im);
		// A limit of 0.5 is far below the step of 10, so the halves stay apart.
		pg.setMaxdiff(0.5);
		pg.calculate();
		assertEquals(2, pg.getAnzRegions());
		// The values come back in the order 0, then 10.
		assertArrayEquals(new double[] {0, 10}, pg.getPixbufVal());
	}
}
