/*
 * Builds a group from two faces at x 2 and 7 and checks that the face arrays themselves are
 * shifted to -3 and 2, and that the reported minimum and maximum x agree.
 */
package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Appearance;

import org.junit.jupiter.api.Test;

class xArtzy2GroupTest {

	/** x from 2 to 7 (6 cells) is centred to -3..2, and the bounds say so. */
	@Test
	void boundsOfAnEvenExtentAreTheCentredOnes() {
		int[][] faces = {{2, 0, 0, 0}, {7, 0, 0, 0}};
		xArtzy2Group g = new xArtzy2Group(new int[][][] {faces}, false, new Appearance());
		assertArrayEquals(new int[] {-3, 2}, new int[] {faces[0][0], faces[1][0]});
		assertEquals(-3f, g.getMinCoord()[0]);
		assertEquals(2f, g.getMaxCoord()[0]);
	}
}
