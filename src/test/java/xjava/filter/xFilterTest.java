package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Helpers of the two-phase segmentation. */
class xFilterTest {

	@Test
	void circularMaskCoversTheFineAxis() {
		// diameter 6 with pixels 1 wide and 0.25 high: the mask reaches 12 pixels up and down
		int[][] c = xFilter.createCircMask2D(6, 1, 0.25);
		int maxV = 0;
		for (int[] p : c) maxV = Math.max(maxV, p[1]);
		assertEquals(12, maxV);
		int[][] c3 = xFilter.createCircMask3D(6, 1, 1, 0.25);
		int maxW = 0;
		for (int[] p : c3) maxW = Math.max(maxW, p[2]);
		assertEquals(12, maxW);
	}

	@Test
	void edgeNeighboursStayInTheirRow() {
		// 3x2 image with an edge pixel at the end of the first row; pixel 3 starts the next row
		float[] src = {0, 5, 0, 5, 0, 0};
		int[] ud = xFilter.findUd(3, 2, src, new boolean[] {false, false, true, false, false, false});
		assertEquals(2, ud[2]);
		assertEquals(1, ud[1]);
		// Pixel 3 follows pixel 2 in flat order but lies in the next row, so it must stay 0.
		assertEquals(0, ud[3]);
		int[] ud3 = xFilter.findUd(3, 2, 1, src, new boolean[] {false, false, true, false, false, false});
		assertEquals(1, ud3[1]);
		assertEquals(0, ud3[3]);
	}
}
