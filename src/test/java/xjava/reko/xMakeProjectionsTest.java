package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xMakeProjectionsTest {

	@TempDir
	Path tmp;

	/**
	 * Every projection of a centred disc of radius r (density 1) is the chord length 2*sqrt(r*r - s*s), in units of
	 * half the image width, times the factor.
	 */
	@Test
	void mainProjectsDiscToChordLengths() {
		int n = 41;
		// c = 20 is half the width, so the full chord 2r/c * 100 = 1.2 * 100 = 120.
		double c = (n - 1) / 2., r = 12;
		float[] disc = new float[n * n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) disc[x + y * n] = Math.hypot(x - c, y - c) < r ? 1f : 0f;
		String in = tmp.resolve("disc.tif").toString();
		xImageVolIO.writeIma32(in, disc, n, n);

		xMakeProjections.main(new String[] {"-i", in, "-o", tmp.toString(), "-p", "s", "-n", "12", "-f", "100"});

		int[][] sino = xImageVolIO.readIma(tmp.resolve("sdisc.tif").toString());
		assertArrayEquals(new int[] {n, 12}, sino[1]);
		for (int p = 0; p < 12; p++) {
			double chord = 2 * r / c * 100;
			// Column 20 is the centre s = 0 and may differ by 8 %, about 9.6.
			assertEquals(chord, sino[0][20 + p * n], 0.08 * chord, "centre of projection " + p);
			// Columns 12 and 28 lie at s = -8 and +8; 120 * sqrt(1 - 64/144) is about 89.4.
			assertEquals(chord * Math.sqrt(1 - 64 / (r * r)), (sino[0][12 + p * n] + sino[0][28 + p * n]) / 2., 0.08 * chord, "s = +-8 of projection " + p);
			// Column 2 is at |s| = 18 > r, fully outside the disc.
			assertEquals(0, sino[0][2 + p * n], 1, "outside, projection " + p);
		}
	}

	/** The last detector column of a uniform 16x16 image is projected too: the 90 degree projection mirrors the first. */
	@Test
	void mainFillsLastDetectorColumn() {
		int n = 16;
		float[] ima = new float[n * n];
		java.util.Arrays.fill(ima, 100f);
		String in = tmp.resolve("u.tif").toString();
		xImageVolIO.writeIma32(in, ima, n, n);

		xMakeProjections.main(new String[] {"-i", in, "-o", tmp.toString(), "-n", "4", "-f", "10"});

		int[] sino = xImageVolIO.readIma(tmp.resolve("xu.tif").toString())[0];
		// Row 3 must equal row 0 reversed, x against n - 1 - x.
		for (int x = 0; x < n; x++) assertEquals(sino[n - 1 - x], sino[x + 3 * n], "x = " + x);
		// Column n - 1 of every row must be filled, not left at 0.
		for (int p = 0; p < 4; p++) assertTrue(sino[n - 1 + p * n] > 0, "projection " + p);
	}

	/** A non-square image is not projected: main reports it and writes no sinogram instead of failing. */
	@Test
	void mainSkipsNonSquareImage() {
		String in = tmp.resolve("r.tif").toString();
		xImageVolIO.writeIma32(in, new float[16 * 8], 16, 8);

		xMakeProjections.main(new String[] {"-i", in, "-o", tmp.toString(), "-n", "4"});

		// Without -p the name gets the prefix x, as for xu.tif above.
		assertTrue(!tmp.resolve("xr.tif").toFile().exists());
	}
}
