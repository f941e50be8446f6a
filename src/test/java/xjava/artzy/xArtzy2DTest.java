package xjava.artzy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Border traces of 2D pixel masks. */
class xArtzy2DTest {

	@Test
	void lonePixelIsTracedOnAllFourSides() {
		// the trace of a single pixel in a 1x1 image visits it in four orientations
		int[][][] t = xArtzy2D.artzy2D(1, 1, new boolean[] {true});
		assertEquals(1, t.length);
		assertEquals(4, t[0].length);
		// The longer overload, given 0, 0, 3, also yields four entries.
		assertEquals(4, xArtzy2D.artzy2D(1, 1, new boolean[] {true}, 0, 0, 3).length);
	}
}
