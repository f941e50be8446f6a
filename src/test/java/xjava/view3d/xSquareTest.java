/*
 * Builds one xSquare from a single voxel at (1, 1, 1) with all six face orientations and reads the
 * quad geometry from the first child of its scene node. For each face it checks three things
 * against the matching xArtzy3D.neighVoxel direction: the vertex winding, the normals, and that
 * every vertex lies half a voxel out from the scaled centre.
 */
package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

import xjava.artzy.xArtzy3D;

/** The voxel faces of the mask view (xArtzy2Group) must face outwards, or back-face culling hides them. */
class xSquareTest {

	@Test
	void facesOfAVoxelRunCounterClockwiseSeenFromOutside() {
		// Each face entry is {x, y, z, orientation}, so this gives orientations 0..5 on the same
		// voxel.
		int[][] faces = new int[6][];
		for (int o = 0; o < 6; o++)
			faces[o] = new int[] {1, 1, 1, o};
		float[] dxyz = {1, 2, 3};
		Shape3D shape = (Shape3D) new xSquare(new int[][][] {faces}, dxyz, null, 0.3f).getChild().getChild(0);
		QuadArray q = (QuadArray) shape.getGeometry();
		// Six faces of four vertices give 24 vertices, so coordinates and normals each hold 24 * 3
		// = 72 floats.
		assertEquals(24, q.getVertexCount());
		float[] c = new float[72], n = new float[72];
		q.getCoordinates(0, c);
		q.getNormals(0, n);
		for (int f = 0; f < 6; f++) {
			Vector3f out = new Vector3f(xArtzy3D.neighVoxel[f][0], xArtzy3D.neighVoxel[f][1], xArtzy3D.neighVoxel[f][2]);
			Vector3f v0 = vec(c, 4 * f), e1 = vec(c, 4 * f + 1), e2 = vec(c, 4 * f + 2);
			e1.sub(v0);
			e2.sub(v0);
			Vector3f wind = new Vector3f();
			// The cross product of the first two edges points outwards only when the vertices run
			// counter-clockwise seen from outside.
			wind.cross(e1, e2);
			assertTrue(wind.dot(out) > 0, "face " + f);
			for (int k = 0; k < 4; k++) {
				assertTrue(vec(n, 4 * f + k).dot(out) > 0.5f);
				// on the voxel side: centre (1,1,1) * dxyz plus half a voxel outwards
				Vector3f p = vec(c, 4 * f + k);
				// Face f lies on axis f / 2, with even f on the plus side; e.g. f = 3 gives axis y
				// and the odd side, so the expected y is (1 - 0.5) * 2 = 1.0.
				int a = f / 2;
				assertEquals((1 + 0.5f * (f % 2 == 0 ? 1 : -1)) * dxyz[a], a == 0 ? p.x : a == 1 ? p.y : p.z, 1e-6);
			}
		}
	}

	/**
	 * Vertex i of a flat xyz array starts at offset 3 * i.
	 */
	static Vector3f vec(float[] a, int i) {
		return new Vector3f(a[3 * i], a[3 * i + 1], a[3 * i + 2]);
	}
}
