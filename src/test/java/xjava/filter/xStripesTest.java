/*
 * Tests stripe removal by xStripes on a smooth cosine ring pattern, with or without a random
 * offset per column or per row. A roughness measure of the column or row means shows whether
 * stripes remain. One test runs the program on a file, and the other calls waveletFilt directly on
 * grey and RGB data.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Stripe removal with the wavelet filters of xStripes. */
class xStripesTest {

	static final int W = 64, H = 64;

	// a smooth pattern; with stripes, every column (or row) gets its own offset
	static double[] image(boolean columns, boolean stripes) {
		// Seed 5 makes the offsets, and so every threshold below, repeatable; the offsets lie
		// between -20 and 20.
		Random r = new Random(5);
		double[] off = new double[W];
		for (int i = 0; i < W; i++) off[i] = stripes ? r.nextInt(41) - 20 : 0;
		double[] im = new double[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				im[x + y * W] = Math.round(100 + 60 * Math.cos(Math.hypot(x - 25, y - 35) / 9.0) + off[columns ? x : y]);
		return im;
	}

	// mean squared second difference of the column (or row) means: large for stripes
	static double roughness(double[] im, boolean columns) {
		double[] m = new double[W];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) m[columns ? x : y] += im[x + y * W] / H;
		double s = 0;
		// Each mean is compared with the average of its two neighbours: the smooth pattern gives
		// small differences, and independent offsets give large ones. m has W entries in both
		// directions, which works because W equals H.
		for (int i = 1; i < W - 1; i++) s += Math.pow(m[i] - (m[i - 1] + m[i + 1]) / 2, 2);
		return s / (W - 2);
	}

	@Test
	void programRemovesVerticalStripes(@TempDir Path tmp) {
		double[] striped = image(true, true);
		int[] pix = new int[striped.length];
		for (int i = 0; i < pix.length; i++) pix[i] = (int) striped[i];
		String in = tmp.resolve("striped.tif").toString();
		xImageVolIO.writeIma(in, pix, W, H);
		xStripes.main(new String[] {"-i", in, "-o", tmp.toString()});
		double[] out = (double[]) xImageVolIO.readImaD(tmp.resolve("xstriped.tif").toString())[0];
		// Both roughness values are taken across columns, so only vertical stripes are measured.
		double before = roughness(striped, true), after = roughness(out, true);
		assertTrue(before > 100, "before " + before);
		assertTrue(after < before / 100, "after " + after);
		assertTrue(after < 2 * roughness(image(true, false), true) + 0.1, "after " + after);
	}

	@Test
	void filterTypesWorkOnTheirDirectionAndOnEachBand() {
		double[] rows = image(false, true);
		for (char type : new char[] {'z', 'a', 'f'}) {
			// With the same other arguments, each of the three filter types must cut the row
			// roughness at least 20 times; clone keeps rows unchanged for the comparison.
			double[] fil = xStripes.waveletFilt(W, H, rows.clone(), "db2", new int[] {0, 1, 2}, 1.5, type, "sym", true, false);
			assertTrue(roughness(fil, false) < roughness(rows, false) / 20, "type " + type);
		}
		// the vertical pass leaves horizontal stripes alone
		double[] vert = xStripes.waveletFilt(W, H, rows.clone(), "db2", new int[] {0, 1, 2}, 1.5, 'z', "sym", false, false);
		assertTrue(roughness(vert, false) > roughness(rows, false) / 2);
		// RGB: vertical stripes in red only, both directions filtered, values clipped to 0..255
		double[] cols = image(true, true), clean = image(true, false);
		int[] rgb = new int[W * H];
		// Red carries the striped columns clipped to 0..255, green the clean pattern and blue a
		// constant 30. The blue check at the centre pixel thus shows that a flat band stays near
		// its value.
		for (int i = 0; i < rgb.length; i++) rgb[i] = new Color((int) Math.max(0, Math.min(255, cols[i])), (int) clean[i], 30).getRGB();
		int[] fil = xStripes.waveletFilt(W, H, rgb, 8, 3, "haar", new int[] {0, 1, 2, 3}, 1.5, 'z', "zpd", 2, 'c', false);
		double[] red = new double[W * H];
		for (int i = 0; i < red.length; i++) red[i] = new Color(fil[i]).getRed();
		assertTrue(roughness(red, true) < roughness(cols, true) / 20);
		assertEquals(30, new Color(fil[W * H / 2 + W / 2]).getBlue(), 3);
	}
}
