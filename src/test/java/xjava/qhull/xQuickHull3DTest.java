/*
 * Runs the hull program on a small TIFF slice stack and checks that voxels inside the hull of the
 * thresholded voxels keep their input values.
 */
package xjava.qhull;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xQuickHull3DTest {

	@TempDir
	Path tmp;

	/** The program writes the image volume masked by the hull, not the mask: voxels inside keep their value. */
	@Test
	void mainWritesTheMaskedVolume() throws Exception {
		xDelaunayTest.xdata();
		int mx = 10, my = 9, mz = 6;
		Path in = Files.createDirectories(tmp.resolve("in"));
		for (int z = 0; z < mz; z++) {
			int[] s = new int[mx * my];
			// Eight corners valued 200, within the -t 100 255 range, span the box x 2..7, y 2..6,
			// z 1..4.
			if (z == 1 || z == 4)
				for (int y : new int[] {2, 6})
					for (int x : new int[] {2, 7}) s[x + y * mx] = 200;
			// Inside the box but below the threshold, so only masking keeps its 150.
			if (z == 2) s[5 + 4 * mx] = 150;
			xImageVolIO.writeIma(in.resolve(String.format("s%02d.tif", z)).toString(), s, mx, my);
		}
		String out = tmp.resolve("out").toString();

		xQuickHull3D.main(new String[] {"-i", in.toString(), "-o", out, "-p", "m", "-t", "100", "255"});

		int[][] m = (int[][])xImageVolIO.nreadVol(out, 'i', false)[3];
		assertEquals(150, m[2][5 + 4 * mx]);
		// Also inside the box, but 0 in the input.
		assertEquals(0, m[3][4 + 3 * mx]);
	}
}
