package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class xConeTest {

	/** Each side normal of a cone whose radius falls faster than its height is unit and at right angles to the side. */
	@Test
	void steepConeHasUnitNormalsAtRightAnglesToTheSide() {
		// The radius falls from 2 to 0 over a height of 1, which makes the side steeper than 45
		// degrees.
		xCone[] cones = {
			new xCone(new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), 2f, 0f, 8, new Appearance()),
			new xCone(new Vector3f(0, -1, 0), new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), 2f, 2f, 0f, 8, new Appearance(), 'c'),
			new xCone(new Vector3f(0, -1, 0), new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), 2f, 2f, 0f, 8, new Appearance(), 'c', 0f)};
		for (xCone c : cones) {
			for (int q = 0; q < 8; q++) {
				// first edge of side quad q runs from the start ring (radius 2) to the tip
				Vector3f n = vec(c.normals, 4 * q), side = vec(c.verts, 4 * q + 1);
				side.sub(vec(c.verts, 4 * q));
				assertEquals(1f, n.length(), 1e-5f);
				assertEquals(0f, n.dot(side), 1e-5f);
			}
		}
	}

	/** A bend straight back along a first axis of negative x turns the segment onto +x. */
	@Test
	void reversedSegmentRunsBack() {
		// P1 equals P3, so the first axis runs along -x from P1 to P2 and the second runs back
		// along +x.
		Vector3f p1 = xCylinderTest.P1, p2 = xCylinderTest.P2, p3 = xCylinderTest.P3;
		xCylinderTest.assertRunsFromZeroToOne(new xCone(p1, p2, p3, 0.1f, 0.1f, 0.1f, 8, new Appearance(), 'c').verts);
		xCylinderTest.assertRunsFromZeroToOne(new xCone(p1, p2, p3, 0.1f, 0.1f, 0.1f, 8, new Appearance(), 'c', 0f).verts);
	}

	/**
	 * The i-th xyz triple of a flat coordinate array.
	 */
	static Vector3f vec(float[] a, int i) {
		return new Vector3f(a[3 * i], a[3 * i + 1], a[3 * i + 2]);
	}
}
