/*
 * Builds a 64x64 test image and matches it against itself shifted by (3, 2) through
 * crossMatchFile. It expects the returned shift to undo that shift within one pixel. It then runs
 * main with downsampling factor 2 and checks that the output image is written.
 */
package xjava.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xMatch2DTest {

	@TempDir
	Path tmp;

	/** One image and a shift: it is matched against itself translated by that shift. Downsampling needs no shift. */
	@Test
	void matchesASingleImageAgainstItsTranslation() {
		int mx = 64, my = 64;
		int[] ima = new int[mx * my];
		// A sine-cosine pattern plus a bright disc of radius sqrt(60) centred at (30, 20) gives
		// the image structure in both directions.
		for (int y = 0; y < my; y++)
			for (int x = 0; x < mx; x++)
				ima[x + y * mx] = (int) (100 + 80 * Math.sin(x / 5.) * Math.cos(y / 7.)
					+ ((x - 30) * (x - 30) + (y - 20) * (y - 20) < 60 ? 60 : 0));
		String a = tmp.resolve("a.tif").toString();
		xImageVolIO.writeIma(a, ima, mx, my);

		// Element [1] of the result is the found shift. It is expected near (-3, -2), the negative
		// of the shift applied.
		double[] s = xMatch2D.crossMatchFile(a, null, null, "x", new double[] {3, 2}, 1, 1, 'v',
			null, null, false, true, false, "", "")[1];
		assertEquals(-3, s[0], 1);
		assertEquals(-2, s[1], 1);

		// -s 2 sets downsampling, and the result lands in directory o as xa.tif.
		xMatch2D.main(new String[] {"-i", a, "-j", a, "-s", "2", "-o", tmp.resolve("o").toString()});
		assertTrue(Files.exists(tmp.resolve("o/xa.tif")));
	}
}
