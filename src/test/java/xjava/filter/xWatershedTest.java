package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Watershed lines of the immersion algorithm (xWatershedAlgorithmI). */
class xWatershedTest {

	// grey value rising with the distance to the nearer of the minima
	static int[] basins(int w, int h, int[][] minima) {
		int[] im = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double d = Double.MAX_VALUE;
				for (int[] m : minima) d = Math.min(d, Math.hypot(x - m[0], y - m[1]));
				// The grey value is 10 + 6 * distance, capped at 250. Ridges lie where the
				// distances to two minima are equal.
				im[x + y * w] = (int) Math.min(250, 10 + 6 * d);
			}
		return im;
	}

	@Test
	void programDrawsTheRidgeBetweenTwoBasins(@TempDir Path tmp) {
		String in = tmp.resolve("basins.tif").toString();
		// Minima at x = 16 and x = 48 put the ridge at x = 32.
		xImageVolIO.writeIma(in, basins(64, 32, new int[][] {{16, 16}, {48, 16}}), 64, 32);
		xWatershedAlgorithmI.main(new String[] {"-i", in, "-o", tmp.toString()});
		int[][] res = xImageVolIO.readIma(tmp.resolve("xbasins.tif").toString());
		// res[1][0] is the width.
		assertEquals(64, res[1][0]);
		int[] ws = res[0];
		int onRidge = 0;
		for (int i = 0; i < ws.length; i++)
			if (ws[i] != 0) {
				// Watershed pixels may lie up to 2 columns off the ridge.
				assertTrue(Math.abs(i % 64 - 32) <= 2, "watershed pixel off the ridge at x = " + i % 64);
				if (i % 64 == 32) onRidge++;
			}
		// At least 30 of the 32 rows must hit x = 32 exactly.
		assertTrue(onRidge >= 30, "ridge pixels: " + onRidge);
	}

	@Test
	void oneBasinHasNoLineAndThreeBasinsMeetInLines() {
		assertEquals(0, count(xWatershedAlgorithmI.watershed(basins(40, 40, new int[][] {{20, 20}}), 40, 40)));
		// minima at the corners of a triangle: lines between each pair, none in the basins
		int[] ws = xWatershedAlgorithmI.watershed(basins(60, 60, new int[][] {{10, 10}, {50, 10}, {30, 50}}), 60, 60);
		assertTrue(count(ws) > 40);
		for (int[] m : new int[][] {{10, 10}, {50, 10}, {30, 50}})
			for (int dy = -3; dy <= 3; dy++)
				for (int dx = -3; dx <= 3; dx++)
					assertEquals(0, ws[m[0] + dx + (m[1] + dy) * 60]);
		// the line between the two upper minima runs through x = 30 near the top
		assertEquals(255, ws[30 + 5 * 60]);
		// only a part of the image: coordinates are relative to the rectangle
		int[] part = xWatershedAlgorithmI.watershed(basins(64, 32, new int[][] {{16, 16}, {48, 16}}), 64,
			new java.awt.Rectangle(8, 0, 48, 32));
		assertEquals(48 * 32, part.length);
		// The ridge at x = 32 lies at 32 - 8 = 24 inside the rectangle, so row 16 gives index 24 +
		// 16 * 48.
		assertEquals(255, part[24 + 16 * 48]);
	}

	static int count(int[] ws) {
		int n = 0;
		for (int v : ws) if (v == 255) n++;
		return n;
	}
}
