package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class xCylinderTest {

	/**
	 * P1 equals P3: the first axis runs along -x from P1 to P2, and the extension runs back along
	 * +x.
	 */
	static final Vector3f P1 = new Vector3f(1, 0, 0), P2 = new Vector3f(0, 0, 0), P3 = new Vector3f(1, 0, 0);

	/** An extension straight back along a first axis of negative x is turned onto +x. */
	@Test
	void reversedExtensionRunsBack() {
		assertRunsFromZeroToOne(new xCylinder(P1, P2, P3, 0.1f, 8, new Appearance(), 'c').verts);
		assertRunsFromZeroToOne(new xCylinder(P1, P2, P3, 0.1f, 8, new Appearance(), 'c', 0f).verts);
	}

	/** The vertices span x from 0 (P2) to 1 (P3). */
	static void assertRunsFromZeroToOne(float[] v) {
		// max starts below any value, so the first x sets it.
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < v.length; i += 3) {
			// Slightly negative x is allowed for float rounding.
			assertTrue(v[i] > -1e-5f, "x " + v[i]);
			max = Math.max(max, v[i]);
		}
		assertEquals(1f, max, 1e-5f);
	}
}
