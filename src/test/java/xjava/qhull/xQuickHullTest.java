package xjava.qhull;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.colorimetry.xColorimetry;
import xjava.file.xImageVolIO;

class xQuickHullTest {

	@TempDir
	Path tmp;

	/** The program masks the volume by the convex hull (run through qconvex and qdelaunay) of the voxels within the thresholds: eight corners give their box. */
	@Test
	void mainMasksHullOfThresholdedVoxels() throws Exception {
		xDelaunayTest.xdata();
		int mx = 10, my = 9, mz = 6;
		Path in = Files.createDirectories(tmp.resolve("in"));
		for (int z = 0; z < mz; z++) {
			int[] s = new int[mx * my];
			// The background of 50 is below the threshold 100, so only the corners shape the hull.
			// Voxels inside keep 50.
			Arrays.fill(s, 50);
			if (z == 1 || z == 4)
				for (int y : new int[] {2, 6})
					for (int x : new int[] {2, 7}) s[x + y * mx] = 200;
			xImageVolIO.writeIma(in.resolve(String.format("s%02d.tif", z)).toString(), s, mx, my);
		}
		String out = tmp.resolve("out").toString();

		xQuickHull.main(new String[] {"-i", in.toString(), "-o", out, "-p", "m", "-t", "100", "255"});

		int[][] m = (int[][])xImageVolIO.nreadVol(out, 'i', false)[3];
		for (int z = 0; z < mz; z++)
			for (int y = 0; y < my; y++)
				for (int x = 0; x < mx; x++) {
					boolean inside = z >= 1 && z <= 4 && y >= 2 && y <= 6 && x >= 2 && x <= 7;
					// Voxels on the box faces lie on the hull boundary and are not checked.
					boolean onFace = z == 1 || z == 4 || y == 2 || y == 6 || x == 2 || x == 7;
					if (inside && !onFace) assertEquals(50, m[z][x + y * mx], "inside at " + x + "," + y + "," + z);
					if (!inside) assertEquals(0, m[z][x + y * mx], "outside at " + x + "," + y + "," + z);
				}
	}

	/**
	 * Debian's qdelaunay refuses the optimal colours of D50 in 8 nm steps plain and with Qz ("wide
	 * merge"), QbB is no option of it, but Q12 triangulates them; the tetraeders fill the hull
	 * (qconvex FA: 337957).
	 */
	@Test
	void triangulatesOptimalColoursThatNeedQ12() throws Exception {
		xDelaunayTest.xdata();
		xQuickHull h = new xQuickHull(xColorimetry.col2point3D(
				xColorimetry.makeOptCols(xColorimetry.lightIllumWeightsXYZ(340, 830, 8, "D50"), 0)));

		h.calcTria();

		// The volume is compared within 1.
		assertEquals(337957, h.calcVolume2D3D(), 1);
	}
}
