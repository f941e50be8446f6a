/*
 * Tests of xArtzy3D.artzy3D on masks indexed x + nx*y + nx*ny*z. It returns one array per
 * connected boundary surface, and each face is given as a voxel's x, y, z plus an orientation
 * 0..5. The cases are a single voxel, a 3 x 3 x 3 block with an empty centre, and a 4 x 1 x 1 row
 * with a gap; they are checked by surface and face counts.
 */
package xjava.artzy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Boundary surfaces of voxel masks, as the 3D viewers draw them and xTriplePhase counts interfaces. */
class xArtzy3DTest {

	@Test
	void singleVoxelHasSixFaces() {
		int[][][] s = xArtzy3D.artzy3D(3, 3, 3, mask(3, new int[][] {{1, 1, 1}}));
		assertEquals(1, s.length);
		int[] o = Arrays.stream(s[0]).mapToInt(f -> f[3]).sorted().toArray();
		assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(o));
	}

	@Test
	void hollowCubeHasOuterAndInnerSurface() {
		boolean[] m = new boolean[27];
		Arrays.fill(m, true);
		m[13] = false;
		int[][][] s = xArtzy3D.artzy3D(3, 3, 3, m);
		assertEquals(2, s.length);
		// The outer surface has 6 sides of 9 faces each, 54 in all; the empty centre is enclosed
		// by 6 inner faces.
		assertEquals(54, s[0].length);
		assertEquals(6, s[1].length);
		// the inner faces look onto the empty centre
		for (int[] f : s[1])
			assertEquals(13, f[0] + xArtzy3D.neighVoxel[f[3]][0] + 3 * (f[1] + xArtzy3D.neighVoxel[f[3]][1])
					+ 9 * (f[2] + xArtzy3D.neighVoxel[f[3]][2]));
	}

	@Test
	void separateVoxelsAreSeparateSurfaces() {
		int[][][] s = xArtzy3D.artzy3D(4, 1, 1, new boolean[] {true, false, true, true});
		assertEquals(2, s.length);
		assertEquals(6, s[0].length);
		// Voxels 2 and 3 touch, so their 12 faces lose the 2 shared ones, leaving 10.
		assertEquals(10, s[1].length);
	}

	/**
	 * mask builds an n x n x n mask with the listed x, y, z voxels set.
	 */
	static boolean[] mask(int n, int[][] set) {
		boolean[] m = new boolean[n * n * n];
		for (int[] v : set)
			m[v[0] + n * v[1] + n * n * v[2]] = true;
		return m;
	}
}
