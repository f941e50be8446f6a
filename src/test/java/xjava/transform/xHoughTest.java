/*
 * Draws a circle of radius 30 around (60, 68) into a 128 x 128 image and writes it to a temporary
 * file. It then runs the Hough program's main with standard output captured, and checks the
 * printed circle count, centre and radius.
 */
package xjava.transform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Circle search of the Hough program. */
class xHoughTest {

	@Test
	void programFindsTheDrawnCircle(@TempDir Path tmp) {
		int w = 128, h = 128;
		int[] im = new int[w * h];
		// 3600 steps of a tenth of a degree give far more samples than the circle's roughly 188
		// pixels, so the rounded points leave no gap.
		for (int t = 0; t < 3600; t++) {
			double an = 2 * Math.PI * t / 3600;
			im[(int) Math.round(60 + 30 * Math.cos(an)) + (int) Math.round(68 + 30 * Math.sin(an)) * w] = 255;
		}
		String in = tmp.resolve("circle.tif").toString();
		xImageVolIO.writeIma(in, im, w, h);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			xHough.main(new String[] {"-i", in, "-mc", "64", "64", "16", "-rm", "20", "50"});
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s.contains("Number of circles: 1"), s);
		assertTrue(s.contains("cx = 60.0), cy = 68.0), rr = 30.0"), s);
	}
}
