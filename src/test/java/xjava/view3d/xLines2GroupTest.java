package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class xLines2GroupTest {

	/** x from 2 to 7 (6 cells) is centred to -3..2, and the bounds say so. */
	@Test
	void boundsOfAnEvenExtentAreTheCentredOnes() {
		Vector3f[] p = {new Vector3f(2, 0, 0), new Vector3f(7, 0, 0)};
		xLines2Group g = new xLines2Group(new Appearance());
		g.groupsFromPoints(p, new float[] {0, 1}, 0.01f, 5, false, false);
		// groupsFromPoints shifts the points in place by 5.
		assertEquals(-3f, p[0].x);
		assertEquals(2f, p[1].x);
		assertEquals(-3f, g.minx);
		// minx and maxx report the shifted bounds, not the input ones.
		assertEquals(2f, g.maxx);
	}

	/** Without values the points build one plainly coloured line. */
	@Test
	void pointsWithoutValuesBuildALine() {
		xLines2Group g = new xLines2Group(new Appearance());
		g.groupsFromPoints(new Vector3f[] {new Vector3f(0, 0, 0), new Vector3f(1, 0, 0)}, null, 0.01f, 5, false, false);
		assertEquals(1, g.groups.length);
	}

	/** Speed is the step between neighbours over the value step: 1, 1, 2 gives the lowest colour twice, then the highest. */
	@Test
	void speedIsTheStepBetweenNeighbours() {
		Vector3f[] p = {new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 2, 0), new Vector3f(0, 2, 2)};
		// With 512 colours the highest index is 511; the steps 1, 1 and 2 per value step of 1 fill
		// the two ends of the scale.
		assertArrayEquals(new int[] {0, 0, 511, 511}, xLines2Group.calcSpeedIndices(512, p, new float[] {0, 1, 2, 3}, 1));
	}
}
