/*
 * Tests xRGB2Lab.extractLab and meanStdDev. extractLab turns a 2x2 packed-RGB image into an array
 * holding the input pixels, a grey image of each pixel's L*, an image keeping each pixel's a*, b*
 * at the given L* 60, and the image size. meanStdDev returns per-channel mean and spread as Lab
 * colours.
 */
package xjava.colorimetry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class xRGB2LabTest {

	@Test
	void splitsAnImageIntoLightnessAndChromaImages() {
		int[] pix = { new Color(255, 0, 0).getRGB(), new Color(128, 128, 128).getRGB(), new Color(0, 0, 255).getRGB(),
			new Color(255, 255, 255).getRGB() };
		// The pixels are red, mid grey, blue and white. The last argument fixes the L* 60 at which
		// the chroma image is drawn.
		int[][] res = xRGB2Lab.extractLab(2, 2, pix, null, "sRGB", "D65", new xColorimetry(60, 0, 0, "Lab"));
		assertArrayEquals(pix, res[0]);
		assertArrayEquals(new int[] { 2, 2 }, res[3]);
		// lightness image: neutral greys of the pixels' L*
		Color[] l = new Color[4], ab = new Color[4];
		for (int i = 0; i < 4; i++) {
			l[i] = new Color(res[1][i]);
			ab[i] = new Color(res[2][i]);
			assertEquals(l[i].getRed(), l[i].getGreen(), 1, l[i].toString());
			assertEquals(l[i].getRed(), l[i].getBlue(), 1, l[i].toString());
		}
		assertEquals(127, l[1].getRed(), 1);
		assertTrue(l[3].getRed() >= 254 && l[2].getRed() < l[0].getRed() - 40, l[2] + " " + l[0]);
		// Red and the 128 grey have nearly equal L*, so their grey levels differ by at most 1.
		assertEquals(l[0].getRed(), l[1].getRed(), 1);
		// chroma image: hue and chroma kept at L* 60, so red stays reddish, blue bluish, grey grey
		assertTrue(ab[0].getRed() > 200 && ab[0].getGreen() < 100, ab[0].toString());
		assertTrue(ab[2].getBlue() > 200 && ab[2].getRed() < ab[2].getBlue(), ab[2].toString());
		assertEquals(ab[1].getRed(), ab[1].getBlue(), 1);
		assertEquals(ab[1].getRed(), ab[3].getRed(), 1);
	}

	@Test
	void meanAndStandardDeviationPerChannel() {
		// The means are (50, 0, 2). Each channel deviates from its mean by the same amount both
		// times: 10, 10 and 2. The squared sums 200, 200 and 8 are divided by n - 1 = 1, giving
		// sqrt(200), sqrt(200) and sqrt(8).
		xColorimetry[] ms = xRGB2Lab.meanStdDev(new xColorimetry[] { new xColorimetry(40, 10, 0, "Lab"), new xColorimetry(60, -10, 4, "Lab") });
		assertEquals("Lab", ms[0].gettyp());
		assertArrayEquals(new double[] { 50, 0, 2, Math.sqrt(200), Math.sqrt(200), Math.sqrt(8) },
			new double[] { ms[0].get(0), ms[0].get(1), ms[0].get(2), ms[1].get(0), ms[1].get(1), ms[1].get(2) }, 1e-9);
	}
}
