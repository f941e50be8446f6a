package xjava.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class xDisplayTest {

	/** Grey value shown at the centre of image pixel (x, y) of the window. */
	static int shownGrey(xDisplay d, int x, int y) {
		BufferedImage bi = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
		d.paintMethod(bi.getGraphics());
		Insets in = d.getInsets();
		int cw = d.getWidth() - in.left - in.right, ch = d.getHeight() - in.top - in.bottom;
		return bi.getRGB(in.left + (int)((x + 0.5) * cw / d.getImageWidth()),
			in.top + (int)((y + 0.5) * ch / d.getImageHeight())) & 0xff;
	}

	@Test
	void dispImaShowsTheStretchedImage() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		double[] data = {10, 20, 30, 60, 35, 10, 60, 10};
		xDisplay d = xDisplay.DispIma(4, 2, data, "test", false, 2);
		try {
			assertEquals(4, d.getImageWidth());
			assertEquals(2, d.getImageHeight());
			int[] shown = new int[8];
			for (int i = 0; i < 8; i++) shown[i] = shownGrey(d, i % 4, i / 4);
			assertArrayEquals(new int[] {0, 51, 102, 255, 128, 0, 255, 0}, shown);
		} finally {
			d.dispose();
		}
	}

	@Test
	void scalingModes() {
		int[] v = {-20, 0, 100, 200, 300};
		// 0: as they are, clipped to 0..255
		assertArrayEquals(new int[] {0, 0, 100, 200, 255}, xDisplay.toGrey(v, 0, false));
		// 1: 255*v/max
		assertArrayEquals(new int[] {0, 0, 85, 170, 255}, xDisplay.toGrey(v, 1, false));
		// 2: min..max to 0..255
		assertArrayEquals(new int[] {0, 16, 96, 175, 255}, xDisplay.toGrey(v, 2, false));
		// a constant image has no range to stretch
		assertArrayEquals(new int[] {0, 0}, xDisplay.toGrey(new float[] {7, 7}, 2, false));
		// unsigned reading (DispImaU): byte -1 is 255, the maximum
		assertArrayEquals(new int[] {0, 128, 255}, xDisplay.toGrey(new byte[] {0, (byte)128, (byte)255}, 1, true));
		assertArrayEquals(new int[] {128, 255, 0}, xDisplay.toGrey(new byte[] {0, 127, (byte)128}, 2, false));
		// masks are black and white in every mode
		assertArrayEquals(new int[] {255, 0}, xDisplay.toGrey(new boolean[] {true, false}, 0, false));
	}

	@Test
	void colorScaleWithPowerPicksTheLinearColourOfThePoweredFraction() {
		Color[] lin = xDisplay.makeColorLutCC(11);
		Color[] sq = xDisplay.makeColorLutCC(11, 2.);
		assertEquals(lin[0], sq[0]);
		assertEquals(lin[3], sq[5]);   // (5/10)^2*10 = 2.5 -> 3
		assertEquals(lin[10], sq[10]);
		assertEquals(new Color(0, 0, 255), lin[0]);
	}
}
