/*
 * Builds a 16x16 image whose columns 6 to 15 hold values 180 to 220 and whose other columns hold
 * 30 to 50. It runs xOtsu on it through main with "-t o" and checks that the written mask marks
 * exactly the bright pixels.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Otsu thresholding of a hand-made bimodal image. */
class xOtsuTest {

	@Test
	void otsuMarksExactlyTheBrightMode(@TempDir Path tmp) {
		int w = 16, h = 16;
		int[] pix = new int[w * h];
		int bright = 0;
		for (int i = 0; i < pix.length; i++) {
			boolean b = (i % w) >= 6;
			pix[i] = b ? 180 + (i * 7) % 41 : 30 + (i * 3) % 21;
			if (b) bright++;
		}
		String in = tmp.resolve("bimodal.tif").toString();
		xImageVolIO.writeIma(in, pix, w, h);
		xOtsu.main(new String[] {"-i", in, "-o", tmp.toString(), "-t", "o"});
		// The program writes its result under the input name with an "x" prefix into the output
		// folder.
		int[] out = xImageVolIO.readIma(tmp.resolve("xbimodal.tif").toString())[0];
		int marked = 0;
		for (int i = 0; i < out.length; i++) if (out[i] != 0) {
			marked++;
			assertTrue(pix[i] >= 180, "dark pixel " + pix[i] + " marked");
		}
		assertEquals(bright, marked);
	}
}
