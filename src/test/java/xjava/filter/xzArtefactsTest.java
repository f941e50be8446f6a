/*
 * Writes a 32x32 RGB gradient and runs xzArtefacts with one horizontal and one vertical stripe. It
 * checks only that the program writes its output with the "xo" prefix into the given folder, whose
 * path here ends in a separator.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Synthetic stripes added to a colour image and removed again. */
class xzArtefactsTest {

	@Test
	void colourImageWithDefaultNormalizationIsWritten(@TempDir Path tmp) {
		int w = 32, h = 32;
		int[] pix = new int[w * h];
		for (int i = 0; i < pix.length; i++) pix[i] = new Color(60 + i % 32, 90, 120 + i / 32).getRGB();
		String in = tmp.resolve("rgb.tif").toString();
		xImageVolIO.writeRgbIma(in, pix, w, h);
		xzArtefacts.main(new String[] {"-i", in, "-o", tmp.toString() + "/", "-nh", "1", "-nv", "1", "-maw", "4", "-s", "3"});
		assertTrue(tmp.resolve("xorgb.tif").toFile().exists());
	}
}
