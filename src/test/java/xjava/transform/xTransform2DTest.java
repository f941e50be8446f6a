package xjava.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.process.ImageProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

/** The translation program on a grey image. */
class xTransform2DTest {

	@Test
	void greyResultIsWrittenAsOneBand(@TempDir Path tmp) {
		// Skipped when headless, since the program opens display windows.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 21 x 21, a 3 x 3 block of 200 at x, y = 9..11
		int[] im = new int[21 * 21];
		for (int y = 9; y < 12; y++)
			for (int x = 9; x < 12; x++) im[x + y * 21] = 200;
		String in = tmp.resolve("in.tif").toString(), out = tmp.resolve("t.tif").toString();
		xImageVolIO.writeIma(in, im, 21, 21);
		try {
			xTransform2D.main(new String[] {"-i", in, "-tx", "3", "-ty", "2", "-o", out});
		} finally {
			// The windows the program opens are closed so they do not outlive the test.
			for (Frame f : Frame.getFrames())
				if (f instanceof xDisplay && ("Ori".equals(f.getTitle()) || "Translated / Rotated".equals(f.getTitle()))) f.dispose();
		}
		ImagePlus res = new ImagePlus(out);
		assertEquals(ImagePlus.GRAY8, res.getType());
		ImageProcessor ip = res.getProcessor();
		// each output pixel takes the input pixel at (x + 3, y + 2): the block lies at x 6..8, y 7..9
		int n = 0;
		// Exactly nine non-zero pixels: the block is moved without spreading.
		for (int i = 0; i < 21 * 21; i++) if (ip.get(i) != 0) n++;
		assertEquals(9, n);
		for (int y = 7; y < 10; y++)
			for (int x = 6; x < 9; x++) assertEquals(200, ip.get(x, y));
	}

	/** A polar image of rings 10, 20, 30 gives the inner ring's 10 at the centre pixel of a 5 x 5 image. */
	@Test
	void polarToCartesianOfOddSizeReadsTheInnerRingAtTheCentre() {
		double[] pol = new double[3 * 8];
		int[] ipol = new int[3 * 8];
		// i % 3 is the radius index, so every one of the 8 angle rows holds 10, 20, 30.
		for (int i = 0; i < pol.length; i++) ipol[i] = (int) (pol[i] = 10 * (i % 3 + 1));
		// 2 + 2*5 = 12 is the centre pixel of the 5 x 5 image.
		assertEquals(10, xTransform2D.pol2cart(3, 8, 5, 5, 0, pol, -1)[2 + 2 * 5], 1e-12);
		assertEquals(10, xTransform2D.pol2cart(3, 8, 5, 5, 0, ipol, -1)[2 + 2 * 5]);
		// Giving the centre (2.5, 2.5) explicitly must also read 10 there.
		assertEquals(10, xTransform2D.pol2cart(3, 8, 5, 5, 2.5, 2.5, 0, ipol, -1)[2 + 2 * 5]);
	}
}
