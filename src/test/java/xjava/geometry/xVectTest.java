package xjava.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Angles between vectors, as the contour orientation tests use them. */
class xVectTest {

	@Test
	void parallelVectorsHaveAngleZero() {
		// acos near 1 can round to a small nonzero angle, hence the tolerance 1e-7.
		assertEquals(0, new xVect(0.3, 0.3, 0).angle(new xVect(0.3, 0.3, 0)), 1e-7);
	}

	@Test
	void clockwiseTurnOfSpatialVectorsIsReflex() {
		// their cross product points below the xy plane
		assertEquals(2 * Math.PI - Math.PI / 2, new xVect(1, 0, 0).angle(new xVect(0, -1, 1)), 1e-9);
	}
}
