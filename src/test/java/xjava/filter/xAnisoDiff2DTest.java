/*
 * Checks the anisotropic diffusion filter of xAnisoDiff2D, both as a program run on an image file
 * and through anisoDiffPm called directly on a float array.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** The anisotropic diffusion program. */
class xAnisoDiff2DTest {

	@Test
	void peronaMalikTakesPixelWidthsAndNeighbourhood(@TempDir Path tmp) {
		int[] ima = new int[16 * 16];
		Arrays.fill(ima, 100);
		// The top eight rows become 200 and the rest stay 100, giving one horizontal edge.
		for (int i = 0; i < 8 * 16; i++) ima[i] = 200;
		String in = tmp.resolve("a.tif").toString();
		xImageVolIO.writeIma(in, ima, 16, 16);
		// Only the existence of the output, named with x before the input name, is checked.
		xAnisoDiff2D.main(new String[] {"-i", in, "-o", tmp.toString(), "-mp", "-my", "1", "2", "-mx", "4", "-n", "2"});
		assertTrue(tmp.resolve("xa.tif").toFile().exists());
	}

	@Test
	void peronaMalikTakesNeighbourhood26() {
		float[] ima = new float[8 * 8];
		for (int i = 0; i < 4 * 8; i++) ima[i] = 200;
		float[] out = xAnisoDiff2D.anisoDiffPm(8, 8, ima, 1, 1, 1f / 12f, 2, 10f, 1f, 26, false, false);
		// On a single 2D image, neighbourhood 26 is expected to give exactly the same result as
		// neighbourhood 8.
		assertArrayEquals(xAnisoDiff2D.anisoDiffPm(8, 8, ima, 1, 1, 1f / 12f, 2, 10f, 1f, 8, false, false), out);
	}
}
