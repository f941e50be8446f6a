/*
 * Runs xzMakeStripArtefacts on flat-coloured RGB images through main. The files it writes with
 * prefixes xo, xr and xc are read back as the original, the striped and the filtered image, and
 * compared pixel by pixel.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Striping and its removal on a hand-made RGB image. */
class xzMakeStripArtefactsTest {

	/**
	 * No stripes are asked for (-nh 0, -nv 0), so the filtered image must keep every channel of
	 * each pixel within 1 of the original.
	 */
	@Test
	void withoutStripesTheFilteredImageKeepsTheColours(@TempDir Path tmp) {
		int w = 64, h = 64;
		int[] pix = new int[w * h];
		Arrays.fill(pix, new Color(60, 90, 120).getRGB());
		String in = tmp.resolve("rgb.tif").toString();
		xImageVolIO.writeRgbIma(in, pix, w, h);
		xzMakeStripArtefacts.main(new String[] {"-i", in, "-o", tmp.toString(), "-nh", "0", "-nv", "0", "-s", "5", "-r"});
		int[] ori = xImageVolIO.readIma(tmp.resolve("xorgb.tif").toString())[0];
		int[] fil = xImageVolIO.readIma(tmp.resolve("xcrgb.tif").toString())[0];
		for (int i = 0; i < w * h; i++) {
			Color o = new Color(ori[i]), f = new Color(fil[i]);
			assertEquals(o.getRed(), f.getRed(), 1, "red at " + i);
			assertEquals(o.getGreen(), f.getGreen(), 1, "green at " + i);
			assertEquals(o.getBlue(), f.getBlue(), 1, "blue at " + i);
		}
	}

	@Test
	void explicitStripeWithSeveralBandsHitsOnlyTheGivenBand(@TempDir Path tmp) {
		// one horizontal stripe of width 4 at row 10 in red only, with -a switching off single-band stripes
		int w = 32, h = 32;
		int[] pix = new int[w * h];
		Arrays.fill(pix, new Color(60, 90, 120).getRGB());
		String in = tmp.resolve("rgb.tif").toString();
		xImageVolIO.writeRgbIma(in, pix, w, h);
		xzMakeStripArtefacts.main(new String[] {"-i", in, "-o", tmp.toString(), "-nh", "1", "-nv", "0", "-p", "4", "10", "1", "-a"});
		int[] ori = xImageVolIO.readIma(tmp.resolve("xorgb.tif").toString())[0];
		int[] str = xImageVolIO.readIma(tmp.resolve("xrrgb.tif").toString())[0];
		// Row 12 is taken as inside the stripe, and row 20 as away from it. So red at the start of
		// row 12 is set to 255 while green and blue stay, and row 20 is unchanged.
		Color o = new Color(ori[12 * w]), s = new Color(str[12 * w]);
		assertEquals(255, s.getRed());
		assertEquals(o.getGreen(), s.getGreen());
		assertEquals(o.getBlue(), s.getBlue());
		assertEquals(ori[20 * w], str[20 * w]);
	}
}
