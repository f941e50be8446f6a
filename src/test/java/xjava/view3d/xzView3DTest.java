/*
 * Writes a 3x3x3 gray-value volume to a temporary folder and points the static image path at it.
 * It then runs the gray-value mask action with thresholds 9..11 and counts the voxel faces of the
 * returned group. The static path is shared state, so the old value is restored in finally.
 */
package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xzView3DTest {

	/** Gray values 0..26 in a 3x3x3 volume; -w 9,11 keeps the row x = 0..2 at y = 0, z = 1: 14 voxel faces. */
	@Test
	void grayValueMaskKeepsOnlyTheThresholdRange(@TempDir Path tmp) {
		// Building the view needs a display, so the test is skipped on headless machines.
		assumeFalse(GraphicsEnvironment.isHeadless());
		int[] vol = new int[27];
		// Each voxel's value is its index x + 3y + 9z, so 9, 10 and 11 are x = 0..2 at y = 0, z =
		// 1.
		for (int i = 0; i < vol.length; i++) vol[i] = i;
		xImageVolIO.writeVol(tmp + "/", "g", false, false, vol, new int[] {3, 3, 3}, null);
		String old = xzView3D.imaPaath;
		try {
			xzView3D.imaPaath = tmp + "/";
			xzView3D v = new xzView3D();
			v.doWhat = 5;
			v.choice = -1;
			v.grayVal = true;
			v.lthres = 9;
			v.uthres = 11;
			int faces = 0;
			for (int[][] f : ((xArtzy2Group) v.implementedActions()).artzy) faces += f.length;
			// Three voxels in a row have 3 * 6 = 18 faces; the two touching pairs hide 2 * 2 of
			// them, leaving 14.
			assertEquals(14, faces);
		} finally {
			xzView3D.imaPaath = old;
		}
	}
}
